/*
 * Carries the outcome of a status request for an application: its status, a detail string, the
 * non-null exception events, and a map from server ID to the flow IDs deployed there.
 * getDeploymentInfoString walks that map and resolves every ID through the metadata repository. It
 * renders the layout either as a JSONArray with one object per server, or as an indented,
 * bracketed text that lists each server, its deployment groups and its components.
 */
package com.alrivo.appmanager;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationStatusResponse extends ChangeApplicationStateResponse implements Serializable {
	
    private static final long serialVersionUID = -6801388395840353959L;
    
    private static final Logger logger = LogManager.getLogger(ApplicationStatusResponse.class);

    MetaInfo.StatusInfo.Status status;
    /**
     * Filled only by the constructor. The getter returns this same set rather than a copy.
     */
    private final Set<ExceptionEvent> exceptionEvents = new HashSet<>();
    private final String statusDetail;
	/**
	 * Keys are server IDs and values are the flow IDs deployed on that server. The map stays empty
	 * unless the seven-argument constructor is used.
	 */
	private Map<UUID, List<UUID>> deploymentInfo = new HashMap<>();

    public ApplicationStatusResponse(UUID requestId, RESULT result, String exceptionMessage, MetaInfo.StatusInfo.Status status, Set<ExceptionEvent> exceptionEvents, String statusDetail) {
        super(requestId, result, exceptionMessage);
        this.status = status;

        if(exceptionEvents!=null){
        	for(ExceptionEvent ee:exceptionEvents) {
        		if(ee!=null){
        			this.exceptionEvents.add(ee);
        		} else {
        			// With assertions enabled, a null event fails here. Otherwise it is logged and
        			// dropped, so the set never holds null.
        			assert false : "Unexpected null exception event for "+this;
        			logger.error("Unexpected null exception event for {}", this);
        		}
        	}
        }
        this.statusDetail = statusDetail;
    }
    
    public ApplicationStatusResponse(UUID requestId, RESULT result, String exceptionMessage, MetaInfo.StatusInfo.Status status, Set<ExceptionEvent> exceptionEvents, String statusDetail, Map<UUID, List<UUID>> managedNodes) {
        this(requestId, result, exceptionMessage, status, exceptionEvents, statusDetail);
        // Copies the entries into the map owned by this response, so later additions or removals
        // in the caller's map are not seen.
        deploymentInfo.putAll(managedNodes);
    }
    
    public Map<UUID, List<UUID>> getDeploymentInfo(){
    	return deploymentInfo;
    }
    
    /**
     * Returns a JSONArray when returnAsJSON is true and a String otherwise, so callers must cast.
     * A repository or JSON failure for one server is logged, and the loop moves on to the next
     * server.
     */
    public Object getDeploymentInfoString(boolean returnAsJSON){
    	StringBuilder sb = null;
    	JSONArray deploymentInfoArray = null;
    	final MetadataRepository mdr = MetadataRepository.getINSTANCE();
    	if(returnAsJSON){
    		deploymentInfoArray = new JSONArray();
    	}else{
    		sb = new StringBuilder();
    		sb.append("[\n");
    	}
    	for(Map.Entry<UUID,List<UUID>> entry : deploymentInfo.entrySet()){
    		UUID serverID = entry.getKey();
    		JSONObject deploymentInfoObject = null;
    		JSONArray componentsArray = null;
    		try {
				MetaInfo.Server serverMo = (MetaInfo.Server) mdr.getMetaObjectByUUID(serverID, WASecurityManager.get().getTOKEN());
				String srvName;
				if(serverMo.name!=null && !serverMo.name.isEmpty()){
					srvName = serverMo.name;
				}else{
					// Falls back to "srv_" plus the server id when the name is null or empty.
					srvName = "srv_"+serverMo.id;
				}
    			Set<String> dgNamesTemp = serverMo.getDeploymentGroups();
    			Set<String> dgNames = new HashSet<>();
    			for(String dgName : dgNamesTemp){
    				// The DefaultAgentMonitoring group is left out of the listed groups.
    				if(!"DefaultAgentMonitoring".equals(dgName)) dgNames.add(dgName);
    			}
    			
    			//Prepare the string...
				if(returnAsJSON){
					deploymentInfoObject = new JSONObject();
					deploymentInfoObject.put("on", srvName);
					deploymentInfoObject.put("in", dgNames);
					componentsArray = new JSONArray();
				}else{
					// For example, a server S in group G opens with the line "    ON S IN [G]" and
					// then "    [". Each component follows as a tab-indented "(namespace.name
					// type)," line.
					sb.append("    ON "+ srvName +" IN "+ dgNames +"\n    [\n");
				}
				List<UUID> flows = deploymentInfo.get(serverID);
		    	// With at most one flow on the server, an application is still expanded into its
		    	// components below. With two or more flows, applications are listed without their
		    	// contents.
		    	boolean isSingleFlowApp = flows.size()<2;//only one flow deployed on this server
    			for(UUID flowID:flows){
    				MetaInfo.MetaObject metaObject = mdr.getMetaObjectByUUID(flowID, WASecurityManager.get().getTOKEN());
    				if(returnAsJSON){
    					JSONObject componentObject = new JSONObject();
    					componentObject.put("name", metaObject.getFullName());
    					componentObject.put("type", metaObject.type);
    					componentsArray.put(componentObject);
    				}else{
    					sb.append("\t("+ metaObject.nsName +"."+ metaObject.name +" "+ metaObject.type +"),\n");
    				}
            		//Expand the contents unless it's an application sharing the server with other flows.
    				if((metaObject.getType() != EntityType.APPLICATION) || isSingleFlowApp){
    					MetaInfo.Flow flowMo = (MetaInfo.Flow) metaObject;
    					// Components are grouped in the order of
    					// EntityType.orderOfMonitorableTypes and sorted by name within each type.
    					// For example, two objects of one type named B and A are listed A, then B.
    					for(EntityType et:EntityType.orderOfMonitorableTypes){
            				List<MetaInfo.MetaObject> mosToBeSorted = new ArrayList<>();
    						for(UUID moID:flowMo.getObjects(et)){
    	    					mosToBeSorted.add(mdr.getMetaObjectByUUID(moID, WASecurityManager.get().getTOKEN()));
    						}
    						Collections.sort(mosToBeSorted, Comparator.comparing((MetaInfo.MetaObject mo1)->mo1.name));
    						for(MetaInfo.MetaObject mo:mosToBeSorted){
    							if(returnAsJSON){
        							JSONObject componentObject = new JSONObject();
        							componentObject.put("name", mo.getFullName());
        							componentObject.put("type", mo.type);
        							componentsArray.put(componentObject);
        					}else{
        						sb.append("\t(" + mo.nsName + "." + mo.name + " " + mo.type + "),\n");
        					}
    						}
    					}
    				}
    			}
    			if(returnAsJSON){
    				deploymentInfoObject.put("components", componentsArray);
    			}
			} catch (MetaDataRepositoryException e) {
				logger.error(e.getMessage());
			} catch (JSONException e) {
				logger.error("Failure in constructing deployment info as a JSON string. Reason: {}", e.getMessage());
			}

    		//Just append the server level JSONObject on this deploymentInfoArray
    		if(returnAsJSON){
    			deploymentInfoArray.put(deploymentInfoObject);
    		}else{
    			sb.append("    ]\n");
    		}
    	}
    	if(returnAsJSON){
    		return deploymentInfoArray;
    	}else{
    		sb.append("]\n");
    		return sb.toString();
    	}
    }

    public MetaInfo.StatusInfo.Status getStatus() {
        return status;
    }

    public Set<ExceptionEvent> getExceptionEvents() {
        return exceptionEvents;
    }

    public String getStatusDetail() { return statusDetail; }
}
