/*
 * Checks whether an application with exactly one source and one target has tables and columns that
 * line up, and reports mismatches as ValidationError entries. The public methods look up the
 * application's flow, gather its deep dependencies and pick out the source and target.
 * isValidationEnabled only answers yes or no from their properties. getValidationErrors fetches
 * table definitions through each adapter's TableDefProvider and passes both maps to
 * validateSourceTarget, which maps tables and columns and then compares types using per-database
 * TypeMapping property files. Source metadata is read in this process unless needsRedirect finds
 * it on another agent; then a request goes out on a Hazelcast topic and the reply is polled from a
 * shared map.
 */
package com.alrivo.web.api;

import com.hazelcast.core.ITopic;
import com.taldadex.Identifier.IdentifierMetadata;
import com.taldadex.Identifier.MetadataBuilder;
import com.taldadex.Identifier.NormalIdentifier;
import com.taldadex.Identifier.StringParser;
import com.alrivo.common.constants.Constant;
import com.alrivo.intf.TableDefProvider;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.proc.BaseProcessUtility;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.source.lib.prop.Property;
import com.alrivo.utility.ColumnInfo;
import com.alrivo.utility.DBMetaDataUtility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatatypeValidationAPI
{
	private static final Logger   logger = LogManager.getLogger(DatatypeValidationAPI.class);
	private MetadataRepository metadataRepository;
	/**
	 * Name of the Hazelcast topic that dataValidationTopic publishes remote metadata requests on.
	 */
	private static final String TOPIC_NAME = "#CDC_WIZARD_TOPIC";

	/**
	 * Builds, from the target's table property, a map from the key "normalSource+normalTarget" to
	 * that table pair's COLUMNMAP, given as target column to source column. For example, the key
	 * "T1,T2" with COLUMNMAP entry "A=B" gives "T1+T2" → {A→B}, with each name normalized for its
	 * own database type. Table entries without COLUMNMAP are skipped. If a target column appears
	 * twice, the later entry overwrites the earlier one.
	 */
	private static HashMap<String,HashMap<String,String>> getColMap(Map<String,Object> targetProperties,String sType,String tType){
		Property property=new Property(targetProperties);
		Map<String,Map<String,String[]>> tableMap=property.parseTableProperty();
		HashMap<String,HashMap<String,String>> colMappings=new HashMap<String,HashMap<String,String>>();
		
		//Taldadex Identifier to vendor specific normal identifier
		IdentifierMetadata srcMeta=MetadataBuilder.build(sType);
		IdentifierMetadata tgtMeta=MetadataBuilder.build(tType);
		
		for(Map.Entry<String,Map<String,String[]>> entry:tableMap.entrySet()){
			// The key must hold the source and target table names separated by a comma, with the
			// source name first.
			String[] tableName=StringParser.split(entry.getKey().trim(),',');//TABLE1,TABLE1
			String srcTblName=tableName[0];//TABLE1
			String tgtTblname=tableName[1];//TABLE1
			
			String[] colmapArray=entry.getValue().get("COLUMNMAP");
			if(colmapArray==null){
				continue;
			}
			HashMap<String,String> allCols=new HashMap<>();
			for(int itr=0;itr<colmapArray.length;itr++){
				// Each entry must split on '=' into exactly two parts, target column first. Any
				// other count aborts the whole parse with a RuntimeException that quotes every
				// entry for the table.
				String[] colDetails=StringParser.split(colmapArray[itr],'=');//TARGET1=SRC1
				if(colDetails.length!=2){
					throw new RuntimeException("Incorrect column mapping is specified in {"+String.join(",",colmapArray)+"}");
				}
				//tgtCol and srcCol are as per Taldadex Identifier format.
				String tgtCol=new NormalIdentifier(colDetails[0].trim(),tgtMeta).getName();
				String srcCol=new NormalIdentifier(colDetails[1].trim(),srcMeta).getName();
				allCols.put(tgtCol,srcCol);
			}
			
			//name here the normal identifier for src and target is used
			String mapKey=new NormalIdentifier(srcTblName,srcMeta).getName()+"+"+new NormalIdentifier(tgtTblname,tgtMeta).getName();
			colMappings.put(mapKey,allCols);		
		}
		return colMappings;
	}
	
	
	/**
	 * Keeps list order, so an index into the returned names is also an index into allCols.
	 * validateSourceTarget relies on this when it turns a name back into its ColumnInfo.
	 */
	private static ArrayList<String> getColNames(List<ColumnInfo> allCols) {
		ArrayList<String> colNames = new ArrayList<>();
		for(ColumnInfo col: allCols) {
			colNames.add(col.getColumnName());
		}
		return colNames;
	}
	
	/**
	 * Inverts TypeMapping/<dbType>.properties, where each key is a Taldadex type and each value is a
	 * ';'-separated list of database types, into database type to list of Taldadex types. A database
	 * type listed under several Taldadex types gets all of them.
	 */
	private HashMap<String,List<String>> getDataTypeMap(String dbType) throws IOException{
		HashMap<String,List<String>> dataTypeMap=new HashMap<>();
		Properties typeMapProp=new Properties();
		String propFileName="TypeMapping/"+dbType+".properties";
		// A read error is rethrown as an IOException that names the resource. The file is looked
		// up on the classpath under the lowercased database type.
		try(@SuppressWarnings("null") InputStream in=getClass().getClassLoader().getResourceAsStream(propFileName)){
			typeMapProp.load(in);
		}catch(IOException ioe){
			throw new IOException("Unable to read file "+propFileName,ioe);
		}
		for(Object taldadexTypeObj:typeMapProp.keySet()){
			String taldadexType=taldadexTypeObj.toString();
			// Values are split on ';' without trimming, so a space next to a separator stays part
			// of the type name. For example, DECIMAL=NUMBER;NUMERIC and LONG=NUMBER give
			// NUMBER→[DECIMAL, LONG] in key iteration order, and NUMERIC→[DECIMAL].
			for(String associatedDbtype:typeMapProp.getProperty(taldadexType).split(";")){
				if(!dataTypeMap.containsKey(associatedDbtype)){
					dataTypeMap.put(associatedDbtype,new ArrayList<String>());
				}
				dataTypeMap.get(associatedDbtype).add(taldadexType);
			}
		}
		return dataTypeMap;
	}
	
	/**
	 * Null table or column arguments mark a finding that concerns a whole table or mapping rather
	 * than one column pair.
	 */
	private static ValidationError getErrorObject(String fqnOfSource,String fqnOfTarget,String srcTable,String tarTable,String srcCol,String tarCol,String errMsg){
		ValidationError errorObj= new ValidationError(fqnOfSource,fqnOfTarget);
		errorObj.setSrcTable(srcTable);
		errorObj.setTarTable(tarTable);
		errorObj.setSrcCol(srcCol);
		errorObj.setTarCol(tarCol);
		errorObj.setMessage(errMsg);
		return errorObj;
	}

	/**
	 * Produces every finding for the pair: missing source tables, unmapped or missing target
	 * tables, column map problems, column count differences and per-column type, nullability,
	 * length and precision issues. Mismatches are added to the returned list with an ERROR, WARN
	 * or INFO prefix instead of being thrown. srcMetaMap and tarMetaMap must be keyed by table
	 * name in the same normalized form that StringParser.matchParts compares.
	 */
	@SuppressWarnings({"ConstantConditions"})
	private ArrayList<ValidationError> validateSourceTarget(Map<String,Object> sourceProperties,Map<String,Object> targetProperties,String fqnOfSource,String fqnOfTarget,
			HashMap<String,List<ColumnInfo>> srcMetaMap,HashMap<String,List<ColumnInfo>> tarMetaMap) throws SQLException,IOException {
		
		// The target's exclude list is parsed with the source database type and checked against
		// srcMetaMap keys, so it names source tables to skip.
		String tarExcluded = (String) targetProperties.get(Constant.EXCLUDE_TABLES);
		// The source must have a tables property; isValidationEnabled checks this before
		// validation is offered.
		String srcTables = sourceProperties.get(Constant.TABLES_PROPETY).toString();
		//resolve the database types of source and target
		final String srcURL = DBMetaDataUtility.getConnURL(sourceProperties);
		final String tarURL = DBMetaDataUtility.getConnURL(targetProperties);
		final String srcDBType = DBMetaDataUtility.getDBtype(srcURL).toLowerCase();
		final String tarDBtype = DBMetaDataUtility.getDBtype(tarURL).toLowerCase();
		
		long stime = System.currentTimeMillis();
		
		HashMap<String, List<String>> srcTypeMap = getDataTypeMap(srcDBType);
		HashMap<String, List<String>> tarTypeMap = getDataTypeMap(tarDBtype);
		//source to target table mapping taken from the target's table property
		HashMap<String, String> srcTarMap = DBMetaDataUtility.initializeSrcTarMap(targetProperties,srcDBType,tarDBtype);
		HashMap<String,HashMap<String,String>> colMap=getColMap(targetProperties,srcDBType,tarDBtype);
		
		List<String> tarExcludedTables = new ArrayList<>();
		if(null != tarExcluded)
			tarExcludedTables = DBMetaDataUtility.parseExcludedTables(tarExcluded,srcDBType);
		
		ArrayList<ValidationError> validationErrors = new ArrayList<>();
		
		//verify if source tables defined exists in actual source
		for(String srcDefinedTable:DBMetaDataUtility.cleanseSrcTables(srcTables,srcDBType)) {
			// An entry ending in a wildcard can stand for many tables, so only exact names are
			// checked for existence.
			if(StringParser.isWildcard(srcDefinedTable,srcDefinedTable.length()-1)) {
				continue; //wildcard entries are not checked here
			}
			//name with normal identifier here.
			srcDefinedTable=getTableKey(srcMetaMap.keySet(),srcDefinedTable);
			if(!srcMetaMap.containsKey(srcDefinedTable)) {
				validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcDefinedTable,null,null,null,"ERROR: Mentioned source table not found in source."));
			}
		}
		
		//the table name used here is the key of srcMetaMap.
		String tarTable,colMapCheckKey;
		// Walks every table the source provider returned, not only the ones named in the tables
		// property.
		for(String srcTable:srcMetaMap.keySet()) {
			
			if(tarExcludedTables.contains(srcTable))
				continue;
			
			// find tarTable for the srcTable
			tarTable = null;
			colMapCheckKey=null;
			// Every mapping entry is tried. A later match overwrites an earlier one, so when
			// several entries match, the last one in the HashMap's iteration order decides the
			// target.
			for(String srcEntry:srcTarMap.keySet()) {
				String tarEntry = srcTarMap.get(srcEntry);
				boolean isMatched=false;
				// name with normal identifier here
				if(StringParser.matchParts(srcTable,srcEntry)) {
					isMatched = true;		
				}else if(StringParser.isWildcard(srcEntry,srcEntry.length()-1)&&srcTable.startsWith(srcEntry.substring(0,srcEntry.length()-1))){
					isMatched=true;
				}
						
				if(isMatched) {
					//key for colMap
					colMapCheckKey=srcEntry+"+"+tarEntry;
					//name with normal identifier here.
					if(StringParser.isWildcard(tarEntry,tarEntry.length()-1)){
						 // A wildcard target takes the text before the wildcard and appends the
						 // source table's last dot-separated part. For example, a target entry of
						 // TGT. followed by the wildcard and source table SRC.ORDERS give
						 // TGT.ORDERS, normalized for the target database. The continue skips the
						 // plain assignment below.
						 tarTable=(new NormalIdentifier(tarEntry.substring(0,tarEntry.length()-1)+srcTable.substring(srcTable.lastIndexOf('.')+1),MetadataBuilder.build(tarDBtype))).getName();
						 continue;
					}
					tarTable = tarEntry;
				}
			}
			
			// No entry matched, so nothing can be compared for this table. This is a warning, not
			// an error.
			if(tarTable == null) {
				validationErrors.add(getErrorObject
						(fqnOfSource,fqnOfTarget,srcTable,null,null,null,"WARN: Source Table not mapped to any Target Table"));
				continue;//source table is not mapped to any target table
			}

			//target table name is parsed as meta.
			tarTable=getTableKey(tarMetaMap.keySet(),tarTable);
			//name with normal identifier is here
			if(!tarMetaMap.containsKey(tarTable)) {
				// The target table's name comes from the mapping, but tarMetaMap has no table that
				// matches it.
				validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,null,null,"ERROR: Target Table for incoming source table not present in Target DB"));
				continue; //target table is not present
			}
			List<ColumnInfo> srcCols = srcMetaMap.get(srcTable);
			List<ColumnInfo> tarCols = tarMetaMap.get(tarTable);
			List<ColumnInfo> finalSrcCols = new ArrayList<>();
			List<ColumnInfo> finalTarCols = new ArrayList<>();
			// for colMapCheckKey;
			HashMap<String,String> curColMap=colMap.get(colMapCheckKey);

			// for columns present in Column Map
			if(null != curColMap) {
				// Working copies of the column names. Setting a slot to null marks that column as
				// used while keeping every index aligned with tarCols and srcCols.
				List<String> tarColNames = getColNames(tarCols);
				List<String> srcColNames = getColNames(srcCols);
				for(String tarColEntry : curColMap.keySet()) {
					// name according to meta
					//the column map is parsed and stored in normal identifier form.
					if(!tarColNames.contains(tarColEntry)) {
						validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,null,null,"ERROR: Target Column '"+tarColEntry+"' mentioned in ColumnMap does not exist in target table."));
						continue;
					}
					int tarColIdx = tarColNames.indexOf(tarColEntry);
					// Marks the target column as explicitly mapped, so the name-matching pass
					// below leaves it alone.
					tarColNames.set(tarColIdx,null);
					//the column map is parsed and stored in normal identifier form.
					String srcColEntry = curColMap.get(tarColEntry);
					// check if src present in column
					if (srcColEntry.startsWith("@") || srcColEntry.startsWith("$") || srcColEntry.startsWith("'") || srcColEntry.startsWith("\"")) {
						// A value starting with @, $ or a quote is not a source column. The target
						// column counts as mapped, but no pair is added, so no type check is done
						// for it.
						continue; // constant or string quoted value or variable reference
					} else {
						if (!srcColNames.contains(srcColEntry)) {
							validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,null,null,"ERROR: Source Column '"+srcColEntry+"' mentioned in ColumnMap does not exist in source table."));
							continue;
						} else {
							// The source slot is not nulled here, so a source column can feed
							// several target columns and can still be matched by name below.
							int srcColIdx = srcColNames.indexOf(srcColEntry);
							finalSrcCols.add(srcCols.get(srcColIdx));
							finalTarCols.add(tarCols.get(tarColIdx));
						}
					}
				}

				// Pairs each target column that is still unmapped with a source column of the same
				// name. For example, with map {B→X}, target [A,B,C] and source [A,X], B pairs with
				// X, A pairs with A, and C gets the INFO "not mapped" message.
				for(int i=0;i<tarColNames.size();i++) {
					String remainingTarCol = tarColNames.get(i);
					if( remainingTarCol == null)
						continue; // already mapped
					if(srcColNames.contains(remainingTarCol)) {
						//map the remaining column by name to the first matching source column, only once.
						int srcColIdx=srcColNames.indexOf(remainingTarCol);
						finalSrcCols.add(srcCols.get(srcColIdx));
						finalTarCols.add(tarCols.get(i));
						// Nulling both slots stops a source column that has already been paired by
						// name from being paired again.
						srcColNames.set(srcColIdx, null);
						tarColNames.set(i,null);
					}else {
						validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,null,remainingTarCol,"INFO: Target Column '"+remainingTarCol+"' is not mapped to any data or source column."));
					}
				}
			} else {
				// Without a column map, columns are paired by position. Fewer source columns gives
				// a WARN, and only the first srcCols.size() pairs are compared. More source
				// columns gives an ERROR and skips the table.
				if (srcCols.size() < tarCols.size()) {// source can have fewer columns than target
					validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,null,null,"WARN: Target Table has "+tarCols.size()+" columns which is higher than source column count :"+srcCols.size()));
				}else if(srcCols.size()>tarCols.size()) {
					validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,null,null,"ERROR: Source Table has "+srcCols.size()+" columns but target table has "+tarCols.size()+" columns"));
					continue;
				}
				finalSrcCols = srcCols;
				finalTarCols = tarCols;
			}
			
			// finalSrcCols and finalTarCols are parallel lists, so index i is always one
			// source/target pair.
			for (int i = 0; i < finalSrcCols.size(); i++) {
				ColumnInfo srcCol = finalSrcCols.get(i);
				ColumnInfo tarCol = finalTarCols.get(i);
				String srcType = srcCol.getColumnType();
				String tarType = tarCol.getColumnType();

				// Looked up by the exact type string the provider reported. A type that is missing
				// from the property file gives null and leads to the special-type message.
				List<String> srcTaldadexTypes = srcTypeMap.get(srcType);
				List<String> tarTaldadexTypes = tarTypeMap.get(tarType);
				if(srcTaldadexTypes!=null&&tarTaldadexTypes!=null){
					boolean typeMatches=false;
					// Types are compatible when the source and target database types share at
					// least one Taldadex type.
					for(String taldadexType:srcTaldadexTypes){
						if(tarTaldadexTypes.contains(taldadexType)){
							typeMatches=true;
							break;
						}
					}
					// No Taldadex type is shared, so the value will be converted. This is reported
					// as INFO, and the remaining checks for the pair are skipped.
					if(!typeMatches) {
						validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,srcCol.getColumnName(),tarCol.getColumnName(),"INFO: The source column type "+srcType+" being casted to target type of "+tarType));
						continue;
					}else{
						/*
						If the source column is nullable but the target column is not nullable
						Severity: WARN
						*/
						Boolean srcNull=srcCol.isNullable();
						Boolean tarNull=tarCol.isNullable();
						// A null from isNullable means unknown and skips this check. Each check
						// that reports ends with continue, so a pair gets at most one message,
						// checked in this order: nullability, length, then precision.
						if(srcNull!=null&&tarNull!=null&&srcNull&&!tarNull){
							validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,srcCol.getColumnName(),tarCol.getColumnName(),"WARN: The source column can be Null but to target column has Not Null"));
							continue;
						}
						/*
							If the target column char length is lower than source column char length
							Severity: INFO
						*/
						Long srcCharLen=srcCol.getCharLength();
						Long tarCharLen=tarCol.getCharLength();
						// For example, a source length of 100 and a target length of 50 give an
						// INFO. Equal lengths or a missing length on either side give none.
						if(srcCharLen!=null&&tarCharLen!=null&&tarCharLen<srcCharLen){
							validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,srcCol.getColumnName(),tarCol.getColumnName(),"INFO: The source column of type '"+srcType+"' has max length "+srcCharLen+" is greater than target column of type '"+tarType+"' max length "+tarCharLen));
							continue;
						}
						/*
						 If the target column Num precision is  lower than source column Num precision
							Severity:
							INFO
						*/
						Long srcNumPre=srcCol.getNumPrecision();
						Long tarNumPre=tarCol.getNumPrecision();
						// For example, a source precision of 18 and a target precision of 10 give
						// an INFO. This is the last check, so it needs no continue.
						if(srcNumPre!=null&&tarNumPre!=null&&tarNumPre<srcNumPre){
							validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,srcCol.getColumnName(),tarCol.getColumnName(),"INFO: The source column of type '"+srcType+"' has Num Precision "+srcNumPre+" is greater than target column of type '"+tarType+"' Num Precision "+tarNumPre));
						}
					}
				}else{
					// Reached when either type is missing from its database's TypeMapping file.
					validationErrors.add(getErrorObject(fqnOfSource,fqnOfTarget,srcTable,tarTable,srcCol.getColumnName(), tarCol.getColumnName(),"INFO: The source or target column is of a special type; SourceType:'"
							+ srcType+"' TargetType:'"+tarType+"'"));
					continue;
				}
			}
		}
		long etime = System.currentTimeMillis();
        // The supplier lambda means the elapsed time is only computed if INFO logging is enabled.
        logger.info("Time Taken for comparison in ms: {}", () -> (etime - stime));
		return validationErrors;
	}

	/**
	 * Returns the first key that matches by parts, or the given name unchanged if none does.
	 * Key-set order is the map's iteration order, so when several keys match, which one is
	 * returned is not fixed.
	 */
	private String getTableKey(Set<String> targetTableSet,String targetTableName){
		for(String metaTargetTableName:targetTableSet){
			if(StringParser.matchParts(metaTargetTableName,targetTableName)){
				return metaTargetTableName;
			}
		}
		return targetTableName;
	}

	public DatatypeValidationAPI() {
        this.metadataRepository = MetadataRepository.getINSTANCE();

	}

	/**
	 * Checks from configuration alone whether getValidationErrors can be offered, without fetching
	 * any table metadata. Unsupported shapes return false, but an FQN that is not an application
	 * throws RuntimeException. It writes UUID into the property maps returned by getProperties and
	 * replaces variables in them.
	 */
	public boolean isValidationEnabled(AuthToken token, String appFQN, HashMap<String, String> deployments) throws Exception {
		boolean canValidate = true;
        MetaObjectIdentity id = MetaObjectIdentity.parse(appFQN);
        if (EntityType.APPLICATION != id.getType()) {
            throw new RuntimeException(
                    id.getName() + " is not an application");
        }
		MetaInfo.Flow flow = (MetaInfo.Flow) MetadataFetcherForUI.getMetaObjectByName(id.getType(), id.getNamespace(), id.getName(), null, token);
		if (flow == null) {
			return false;
		}
		// Components that the fetcher cannot resolve for this token are skipped, not treated as
		// errors.
		Set<UUID> componentUUIDs = flow.getDeepDependencies();
		ArrayList<MetaInfo.Source> sources = new ArrayList<>();
		ArrayList<MetaInfo.Target> targets = new ArrayList<>();
		for (UUID componentUUID : componentUUIDs) {
			MetaInfo.MetaObject componentObject = MetadataFetcherForUI.getMetaObjectByUUID(componentUUID, token);
			if (componentObject == null) {
				continue;
			}
			if (componentObject.getType().equals(EntityType.SOURCE)) {
				sources.add((MetaInfo.Source) componentObject);
			}
			if (componentObject.getType().equals(EntityType.TARGET)) {
				targets.add((MetaInfo.Target) componentObject);
			}
		}
		// Exactly one source and one target are required. Zero or several of either disables
		// validation.
		if (sources.size() != 1 || targets.size() != 1) {
		return false;
		}

		MetaInfo.Source source = sources.get(0);
		MetaInfo.Target target = targets.get(0);
		Map<String, Object> srcProp = source.getProperties();
		Map<String, Object> tarProp = target.getProperties();
		
		//check for existence of TableDefProvider in both source and target Reader and Writer
		Class<?> adapterFactory = ClassLoader.getSystemClassLoader().loadClass(target.adapterClassName);
		Object proc = adapterFactory.newInstance();
		if (!(proc instanceof TableDefProvider))
			return false;
		tarProp.put("UUID", target.getUuid());
		BaseProcessUtility.replacePropertyVariableOrEnvVariable(tarProp);
		
		adapterFactory = ClassLoader.getSystemClassLoader().loadClass(source.adapterClassName);
		proc = adapterFactory.newInstance();
		if (!(proc instanceof TableDefProvider))
			return false;
		srcProp.put("UUID", source.getUuid());
		BaseProcessUtility.replacePropertyVariableOrEnvVariable(srcProp);

		// An UnsupportedOperationException from any call in this block is logged and turned into
		// false.
		try {

			// check for connection URL in both source and target properties
			if (!srcProp.containsKey(Constant.CONNECTION_URL) || !tarProp.containsKey(Constant.CONNECTION_URL))
				return false;

			final String srcDBType = DBMetaDataUtility.getDBtype(DBMetaDataUtility.getConnURL(srcProp)).toLowerCase();
			final String tarDBType = DBMetaDataUtility.getDBtype(DBMetaDataUtility.getConnURL(tarProp)).toLowerCase();
			
			// SUPPORTED_DBS is checked with the lowercased type from the connection URL, the same
			// form used to name the TypeMapping files.
			if(!DBMetaDataUtility.SUPPORTED_DBS.containsKey(srcDBType))
				return false;
			
			if(!DBMetaDataUtility.SUPPORTED_DBS.containsKey(tarDBType))
				return false;
			
			if(null == srcProp.get(Constant.TABLES_PROPETY))
				return false;

			List<String> parsedSrcTables = DBMetaDataUtility.cleanseSrcTables(srcProp.get(Constant.TABLES_PROPETY).toString(),srcDBType);
			if(parsedSrcTables.isEmpty())
				return false;
			if(!tarProp.containsKey(Constant.TABLES_PROPETY))
				return false;
			
			//no validation without a source to target table mapping
			HashMap<String, String> srcTarMap = DBMetaDataUtility.initializeSrcTarMap(tarProp,srcDBType,tarDBType);
			if(srcTarMap.isEmpty())
				return false;
			
			// The parsed lists are not kept. An UnsupportedOperationException raised while parsing
			// is turned into false by the catch below.
			if (null != srcProp.get(Constant.EXCLUDE_TABLES)) {
				String srcExcludedTables = srcProp.get(Constant.EXCLUDE_TABLES).toString();
				DBMetaDataUtility.parseExcludedTables(srcExcludedTables,srcDBType);
			}
			
			if (null != tarProp.get(Constant.EXCLUDE_TABLES)) {
				String tarExcludedTables = tarProp.get(Constant.EXCLUDE_TABLES).toString();
				DBMetaDataUtility.parseExcludedTables(tarExcludedTables,srcDBType);
			}
		
		}catch(UnsupportedOperationException unSup) {
			logger.warn("Validation not supported for : "+appFQN+" Due to : "+unSup.getMessage());
			return false;
		}
		
		return canValidate;
	}



	/**
	 * Uses the same component discovery as isValidationEnabled, but every unsupported case throws
	 * UnsupportedOperationException with a message instead of returning false. The error list
	 * itself comes from validate.
	 */
	public ArrayList<ValidationError> getValidationErrors(AuthToken token, String appFQN, HashMap<String, String> deployments)
	throws Exception {
		
		MetaObjectIdentity id = MetaObjectIdentity.parse(appFQN);
		if (EntityType.APPLICATION != id.getType()) {
			throw new RuntimeException(id.getName()+ " is not an application");
		}
		MetaInfo.Flow flow = (MetaInfo.Flow) MetadataFetcherForUI.getMetaObjectByName(id.getType(), id.getNamespace(),id.getName(), null, token);
		if (flow == null) {
			throw new UnsupportedOperationException("Unsupported operation: Application "+id.getNamespace()+"."+id.getName() +" not found for validation.");
		}
		Set<UUID> componentUUIDs = flow.getDeepDependencies();
		ArrayList<MetaInfo.Source> sources = new ArrayList<>();
		ArrayList<MetaInfo.Target> targets = new ArrayList<>();
		for (UUID componentUUID : componentUUIDs) {
			MetaInfo.MetaObject componentObject = MetadataFetcherForUI.getMetaObjectByUUID(componentUUID, token);
			if (componentObject == null) {
				continue;
			}
			if (componentObject.getType().equals(EntityType.SOURCE)) {
				sources.add((MetaInfo.Source) componentObject);
			}
			if (componentObject.getType().equals(EntityType.TARGET)) {
				targets.add((MetaInfo.Target) componentObject);
			}
		}
		if (sources.size() != 1 || targets.size() != 1) {
			throw new UnsupportedOperationException("Unsupported operation: Only one server and one target gets validated.");
		}

		MetaInfo.Source source = sources.get(0);
		MetaInfo.Target target = targets.get(0);
		return validate(source, target,token, deployments);

	}

	// Returns the meta data information and column mapping information between
	// source and target
	private ArrayList<ValidationError> validate(MetaInfo.Source source, MetaInfo.Target target, AuthToken token,
			HashMap<String, String> deployments) throws Exception {
		// check for existence of target TableDefProvider for fetching target
		// table information
		Class<?> adapterFactory = ClassLoader.getSystemClassLoader().loadClass(target.adapterClassName);
		// Target metadata is always fetched in this process, and an empty result stops validation
		// before any source work is done.
		Object proc = adapterFactory.newInstance();
		if (!(proc instanceof TableDefProvider)) {
			throw new UnsupportedOperationException("Unsupported operation: Validation not supported by target !!!");
		}
		TableDefProvider targetprovider = (TableDefProvider) proc;
		// Keyed by table name, with each value holding that table's columns in the provider's
		// order.
		HashMap<String, List<ColumnInfo>> tarMetaMap = targetprovider.getTableDefinitions(target);//metadata name uses normal identifier form.
		
		if (tarMetaMap == null || tarMetaMap.isEmpty()) {
			throw new UnsupportedOperationException("Unsupported operation: Failed to obtain target metadata... Validation not supported!!!");
		}
		
		// check for existence of source TableDefProvider for fetching source
		// table information
		adapterFactory = ClassLoader.getSystemClassLoader().loadClass(source.adapterClassName);
		// This instance is only used for the type check; validateRemoteSource creates its own
		// adapter.
		proc = adapterFactory.newInstance();
		if (!(proc instanceof TableDefProvider)) {
			throw new UnsupportedOperationException("Unsupported operation: Validation not supported by source !!!");
		}
		
		HashMap<String, List<ColumnInfo>> srcMetaMap = null;
		
		//if source is not on an agent then the metadata is fetched here.
		//and metadata name uses normal identifier form.
		
		if (!needsRedirect(source, deployments, token)) {
			// Reads the source's table definitions in this process.
			srcMetaMap = validateRemoteSource(source);

		} else {
			//if source is on an agent, the metadata is fetched remotely on that agent and the result is obtained by calling doRedirect.
			
			//metadata used here uses normal identifier form.
			try {
				// The call names validateRemoteSource and carries the source as its argument.
				// doRedirect fills in the member and agent name before publishing it.
				DatatypeValidationRemoteCall datatypeValidationRemoteCall = new DatatypeValidationRemoteCall(null,
						null, "validateRemoteSource", new Object[] { source });
				Set<UUID> reverseIndexDependencies = source.getReverseIndexObjectDependencies();
				MetaInfo.MetaObject result = null;
				// Finds the agent the same way needsRedirect does: the owning flow first, falling
				// back to the application, then its deployment group from deployments, then the
				// group's first member.
				for (UUID reverseIndex : reverseIndexDependencies) {
					MetaInfo.MetaObject metaObject = MetadataFetcherForUI.getMetaObjectByUUID(reverseIndex, token);
					if (metaObject != null && metaObject.type == EntityType.FLOW) {
						result = metaObject;
						break;
					}
				}
				if (result == null) {
					for (UUID reverseIndex : reverseIndexDependencies) {
						MetaInfo.MetaObject metaObject = MetadataFetcherForUI.getMetaObjectByUUID(reverseIndex, token);
						if (metaObject != null && metaObject.type == EntityType.APPLICATION) {
							result = metaObject;
							break;
						}
					}
				}
				String fullQualifiedName = result.getFQN();
				String dgName = deployments.get(fullQualifiedName);
				MetaInfo.DeploymentGroup dg = (MetaInfo.DeploymentGroup) MetadataFetcherForUI.getMetaObjectByName(EntityType.DG, "Global", dgName,null, token);
				UUID sId = dg.groupMembers.entrySet().iterator().next().getKey();
				MetaInfo.Server agentObject = (MetaInfo.Server) MetadataFetcherForUI.getMetaObjectByUUID(sId, token);
				srcMetaMap = doRedirect(agentObject.getName(), datatypeValidationRemoteCall);
			} catch (InterruptedException e) {
				// Interruption is logged and not rethrown. srcMetaMap stays null, so the check
				// below throws UnsupportedOperationException.
				logger.warn(e.getMessage(), e);
			}
		}

		// Null covers both a provider that returned nothing and a remote wait that timed out.
		if (srcMetaMap == null || srcMetaMap.isEmpty()) {
			throw new UnsupportedOperationException("Unsupported operation: Failed to obtain source metadata... Validation not supported!!!");
		}

		Map<String, Object> srcProp = source.properties;
		Map<String, Object> tarProp = target.properties;
		// Property variables are replaced first and vault values second, before
		// validateSourceTarget reads connection URLs from these maps.
		BaseProcessUtility.replacePropertyVariableOrEnvVariable(srcProp);
		BaseProcessUtility.replacePropertyVariableOrEnvVariable(tarProp);
		
		// replace vault property value here
		BaseProcessUtility.replaceVaultValues(srcProp);
		BaseProcessUtility.replaceVaultValues(tarProp);

		return validateSourceTarget(srcProp, tarProp, source.getFQN(), target.getFQN(), srcMetaMap, tarMetaMap);
	}

	/**
	 * Returns true only when this node is not a client member, the first member of the source's
	 * deployment group is an agent, and that agent's name differs, ignoring case, from the current
	 * server's name. A missing deployment group name or group throws
	 * UnsupportedOperationException.
	 */
	private boolean needsRedirect(MetaInfo.Source source, HashMap<String, String> deployments, AuthToken token)
			throws MetaDataRepositoryException {
		// A client member never redirects and always reads source metadata itself.
		if (HazelcastSingleton.isClientMember()) {
			return false;
		}

		MetaInfo.MetaObject result = null;
		Set<UUID> reverseIndexDependencies = source.getReverseIndexObjectDependencies();
		for (UUID reverseIndex : reverseIndexDependencies) {
			MetaInfo.MetaObject metaObject = MetadataFetcherForUI.getMetaObjectByUUID(reverseIndex, token);
			if (metaObject != null && metaObject.type == EntityType.FLOW) {
				result = metaObject;
				break;
			}
		}
		if (result == null) {
			for (UUID reverseIndex : reverseIndexDependencies) {
				MetaInfo.MetaObject metaObject = MetadataFetcherForUI.getMetaObjectByUUID(reverseIndex, token);
				if (metaObject != null && metaObject.type == EntityType.APPLICATION) {
					result = metaObject;
					break;
				}
			}
		}
		String fullQualifiedName = result.getFQN();
		String dgName = deployments.get(fullQualifiedName);
		if (dgName == null) {
			throw new UnsupportedOperationException("Unsupported operation: For " + source.getName() + " the flow "
					+ fullQualifiedName + " cannot be found in the arguments");
		}
		MetaInfo.DeploymentGroup dg = (MetaInfo.DeploymentGroup) MetadataFetcherForUI.getMetaObjectByName(EntityType.DG, "Global",dgName, null, token);
		if (dg == null) {
			throw new UnsupportedOperationException("Unsupported operation: For " + source.getName() + " the dg "
					+ dgName + " cannot be found in the arguments");
		}
		UUID sId = dg.groupMembers.entrySet().iterator().next().getKey();
		if (sId == null) {
			throw new UnsupportedOperationException("Unsupported operation: For " + source.getName()
					+ " cannot find a server/agent");
		}
		MetaInfo.Server s = (MetaInfo.Server) MetadataFetcherForUI.getMetaObjectByUUID(sId, token);
		// A non-agent member, or an agent with this server's own name, means the metadata can be
		// read locally.
		if (s.isAgent) {
			if (!(s.getName()).equalsIgnoreCase(Server.server.ServerInfo.getName())) {
				return true;
			}
		} else
			return false;

		return false;
	}

	/**
	 * Package-private and named in the remote call. Instantiates the source adapter and returns
	 * its table definitions; a ClassCastException results if the adapter is not a
	 * TableDefProvider.
	 */
	HashMap<String, List<ColumnInfo>> validateRemoteSource(MetaInfo.Source source) throws Exception {
		Class<?> adapterFactory = ClassLoader.getSystemClassLoader().loadClass(source.adapterClassName);
		TableDefProvider sourceprovider = (TableDefProvider) adapterFactory.newInstance();

		return sourceprovider.getTableDefinitions(source);
	}

	/**
	 * Obtained when the class is initialized, so HazelcastSingleton.get() runs as soon as the
	 * class is first used.
	 */
	private static final ITopic dataValidationTopic = HazelcastSingleton.get().getTopic(TOPIC_NAME);
	/**
	 * With TIME_TO_WAIT_FROM_AGENT, 15 trials of 10000 ms give a wait of up to about 150 seconds.
	 */
	int WAIT_COUNTER = 15; // Number of trials.
	long TIME_TO_WAIT_FROM_AGENT = 10000; // How often getting results from Agent ~ 10sec

	/**
	 * Stamps the call with this member's cluster UUID and the agent name, publishes it on the
	 * topic, then polls the #datatypevalidation map for an entry keyed by the call's sequence ID.
	 * Returns that entry, or null if none appears within WAIT_COUNTER trials.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, List<ColumnInfo>> doRedirect(String agentName, DatatypeValidationRemoteCall call)
			throws InterruptedException {
		String uuid = HazelcastSingleton.get().getCluster().getLocalMember().getUuid();
		call.member = uuid;
		call.agentName = agentName;
		dataValidationTopic.publish(call);
		int waitCounter = WAIT_COUNTER;
		HashMap<String, List<ColumnInfo>> result = null;

		while (waitCounter > 0) {
			if (logger.isDebugEnabled())
				logger.debug("Trial -" + waitCounter + " -- LOOKING FOR ITEM with SEQ " + call.getSequenceID());

			result = (HashMap<String, List<ColumnInfo>>) HazelcastSingleton.get()
					.getMap("#datatypevalidation").get(call.getSequenceID());
			if (result == null) {
				if (logger.isDebugEnabled())
					logger.debug("Not really!");
				// The counter is decremented before sleeping, so 15 misses mean 15 sleeps of 10
				// seconds before null is returned.
				waitCounter--;
				Thread.sleep(TIME_TO_WAIT_FROM_AGENT);
				if (logger.isDebugEnabled())
					logger.debug("Sleep for a while");
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Got it");
				// The entry is removed once it is read, so it does not stay in the shared map.
				HazelcastSingleton.get().getMap("#datatypevalidation").remove(call.getSequenceID());
				break;
			}
		}
		return result;
	}
}
