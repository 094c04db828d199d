package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

/**
 * The CREATE statement of a source (OUTPUT TO the stream) or a target (INPUT FROM the stream), with
 * the adapter it runs; source-side filtering receives it too.
 */
public class CreateSourceOrTargetStmt extends CreateStmt {

	public final AdapterDescription adapter;
	/**
	 * The stream's name as written. A source writes to this stream and a target reads from it,
	 * depending on what.
	 */
	public final String stream;

	public CreateSourceOrTargetStmt(EntityType what, String name, Boolean doReplace, AdapterDescription adapter,
			String stream) {
		super(what, name, doReplace);
		this.adapter = adapter;
		this.stream = stream;
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		return c.compileCreateSourceOrTargetStmt(this);
	}
}
