/*
 * Records and reads DDL change history through one shared instance. Each public operation first
 * checks whether this node is a Hazelcast client member. If it is, the operation is wrapped in a
 * matching RemoteCall and handed to DistributedExecutionManager.execOnAny; that call's call() runs
 * the same method on the receiving node's instance. Otherwise the work runs locally through
 * DDLHistoryDBOperations. Local writes turn the component UUID into its fully qualified name
 * through the MetadataRepository and store that name. As a result, reads look rows up by that name
 * and deletes match on a name given by the caller, not on the UUID.
 */
package com.taldadex.cddl.persistance;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.recovery.Position;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.ser.KryoSingleton;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DDLHistoryPersistanceManager{

	private static Logger logger = LogManager.getLogger(DDLHistoryPersistanceManager.class);
	/**
	 * Each DBOperations object is stateless, and every one of them uses the same static
	 * EntityManager.
	 */
	private DDLHistoryDBOperations dbOperations = DDLHistoryDBOperations.getDDLHistoryDBOpInstance();

	private DDLHistoryPersistanceManager() {}

    /**
     * The nested holder class is initialized on the first getInstance call. The JVM runs class
     * initialization once, so INSTANCE is created exactly once even when threads race.
     */
    private static class SingletonHolder
    {
        private static final DDLHistoryPersistanceManager INSTANCE = new DDLHistoryPersistanceManager();
    }

    public static DDLHistoryPersistanceManager getInstance(){
        return SingletonHolder.INSTANCE;
    }
  
    /**
     * Records a source-side DDL event, so the target name and target statement stay null. Once the
     * DB layer has used up its retries, a persist failure is logged and not thrown.
     */
    public void putSourceDDLInfo(UUID componentUUID, String componentType, String cddlAction, String sourceObjectName, SourcePosition mergedPosition,  String status,  String sourceDDLStatement)
    		throws MetaDataRepositoryException {
    	if(HazelcastSingleton.isClientMember()){
    		DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new DDLHistoryPutSourceDDLInfo(componentUUID, componentType, cddlAction, sourceObjectName, mergedPosition, status, sourceDDLStatement));
    	}else{
    		// A null position is stored as null bytes; otherwise the position is serialized with
    		// Kryo, using the flag value false.
    		byte [] checkpointData = mergedPosition == null ? null : KryoSingleton.write(mergedPosition, false);
    		DDLHistory ddlHistory = new DDLHistory();
    		// Uses the current security token for the lookup. The FQN of the returned component
    		// becomes the key that getAll later filters on.
    		MetaInfo.MetaObject component = MetadataRepository.getINSTANCE().getMetaObjectByUUID(componentUUID,
        			WASecurityManager.get().getTOKEN());
        	String fqName = component.getFQN();
    		ddlHistory.setFullyQualifiedComponentName(fqName);
    		ddlHistory.setComponentType(componentType);
    		ddlHistory.setCddlAction(cddlAction);
    		ddlHistory.setDDLPosition(checkpointData);
    		ddlHistory.setStatus(status);
    		ddlHistory.setSourceDDLStatement(sourceDDLStatement);
    		ddlHistory.setSourceObjectName(sourceObjectName);
    		// Time of recording in milliseconds on this node, not the time of the DDL change
    		// itself.
    		ddlHistory.setActivityTimestamp(System.currentTimeMillis());
    		this.dbOperations.persist(ddlHistory);
    	}
    }

    /**
     * Carries putSourceDDLInfo's arguments to another cluster member. call() re-enters
     * putSourceDDLInfo there and returns null.
     */
    public static class DDLHistoryPutSourceDDLInfo implements RemoteCall<Void> {
    	UUID compUUID;
		String componentType;
		String cddlAction;
		String sourceObjectName;
		SourcePosition mergedPosition;
		String status;
		String sourceDDLStatement;

		public DDLHistoryPutSourceDDLInfo(UUID compUUID, String componentType, String cddlAction,
				String sourceObjectName, SourcePosition mergedPosition,  String status,  String sourceDDLStatement) {
			this.compUUID = compUUID;
			this.componentType = componentType;
			this.cddlAction = cddlAction;
			this.sourceObjectName = sourceObjectName;
			this.mergedPosition = mergedPosition;
			this.status = status;
			this.sourceDDLStatement = sourceDDLStatement;
		}

		public Void call() throws Exception {
			final DDLHistoryPersistanceManager ddlmanager = getInstance();
			ddlmanager.putSourceDDLInfo(compUUID, componentType, cddlAction, sourceObjectName, mergedPosition, status, sourceDDLStatement);
			return null;
		}
	}

    /**
     * Like putSourceDDLInfo, but also records the target object name and target DDL statement, and
     * accepts any Position, not only a SourcePosition.
     */
    public void putDDLInfo(UUID componentUUID, String componentType, String cddlAction, String sourceObjectName, String targetObjectName, Position mergedPosition,  String status,  String sourceDDLStatement,  String targetDDLStatement)
    		throws MetaDataRepositoryException {
    	if(HazelcastSingleton.isClientMember()){
    		DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new DDLHistoryPutDDLInfo(componentUUID, componentType, cddlAction,sourceObjectName, targetObjectName, mergedPosition, status, sourceDDLStatement, targetDDLStatement));
    	}else{
    		byte [] checkpointData = mergedPosition == null ? null : KryoSingleton.write(mergedPosition, false);
    		DDLHistory ddlHistory = new DDLHistory();
    		MetaInfo.MetaObject component = MetadataRepository.getINSTANCE().getMetaObjectByUUID(componentUUID,
        			WASecurityManager.get().getTOKEN());
        	String fqName = component.getFQN();
    		ddlHistory.setFullyQualifiedComponentName(fqName);
    		ddlHistory.setComponentType(componentType);
    		ddlHistory.setCddlAction(cddlAction);
    		ddlHistory.setDDLPosition(checkpointData);
    		ddlHistory.setStatus(status);
    		ddlHistory.setActivityTimestamp(System.currentTimeMillis());
    		ddlHistory.setSourceObjectName(sourceObjectName);
    		ddlHistory.setSourceDDLStatement(sourceDDLStatement);
    		ddlHistory.setTargetObjectName(targetObjectName);
    		ddlHistory.setTargetDDLStatement(targetDDLStatement);
    		// Sets the timestamp a second time, replacing the value set above with a slightly
    		// later reading.
    		ddlHistory.setActivityTimestamp(System.currentTimeMillis());
    		this.dbOperations.persist(ddlHistory);
    	}
    }

    /**
     * Carries putDDLInfo's arguments to another cluster member, where call() runs putDDLInfo and
     * returns null.
     */
    public static class DDLHistoryPutDDLInfo implements RemoteCall<Void> {
    	UUID compUUID;
 		String componentType;
 		String cddlAction;
 		String sourceObjectName;
 		String targetObjectName;
 		Position mergedPosition;
 		String status;
 		String sourceDDLStatement;
 		String targetDDLStatement;

 		public DDLHistoryPutDDLInfo(UUID compUUID, String componentType, String cddlAction,
 				String sourceObjectName, String targetObjectName, Position mergedPosition, String status,
 				String sourceDDLStatement, String targetDDLStatement) {
 			this.compUUID = compUUID;
 			this.componentType = componentType;
 			this.cddlAction = cddlAction;
 			this.sourceObjectName = sourceObjectName;
 			this.targetObjectName = targetObjectName;
 			this.mergedPosition = mergedPosition;
 			this.status = status;
 			this.sourceDDLStatement = sourceDDLStatement;
 			this.targetDDLStatement = targetDDLStatement;
 		}

 		public Void call() throws Exception {
 			final DDLHistoryPersistanceManager ddlmanager = getInstance();
 			ddlmanager.putDDLInfo(compUUID, componentType, cddlAction, sourceObjectName, targetObjectName, mergedPosition, status, sourceDDLStatement, targetDDLStatement);
 			return null;
 		}
    }

	/**
	 * Returns the component's history newest first, by activityTimestamp. maxResults 10 yields the
	 * ten most recent rows, and 0 or less yields all rows. Query failures that outlast the retries
	 * are rethrown by runQuery.
	 */
	@SuppressWarnings("unchecked")
	public List<DDLHistory> getAll(UUID componentUUID,int maxResults) throws MetaDataRepositoryException {
		if(HazelcastSingleton.isClientMember()){
    		List<DDLHistory> object = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new DDLHistoryGetAllMetadata(componentUUID,maxResults));
    		return object;
    	}else{
    		MetaInfo.MetaObject component = MetadataRepository.getINSTANCE().getMetaObjectByUUID(componentUUID, WASecurityManager.get().getTOKEN());
        	String fullyQualifiedComponentName = component.getFQN();
        	String query = "SELECT c FROM DDLHistory as c where c.fullyQualifiedComponentName=:fullyQualifiedComponentName order by c.activityTimestamp desc";
    		Map<String, Object> params = new HashMap<>();
    		params.put("fullyQualifiedComponentName", fullyQualifiedComponentName);
    		List<DDLHistory> ddlHistory = (List<DDLHistory>)dbOperations.runQuery(query, params, maxResults);
    		return ddlHistory;
    	}
	}

    /**
     * Carries the UUID and row limit to another member and returns the list that getAll builds
     * there.
     */
    public static class DDLHistoryGetAllMetadata implements RemoteCall<List<DDLHistory>> {
		UUID uuid;
		int maxresults;

		public DDLHistoryGetAllMetadata(UUID uuid,int maxresults) {
			this.uuid = uuid;
			this.maxresults=maxresults;
		}

		public List<DDLHistory> call() throws Exception {
			final DDLHistoryPersistanceManager ddlmanager = getInstance();
			List<DDLHistory> sl = ddlmanager.getAll(uuid, maxresults);
			return sl;
		}
	}
    
    /**
     * Deletes every history row stored under the given fully qualified name and returns the
     * deleted row count. The name is used directly, with no UUID lookup, and 0 is also returned
     * when all update attempts fail.
     */
    public int deleteCheckpoint(String fqName){
    	if(HazelcastSingleton.isClientMember()){
    		int checkpointRow = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new DDLHistoryDeleteCheckpoint(fqName));
    		return checkpointRow;
    	}else{
    		String deleteQuery = "DELETE FROM DDLHistory WHERE fullyQualifiedComponentName=:fullyQualifiedComponentName";
    		Map<String, Object> params = new HashMap<>();
    		params.put("fullyQualifiedComponentName", fqName);
    		int result = dbOperations.executeUpdate(deleteQuery, params);
    		return result;
    	}
    }
    
    /**
     * Carries the name to another member and returns the row count from deleteCheckpoint there.
     */
    public static class DDLHistoryDeleteCheckpoint implements RemoteCall<Integer> {
		String fqName;

		public DDLHistoryDeleteCheckpoint(String name) {
			this.fqName = name;
		}

		public Integer call() throws Exception {
			final DDLHistoryPersistanceManager ddlmanager = getInstance();
			return ddlmanager.deleteCheckpoint(fqName);
		}
	}
}
