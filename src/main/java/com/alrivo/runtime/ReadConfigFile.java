/*
 * Loads the node's startup configuration. It resolves the platform home, then reads
 * startUp.properties, or the file named by taldadex.cluster.config.file.path, into a
 * whitespace-trimming Properties. If required fields are missing it stops the process; otherwise
 * it fills in defaults and copies entries into Java system properties. When no licence key is
 * configured and no cloud licence is returned, it generates a trial product key and licence key
 * and writes both back into the config file, so later starts find them.
 * setAllPropertiesFromPropertyFile is the entry point; it runs these steps in order and shares the
 * platform home through a cached static field.
 */
package com.alrivo.runtime;

import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReadConfigFile {

	private static final Logger logger = LogManager.getLogger(ReadConfigFile.class);
	/**
	 * Set lazily by setPlatformHome and read through getPlatformHome; after the first resolution
	 * it is never null, falling back to ".".
	 */
	private static String platformHome = null;

	public static final String ConfigDirName = "conf";
	public static final String configFileName = "startUp.properties";
	public static final String configFileSource = "startUp.properties.default";
	/**
	 * Shown to the user by printErrorMessage before the process exits.
	 */
	private static final String listOfBasicFields = "The list is as follows : \n1. WAClusterName  \n2. CompanyName \n";

	/**
	 * Maps config-file keys to the Java system property names set for them; keys not listed here
	 * are copied to system properties only when they already begin with taldadex.cluster or
	 * taldadex.node.
	 */
	private static final String[][] serverParamsMapping = { { "WAClusterName",
			"taldadex.cluster.clusterName" }, { "ConsoleTimeout", "taldadex.console.timeout" },
			{ "CompanyName", "taldadex.cluster.company_name" },
			{ "ProductKey", "taldadex.cluster.product_key" },
			{ "LicenceKey", "taldadex.cluster.license_key" },
			{ "Interfaces", "taldadex.node.interface" },
			{ "DeploymentGroups", "taldadex.cluster.deploymentGroups" },
			{ "EnableOjdbc", "taldadex.cluster.odbcenabled" },
			{ "HttpPort", "taldadex.node.httpPort" },
			{ "HttpsPort", "taldadex.node.httpsPort" },
			{ "WAZookeeperAddress", "taldadex.cluster.zkAddress" },
			{ "WABrokerAddress", "taldadex.cluster.brokerAddress" },
			{ "EvictThreshold", "taldadex.cluster.waction-eviction-threshold" },
			{ "IsTcpIpCluster", "taldadex.cluster.enable-tcpipClustering" },
			{ "IsK8SCluster", "taldadex.cluster.enable-k8sClustering" },
			{ "MetadataDb", "taldadex.cluster.metaDataRepositoryDB"},
			{ "MaxHeapUsage", "taldadex.node.maxAllowedHeapUsagePercent" },
			{ "ServerNodeAddress", "taldadex.node.servernode.address" },
			{ "EsHttpEnabledProperty", "taldadex.cluster.es.http.enabled" },
			{ "EnableJmx", "taldadex.node.jmx.enabled" },
			{ "ServerFqdn", "taldadex.node.serverDomainName" },
			{ "NodePublicAddress", "taldadex.node.public.address" },
			{ "HzPartitionGroup", "taldadex.cluster.hazelcast.partitiongroup" },
			{ "EnableHzLogging", "taldadex.cluster.hazelcast.logging" },
			{ "HzListenerPort", "taldadex.node.hazelcast.port" },
			{ "HzOutboundPorts", "taldadex.node.hazelcast.outbound.ports" },
			{ "MetaDataRepositoryLocation", "taldadex.cluster.metadataLocation" },
			{ "MetaDataRepositoryUname", "taldadex.cluster.metadataUserName" },
			{ "MeteringRepositoryUname", "taldadex.cluster.meteringUserName" },
			{ "PostgresMDRCertPath", "taldadex.cluster.postgresMDRCertPath" },
			{ "OracleMDRTrustStore", "taldadex.cluster.oracleMDRTrustStore" },
			{ "OracleMDRTrustStoreType", "taldadex.cluster.oracleMDRTrustStoreType" },
			{ "OracleMDRTrustStorePassword", "taldadex.cluster.oracleMDRTrustStorePassword" },
			{ "OracleMDRKeyStore", "taldadex.cluster.oracleMDRKeyStore" },
			{ "OracleMDRKeyStoreType", "taldadex.cluster.oracleMDRKeyStoreType" },
			{ "OracleMDRKeyStorePassword", "taldadex.cluster.oracleMDRKeyStorePassword" },
			{ "TrackFLM", "taldadex.cluster.trackFileLineageMetadata" },
			{ "LagReportRate", "taldadex.node.lagReportRate" },
			{ "LagReportEnabled", "taldadex.node.lagReportEnabled" },
			{ "ServerName", "taldadex.node.server.name" },
			{ "TrackOLM", "taldadex.cluster.trackOracleLineageMetadata" },
			{ "TrackUI", "taldadex.node.ui.track" },
			{ "AllowIntercom", "taldadex.node.ui.intercom" },
			{ "AllowIntroTour", "taldadex.node.ui.introTour" },
			{ "DocumentationURL", "taldadex.node.ui.docURL" },
			{ "LargeBufferPathOnDisk", "taldadex.node.largeBufferPath" },
			{ "MaxAllowedFreeDiskSpacePercent",
					"taldadex.node.maxAllowedFreeDiskSpacePercent" },
			{ "MonitorPersistenceRetention", "taldadex.cluster.monitor-db-max" },
			{ "MonitorPersistenceEnabled", "taldadex.cluster.enable-monitor-persistence" },
			{ "DBConnectionMaxRetries", "taldadex.cluster.persist.maxRetries" },
			{ "DBConnectionRetryInterval", "taldadex.cluster.persist.retryInterval" },
			{ "HttpEnabled", "taldadex.cluster.http.enabled" },
			{ "HttpsEnabled", "taldadex.cluster.https.enabled" },
			{ "HttpsKeystorePath", "taldadex.cluster.https.keystore.path" },
			{ "HttpsKeystorePassword", "taldadex.cluster.https.keystore.password" },
			{ "HttpsKeystoreManagerPassword",
					"taldadex.cluster.https.keystore.managerPassword" },
			{ "AESEncryptionKeyLength", "taldadex.cluster.encryption.keylength" },
			{ "DoNotDeployApps", "taldadex.node.config.doNotDeployApps" },
			{ "MaxWaitTimeForAppVerifyInDeploying", "taldadex.cluster.maxWaitTimeForAppVerifyInDeploying" },
			{ "SessionTimeoutSecs", "taldadex.cluster.rest.tokenTimeoutSecs" },
			{ "SKS_PATH", "taldadex.node.jksFilePath" },
			{ "SKS_KEY_PATH", "taldadex.node.jksPasswordFilePath" },
			{ "LeeRate", "taldadex.node.leeRate" },
			{ "LeeTimeout", "taldadex.node.leeTimeout" },
			{ "ClusterQuorumSize", "taldadex.cluster.quorumSize" },
			{ "ClusterHeartBeatTimeout", "taldadex.cluster.heartBeatTimeoutSec" },
			{ "ES_REPO_PATH", "taldadex.cluster.es.repo.path" },
			{ "ES_DATA_PATH", "taldadex.cluster.es.data.path" },
			{ "UsedDirs", "taldadex.cluster.usedDirs" },
			{ "UIParallelism", "taldadex.node.ui.UIParallelism" },
			{ "TargetQueueSize", "taldadex.node.target.queuesize" },
			{ "ZMQMaxSockets", "taldadex.node.zmq.maxSockets" },
			{ "ZMQ_PORT_RANGE", "taldadex.cluster.zmq_port_range" },
			{ "EmailAPIServerLocation", "taldadex.cluster.emailAPIAddress" },
			{ "DataEndIntervalSecs", "taldadex.cluster.dataEndIntervalSecs" },
			{ "VaultTokenRenewPeriod", "taldadex.cluster.scheduler.vaultTokenRenewPeriod" },
			{ "MonitorDataCollectorInterval",
					"taldadex.cluster.monitorDataCollectInterval" },
			{ "SystemDataEncryption", "taldadex.cluster.systemDataEncryption" },
				{ "Resource_limit_policy_AppsExceptionList", "taldadex.node.resourceLimitAppsExceptionList" },
				{ "WebServerMaxRequestInMs", "taldadex.node.jettyServerMaxRequestTimeoutInMilliSeconds" }

	};

	/**
	 * Empty until setAllPropertiesFromPropertyFile copies serverParamsMapping into it, and
	 * setJavaSystemPropertiesForAllFieldsInMaps depends on that having happened. Repeated calls
	 * re-put the same pairs.
	 */
	private static final Map<String, String> serverParamsMap = new HashMap<String, String>();

	public static Properties setAllPropertiesFromPropertyFile() {
		for (String[] param : serverParamsMapping) {
			serverParamsMap.put(param[0], param[1]);
		}
		// The platform home must be resolved first, because the default config path and the trial
		// product key are both derived from it.
		setPlatformHome();
		Properties impactServerProps = readPropertiesFile();
		// Validation runs before defaults are added, so a config without a cluster or company name
		// exits before any licence is generated or written.
		checkIfBasicFieldsExistInConfigFile(impactServerProps);
		impactServerProps = addDefaultProps(impactServerProps);
		// System properties are set last, so defaulted values are exported as well as values read
		// from the file.
		setJavaSystemPropertiesForAllFieldsInMaps(impactServerProps);
		return impactServerProps;
	}

	/**
	 * Each default is applied only when its key is absent. A key that is present with an empty
	 * value is kept as it is. The props object is changed in place and also returned.
	 */
	public static Properties addDefaultProps(Properties impactServerProps) {
		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getMetadataDb())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getMetadataDb(), "derby");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getInterfaces())) {
			List<String> interfaces = HazelcastSingleton.getInterface();
			// When no interface is reported, no Interfaces default is set.
			if (interfaces.size() > 0) {
				impactServerProps.put(NodeStartUp.InitializerParams.Params.getInterfaces(), interfaces.get(0));
			}
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getHttpPort())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getHttpPort(), "9080");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getHttpsPort())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getHttpsPort(), "9081");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryLocation())) {
			String colon = ":";
			String port = "1527";
			List<String> interfaces = HazelcastSingleton.getInterface();
			if (interfaces.size() > 0) {
				impactServerProps.put(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryLocation(),
						interfaces.get(0).concat(colon).concat(port));
			}
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryDBname())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryDBname(), "wactionrepos");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryUname())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryUname(), "waction");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getMeteringRepositoryUname())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getMeteringRepositoryUname(), "taldadex_metering");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getSystemDataEncryptionFlag())) {
			impactServerProps.put(NodeStartUp.InitializerParams.Params.getSystemDataEncryptionFlag(), "true");
		}

		if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getLicenceKey())) {
			Map<String, String> cloudLicenseKey = null;
			String pKey = impactServerProps.getProperty(NodeStartUp.InitializerParams.Params.getProductKey());
			// A cloud licence lookup is only tried when a product key is configured.
			if (pKey != null) {
				cloudLicenseKey = NodeStartUp.checkAndGetCloudLicenseIfAny(pKey);
			}
			if (cloudLicenseKey != null) {
				// The returned map is merged as is, so any keys it carries overwrite the loaded
				// values.
				impactServerProps.putAll(cloudLicenseKey);
			} else {
				// With no cloud licence, a trial product key is built from the company and cluster
				// names, and a trial licence key is built from it. Both replace any values in
				// props, including an existing ProductKey. Both are then persisted, so the next
				// start finds LicenceKey and skips this branch.
				String productKey = generateTrialProductKey(
						(String) impactServerProps.get(NodeStartUp.InitializerParams.Params.getCompanyName()),
						(String) impactServerProps.get(NodeStartUp.InitializerParams.Params.getWAClusterName()));
				String licenseKey = LicenseManager.get().createTrialLicenseKey(
						(String) impactServerProps.get(NodeStartUp.InitializerParams.Params.getWAClusterName()), productKey,
						ServerNodeHelper.defaultTrialLicenseOptions);
				impactServerProps.put(NodeStartUp.InitializerParams.Params.getLicenceKey(), licenseKey);
				impactServerProps.put(NodeStartUp.InitializerParams.Params.getProductKey(), productKey);
				writeLicenseAndProductKeysToStartUpProperties(licenseKey, productKey);
			}
		}

		return impactServerProps;
	}

	/**
	 * Rewrites the config file with the generated keys. The path is resolved the same way as in
	 * readPropertiesFile. If a configured file is missing, the error is logged and the open then
	 * fails, so the method returns without writing.
	 */
	private static void writeLicenseAndProductKeysToStartUpProperties(String licenseKey, String productKey) {
		String filePath = System.getProperty("taldadex.cluster.config.file.path");
		if (filePath == null || filePath.isEmpty()) {
			filePath = getPlatformHome().concat("/").concat("conf").concat("/").concat("startUp.properties");
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				logger.error("This file does not exist : " + filePath);
			}
		}
		File dest = new File(filePath);

		// input the file content to the StringBuffer "inputBuffer"
		BufferedReader file = null;
		try {
			file = new BufferedReader(new FileReader(dest));
		} catch (FileNotFoundException e) {
			logger.error("File not found : " + dest);
			return;
		}
		StringBuffer inputBuffer = new StringBuffer();
		String line;

		try {
			// readLine drops line terminators, so the file is rebuilt with '\n' after every line,
			// and the rewritten file uses LF endings.
			while ((line = file.readLine()) != null) {
				inputBuffer.append(line);
				inputBuffer.append('\n');
			}
		} catch (IOException e) {
			logger.error("Error while reading content in file : " + dest);
		}
		String inputStr = inputBuffer.toString();


		try {
			file.close();
		} catch (IOException e) {
			logger.error("Error while closing file : " + dest);
		}

		// An empty, commented-out LicenceKey line is uncommented and filled in: "# LicenceKey="
		// followed by a line break becomes "LicenceKey=<key>" and a newline. Only the first such
		// line is replaced. Otherwise the key is appended on a new line at the end.
		if (inputStr.matches("[\\s\\S]*# *LicenceKey=\\R[\\s\\S]*")) {
			inputStr = inputStr.replaceFirst("# *LicenceKey=\\R", "LicenceKey=" + licenseKey + "\n");
		} else {
			inputStr = inputStr + "\nLicenceKey=" + licenseKey;
		}

		// ProductKey is handled in the same way. When no commented ProductKey= line ending at a
		// line break exists, the key is appended after the LicenceKey.
		if (inputStr.matches("[\\s\\S]*#.*ProductKey=\\R[\\s\\S]*")) {
			inputStr = inputStr.replaceFirst("# *ProductKey=\\R", "ProductKey=" + productKey + "\n");
		} else {
			inputStr = inputStr + "\nProductKey=" + productKey;
		}

		// write the new string with the replaced line OVER the same file
		FileOutputStream fileOut = null;
		try {
			// Opening with FileOutputStream truncates the file, and the whole rebuilt text is
			// written back in the platform default encoding.
			fileOut = new FileOutputStream(dest);
		} catch (FileNotFoundException e) {
			logger.error("File not found : " + dest);
			return;
		}
		try {
			fileOut.write(inputStr.getBytes());
		} catch (IOException e) {
			logger.error("Error while writing license and product info to file : " + dest);
		}
		try {
			fileOut.close();
		} catch (IOException e) {
			logger.error("Error while closing file : " + dest);
		}

	}

	/**
	 * The product key is derived from the company name, the cluster name and the platform home
	 * directory's last access time.
	 */
	private static String generateTrialProductKey(String companyName, String clusterName) {
		// the platform dir's last access time is used to create the
		// product key
		Path path = Paths.get(getPlatformHome());

		BasicFileAttributes attributes = null;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage());
		}
		FileTime creationTime = attributes.lastAccessTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:aa");
		String date = dateFormat.format(creationTime.toMillis());
		long ctime = 0;
		try {
			// Formatting the time and parsing it back drops the milliseconds, so ctime is the
			// access time to whole seconds in the default time zone. If parsing fails, ctime stays
			// 0.
			ctime = dateFormat.parse(date).getTime();
		} catch (ParseException e1) {
			logger.error(e1.getLocalizedMessage());
		}
		String productKey = LicenseManager.get().createProductKey(companyName, clusterName, ctime);
		return productKey;
	}

	/**
	 * Keys listed in serverParamsMap are exported under their mapped system property name.
	 * Unlisted keys are exported under their own name only when they start with taldadex.cluster
	 * or taldadex.node. All other keys stay only in the returned Properties. Values go through
	 * getProperty, so they arrive trimmed.
	 */
	private static void setJavaSystemPropertiesForAllFieldsInMaps(Properties impactServerProps) {
		// set keys with java system properties
		Iterator<?> itr = impactServerProps.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = impactServerProps.getProperty(key);
			if (serverParamsMap.containsKey(key)) {
				String java_system_property_name = serverParamsMap.get(key);
				System.setProperty(java_system_property_name, value);
			} else if (key.startsWith("taldadex.cluster")
					|| key.startsWith("taldadex.node")) {
				System.setProperty(key, value);
			}
		}
	}

	/**
	 * The config file path comes from taldadex.cluster.config.file.path when set, otherwise from
	 * <platform home>/conf/startUp.properties; a missing file ends the process.
	 */
	public static Properties readPropertiesFile() {
		String filePath = System.getProperty("taldadex.cluster.config.file.path");
		if (filePath == null || filePath.isEmpty()) {
			filePath = getPlatformHome().concat("/").concat(ConfigDirName).concat("/").concat(configFileName);
			logger.info("No config file passed in so trying to read the default config file from " + filePath);
		}
		File f = new File(filePath);
		logger.info("Reading config file which is located at : " + filePath);
		// The whitespace-trimming subclass means every later getProperty on these settings returns
		// trimmed values.
		Properties impactServerProps = new PropertiesWithoutWhitespace();
		if (f.exists()) {
			try {
				impactServerProps.load(new FileInputStream(f));

			} catch (IOException | NullPointerException e) {
				// A read failure is only logged, so the method returns whatever was loaded. An
				// empty result is then rejected by checkIfBasicFieldsExistInConfigFile.
				logger.error("\n\nError while reading start-up file.", e);
			}
		} else {
			logger.error("Config file does not exist at path " + f.getAbsolutePath()
					+ " Please check the config file and start again. Exiting.");
			System.exit(-1);
		}
		return impactServerProps;
	}

	/**
	 * Exits through printErrorMessage if the props are null or empty, if WAClusterName or
	 * CompanyName is absent or empty, or if CompanyName equals "null" in any letter case. The
	 * first failing check ends the process, so later checks never run. Deprecated password fields
	 * only produce warnings.
	 */
	private static void checkIfBasicFieldsExistInConfigFile(Properties impactServerProps) {
		if (impactServerProps == null || impactServerProps.isEmpty()) {
			printErrorMessage();
		} else {
			if (!impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getWAClusterName())
					|| !impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getCompanyName())) {
				printErrorMessage();
			}
			if (impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getAdminPassword())) {
				logger.warn("Starting taldadex version 3.9.8, " + NodeStartUp.InitializerParams.Params.getAdminPassword()
						+ " field has been deprecated.This can be safely removed from startUp.properties file.");
			}
			if (impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getWAClusterPassword())) {
				logger.warn("Starting taldadex version 3.9.8, " + NodeStartUp.InitializerParams.Params.getWAClusterPassword()
						+ " field has been deprecated.This can be safely removed from startUp.properties file.");
			}
			if (impactServerProps.containsKey(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass())) {
				logger.warn("Starting taldadex version 3.9.8, " + NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass()
						+ " field has been deprecated.This can be safely removed from startUp.properties file.");
			}
			// check if null values passed for the basic fields
			String clusterName = (String) impactServerProps.get(NodeStartUp.InitializerParams.Params.getWAClusterName());
			String companyName = (String) impactServerProps.get(NodeStartUp.InitializerParams.Params.getCompanyName());
			if (clusterName == null || clusterName.isEmpty() || companyName == null || companyName.isEmpty()
					|| companyName.equalsIgnoreCase("null")) {
				printErrorMessage();
			}
		}

	}

	/**
	 * Resolves the platform home on first use, so callers may use it before
	 * setAllPropertiesFromPropertyFile runs.
	 */
	public static String getPlatformHome() {
		if (platformHome == null) {
			setPlatformHome();
		}
		return platformHome;
	}

	/**
	 * System.exit(-1) here ends the JVM, so callers never continue after a failed check.
	 */
	private static void printErrorMessage() {
		Server.printf("\n\nConfiguration file misses " + "either one of the following fields. \n" + listOfBasicFields);
		logger.error("\n\nConfiguration file misses " + "either one of the following fields. \n" + listOfBasicFields);
		System.exit(-1);
	}

	/**
	 * com.alrivo.platform.home may hold a ';'-separated list, in which case the first entry
	 * containing "Platform" is used. If no entry matches, platformHome keeps its earlier value. An
	 * unset property, or no resolved value, falls back to the current directory ".".
	 */
	private static void setPlatformHome() {
		String home_dir = System.getProperty("com.alrivo.platform.home");
		if (home_dir != null && home_dir.contains(";")) {
			String[] home_dir_list = home_dir.split(";");
			for (int i = 0; i < home_dir_list.length; i++) {
				if (home_dir_list[i].contains("Platform")) {
					platformHome = home_dir_list[i];
					break;
				}

			}
		} else {
			platformHome = home_dir;
		}

		if (platformHome == null) {
			platformHome = ".";
		}
	}

	public static void main(String[] args) {

		new ReadConfigFile();
		// Runs the full load as a standalone program, leaving the results in system properties.
		setAllPropertiesFromPropertyFile();

	}

}
