/*
 * Holds the parsed parts of a statement that creates a stream: its name, replace flag, partition
 * expressions, either a named type or an inline field list, an optional grace period and a
 * persistence policy. Executing it hands the statement to the compiler, which reads these public
 * fields.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.kafkamessaging.StreamPersistencePolicy;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.TypeField;
import com.alrivo.runtime.compiler.exprs.ValueExpr;
import com.alrivo.runtime.components.EntityType;

import java.util.List;

public class CreateStreamStmt extends CreateStmt  
{
	public final String typeName;
	public final List<TypeField> fields;
	public final List<ValueExpr> partitionExprs;
	public final GracePeriod gracePeriod;
	public final StreamPersistencePolicy spp;
	public CreateStreamStmt(final String streamName,
                            final Boolean doReplace,
	                        final List<ValueExpr> partitionExprs,
                            final String typeName,
                            final List<TypeField> fields,
                            final GracePeriod gp,
                            final StreamPersistencePolicy spp) {
		super(EntityType.STREAM, streamName, doReplace);
		this.partitionExprs = partitionExprs;
		this.typeName = typeName;
		this.fields = fields;
		this.gracePeriod = gp;
		this.spp = spp;
	}
	
	@Override
	public String toString()
	{
           // A non-null typeName takes priority over the field list, so typeName "Orders" renders
           // " OF Orders" and a null typeName renders " (" plus the list's own text plus ")".
           String t = typeName != null? " OF " + typeName : " (" + fields + ")";
           // The grace period is appended only when present, after a single space.
           return stmtToString() + t +  (gracePeriod == null? "" : " " + gracePeriod);
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		// Double dispatch: the compiler method chosen here does the actual stream creation and
		// returns its result.
		return c.compileCreateStreamStmt(this);
	}
}
