/*
 * Describes a statement that creates a type from a TypeDefOrName, optionally carrying an alias or
 * a source. The three constructors differ only in which of those two extras they fill: the first
 * sets only source, the third sets only typeAlias, and the second sets neither. Executing the
 * statement hands it to the compiler.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.TypeDefOrName;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;

public class CreateTypeStmt extends CreateStmt
{
  public final String typeAlias;
  public final TypeDefOrName typeDef;
  public final MetaInfo.Source source;

  /**
   * Only this constructor records a source, and every constructor sets at least one of typeAlias
   * and source to null.
   */
  public CreateTypeStmt(final String type_name, final Boolean doReplace, final TypeDefOrName typeDef, final MetaInfo.Source source) {
    super(EntityType.TYPE, type_name, doReplace);
    this.typeAlias = null;
    this.typeDef = typeDef;
    this.source = source;
  }

  public CreateTypeStmt(final String type_name, final Boolean doReplace, final TypeDefOrName typeDef) {
    super(EntityType.TYPE, type_name, doReplace);
    this.typeAlias = null;
    this.typeDef = typeDef;
    this.source = null;
  }

  /**
   * Only this constructor sets an alias; source stays null.
   */
  public CreateTypeStmt(final String typeName, final String typeAlias, final Boolean doReplace, final TypeDefOrName typeDef) {
    super(EntityType.TYPE, typeName, doReplace);
    this.typeAlias = typeAlias;
    this.typeDef = typeDef;
    this.source = null;
  }
  
  @Override  
  public String toString()
  {
    // The text shows the type definition only, not the alias or source, so two statements that
    // differ only in those print alike.
    return stmtToString() + " (" + typeDef + ")";
  }

  @Override  
  public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
    return c.compileCreateTypeStmt(this);
  }
}
