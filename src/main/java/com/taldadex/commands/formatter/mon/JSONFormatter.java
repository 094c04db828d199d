package com.taldadex.commands.formatter.mon;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * We have created this class to format data as per JSON for monitor command 
 * so that it can be displayed in the previous format or JSON format.
 *  
 *
 */
public class JSONFormatter extends MonitorCommandFormatter 
{
	/**
	 * Whether we need to list multiple sub components of a component in nested manner or not
	 */
	private boolean nestComponents = false;
	/**
	 * JSONArray for sub components of a compnent
	 */
	private JSONArray componentsArray = null;
	/**
	 * JSONArray for components of server or agent
	 */
	private JSONArray serverComponentsArray = null;
	/**
	 * JSONArray for components of a flow
	 */
	private JSONArray flowComponentsArray = null;
	/**
	 * JSONObject for flow
	 */
	private JSONObject flowObject = null;
	/**
	 * Flag to indicate that we are printing info about server or agent so that components of server or agent can be printed in nested form.
	 */
	private boolean serverBlock = false;
	/**
	 * Flag to indicate to the formatter that we are printing data for application
	 */
	private boolean applicationBlock = false;
	/**
	 * JSONObject to store application data.
	 */
	private JSONObject applicationJSONObject = null;
	/**
	 * JSONObject to store data for a component.
	 */
	private JSONObject componentOBject = null;
	/**
	 * To store flow objects
	 */
	private Map<EntityType, LinkedHashSet<UUID>> flowObjectMap = null;

	/**
	 * Whether we need to add data for multiple rows in JSONArray or not
	 */
	private boolean createArray = false;
	/**
	 * JSONObject for server/Agent data
	 */
	private JSONObject serverObject = null;

	/**
	 * Flag to indicate that the flow is at first level
	 */
	private boolean firstLevelFlow = false;
	private Logger logger = LogManager.getLogger(JSONFormatter.class);
	
	/**
	 * @param nestComponents	Whether we need to list multiple sub components of a component in nested manner or not
	 * @param createArray	Whether we need to add data for multiple rows in JSONArray or not
	 * @param firstLevelFlow	Flag to indicate that the flow is at first level
	 */
	public JSONFormatter(boolean nestComponents, boolean createArray, boolean firstLevelFlow)
	{
		this.nestComponents = nestComponents;
		this.createArray = createArray;
		this.firstLevelFlow=firstLevelFlow;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createMessage(java.lang.String)
	 */
	@Override
	public void createMessage(String message)
	{
		JSONObject jsonMessage = new JSONObject();
		try 
		{
			jsonMessage.put("message", message);
			// formatter is assigned again after the try, so the object is exposed even when the
			// put fails and it stays empty.
			formatter = jsonMessage;
		} 
		catch (JSONException e)
		{
			logger.error("Failure in creating a JSONObject for creating a JSON message " + e.getMessage());
		}
		formatter = jsonMessage;
	}
	
	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForApplicationBlock()
	 */
	@Override
	public void createFormatterForApplicationBlock()
	{
		applicationBlock = true;

		// In array mode each application becomes its own object appended in addData; otherwise one
		// shared object collects everything.
		if(createArray)
			formatter = new JSONArray();
		else
		{
			applicationJSONObject = new JSONObject();
			formatter = applicationJSONObject;
		}
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#addData(java.util.List, int, com.alrivo.runtime.meta.MetaInfo.MetaObject, java.lang.Object[], java.lang.String)
	 */
	@Override
	public void addData(List<String[]> dataList, int depth, MetaInfo.MetaObject metaObject, Object[] values, String blockData) 
	{
		try
		{
			if(serverBlock)
			{

				// A server or agent row starts a new server entry; any other row is nested under
				// the current server only once a components array exists.
				if(metaObject.type == EntityType.SERVER || metaObject.type == EntityType.AGENT)
				{
					// Without createArray, serverObject is the one made in
					// createFormatterForServerBlock, so every server row writes into the same
					// object and later keys overwrite earlier ones.
					if(createArray)
						serverObject = new JSONObject();
					
					serverObject.put("entityType", metaObject.type);
					
					// Each entry is a label/value pair: index 0 becomes the camel-cased key, index
					// 1 the value.
					for (String[] applicationData : dataList)
						serverObject.put(Utility.convertToCamelCase(applicationData[0]), applicationData[1]);

					if(nestComponents)
						serverComponentsArray = new JSONArray();

					if(createArray)
						((JSONArray) formatter).put(serverObject);

				}
				else if(serverComponentsArray != null)
				{
					addApplicationOrFlowData(dataList, depth, metaObject, values, blockData);
					// Re-attaching after every row keeps the server object pointing at the array
					// as it grows.
					if(serverComponentsArray != null)
					{
						serverObject.put("serverOrAgentComponents", serverComponentsArray);
					}
				}
			}
			else if(applicationBlock)
				addApplicationOrFlowData(dataList, depth, metaObject, values, blockData);

			// Component, Kafka, ElasticSearch and checkpoint blocks set componentOBject; values
			// then supply one key/value pair at indexes 0 and 1.
			if(componentOBject != null)
			{
				if(values != null)
					componentOBject.put(Utility.convertToCamelCase((String) values[0]), values[1]);
				if(blockData != null)
				{
					// Splits at the first colon only, so a value like "Host: a:b" keeps "a:b"
					// intact; blockData without a colon makes blockValues[1] throw.
					String[] blockValues = blockData.split(":", 2);
					componentOBject.put(Utility.convertToCamelCase(blockValues[0].trim()), blockValues[1].trim());
				}
			}
		}
		catch (JSONException e) 
		{
			logger.error("Failure in creating a JSONObject for monitoring command request " + e.getMessage());
		}
	}
	
	/**
	 * Creates formatter for Application or Flow Data
	 * 
	 * @param dataList	List for data to be added.
	 * @param depth	Depth from the level where we want components to be added
	 * @param metaObject	MetaObject for entities.
	 * @param values	wActionStore data for the entity.
	 * @param blockData	Data for block.
	 */
	private void addApplicationOrFlowData(List<String[]> dataList, int depth, MetaInfo.MetaObject metaObject,
			Object[] values, String blockData) 
	{
		String applicationObjectKey = "applicationComponents";
		try
		{
		// An application, or a flow when flows are the top level, opens a new parent object; other
		// entities are added as its components.
		if(metaObject.type == EntityType.APPLICATION ||(metaObject.type == EntityType.FLOW && firstLevelFlow))
		{

			// Under a server block each application gets a fresh object appended to that server's
			// component list.
			if(serverBlock || createArray)
				applicationJSONObject = new JSONObject();

			if(serverBlock)
				serverComponentsArray.put(applicationJSONObject);
			
			applicationJSONObject.put("entityType", metaObject.type);
			
			for (String[] applicationData : dataList)
				applicationJSONObject.put(Utility.convertToCamelCase(applicationData[0]), applicationData[1]);


			// componentsArray stays null unless nestComponents is set, and then the else branch
			// below never runs, so sub components are dropped.
			if(nestComponents)
				componentsArray = new JSONArray();

			if(createArray)
				((JSONArray) formatter).put(applicationJSONObject);
		}
		else if(componentsArray != null)
		{
			JSONObject componentsObject = new JSONObject();
			componentsObject.put("entityType", metaObject.type);
			
			for (String[] applicationData : dataList) 
				componentsObject.put(Utility.convertToCamelCase(applicationData[0]), applicationData[1]);

			// When flows are nested inside an application, a FLOW row becomes the current flow and
			// its object map decides which following rows belong to it.
			if(!firstLevelFlow)
			{
				if(metaObject.type == EntityType.FLOW )
				{
					flowComponentsArray = new JSONArray();
					flowObject = componentsObject;
					flowObjectMap = ((MetaInfo.Flow) metaObject).objects;
				}
			}
			else
				applicationObjectKey = "flowComponents";

			// A component listed in the current flow's objects for its type goes into that flow;
			// anything else stays at application level.
			if(flowObjectMap != null && flowObjectMap.get(metaObject.getType())!= null && flowObjectMap.get(metaObject.getType()).contains(metaObject.getUuid()))
			{
				flowComponentsArray.put(componentsObject);
				flowObject.put("flowComponents", flowComponentsArray);
			}
			else
				componentsArray.put(componentsObject);
			// Written on every component so the parent always holds the current array; the key is
			// "flowComponents" when flows are the top level.
			applicationJSONObject.put(applicationObjectKey, componentsArray);
		}
		}catch (JSONException e) 
		{
			logger.error("Failure in creating an application JSONObject for monitor command request " + e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForBasicMonBlock()
	 */
	@Override
	public void createFormatterForBasicMonBlock() 
	{
		JSONObject basicMonObject = new JSONObject();
		formatter = basicMonObject;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#stackData(java.lang.Object, java.lang.String)
	 */
	@Override
	public void stackData(Object data, String key)
	{
		// Null data is skipped, so a missing section leaves no key rather than a null value.
		if(data != null)
		{
			try
			{
				((JSONObject)formatter).put(Utility.convertToCamelCase(key), data);
			} 
			catch (JSONException e) 
			{
				logger.error("Failure in creating a JSONObject while stacking multiple data for monitor command request " + e.getMessage());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForServerBlock()
	 */
	@Override
	public void createFormatterForServerBlock() 
	{
		serverBlock = true;
		// Mirrors the application block: array mode collects one object per server, otherwise one
		// shared object.
		if(createArray)
			formatter = new JSONArray();
		else
		{
			serverObject = new JSONObject();
			formatter = serverObject;
		}
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForKafkaBlock()
	 */
	@Override
	public void createFormatterForKafkaBlock() 
	{
		createComponentObject();
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForElasticSearchBlock()
	 */
	@Override
	public void createFormatterForElasticSearchBlock() 
	{
		createComponentObject();
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForComponentBlock()
	 */
	@Override
	public void createFormatterForComponentBlock() 
	{
		createComponentObject();
	}
	
	/**
	 * Creates a JSONObject for storing component data
	 */
	private void createComponentObject() 
	{
		componentOBject = new JSONObject();
		formatter = componentOBject;
	}

	/* (non-Javadoc)
	 * @see com.taldadex.commands.formatter.mon.MonitorCommandFormatter#createFormatterForCheckpointBlock()
	 */
	@Override
	public void createFormatterForCheckpointBlock() 
	{
		createComponentObject();
	}

}
