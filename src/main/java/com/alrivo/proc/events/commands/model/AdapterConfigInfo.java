/*
 * Holds a source UUID and a flag saying whether that source is CDC, both set once by the
 * constructor in final fields.
 */
package com.alrivo.proc.events.commands.model;

import com.alrivo.uuid.UUID;

public class AdapterConfigInfo
{
	final UUID sourceUuid;
	final boolean  cdcSource;
	
	public AdapterConfigInfo(UUID srcUuid, boolean isCDC)
	{
		this.sourceUuid = srcUuid;
		this.cdcSource = isCDC;
	}
	public UUID getSourceUuid() 
	{
		return sourceUuid;
	}
	
	public boolean isCdcSource() 
	{
		return cdcSource;
	}		
}
