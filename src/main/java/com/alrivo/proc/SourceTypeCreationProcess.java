/*
 * Builds types in the metadata repository from the table definitions of a source that implements
 * SourceMetadataProvider, and records each table's type UUID for later lookup.
 * initializeTypeSystem decides whether to build and hands the definitions to
 * createTypesFromTableDef, which reuses a stored type when requireTypeRecreation finds it
 * unchanged and otherwise compiles a create-type statement. typeUUIDForCDCTables is shared by the
 * create, update and lookup methods, so getTypeUUIDForCDCTables needs createTypesFromTableDef to
 * have run with a non-null map first. onDrop removes this source's types from its namespace when
 * dropSource is false.
 */
package com.alrivo.proc;

import com.alrivo.classloading.WALoader;
import com.alrivo.drop.DropMetaObject;
import com.alrivo.intf.SourceMetadataProvider;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.TypeGenerator;
import com.alrivo.runtime.compiler.TypeDefOrName;
import com.alrivo.runtime.compiler.TypeField;
import com.alrivo.runtime.compiler.stmts.CreateTypeStmt;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SourceTypeCreationProcess extends BaseProcess {
	private static final Logger logger = LogManager.getLogger(SourceTypeCreationProcess.class);
	protected UUID sourceUUID;
	/**
	 * Keyed by the table name exactly as given in the definition map; it stays null until
	 * createTypesFromTableDef runs with a non-null map, and each such run replaces it.
	 */
	protected Map<String, UUID> typeUUIDForCDCTables;

	@Override
	public void init(Map<String, Object> properties, Map<String, Object> properties2,
			UUID sourceUUID, String distributionID, SourcePosition p, boolean recovery, Flow startFlow) throws Exception {
		super.init(properties, properties2, sourceUUID, distributionID, p, recovery, startFlow);
		this.sourceUUID = sourceUUID;
	}

	@Override
	public void init(Map<String, Object> properties, Map<String, Object> parserProperties,
			UUID uuid, String distributionID) throws Exception {
		super.init(properties, parserProperties);
		this.sourceUUID = uuid;
	}

	public UUID getSourceUUID() {
		return sourceUUID;
	}

	/**
	 * Types are built unless SessionType equals "METADATA" in any case; a missing SessionType also
	 * builds. The elapsed time is logged in whole seconds by integer division, so 1999 ms logs as
	 * 1.
	 */
	public synchronized void initializeTypeSystem(Map<String, Object> properties, Map<String, Object> parserProperties, 
			UUID sourceUUID, String distributionID) throws Exception {
	   
		String deploymentMode = (String) properties.get("SessionType");
		
		if (deploymentMode == null || !deploymentMode.equalsIgnoreCase("METADATA")) {
			if (this instanceof SourceMetadataProvider) {
				Map<String, TypeDefOrName> tMap = ((SourceMetadataProvider) this).getMetadata();
				logger.info("Trying to create Taldadex type(s) from table definition {}",
						() -> (tMap != null ? tMap.toString() : null));
				long start = System.currentTimeMillis();
				createTypesFromTableDef(tMap);
				long end = System.currentTimeMillis();
				logger.info("Time taken for creating Taldadex type(s) from table definiton  is {} seconds", () -> (end - start) / 1000 );
			}
		}
	}

	public void createTypesFromTableDef(Map<String, TypeDefOrName> tMap) throws Exception {
		WALoader loader = WALoader.get();
		if (tMap != null) {
			MetaInfo.Source sourceInfo = (MetaInfo.Source) MetadataRepository.getINSTANCE().getMetaObjectByUUID(sourceUUID,
					WASecurityManager.get().getTOKEN());

			Context ctx = Context.createContext(WASecurityManager.get().getTOKEN());
			this.typeUUIDForCDCTables = new HashMap<>();

			for (Map.Entry<String, TypeDefOrName> entry : tMap.entrySet()) {
				String modifiedTableName = TypeGenerator.getValidJavaIdentifierName(entry.getKey());

				// The type name comes from the original table key, not from modifiedTableName.
				String typeName = TypeGenerator.getTypeName(sourceInfo.nsName, sourceInfo.name, entry.getKey());

				// lock the type class while it is being created
				loader.lockClass(typeName);
				try {
					TypeDefOrName typeDef = entry.getValue();
					// Keeps everything after the first dot, so "ns.T" becomes "T", as the lookup
					// by namespace expects.
					String typeNameWithOutNameSpace = typeName.substring(typeName.indexOf('.') + 1);
					MetaInfo.Type dataType = (MetaInfo.Type) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.TYPE,
							sourceInfo.nsName, typeNameWithOutNameSpace, null, 
							WASecurityManager.get().getTOKEN());

					if (dataType != null) {
						// When this key differs from its identifier form and that form is itself a
						// key in the map, the stored type is left untouched and no UUID is
						// recorded for this key.
						if (!modifiedTableName.equals(entry.getKey()) && tMap.containsKey(modifiedTableName)) {
							logger.warn("Type " + typeName + " already exists. Cannot create type for table " + entry.getKey() + "(Modified table name after replacing special character(s) is "+ modifiedTableName + ").");
							continue;
						}

						// An unchanged type is reused, so its UUID is recorded without
						// recompiling.
						if (!requireTypeRecreation(dataType, typeDef)) {
							typeUUIDForCDCTables.put(entry.getKey(), dataType.uuid);
							logger.debug("Type {} already exists. Skipping type creation for table {}", 
									dataType.name, entry.getKey());
							continue;
						}
					} 

					CreateTypeStmt ctStmt = new CreateTypeStmt(typeName, true, typeDef);

					CallBackExecutor callback = new CallBackExecutor();

					com.alrivo.runtime.compiler.Compiler.compile(ctStmt, ctx, callback);

					// The UUID comes from the callback that the compiler was given.
					typeUUIDForCDCTables.put(entry.getKey(), callback.uuid);
				}catch(Exception e) {
					String sourceName = null;
					if(sourceInfo != null) {
						sourceName = sourceInfo.getFullName(); 
					}
					if(sourceName == null) {
						sourceName = sourceUUID.getUUIDString();
					}
					logger.warn("Type creation failed for SourceProcess: {}, reason: {} {}" , sourceName, e.getMessage(), e);
				}
				finally {
					loader.unlockClass(typeName);
				}
			}
			ctx = null;
		}
	}

	/**
	 * Any difference in field count means recreate; otherwise every new field must exist with a
	 * type name equal ignoring case and the same key membership. Example: stored {id:"int", key}
	 * against new id:"Int", key gives false.
	 */
	private boolean requireTypeRecreation(MetaInfo.Type dataType, TypeDefOrName typeDef) {
		Map<String, String> fieldsMap = dataType.fields;
		List<String> keyFields = dataType.keyFields;
		List<TypeField> fieldsList = typeDef.typeDef;
		
		if(fieldsMap.size() != fieldsList.size()) {
			return true;
		}
		for (TypeField field : fieldsList) {
			String name = field.fieldName;
			String type = field.fieldType.name;
			boolean isPartOfKey = field.isPartOfKey;

			if(!(fieldsMap.containsKey(name) && fieldsMap.get(name).toString().equalsIgnoreCase(type) && 
					(isPartOfKey == keyFields.contains(name)))) {
				return true;
			}
		}
		return false;
	}

	public void updateTypeUUIDForCDCTables(HashMap<String, UUID> typeUUIDReverseMap) {
		// Before the map exists this call does nothing, so entries merged early are not kept.
		if (this.typeUUIDForCDCTables != null) {
			this.typeUUIDForCDCTables.putAll(typeUUIDReverseMap);
		}
	}

	public UUID getTypeUUIDForCDCTables(String table) {
		return this.typeUUIDForCDCTables.get(table);
	}
	
	@Override
	public void onDrop(MetaInfo.MetaObject metaObject, boolean dropSource) throws Exception {
		super.onDrop(metaObject, dropSource);
		// Types are removed only when dropSource is false.
		if(!dropSource) {
			dropTypes(metaObject);
		}
	}
	
	private void dropTypes(MetaInfo.MetaObject sourceMetaObject) throws Exception {
		
		Context ctx = Context.createContext(WASecurityManager.get().getTOKEN());
		Set<MetaInfo.Type> availableTypes = (Set<MetaInfo.Type>) MetadataRepository.getINSTANCE()
                .getByEntityTypeInNameSpace(EntityType.TYPE, sourceMetaObject.getNsName(), WASecurityManager.get().getTOKEN());
		
		if (availableTypes == null) {
			return;
		}
		
		int noOfTypesDropped = 0;
		
		for (MetaInfo.Type type : availableTypes) {
			
			if (isTypeBelongsToThisSource(type, sourceMetaObject)) {
				
				// Counts drop attempts; the returned messages are only logged.
				noOfTypesDropped++;
				List<String> result = DropMetaObject.DropType.drop(ctx, type, DropMetaObject.DropRule.NONE, WASecurityManager.get().getTOKEN());
				logger.debug(result.toString());
			}
		}
		
		// Namespace and name are joined with no separator.
		logger.info("Source {} dropped {} types onDrop()", sourceMetaObject.getNsName()+sourceMetaObject.getName(), noOfTypesDropped);
	}
	
	private boolean isTypeBelongsToThisSource(MetaInfo.Type type, MetaInfo.MetaObject source) {
		return type.getReverseIndexObjectDependencies().contains(source.getUuid());
	}

}
