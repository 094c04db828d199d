package com.taldadex.commands.formatter.mon;

import com.alrivo.runtime.meta.MetaInfo;

import java.util.List;

/**
 * Base class for progress view and view formatters and data formatting
 * We have created this class as we need to support JSON format.  
 * So each method responsible for creating a view component and needs to create specific object based on the formatter type from the caller.
 * We are defining the interface for creating message, application view, basics monitor view, Flow view etc. 
 * Implementations of this class will be responsible for formatting the data according to the caller.
 * 
 *
 */
public abstract class MonitorCommandFormatter 
{
	/**
	 * Member to store formatter 
	 */
	protected Object formatter = null;

	/**
	 * @return	formatter	Returns formatter for the entity type
	 */
	public Object getFormatter()
	{
		// Holds whichever object the last createFormatterFor... or createMessage call built;
		// callers must call one of them before addData or stackData, since those cast it to the
		// expected type.
		return formatter;
	}
	/**
	 * Creates formatter for message
	 * 
	 * @param message	Message to be printed
	 */
	public abstract void createMessage(String message);

	/**
	 * Creates formatter for application big block
	 */
	public abstract void createFormatterForApplicationBlock();

	/**
	 * Adds data for the entities
	 * 
	 * @param dataList	List for data to be added.
	 * @param depth	Depth from the level where we want components to be added
	 * @param metaObject	MetaObject for entities.
	 * @param values	wActionStore data for the entity.
	 * @param blockData	Data for block.
	 */
	public abstract void addData(List<String[]> dataList, int depth, MetaInfo.MetaObject metaObject, Object[] values, String blockData);

	/**
	 * Creates formatter for basic monitor big block
	 */
	public abstract void createFormatterForBasicMonBlock();

	/**
	 * Stacks single data into multiple row of formatter based on caller
	 * 
	 * @param data	Data to be stacked
	 * @param key	Key for the data
	 */
	public abstract void stackData(Object data, String key);

	/**
	 * Creates formatter for server big block
	 */
	public abstract void createFormatterForServerBlock();

	/**
	 * Creates formatter for Kafka reader or writer big block
	 */
	public abstract void createFormatterForKafkaBlock();
	
	/**
	 * Creates formatter for ElasticSearch Writer big block
	 */
	public abstract void createFormatterForElasticSearchBlock();
	
	/**
	 * Creates formatter for entity big block
	 */
	public abstract void createFormatterForComponentBlock();
	
	/**
	 * 	Creates formatter for Checkpoint big block
	 */
	public abstract void createFormatterForCheckpointBlock();
	
	/**
	 * This method will return the instance of MonitorCommandFormatter class based on formatterType
	 * 
	 * @param tableTitle	Table title if formatterType is TABLE
	 * @param formatterType	Formatter type
	 * @return	MonitorCommandFormatter	Instance of MonitorCommandFormatter
	 */
	public static MonitorCommandFormatter getFormatterForType(String tableTitle, String formatterType)
	{
		// Any value other than "table" in any case, including misspellings, selects JSON; a null
		// formatterType throws.
		MonitorCommandFormatter monitorCommandFormatter = null;
		
		if(formatterType.equalsIgnoreCase("table"))
			monitorCommandFormatter = new TableFormatter(tableTitle);
		else
			monitorCommandFormatter = new JSONFormatter(false, true, false);
		
		return monitorCommandFormatter;
	}

}
