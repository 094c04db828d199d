/*
 * Decides, from the active license, which adapter templates a server node may register, turns
 * classes annotated with PropertyTemplate into property-template records in the metadata
 * repository, loads stored user jars and records license details. Classes arrive through
 * loadPropertyTemplates, which scans class-path URLs under the platform home, or through
 * loadModules, which takes services from the module class loader; both pass them to loadClasses.
 * loadClasses holds a cluster-wide lock while it filters each class through isTemplateAllowed,
 * registers a default Global type, and replaces a stored template only when some part of it
 * differs. Instance methods share the repository given to the constructor, while the static tier
 * and option lookups read only the constant arrays and feed addLicenseDetailsToMDR.
 */
package com.alrivo.runtime;

import com.google.common.collect.Sets;
import com.alrivo.anno.AdapterType;
import com.alrivo.anno.AlertTemplate;
import com.alrivo.anno.NotSet;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.classloading.TaldadexClassLoader;
import com.alrivo.classloading.WALoader;
import com.alrivo.drop.DropMetaObject;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MDRepository;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.UserJarsRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.JarType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.runtime.userJars.UserDefinedJar;
import com.alrivo.runtime.utils.Factory;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javassist.Modifier;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;

/**
 * Static members work without an instance; anything that reads or writes templates, types or jars
 * needs an instance built with a repository.
 */
public class ServerNodeHelper {

	private static final Logger logger = LogManager.getLogger(ServerNodeHelper.class);

	/**  AzureSQLServer template  */
	public static final String[] azureSQLServerTemplates = new String[]{"DatabaseWriter", "SysOut", "FileWriter","KafkaStream"};
	
	/**  Azure HdInsight Templates  */
	public static final String[] azureHDInsightTemplates = new String[]{"HDInsightHDFSWriter", "HDInsightKafkaWriter", "SysOut", "FileWriter","KafkaStream"};
	
	/**  Azure Blob Storage Templates  */
	public static final String[] azureStorageTemplates = new String[]{"AzureBlobWriter", "SysOut", "FileWriter","KafkaStream"};

        /**  Azure Event Hub Templates  */
	public static final String[] azureEventHubTemplates = new String[]{"JMSWriter", "SysOut", "FileWriter","KafkaStream"};

	/**  Azure Streamshift Data Migration Service (DMS) Templates  */
	public static final String[] azureDMSTemplates = new String[]{"DatabaseWriter", "FileWriter"};

	/**  Azure Cosmos DB Templates  */
	public static final String[] azureCosmosTemplates = new String[]{"CosmosDBWriter", "SysOut", "FileWriter"};
	
	/**  Azure SQL Data Warehouse Templates  */
	public static final String[] azureSqlDWTemplates = new String[]{"AzureSQLDWHWriter", "SysOut", "FileWriter"};
	
	/**  Azure SQL Data Warehouse Incremental source Templates  */
	public static final String[] azureSqlDwIncrementalSourceTemplates = new String[]{"AzureSQLDWHWriter", "FileWriter", "SysOut"};
	
	/** Azure StreamShift Templates  */
	public static final String[] azureStreamShiftTemplates = new String[]{"DatabaseReader", "DatabaseWriter", "SMSDatabaseReader", 
			"SMSDatabaseWriter","SMSCDCDatabaseWriter","OracleReader","MysqlReader","MariaDBReader","PostgreSQLReader", "MSSqlReader", "FileWriter", "SysOut","CosmosDBWriter"};

	/**  Google Postgres SQL Templates  */
	public static final String[] googlePostgresSqlTemplates = new String[]{"DatabaseWriter", "FileWriter", "SysOut"};

	/** Azure Postgres SQL Templates  */
	public static final String[] azurePostgresSqlTemplates = new String[]{"DatabaseWriter", "FileWriter", "SysOut" };

	/**  Google Mysql Templates  */
	public static final String[] googleMysqlTemplates = new String[]{"DatabaseWriter", "FileWriter", "SysOut"};

	/**  Google Google GCS Templates  */
	public static final String[] googleGCSTemplates = new String[]{"GCSWriter", "FileWriter", "SysOut"};

	/**  Google Google BigQuery Templates  */
	public static final String[] googleBigQueryTemplates = new String[]{"BigQueryWriter", "FileWriter", "SysOut"};

	/**  Google Spanner Templates  */
	public static final String[] googleSpannerTemplates = new String[]{"SpannerWriter", "FileWriter", "SysOut"};

	/**  GG Trail Templates  */
	public static final String[] ggTrailTemplates = new String[]{"GGTrailReader"};

	/**  MS Jet Templates  */
	public static final String[] msJetTemplates = new String[]{"MSJet"};

	/**  O Jet Templates  */
	public static final String[] oJetTemplates = new String[]{"OJet"};

	/**  AWS Redshift Writer Templates  */
	public static final String[] awsRedShiftWriterTemplates = new String[]{"RedshiftWriter", "FileWriter", "SysOut"};

	/**  Snowflake Writer Templates  */
	public static final String[] snowFlakeWriterTemplates = new String[]{"SnowflakeWriter", "FileWriter", "SysOut"};

	/**  Delta Lake Writer Templates  */
	public static final String[] deltaLakeWriterTemplates = new String[]{"DeltaLakeWriter", "FileWriter", "SysOut"};
	
	/**  Monitor Data Source and Web Alert Adapter templates */
	public static final String[] systemTemplates = new String[]{"MonitoringDataSource", "WebAlertAdapter"};
	
	/**  Snowflake PartnerConnect template  */
	public static final String[] snowflakePCTemplates = new String[]{"SnowflakeWriter"};
	
	/**  Adapter types that are disabled in Snowflake PartnerConnect  **/
	public static final String[] disableForSnowflakePCT = new String[]{"FileReader","MultiFileReader","FileWriter","SysOut"};
	
	/**  Adapter types allowed for SMS-GC */
	public static final String[] includeListForSMSGC = new String[]{"DatabaseReader", "IncrementalBatchReader", "OracleReader", "MSSqlReader",	"MariaDBReader", "MariaDBXpandReader", "PostgreSQLReader", "MysqlReader",
		"FileReader", "S3Reader","DatabaseWriter", "FileWriter", "SpannerWriter", "SysOut", "ContinuousGenerator", "EmailAlert", "WebAlertAdapter", "SlackAlertAdapter", "TeamsAlertAdapter"};
	
	/**  Includelist for Taldadex Standard Product Tier  */
	public static final String[] adaptersAllowedForStandardProductTier = new String[]{"ContinuousGenerator","DatabaseReader","EmailAlert","FileReader","GooglePubSubReader","HDFSReader","HTTPReader","IncrementalBatchReader","JMSReader","JMXReader","KafkaReader","MQTTReader","MapRFSReader","MariaDBReader","MongoDBReader",
		"MultiFileReader","MysqlReader","OPCUAReader","S3Reader","SalesForcePlatformEventReader","SalesForcePushTopicReader","SalesForceReader","SpannerBatchReader","TCPReader","UDPReader","PostgreSQLReader",
		"WindowsEventLogReader", "ADLSGen1Writer","ADLSGen2Writer","AzureBlobWriter","AzureEventHubWriter","AzureSQLDWHWriter","BigQueryWriter","CassandraCosmosDBWriter","CassandraWriter","ClouderaHiveWriter",
		"CosmosDBWriter","DatabaseWriter","EmailAdapter","FileWriter","GCSWriter","GooglePubSubWriter","HBaseWriter","HDFSWriter","HDInsightHDFSWriter","HDInsightKafkaWriter","HTTPWriter","HazelcastWriter","HiveWriter",
		"HortonworksHiveWriter","JMSWriter","JPAWriter","KafkaWriter","KinesisWriter","KuduWriter","MQTTWriter","MapRDBWriter","MapRFSWriter","MapRStreamWriter","MongoDBWriter","RedshiftWriter","S3Writer", "SnowflakeWriter",
		"SpannerWriter", "SysOut", "WebAlertAdapter", "SlackAlertAdapter", "TeamsAlertAdapter" };

	/**  Includelist for Taldadex Enterprise Product Tier  */
	public static final String[] adaptersAllowedForEnterpriseProductTier = new String[]{"*"};
	
	/**  Includelist for Taldadex Enterprise Plus Product Tier  */
	public static final String[] adaptersAllowedForEnterprisePlusProductTier = new String[]{"*"};

	/**  Includelist for Taldadex Developer Product Tier  */
	public static final String[] adaptersAllowedForDeveloperProductTier = new String[]{"ContinuousGenerator","DatabaseReader","FileReader","GooglePubSubReader","HDFSReader","HTTPReader","IncrementalBatchReader","JMSReader","JMXReader","KafkaReader","MQTTReader","MapRFSReader","MariaDBReader","MongoDBReader",
		"MultiFileReader","MysqlReader","OPCUAReader","S3Reader","SalesForcePlatformEventReader","SalesForcePushTopicReader","SalesForceReader","SpannerBatchReader","TCPReader","UDPReader","PostgreSQLReader",
		"WindowsEventLogReader", "ADLSGen1Writer","ADLSGen2Writer","AzureBlobWriter","AzureEventHubWriter","AzureSQLDWHWriter","BigQueryWriter","CassandraCosmosDBWriter","CassandraWriter","ClouderaHiveWriter",
		"CosmosDBWriter","DatabaseWriter","EmailAdapter","FileWriter","GCSWriter","GooglePubSubWriter","HBaseWriter","HDFSWriter","HDInsightHDFSWriter","HDInsightKafkaWriter","HTTPWriter","HazelcastWriter","HiveWriter",
		"HortonworksHiveWriter","JMSWriter","JPAWriter","KafkaWriter","KinesisWriter","KuduWriter","MQTTWriter","MapRDBWriter","MapRFSWriter","MapRStreamWriter","MongoDBWriter","RedshiftWriter","S3Writer", "SnowflakeWriter",
		"SpannerWriter", "SysOut", "WebAlertAdapter", "EmailAlert", "SlackAlertAdapter", "TeamsAlertAdapter", "OracleReader", "DeltaLakeWriter", "SalesforceWriter"};
	/**
	 * Static initializers run in textual order, so this field must stay below every array that
	 * initializeOptionSpecificAdapters reads; an array declared further down would still be null
	 * when the map is built.
	 */
	private static Map<String,String[]>  optionSpecificAdapters= initializeOptionSpecificAdapters();

	/**  Includelist for Taldadex BQSS Enterprise Product Tier  */
	public static final String[] adaptersAllowedForBQSSEnterpriseProductTier = new String[]{"OracleReader", "MysqlReader", "MSSqlReader", "MariaDBReader", "PostgreSQLReader", "DatabaseReader", "BigQueryWriter", "SysOut", "FileWriter", "EmailAlert", "MultiFileReader", "WebAlertAdapter", "SlackAlertAdapter", "TeamsAlertAdapter"};
	
	/**  Includelist for Taldadex for Snowflake Enterprise Product Tier  */
	public static final String[] adaptersAllowedForTaldadexForSnowflakeEnterpriseProductTier = new String[]{"OracleReader", "MysqlReader", "MSSqlReader", "MariaDBReader", "PostgreSQLReader", "DatabaseReader", "SnowflakeWriter", "SysOut", "FileWriter", "EmailAlert", "MultiFileReader", "WebAlertAdapter", "SlackAlertAdapter", "TeamsAlertAdapter"};

	/**  Includelist for Taldadex for Databricks Enterprise Product Tier  */
	public static final String[] adaptersAllowedForSTRIIMFORDATABRICKSENTERPRISEProductTier = new String[]{"OracleReader", "MysqlReader", "MSSqlReader", "MariaDBReader", "PostgreSQLReader", "DatabaseReader", "DeltaLakeWriter", "SysOut", "FileWriter", "EmailAlert", "MultiFileReader", "WebAlertAdapter", "SlackAlertAdapter", "TeamsAlertAdapter"};

	/**  List of premium features that are available for Taldadex Standard Product Tier  */
	public static final String[] addOnFeatureListForStandardProductTier = new String[]{"PERSISTENTSTREAMS", "ROUTER_COMP", "EXTERNAL_CACHE", "OPENPROCESSOR", "EXCEPTION_STORE", "METADATAMANAGER", "RESTAPIFUNCTIONS", "EVENT_TABLE", "MON_TIMESERIES_REPORT", "FLM"};
	
	/**  List of premium features that are available for Taldadex Enterprise Product Tier  */
	public static final String[] addOnFeatureListForEnterpriseProductTier = new String[]{"PARTITIONEDWINDOWS", "PERSISTENTSTREAMS", "BIDIRECTIONAL", "DASH_BOARD", "WACTION_STORE"};

	/**  List of premium features that are available for Taldadex Enterprise Mission Critical Tier  */
	public static final String[] addOnFeatureListForEnterpriseMissionCriticalProductTier = new String[]{"BIDIRECTIONAL"};

	/**  List of premium features that are available for Taldadex Developer Product Tier  */
	public static final String[] addOnFeatureListForDeveloperProductTier = new String[]{};

	/**  List of premium features that are available for Taldadex BQSS Enterprise Product Tier  */
	public static final String[] addOnFeatureListForBQSSEnterpriseProductTier = new String[]{};

	/**  List of premium features that are available for Taldadex for Snowflake Enterprise Product Tier  */
	public static final String[] addOnFeatureListForTaldadexForSnowflakeEnterpriseProductTier = new String[]{};

	/**  List of premium features that are available for Taldadex for Databricks Enterprise Product Tier  */
	public static final String[] addOnFeatureListForSTRIIMFORDATABRICKSENTERPRISEProductTier = new String[]{};

	/**  List of features that are available by default for Taldadex Standard Product Tier  */
	public static final String[] defaultFeatureListForStandardProductTier = new String[]{"ALERTMANAGER", "WINDOWS", "CACHE_COMP", "APPLICATIONGROUPS", "LEE_REPORT"};
	
	/**  List of features that are available by default for Taldadex Enterprise Product Tier  */
	public static final String[] defaultFeatureListForEnterpriseProductTier = new String[]{"ALERTMANAGER", "METADATAMANAGER", "APPLICATIONGROUPS", "WINDOWS", "ROUTER_COMP", "CACHE_COMP", "EXTERNAL_CACHE", "FLM", "OPENPROCESSOR", "LEE_REPORT", "EXCEPTION_STORE", "RESTAPIFUNCTIONS", "EVENT_TABLE", "MON_TIMESERIES_REPORT"};

	/**  List of features that are available by default for Taldadex Enterprise Mission Critcal Product Tier  */
	public static final String[] defaultFeatureListForEnterpriseMissionCriticalProductTier = new String[]{"*"};

	/**  List of features that are available by default for Taldadex Developer Product Tier  */
	public static final String[] defaultFeatureListForDeveloperProductTier = new String[]{"WINDOWS", "CACHE_COMP", "APPLICATIONGROUPS", "LEE_REPORT", "RESTAPIFUNCTIONS",
		"ALERTMANAGER", "DASH_BOARD", "WACTION_STORE", "PERSISTENTSTREAMS", "ROUTER_COMP", "EXTERNAL_CACHE",
		"EXCEPTION_STORE", "METADATAMANAGER", "EVENT_TABLE", "MON_TIMESERIES_REPORT", "FLM" };

	/**  List of features that are available by default for Taldadex BQSS Enterprise Product Tier  */
	public static final String[] defaultFeatureListForBQSSEnterpriseProductTier = new String[]{"*"};
	
	/**  List of features that are available by default for Taldadex for Snowflake Enterprise Product Tier  */
	public static final String[] defaultFeatureListForTaldadexForSnowflakeEnterpriseProductTier = new String[]{"*"};

	/**  List of features that are available by default for Taldadex for Databricks Enterprise Product Tier  */
	public static final String[] defaultFeatureListForSTRIIMFORDATABRICKSENTERPRISEProductTier = new String[]{"*"};
	
	/**  List of features that are not available for Taldadex Standard Product Tier  */
	public static final String[] featuresNotAvailableForStandardProductTier = new String[]{"DASH_BOARD", "PARTITIONEDSTREAMS", "PARTITIONEDWINDOWS", "BIDIRECTIONAL", "WACTION_STORE", "DATAVALIDATION" , "MLFUNCTIONS"};

	/**  List of features that are not available for Taldadex Enterprise Product Tier  */
	public static final String[] featuresNotAvailableForEnterpriseProductTier = new String[]{"PARTITIONEDSTREAMS","DATAVALIDATION", "MLFUNCTIONS"};
	
	/**  List of features that are not available for Taldadex Enterprise Plus Product Tier  */
	public static final String[] featuresNotAvailableForEnterprisePlusProductTier = new String[]{};

	/**  List of features that are not available for Taldadex Developer Product Tier  */
	public static final String[] featuresNotAvailableForDeveloperProductTier = new String[]{"PARTITIONEDSTREAMS","PARTITIONEDWINDOWS", "BIDIRECTIONAL", "DATAVALIDATION", "MLFUNCTIONS", "OPENPROCESSOR"};

	/**  List of features that are not available for Taldadex BQSS Enterprise Product Tier  */
	public static final String[] featuresNotAvailableForBQSSEnterpriseProductTier = new String[]{};

	/**  List of features that are not available for Taldadex for Snowflake Enterprise Product Tier  */
	public static final String[] featuresNotAvailableForTaldadexForSnowflakeEnterpriseProductTier = new String[]{};

	/**  List of features that are not available for Taldadex for Databricks Enterprise Product Tier  */
	public static final String[] featuresNotAvailableForSTRIIMFORDATABRICKSENTERPRISEProductTier = new String[]{};

    /**
     * Computed once during class initialization from SegmentationHelper.
     */
    public static final List<String> enterprisePlusMLFunctions = SegmentationHelper.getEnterprisePlusMLFunctions();

	/**
	 * Holds the toString forms of the two options joined by a single comma with no spaces; the
	 * StringBuilder receives the already concatenated text, so the result equals that
	 * concatenation.
	 */
	public static final String defaultTrialLicenseOptions = new StringBuilder(LicenseManager.Option.Bidirectional+","+LicenseManager.Option.GGTrailReader).toString();
	
	/**
	 * Set once by the constructor; every instance lookup and write goes through it with the token
	 * from WASecurityManager.
	 */
	MDRepository metadataRepository = null;
	
	/**
	 * The repository is stored as given and must be non-null for any instance method that touches
	 * metadata.
	 */
	public ServerNodeHelper(MDRepository mdr) {
		this.metadataRepository = mdr;
	}

	/**
	 * Matches the tier by case-insensitive comparison of toString values, so productTier must be
	 * non-null. Unlike the other two tier lookups, this one returns a new modifiable ArrayList
	 * that callers may grow or shrink. Any tier outside the seven listed, for example
	 * NONSEGMENTED, yields null.
	 */
	public static List<String> getAddOnFeatureListForProductTier(LicenseManager.ProductTier productTier){
		if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STANDARD.toString()))) {
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForStandardProductTier));
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.ENTERPRISE.toString()))) {
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForEnterpriseProductTier));
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.ENTERPRISEPLUS.toString()))) {
			// ENTERPRISEPLUS reads the mission-critical add-on array, which holds only
			// BIDIRECTIONAL.
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForEnterpriseMissionCriticalProductTier));
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.DEVELOPER.toString()))) {
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForDeveloperProductTier));
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.BQSSENTERPRISE.toString()))) {
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForBQSSEnterpriseProductTier));
		} else if (productTier .toString().equalsIgnoreCase((LicenseManager.ProductTier.STRIIMFORSNOWFLAKEENTERPRISE.toString()))) {
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForTaldadexForSnowflakeEnterpriseProductTier));
		} else if (productTier .toString().equalsIgnoreCase((LicenseManager.ProductTier.STRIIMFORDATABRICKSENTERPRISE.toString()))) {
			return new ArrayList<String>(Arrays.asList(addOnFeatureListForSTRIIMFORDATABRICKSENTERPRISEProductTier));
		}
		return null;
	}

	/**
	 * Returns an Arrays.asList view backed by the public static array: add or remove throw
	 * UnsupportedOperationException, and set would change the shared array for every caller. Null
	 * is returned for a tier not listed.
	 */
	public static List<String> getDefaultFeatureListForProductTier(LicenseManager.ProductTier productTier) {
		if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STANDARD.toString()))) {
			return Arrays.asList(defaultFeatureListForStandardProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.ENTERPRISE.toString()))) {
			return Arrays.asList(defaultFeatureListForEnterpriseProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.ENTERPRISEPLUS.toString()))) {
			return Arrays.asList(defaultFeatureListForEnterpriseMissionCriticalProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.DEVELOPER.toString()))) {
			return Arrays.asList(defaultFeatureListForDeveloperProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.BQSSENTERPRISE.toString()))) {
			return Arrays.asList(defaultFeatureListForBQSSEnterpriseProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STRIIMFORSNOWFLAKEENTERPRISE.toString()))) {
			return Arrays.asList(defaultFeatureListForTaldadexForSnowflakeEnterpriseProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STRIIMFORDATABRICKSENTERPRISE.toString()))) {
			return Arrays.asList(defaultFeatureListForSTRIIMFORDATABRICKSENTERPRISEProductTier);
		}
		return null;
	}

	/**
	 * Returns a fixed-size view backed by the shared array, like
	 * getDefaultFeatureListForProductTier. ENTERPRISEPLUS and the three partner tiers get empty
	 * lists, and unlisted tiers get null.
	 */
	public static List<String> getNotAvailableFeatureListForProductTier(LicenseManager.ProductTier productTier) {
		if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STANDARD.toString()))) {
			return Arrays.asList(featuresNotAvailableForStandardProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.ENTERPRISE.toString()))) {
			return Arrays.asList(featuresNotAvailableForEnterpriseProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.ENTERPRISEPLUS.toString()))) {
			return Arrays.asList(featuresNotAvailableForEnterprisePlusProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.DEVELOPER.toString()))) {
			return Arrays.asList(featuresNotAvailableForDeveloperProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.BQSSENTERPRISE.toString()))) {
			return Arrays.asList(featuresNotAvailableForBQSSEnterpriseProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STRIIMFORSNOWFLAKEENTERPRISE.toString()))) {
			return Arrays.asList(featuresNotAvailableForTaldadexForSnowflakeEnterpriseProductTier);
		} else if (productTier.toString().equalsIgnoreCase((LicenseManager.ProductTier.STRIIMFORDATABRICKSENTERPRISE.toString()))) {
			return Arrays.asList(featuresNotAvailableForSTRIIMFORDATABRICKSENTERPRISEProductTier);
		}
		return null;
	}

	/**
	 * Checks run in a fixed order and the first that applies returns. First come the adapter kinds
	 * that are always allowed, then system templates, then the three reader options, then
	 * allowsAllTemplates, then one branch per license option, and finally the enterprise options.
	 * Because every option branch returns, a license holding several options is judged only by the
	 * first one in this order. Moving a branch changes which templates such a license admits.
	 */
	public boolean isTemplateAllowed(String templateName,AdapterType type) throws MetaDataRepositoryException {
		// A null type skips this early exit and goes on to the name and license checks.
		if (type != null) {
			// Parser, formatter, process, cache, vault and notset templates pass under any
			// license.
			if(type.equals(AdapterType.parser) || type.equals(AdapterType.formatter) || type.equals(AdapterType.process) 
					|| type.equals(AdapterType.cache) || type.equals(AdapterType.vault) || type.equals(AdapterType.notset)) {
				return true;
			}
		}
		// Removes the version suffix that loadClasses appends: "FileWriter_1.2.0" becomes
		// "FileWriter". The cut is made at the first underscore, so a name that itself contains an
		// underscore, such as "My_Reader_1.0", becomes "My".
		if (templateName.contains("_")) {
			//splitting the template names for version identifier
			templateName = templateName.split("_")[0];
		}
		// All later list lookups compare against the result of Utility.splitName, not against the
		// raw name.
		templateName = Utility.splitName(templateName);
		if(arrayUtilContainsIgnoreCase(systemTemplates, templateName)) {
			return true;
		}

		// This check and the next two come before allowsAllTemplates, so even a license that
		// allows all templates rejects these readers unless it holds the reader's own option.
		if (templateName.equalsIgnoreCase(ggTrailTemplates[0])) {
			if (LicenseManager.get().allowsOption(LicenseManager.Option.GGTrailReader))
				return true;
			else
				return false;
		}

		if (templateName.equalsIgnoreCase(msJetTemplates[0])) {
			if (LicenseManager.get().allowsOption(LicenseManager.Option.MSJet))
				return true;
			else
				return false;
		}
		if (templateName.equalsIgnoreCase(oJetTemplates[0])) {
			if (LicenseManager.get().allowsOption(LicenseManager.Option.OJet))
				return true;
			else
				return false;
		}
		
		// Past this point only option-specific and tier-specific lists apply.
		if (LicenseManager.get().allowsAllTemplates()) {
			return true;
		}
		
		// Under this option a listed name passes. Otherwise the fallback admits source, parser,
		// formatter and process. For a non-null type the last three have already returned true at
		// the top, so this fallback in effect adds only source. An internal or cache template
		// missing from the list is rejected here. Most of the option branches below share this
		// shape.
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureSQLServer)) {
			if(arrayUtilContainsIgnoreCase(azureSQLServerTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureHDInsight)) {
			if(arrayUtilContainsIgnoreCase(azureHDInsightTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureStorage)) {
			if(arrayUtilContainsIgnoreCase(azureStorageTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureEventHub)) {
            if(arrayUtilContainsIgnoreCase(azureEventHubTemplates, templateName)) {
                return true;
            } else {
                return (type.equals(AdapterType.source) ||
                        type.equals(AdapterType.parser) ||
                        type.equals(AdapterType.formatter) ||
                        type.equals(AdapterType.process)) ? true : false;
            }
        }
        
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureDMS)) {
			if(arrayUtilContainsIgnoreCase(azureDMSTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}

		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureCosmosDB)) {
			if(arrayUtilContainsIgnoreCase(azureCosmosTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureSqlDW)) {
			if(arrayUtilContainsIgnoreCase(azureSqlDWTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}

		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureSqlDwIncrementalSource)) {
			if(arrayUtilContainsIgnoreCase(azureSqlDwIncrementalSourceTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		// Unlike its neighbours, this branch's fallback leaves out source, so a source adapter is
		// admitted only if its name is in the list.
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzureStreamShift)) {
			if(arrayUtilContainsIgnoreCase(azureStreamShiftTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) ||  
						type.equals(AdapterType.process)) ? true : false;	
			}
		}

		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.GooglePostgresSql)) {
			if(arrayUtilContainsIgnoreCase(googlePostgresSqlTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}

		if (LicenseManager.get().allowsOption(LicenseManager.Option.AzurePostgreSQL)) {
			if(arrayUtilContainsIgnoreCase(azurePostgresSqlTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}

		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.GoogleMySql)) {
			if(arrayUtilContainsIgnoreCase(googleMysqlTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.GoogleGCS)) {
			if(arrayUtilContainsIgnoreCase(googleGCSTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.GoogleBigQuery)) {
			if(arrayUtilContainsIgnoreCase(googleBigQueryTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.GoogleSpanner)) {
			if(arrayUtilContainsIgnoreCase(googleSpannerTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.AwsRedShift)) {
			if(arrayUtilContainsIgnoreCase(awsRedShiftWriterTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.Snowflake)) {
			if(arrayUtilContainsIgnoreCase(snowFlakeWriterTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}
		
		if (LicenseManager.get().allowsOption(LicenseManager.Option.DeltaLake)) {
			if(arrayUtilContainsIgnoreCase(deltaLakeWriterTemplates, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;	
			}
		}

		// The check has three outcomes: a listed name passes, a name in disableForSnowflakePCT
		// fails, and anything else passes only for internal, source, parser, formatter or process
		// types.
		if (LicenseManager.get().allowsOption(LicenseManager.Option.SnowflakePartnerConnect)) {
			if(arrayUtilContainsIgnoreCase(snowflakePCTemplates, templateName)) { 
				return true;
			} else if(arrayUtilContainsIgnoreCase(disableForSnowflakePCT, templateName)) {
				return false;
			} else {
				return (type.equals(AdapterType.internal) || 
						type.equals(AdapterType.source) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;
			}
		}

		// The fallback here admits internal but not source, so source adapters must be named in
		// includeListForSMSGC.
		if (LicenseManager.get().allowsOption(LicenseManager.Option.SMSGC)) {
			if(arrayUtilContainsIgnoreCase(includeListForSMSGC, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.internal) || 
						type.equals(AdapterType.parser) || 
						type.equals(AdapterType.formatter) || 
						type.equals(AdapterType.process)) ? true : false;
			}
		}
		
		// Besides the list, any name that merely contains "KafkaReader" or "KafkaWriter" passes;
		// for example a name like "KafkaReaderExt" is admitted by the substring test alone. The
		// fallback for this branch also admits internal templates.
		if(LicenseManager.get().allowsOption(LicenseManager.Option.STANDARD)) {
			if(arrayUtilContainsIgnoreCase(adaptersAllowedForStandardProductTier, templateName)) {
				return true;
			} else {
				if(templateName.contains("KafkaReader") || templateName.contains("KafkaWriter")) {
					return true;
				} else {
					return ((type.equals(AdapterType.internal) || type.equals(AdapterType.parser) || type.equals(AdapterType.formatter) || type.equals(AdapterType.process) || type.equals(AdapterType.cache))) ? true : false;
				}
			}
		}

		// Same shape as the STANDARD branch, with the larger developer list and the same Kafka
		// substring rule.
		if(LicenseManager.get().allowsOption(LicenseManager.Option.DEVELOPER)) {
			if(arrayUtilContainsIgnoreCase(adaptersAllowedForDeveloperProductTier, templateName)) {
				return true;
			} else {
				if(templateName.contains("KafkaReader") || templateName.contains("KafkaWriter")) {
					return true;
				} else {
					return ((type.equals(AdapterType.internal) || type.equals(AdapterType.parser) || type.equals(AdapterType.formatter) || type.equals(AdapterType.process) || type.equals(AdapterType.cache))) ? true : false;
				}
			}
		}		

		// The tier branches from here on have no Kafka substring rule, so only listed names or
		// internal and the always-allowed kinds pass.
		if(LicenseManager.get().allowsOption(LicenseManager.Option.BQSSENTERPRISE)) {
			if(arrayUtilContainsIgnoreCase(adaptersAllowedForBQSSEnterpriseProductTier, templateName)) {
				return true;
			} else {
				return (type.equals(AdapterType.internal) || type.equals(AdapterType.parser) || type.equals(AdapterType.formatter) || type.equals(AdapterType.process) || type.equals(AdapterType.cache)) ? true : false;
			}
		}
		
		if(LicenseManager.get().allowsOption(LicenseManager.Option.STRIIMFORSNOWFLAKEENTERPRISE)) {
			if(arrayUtilContainsIgnoreCase(adaptersAllowedForTaldadexForSnowflakeEnterpriseProductTier, templateName)) {
				return true;
			} else {
				return ((type.equals(AdapterType.internal) || type.equals(AdapterType.parser) || type.equals(AdapterType.formatter) || type.equals(AdapterType.process) || type.equals(AdapterType.cache))) ? true : false;
			}
		}

		if(LicenseManager.get().allowsOption(LicenseManager.Option.STRIIMFORDATABRICKSENTERPRISE)) {
			if(arrayUtilContainsIgnoreCase(adaptersAllowedForSTRIIMFORDATABRICKSENTERPRISEProductTier, templateName)) {
				return true;
			} else {
				return ((type.equals(AdapterType.internal) || type.equals(AdapterType.parser) || type.equals(AdapterType.formatter) || type.equals(AdapterType.process) || type.equals(AdapterType.cache))) ? true : false;
			}
		}

		// Reached only when no earlier option applied; then nothing passes unless the license
		// holds one of the two enterprise options.
		return LicenseManager.get().allowsOption(LicenseManager.Option.ENTERPRISE) || LicenseManager.get().allowsOption(LicenseManager.Option.ENTERPRISEPLUS);
	}
	
	/**
	 * Registers a Global type named after the simple name of the template's input class, or of its
	 * output class when the input is NotSet. The type's fields are the public fields declared
	 * directly on that class, kept in the order getDeclaredFields returns them; inherited fields
	 * are not included. For example, a class with public int a and private String b gives the map
	 * {a=int}. Nothing is written when a Global type of that simple name already exists.
	 */
	private void genDefaultClasses(PropertyTemplate pt) throws MetaDataRepositoryException {
		
		Map<String, String> fields = new LinkedHashMap<String, String>();

		Class inputType = pt.inputType();
		Class outputType = pt.outputType();
		MetaInfo.Type type = null;
		
		if(!inputType.equals(NotSet.class)) {
			Field[] cFields = inputType.getDeclaredFields();			
			for(Field f : cFields) {
				if(Modifier.isPublic(f.getModifiers())) {
					fields.put(f.getName(), f.getType().getCanonicalName());
				}
			}
			// The lookup is by simple name only, so classes with the same simple name in different
			// packages share whichever Global type was registered first.
			if(ServerNodeHelper.this.getObject(EntityType.TYPE, "Global", inputType.getSimpleName()) == null) { 
				type = new MetaInfo.Type();
				type.construct("Global." + inputType.getSimpleName(), null, MetaInfo.GlobalNamespace, inputType.getName(), fields, null, null, false);
			} 
		} else {
			Field[] cFields = outputType.getDeclaredFields();
			for(Field f : cFields) {
				if(Modifier.isPublic(f.getModifiers())) {
					fields.put(f.getName(), f.getType().getCanonicalName());
				}
			}
			if(ServerNodeHelper.this.getObject(EntityType.TYPE, "Global", outputType.getSimpleName()) == null) { 
				type = new MetaInfo.Type();
				type.construct("Global." + outputType.getSimpleName(), null, MetaInfo.GlobalNamespace, outputType.getName(), fields, null, null, false);
			}			
		}
		
		// Type stays null when a matching type was already stored, so this skips the write.
		if (type != null) {
			putObject(type);
		}
	}
	
	/**
	 * Callers treat a null result as "not stored yet".
	 */
	private MetaInfo.MetaObject getObject(EntityType type,String namespace, String name) throws MetaDataRepositoryException {
		return metadataRepository.getMetaObjectByName(type, namespace, name, null, WASecurityManager.get().getTOKEN());
	}
	
	/**
	 * The object is read back by UUID after the write, so the caller receives the repository's
	 * stored instance instead of the argument.
	 */
	protected MetaInfo.MetaObject putObject(MetaInfo.MetaObject obj) throws MetaDataRepositoryException {
		
		metadataRepository.putMetaObject(obj,WASecurityManager.get().getTOKEN());
		
		return metadataRepository.getMetaObjectByUUID(obj.getUuid(),WASecurityManager.get().getTOKEN());
		
	}
	/**
	 * Turns each allowed annotated class into a PropertyTemplateInfo and stores it when it is new
	 * or differs from the stored one. The whole batch runs under one lock obtained from the shared
	 * Hazelcast instance, so members sharing that instance do not interleave their
	 * drop-and-replace steps. A failure on one class is logged and the loop goes on. The returned
	 * map, keyed by implementing class name, holds only the templates written in this call;
	 * unchanged templates are left out.
	 */
	private Map<String, MetaInfo.PropertyTemplateInfo> loadClasses(Collection<Class<?>> annotatedClasses) {
		HashMap<String, MetaInfo.PropertyTemplateInfo> upgradedPropertyTemplates = new HashMap<String, MetaInfo.PropertyTemplateInfo>();
		Lock propTemplateLock = null;
		 try {
	            propTemplateLock = HazelcastSingleton.get().getLock("propTemplateLock");
	            propTemplateLock.lock();
				for(Class<?> c: annotatedClasses) {
					
					try {
						PropertyTemplate pt = c.getAnnotation(PropertyTemplate.class);
						if(pt != null) {
							String name = pt.name();
							// The suffixed name is used only for the license check, which strips
							// it again. The stored template keeps the bare name and a separate
							// version, for example name "FileWriter" and version "1.0.0".
							if(pt.version() != null && !pt.version().equalsIgnoreCase("0.0.0")) { //if version is default 0.0.0, then no need to append version
								name = name +"_"+ pt.version();
							}
							
							if(isTemplateAllowed(name,pt.type())) {
								PropertyTemplateProperty[] ptp = pt.properties();
					
								// Linked maps keep properties and alerts in annotation order; an
								// alert name repeated in the annotation keeps only its last
								// definition.
								Map<String, MetaInfo.PropertyDef> props = Factory.makeLinkedMap();
					
								for(PropertyTemplateProperty val: ptp) {
									MetaInfo.PropertyDef def = new MetaInfo.PropertyDef();
									def.construct(val.required(), val.type(), val.defaultValue(), val.label(), val.description(), val.uiconfig(), val.visibility(), val.group(), val.viewWeight());
									props.put(val.name(), def);
									
								}
								
								AlertTemplate[] ats = pt.alertTemplates();
								
								Map<String, MetaInfo.AlertTemplateDef> alertTemplates = Factory.makeLinkedMap();
								
								for(AlertTemplate val: ats) {
									MetaInfo.AlertTemplateDef def = new MetaInfo.AlertTemplateDef();
									def.construct(val.name(), val.metric(), val.comparator(), val.value(), val.medium(), val.address(), val.message(), val.snoozeSec(), val.enabled());
									alertTemplates.put(val.name(), def);
								}
								
								// Runs for every allowed template, whether or not the template
								// itself turns out to need rewriting.
								genDefaultClasses(pt);
								
								// Lookup uses the bare name and version, so each version of an
								// adapter is a separate stored template.
								MetaInfo.PropertyTemplateInfo pti = getPropertyTemplateByNameAndVersion(pt.name(), pt.version());
								
								// Becomes true when no template is stored or when any compared
								// part differs; only then is the template dropped and written
								// again.
								boolean isUnique = false;
								
								if(pti != null) {
									Map<String, MetaInfo.PropertyDef> defCurrent = pti.propertyMap;
									
									// Only properties present in the annotation are compared, each
									// by equals against the stored entry of the same key; a
									// missing stored entry compares unequal.
									for (Map.Entry<String, MetaInfo.PropertyDef> entry : props.entrySet()) {
										if(!entry.getValue().equals(defCurrent.get(entry.getKey()))) {
											isUnique = true;
											break;
										}
									}
									
									Map<String, MetaInfo.AlertTemplateDef> pti_alertTemplates = pti.alertMap;
									
									// A stored template without alerts is treated as having an
									// empty map, so the key-set comparison below still works.
									if(pti_alertTemplates == null) {
										pti_alertTemplates = Factory.makeLinkedMap();
									}
									
									// Alert maps must have exactly the same names before their
									// definitions are compared one by one.
									if(alertTemplates.keySet().equals(pti_alertTemplates.keySet())){
										for (Map.Entry<String, MetaInfo.AlertTemplateDef> entry: alertTemplates.entrySet()) {
											if(!entry.getValue().equals(pti_alertTemplates.get(entry.getKey()))) {
												isUnique = true;
												break;
											}
										}
									}else {
										
										isUnique = true;
									}
									
									if(!pt.type().equals(pti.getAdapterType())) {
										
										isUnique = true;
									}
									
									if(!pt.name().equals(pti.getName())) {
										
										isUnique = true;
									}
									
									if(pt.requiresFormatter() != pti.isRequiresFormatter()) {
										
										isUnique = true;
									}
									
									if(pt.requiresParser() != pti.isRequiresParser()) {
										
										isUnique = true;
									}
									
									if(!pt.inputType().getName().equals(pti.getInputClassName())) {
										
										isUnique = true;
									}
									
									if(!pt.outputType().getName().equals(pti.getOutputClassName())) {
										
										isUnique = true;
									}
									
									if(!pt.version().equals(pti.getAdapterVersion())) {
										
										isUnique = true;
									}

									if(pt.isParallelizable() != pti.isParallelizable) {

										isUnique = true;
									}
								} else {
									
									isUnique = true;
								}
							
								// A fresh PropertyTemplateInfo is always built instead of changing
								// pti. The old one is dropped first because the new one has the
								// same name and version.
								if(isUnique) {
									if(pti != null) {
										//Drop the previous property template before storing the upgraded one.
										AuthToken token = WASecurityManager.get().getTOKEN();
										DropMetaObject.dropObject(Context.createContext(token), pti, EntityType.PROPERTYTEMPLATE, DropMetaObject.DropRule.NONE, false, token);
									}
									
									MetaInfo.PropertyTemplateInfo updatedPTI = new MetaInfo.PropertyTemplateInfo();
									updatedPTI.construct(pt.name(), pt.type(), props, pt.inputType().getName(), pt.outputType().getName(), c.getName(), 
											pt.requiresParser(), pt.requiresFormatter(), pt.version(), pt.isParallelizable());
									
									updatedPTI.setAlertTemplates(alertTemplates);
									
									putObject(updatedPTI);
									
									// Only templates written in this pass are reported to the
									// caller.
									upgradedPropertyTemplates.put(updatedPTI.className, updatedPTI);
								}
							}
						}
						
					}catch(Exception e) {
						// Catches any Exception from this class's processing, including repository
						// and drop failures, so the remaining classes still load.
						logger.error("Problem loading Property Template for class: " + c.getCanonicalName() + ". Will continue server start up anyways, but the adapter associated with " + c.getCanonicalName() + " will not be usable.", e);
					}
				}
		 }
		 finally {
	            // The null check covers the case where getting the lock itself threw before it was
	            // assigned.
	            if (propTemplateLock != null) {
	                propTemplateLock.unlock();
	            }
		 }
		return upgradedPropertyTemplates;
	}
	
	/**
	 * Scans every stored property template and returns the first whose name and adapter version
	 * both match exactly, case-sensitively; returns null when none match.
	 */
	public MetaInfo.PropertyTemplateInfo getPropertyTemplateByNameAndVersion(String name, String version) throws MetaDataRepositoryException {
		Set<MetaInfo.PropertyTemplateInfo> ptSet = (Set<MetaInfo.PropertyTemplateInfo>)metadataRepository.getByEntityType(EntityType.PROPERTYTEMPLATE,WASecurityManager.get().getTOKEN());
		for(MetaInfo.PropertyTemplateInfo pt: ptSet) {
			if(pt.name.equals(name) && pt.adapterVersion.equals(version)) {
				return pt;
			}
		}
		
		return null;
	}
	
	/**
	 * Requires the thread's context class loader to be a TaldadexClassLoader, or the cast fails. If
	 * the module path cannot be scanned, it only logs and goes on with whatever services are
	 * already known.
	 */
	public Map<String, MetaInfo.PropertyTemplateInfo> loadModules() {
		TaldadexClassLoader slc = (TaldadexClassLoader) Thread.currentThread().getContextClassLoader();
		try {
			slc.scanModulePath();
		} catch (IOException ioe) {
			logger.warn("Unable to load any of the modules from modulepath: "+ioe.getMessage(), ioe);
		}
		// Every service class is passed on; loadClasses skips those without a PropertyTemplate
		// annotation.
		Set<Class<?>> moduleServices = slc.getAllServicesOfModules();
		return loadClasses(moduleServices);
	}

	/**
	 * Collects class-path URLs whose canonical path lies under a platform home taken from the
	 * system property com.alrivo.platform.home, which may list several homes separated by
	 * semicolons. With "/a;/b" both homes are used. With "/a" the second slot stays null and is
	 * treated as the current directory, so "/a" and "." are both searched. With the property
	 * unset, "." is searched twice. The result is a set, so a URL seen through several loaders
	 * appears once.
	 */
	public static Set<URL> getListOfPropTempURLs() {
		String homeList = System.getProperty("com.alrivo.platform.home");
		String[] platformHome;
		platformHome = new String[2];

		if (homeList != null && homeList.contains(";")) {
			platformHome = homeList.split(";");
		} else {
			platformHome[0] = homeList;
		}

		Set<URL> result = Sets.newHashSet();

		for (String aPlatformHome : platformHome) {
			File platformHomeFile;
			if (aPlatformHome == null) {
				platformHomeFile = new File(".");
			} else {
				platformHomeFile = new File(aPlatformHome);
			}

			// Instead of using getCanonicalPath(), ideally we should find a
			// way to call Reflections with a URLClassLoader that only includes
			// platformHome.
			String platformHomeAbs = getFilePath(platformHomeFile);

			// Starts from the loaders that the Reflections library's ClasspathHelper provides and
			// walks each one up its parent chain.
			ClassLoader[] loaders = ClasspathHelper.classLoaders(new ClassLoader[0]);
			for (ClassLoader classLoader : loaders) {
				while (classLoader != null) {
					// The application class loader of Java 9 and later is no URLClassLoader; its
					// URLs are those of the class path.
					if (classLoader instanceof URLClassLoader || classLoader.getParent() == ClassLoader.getPlatformClassLoader()) {
						// A URLClassLoader reports its own URLs; for the application loader the
						// URLs come from the java class path instead.
						URL[] urls = classLoader instanceof URLClassLoader ? ((URLClassLoader) classLoader).getURLs()
								: ClasspathHelper.forJavaClassPath().toArray(new URL[0]);

						if (urls != null) {
							for (final URL url : urls) {
								// The test is a substring match on canonical paths: with home
								// "/opt/app", a jar at "/opt/app/lib/x.jar" matches, and so does
								// one under "/opt/app2".
								if (getFilePath(new File(url.getPath())).contains(platformHomeAbs)) {
									result.add(url);
								}
							}
						}
					}
					classLoader = classLoader.getParent();
				}
			}
		}

		return result;
	}
	
	/**
	 * Uses the canonical path and falls back to the absolute path when resolving the canonical one
	 * throws an IOException.
	 */
	private static String getFilePath(File file) {
		String filePath;
		try {
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			filePath = file.getAbsolutePath();
		}
		return filePath;
	}
	
	/**
	 * Scans the URLs from getListOfPropTempURLs with the Reflections library for classes annotated
	 * with PropertyTemplate and registers them through loadClasses.
	 */
	public Map<String, MetaInfo.PropertyTemplateInfo> loadPropertyTemplates() {
		
		Set<URL> propTemps = getListOfPropTempURLs();
		
		Reflections refs = new Reflections(propTemps.toArray());
		
		Set<Class<?>> annotatedClasses = new HashSet<Class<?>>();
		try {
			annotatedClasses = refs.getTypesAnnotatedWith(PropertyTemplate.class);
		}catch(Exception e){
			// A failure here ends the whole process with exit code 1, so property templates are
			// never loaded from a partial scan.
			logger.error("Encountered an issue while trying to get classes annotated with PropertyTemplate.class, hence sever will crash", e);
			System.exit(1);
		}

		return loadClasses(annotatedClasses);
	}
	
	/**
	 * Writes each stored OpenProcessor jar under .taldadex/OpenProcessor in the working directory.
	 * It then registers the jar as a module and loads its main class. An I/O failure skips only
	 * that jar.
	 */
	public void loadOpenProcessorSCMs() throws MetaDataRepositoryException, IOException, ClassNotFoundException {
		TaldadexClassLoader loader = (TaldadexClassLoader) Thread.currentThread().getContextClassLoader();
		Set<UserDefinedJar> set = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.OPENPROCESSOR,WASecurityManager.get().getTOKEN());
			
		// When the repository returns null there is nothing to load.
		if(set == null) {
			return;
		}
		
		Iterator<UserDefinedJar> itr = set.iterator();
		
		while (itr.hasNext()) {
			UserDefinedJar jar = itr.next();
			
			byte[] fileBytes = jar.getFileContent();
			
			try {
				// The path is relative to the working directory. Files.write does not create
				// missing parent directories, so without .taldadex/OpenProcessor the write throws
				// an IOException and this jar is skipped.
				String pathToFile = ".taldadex/OpenProcessor" + File.separator + jar.getFileName();
				File f =  new File(pathToFile);
				Files.write(f.toPath(), fileBytes);
				
				// The module registration returns a class name, which is then loaded. A
				// ClassNotFoundException is not caught here, so it ends the loop and leaves the
				// remaining jars unloaded.
				String returnClass = loader.addProcessComponentModule(pathToFile);
				loader.loadClass(returnClass);
				
			} catch (IOException e) {
				logger.error("Error while loading op scm at server start" + e.getMessage());
			}
		}
	}

	/**
	 * Writes each stored UDF jar into the working directory under its own file name, registers it
	 * with WALoader, and deletes the file again afterwards. The name is split at its first dot:
	 * "myudf.jar" gives "myudf" and "jar", and "a.b.jar" gives "a" and "b.jar". A name with no dot
	 * is logged and skipped. Exceptions other than IllegalArgumentException and IOException
	 * propagate to the caller, but the finally block still removes the file.
	 */
	public void loadUDFs() throws Exception {
		Set<UserDefinedJar> set = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.UDF,WASecurityManager.get().getTOKEN());

		if(set == null) {
			return;
		}

		Iterator<UserDefinedJar> itr = set.iterator();

		while (itr.hasNext()) {
			UserDefinedJar jar = itr.next();

			String[] array = jar.getFileName().split("\\.", 2);

			if(array.length != 2) {
				logger.error("Error loading UDF at server start time for udf with name : " + jar.getFileName());
				continue;
			}

			byte[] fileBytes = jar.getFileContent();

			try {
				File f = new File(jar.getFileName());
				Files.write(f.toPath(), fileBytes);
				WALoader.get().addJar(array[0], jar.getFileName(), array[1]);

			}catch(IllegalArgumentException e) {
				// An IllegalArgumentException from registration is only logged at info level and
				// loading moves on to the next jar.
				logger.info(e.getMessage());
			}catch (IOException e) {
				logger.error("Error while loading UDF jar at server start" + e.getMessage());
			} finally {
				// Runs after success or failure, so a written jar file is not left behind in the
				// working directory.
				Files.deleteIfExists(Paths.get(jar.getFileName()));
			}
		}
	}

	/**
	 * Case-insensitive linear search. A null array gives false; a null target is true only when
	 * the array itself holds a null element.
	 */
	private boolean arrayUtilContainsIgnoreCase(String[] array, String objectToFind) {
		if (array == null) {
		    return false;
		}
		if (objectToFind == null) {
		    return ArrayUtils.contains(array, null);
		}
		for (int i = 0; i < array.length; i++) {		    
		    if (objectToFind.equalsIgnoreCase(array[i])) {
			return true;
		    }
		}
		return false;
	    }

	/**
	 * Keeps the repository's license records in line with the key in initializer, using the
	 * MetadataRepository singleton rather than an instance repository. With no stored records, one
	 * current record is created for the key with the tier's feature lists and an empty custom
	 * list. Otherwise every current record under another key is marked not current and dropped,
	 * and a current record without a tier gets NONSEGMENTED. A new record is written only if at
	 * least one record was retired. Example: a stored current "K1" with key "K2" retires K1 and
	 * creates K2.
	 */
	public static void addLicenseDetailsToMDR(MetaInfo.Initializer initializer, AuthToken token) throws Exception {

		Set<MetaInfo.LicenseInfo> setOfLicenseDetails = (Set<MetaInfo.LicenseInfo>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.LICENSE, token);

		if (setOfLicenseDetails == null || setOfLicenseDetails.size() == 0) {
			LicenseManager.ProductTier productTier = LicenseManager.get().getProductTier();
			MetaInfo.LicenseInfo licenseInfo = new MetaInfo.LicenseInfo();
			// For a tier outside the seven handled, each feature lookup returns null and construct
			// receives null for that list.
			licenseInfo.construct(initializer.getLicenseKey(), productTier,
					MetaInfo.GlobalNamespace, getAddOnFeatureListForProductTier(productTier),
					new ArrayList<String>(), getDefaultFeatureListForProductTier(productTier), getNotAvailableFeatureListForProductTier(productTier), true);
			MetadataRepository.getINSTANCE().putMetaObject(licenseInfo, token);
		} else {
			boolean updateLicense = false;
			for (Iterator<MetaInfo.LicenseInfo> iterator = setOfLicenseDetails.iterator(); iterator.hasNext();) {
				MetaInfo.LicenseInfo licenseInfo;
				licenseInfo = iterator.next();
				// The record's name is the license key it was built from, and it is compared
				// case-insensitively with the key now in use.
				if (!licenseInfo.getName().equalsIgnoreCase(initializer.getLicenseKey()) && licenseInfo.isCurrentLicense()) {
					licenseInfo.setCurrentLicense(false);
					licenseInfo.getMetaInfoStatus().setDropped(true);
					MetadataRepository.getINSTANCE().updateMetaObject(licenseInfo, token);
					updateLicense = true;
				} else if(licenseInfo.isCurrentLicense() && licenseInfo.getProductTier() == null){
					licenseInfo.setProductTier(LicenseManager.ProductTier.NONSEGMENTED);
					MetadataRepository.getINSTANCE().updateMetaObject(licenseInfo, token);
				}
			}

			// The new record is created only after the loop, so retiring several old records still
			// produces one current record.
			if (updateLicense) {
				LicenseManager.ProductTier productTier = LicenseManager.get().getProductTier();
				MetaInfo.LicenseInfo licenseInfo = new MetaInfo.LicenseInfo();
				licenseInfo.construct(initializer.getLicenseKey(), productTier,
						MetaInfo.GlobalNamespace, getAddOnFeatureListForProductTier(productTier),
						new ArrayList<String>(), getDefaultFeatureListForProductTier(productTier), getNotAvailableFeatureListForProductTier(productTier), true);
				MetadataRepository.getINSTANCE().putMetaObject(licenseInfo, token);
			}
		}
	}
	/**
	 * Keys are the toString values of the options, and values are the public arrays themselves,
	 * not copies. Options not put here, such as OJet or the enterprise tiers, have no entry.
	 */
	private static Map<String,String[]>  initializeOptionSpecificAdapters(){
		Map<String, String[]> map = new HashMap<>();
		map.put(LicenseManager.Option.AzureSQLServer.toString(),azureSQLServerTemplates );
		map.put(LicenseManager.Option.AzureHDInsight.toString(),azureHDInsightTemplates );
		map.put(LicenseManager.Option.AzureStorage.toString(),azureStorageTemplates );
		map.put(LicenseManager.Option.AzureEventHub.toString(),azureEventHubTemplates );
		map.put(LicenseManager.Option.AzureDMS.toString(),azureDMSTemplates );
		map.put(LicenseManager.Option.AzureCosmosDB.toString(),azureCosmosTemplates );
		map.put(LicenseManager.Option.AzureSqlDW.toString(),azureSqlDWTemplates );
		map.put(LicenseManager.Option.AzureSqlDwIncrementalSource.toString(),azureSqlDwIncrementalSourceTemplates );
		map.put(LicenseManager.Option.AzureStreamShift.toString(),azureStreamShiftTemplates );
		map.put(LicenseManager.Option.GooglePostgresSql.toString(),googlePostgresSqlTemplates );
		map.put(LicenseManager.Option.AzurePostgreSQL.toString(),azurePostgresSqlTemplates );
		map.put(LicenseManager.Option.GoogleMySql.toString(),googleMysqlTemplates );
		map.put(LicenseManager.Option.GoogleGCS.toString(),googleGCSTemplates );
		map.put(LicenseManager.Option.GoogleBigQuery.toString(),googleBigQueryTemplates );
		map.put(LicenseManager.Option.GoogleSpanner.toString(),googleSpannerTemplates );
		map.put(LicenseManager.Option.GGTrailReader.toString(),ggTrailTemplates );
		map.put(LicenseManager.Option.MSJet.toString(),msJetTemplates );
		map.put(LicenseManager.Option.AwsRedShift.toString(),awsRedShiftWriterTemplates );
		map.put(LicenseManager.Option.Snowflake.toString(),snowFlakeWriterTemplates );
		map.put(LicenseManager.Option.SnowflakePartnerConnect.toString(),snowflakePCTemplates );
		map.put(LicenseManager.Option.SMSGC.toString(),includeListForSMSGC );
		map.put(LicenseManager.Option.STANDARD.toString(),adaptersAllowedForStandardProductTier );
		map.put(LicenseManager.Option.DEVELOPER.toString(),adaptersAllowedForDeveloperProductTier );

		return map;
	}
	/**
	 * The option string must equal the option's toString exactly, since HashMap lookup is
	 * case-sensitive. An unknown or null option returns null. Otherwise a copy of the array is
	 * returned, so changing it leaves the shared public array untouched.
	 */
	public static String[] getAdaptersForOption(String option){

		String[] adapters = optionSpecificAdapters.get(option);
		if(adapters!=null)
			return Arrays.copyOf(adapters , adapters.length);
		else return null;
	}
}
