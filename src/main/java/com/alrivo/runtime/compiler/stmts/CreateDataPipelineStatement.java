/*
 * Holds a data pipeline's name, status, source and target connection ids, a JSON metadata string
 * and text notes. The base class is tagged DATAPIPELINE, and execute passes the object to the
 * compiler's compileCreateDataPipeline.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

public class CreateDataPipelineStatement extends CreateStmt 
{
	public MetaInfo.DataPipeline.PIPELINESTATUS currentStatus;
	/**
	 * Connection ids use the project's own UUID class rather than java.util.UUID.
	 */
	public UUID sourceConnectionId, targetConnectionId;
	public String pipelineMetaJson;
	public String description;
	public String comments;
	
	public CreateDataPipelineStatement(String name, MetaInfo.DataPipeline.PIPELINESTATUS currentStatus, UUID sourceConnectionId, 
			UUID targetConnectionId, String pipelineMetaJson, String description, String comments, boolean strict)
	{
		super(EntityType.DATAPIPELINE, name, strict);
		this.currentStatus = currentStatus;
		this.sourceConnectionId = sourceConnectionId;
		this.targetConnectionId = targetConnectionId;
		this.pipelineMetaJson = pipelineMetaJson;
		this.description = description;
		this.comments = comments;
	}
	
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException 
	{
		return c.compileCreateDataPipeline(this);
	}
}
