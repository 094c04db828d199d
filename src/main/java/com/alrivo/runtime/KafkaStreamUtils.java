package com.alrivo.runtime;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import com.alrivo.classloading.ModuleClassLoader;
import com.alrivo.kafka.KafkaException;
import com.alrivo.kafka.KafkaUtilsIntf;

/**
 * Names of the Kafka topics behind persistent streams, and the Kafka client module of each
 * client version (the directory modules/kafka-&lt;version&gt; of the platform home, whose jars
 * declare their KafkaUtilsIntf as a service).
 */
public class KafkaStreamUtils {

	private static final Map<String, KafkaUtilsIntf> utilsByVersion = new ConcurrentHashMap<String, KafkaUtilsIntf>();

	public static KafkaUtilsIntf loadKafkaUtilsClass(double clientVersion) throws KafkaException {
		// 2.0 gives "2.0", so that client's module directory is modules/kafka-2.0.
		String version = String.valueOf(clientVersion);
		KafkaUtilsIntf utils = utilsByVersion.get(version);
		if (utils != null) {
			return utils;
		}
		File moduleDir = new File(new File(NodeStartUp.getPlatformHome(), "modules"), "kafka-" + version);
		try {
			// An IOException from the loader is reported as the version not being installed.
			ModuleClassLoader loader = new ModuleClassLoader(moduleDir, KafkaStreamUtils.class.getClassLoader());
			Iterator<KafkaUtilsIntf> found = ServiceLoader.load(KafkaUtilsIntf.class, loader).iterator();
			if (!found.hasNext()) {
				throw new KafkaException("The Kafka client module " + moduleDir + " offers no " + KafkaUtilsIntf.class.getName());
			}
			// Only the first implementation the module declares is used.
			utils = found.next();
		} catch (IOException e) {
			throw new KafkaException("Kafka client version " + version + " is not installed: " + e.getMessage(), e);
		}
		// Two threads may both load the same version. putIfAbsent keeps the first, so every caller
		// gets the same instance.
		KafkaUtilsIntf known = utilsByVersion.putIfAbsent(version, utils);
		return known == null ? utils : known;
	}

	/**
	 * The component name with every character that a topic name cannot hold replaced by '_'.
	 */
	public static String makeSafeKafkaTopicName(String componentName) {
		// Example: "app:src 1" becomes "app_src_1".
		return componentName.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String getCheckpointTopicName(String topicName) {
		return topicName + "_CHECKPOINT";
	}
}
