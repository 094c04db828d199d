/*
 * Works out the platform home directory from a system property and caches it for later calls;
 * default file paths, such as the keystore's, are built from it. Password entries are read from a
 * JKS keystore into a Properties object and copied from there into fixed JVM system properties.
 * InitializerParams.Params provides the key names used both in the Properties and in the keystore.
 * cloudProductKeyMap maps cloud product keys to licences, and checkAndGetCloudLicenseIfAny turns a
 * match into product key and licence entries.
 */
package com.alrivo.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeStartUp {
	private static final Logger logger = LogManager.getLogger(NodeStartUp.class);
	private static final String PLATFORM_HOME_PROPERTY = "com.alrivo.platform.home";
	private static final String JKS_FILE_PATH = "taldadex.node.jksFilePath";
	private static final String PASSWORD_FOR_JKS_FILE_PATH = "taldadex.node.jksPasswordFilePath";
	/**
	 * Stays null until getPlatformHome or setPlatformHome first runs; after that it is never null,
	 * falling back to ".".
	 */
	private static String platformHome = null;

	/**
	 * Product keys of cloud marketplace installations, each with the licence (its comma-separated
	 * offers) that the marketplace granted. A key listed here is checked as a cloud product key.
	 */
	public static final Map<String, String> cloudProductKeyMap = new ConcurrentHashMap<String, String>();

	/**
	 * Each getter returns a fixed key name, and that same name is looked up in the keystore and
	 * used as the Properties key.
	 */
	public static class InitializerParams {
		public static class Params {
			public static String getWAClusterName() {
				return "WAClusterName";
			}

			public static String getWAClusterPassword() {
				return "WAClusterPassword";
			}

			public static String getCompanyName() {
				return "CompanyName";
			}

			public static String getProductKey() {
				return "ProductKey";
			}

			public static String getLicenceKey() {
				return "LicenceKey";
			}

			public static String getInterfaces() {
				return "Interfaces";
			}

			public static String getHttpPort() {
				return "HttpPort";
			}

			public static String getHttpsPort() {
				return "HttpsPort";
			}

			public static String getMetadataDb() {
				return "MetadataDb";
			}

			public static String getMetaDataRepositoryLocation() {
				return "MetaDataRepositoryLocation";
			}

			public static String getMetaDataRepositoryDBname() {
				return "MetaDataRepositoryDBname";
			}

			public static String getMetaDataRepositoryUname() {
				return "MetaDataRepositoryUname";
			}

			public static String getMetaDataRepositoryPass() {
				return "MetaDataRepositoryPass";
			}

			public static String getMeteringRepositoryUname() {
				return "MeteringRepositoryUname";
			}

			public static String getMeteringRepositoryPass() {
				return "MeteringRepositoryPass";
			}

			public static String getOracleMDRKeyStorePassword() {
				return "OracleMDRKeyStorePassword";
			}

			public static String getOracleMDRTrustStorePassword() {
				return "OracleMDRTrustStorePassword";
			}

			public static String getSystemDataEncryptionFlag() {
				return "SystemDataEncryption";
			}

			public static String getAdminPassword() {
				return "WAAdminPassword";
			}

			public static String getSysPassword() {
				return "sys";
			}

			public static String getSaaSAdminPassword() {
				return "SaaSAdminPassword";
			}
		}
	}

	/**
	 * For a semicolon-separated value, the first entry containing "Platform" wins, so
	 * "/opt/a;/opt/Platform" gives "/opt/Platform". A list with no such entry, or an unset
	 * property, gives ".". A single value is used as it stands.
	 */
	public static void setPlatformHome() {
		String home = System.getProperty(PLATFORM_HOME_PROPERTY);
		String chosen = null;
		if (home != null && home.contains(";")) {
			for (String entry : home.split(";")) {
				if (entry.contains("Platform")) {
					chosen = entry;
					break;
				}
			}
		} else {
			chosen = home;
		}
		platformHome = chosen == null ? "." : chosen;
	}

	/**
	 * The result is resolved on the first call only; a later change to the system property takes
	 * effect only if setPlatformHome is called again.
	 */
	public static String getPlatformHome() {
		if (platformHome == null) {
			setPlatformHome();
		}
		return platformHome;
	}

	public static void setAllPropertiesFromKeyStore(Properties properties) throws Exception {
		String confDir = getPlatformHome().concat("/").concat("conf").concat("/");
		// The system property overrides the default path under conf, but an empty value counts as
		// unset and the default is used.
		String jksFilePath = nonEmpty(System.getProperty(JKS_FILE_PATH), confDir.concat("sks.jks"));
		String passwordFilePath = nonEmpty(System.getProperty(PASSWORD_FOR_JKS_FILE_PATH), confDir.concat("sksKey.pwd"));
		JKSOperations jksOperations = new JKSOperations(jksFilePath, passwordFilePath);
		// A missing keystore is reported before any entry is read, so properties is left
		// untouched.
		if (!jksOperations.keyStoreExists()) {
			throw new Exception("KeyStore does not exist at the path : " + jksFilePath);
		}
		String[] keys = { InitializerParams.Params.getSysPassword(), InitializerParams.Params.getAdminPassword(),
				InitializerParams.Params.getSaaSAdminPassword(), InitializerParams.Params.getWAClusterPassword(),
				InitializerParams.Params.getMetaDataRepositoryPass(), InitializerParams.Params.getMeteringRepositoryPass(),
				InitializerParams.Params.getOracleMDRKeyStorePassword(),
				InitializerParams.Params.getOracleMDRTrustStorePassword() };
		// Keys with no keystore value are skipped, so any value already in properties for that key
		// stays.
		for (String key : keys) {
			String value = jksOperations.get(key);
			if (value != null) {
				properties.put(key, value);
			}
		}
		// Each copy reads back from properties, so a value that was already there before the
		// keystore was read is also exported; keys without a value set no system property.
		setSystemProperty(properties, InitializerParams.Params.getSysPassword(), "taldadex.cluster.sysPassword");
		setSystemProperty(properties, InitializerParams.Params.getAdminPassword(), "taldadex.cluster.adminPassword");
		setSystemProperty(properties, InitializerParams.Params.getSaaSAdminPassword(),
				"taldadex.cluster.saasadminPassword");
		setSystemProperty(properties, InitializerParams.Params.getWAClusterPassword(), "taldadex.cluster.password");
		setSystemProperty(properties, InitializerParams.Params.getMetaDataRepositoryPass(),
				"taldadex.cluster.metadataPassword");
		setSystemProperty(properties, InitializerParams.Params.getMeteringRepositoryPass(),
				"taldadex.cluster.meteringPassword");
		setSystemProperty(properties, InitializerParams.Params.getOracleMDRKeyStorePassword(),
				"taldadex.cluster.oracleMDRKeyStorePassword");
		setSystemProperty(properties, InitializerParams.Params.getOracleMDRTrustStorePassword(),
				"taldadex.cluster.oracleMDRTrustStorePassword");
		logger.info("Read the secured properties from the KeyStore at " + jksFilePath);
	}

	/**
	 * The licence and product key entries for a cloud product key, or null when the key is not a
	 * cloud product key.
	 */
	public static Map<String, String> checkAndGetCloudLicenseIfAny(String productKey) {
		// An unknown key returns null just as a null key does, so a caller can treat null as "not
		// a cloud product key".
		if (productKey == null) {
			return null;
		}
		String license = cloudProductKeyMap.get(productKey);
		if (license == null) {
			return null;
		}
		// A new map is built on each call, so changes made by the caller do not reach
		// cloudProductKeyMap.
		Map<String, String> entries = new HashMap<String, String>();
		entries.put(InitializerParams.Params.getProductKey(), productKey);
		entries.put(InitializerParams.Params.getLicenceKey(), license);
		logger.info("Using the cloud licence of product key " + productKey);
		return entries;
	}

	private static void setSystemProperty(Properties properties, String key, String systemProperty) {
		String value = properties.getProperty(key);
		// With a null value the system property is neither set nor cleared, so any earlier value
		// remains.
		if (value != null) {
			System.setProperty(systemProperty, value);
		}
	}

	private static String nonEmpty(String value, String fallback) {
		return value == null || value.isEmpty() ? fallback : value;
	}
}
