package com.alrivo.runtime.compiler.stmts;

public class LimitClause
{
  /**
   * Limit mentioned in the query on the result set.
   */
  public final int limit;

  /**
   * Offset mentioned in the query
   */
  public final int offset;

  /**
   * true if limit clause can be pushed down to the query
   */
  public boolean pushdown;

  /**
   * Pushdown always starts false, and later steps may set it once the limit can be pushed into the
   * query.
   */
  public LimitClause(int limit, int offset)
  {
    this.limit = limit;
    this.offset = offset;
    this.pushdown = false;
  }
}
