/*
 * Persists one system property into the node's startUp properties file and, for the two
 * server-name keys, restarts the monitor and notification apps. On a client member the change is
 * wrapped in a SystemPropToStartUp call and sent to another cluster member. That member runs the
 * same public entry point through the process-wide singleton and so writes its own file. Server
 * members do the write directly: the whole file is loaded, the key is set, and every entry is
 * stored back.
 */
package com.alrivo.runtime;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WriteSystemPropsToStartUpFile {

    private final static Logger logger = LogManager.getLogger(WriteSystemPropsToStartUpFile.class);

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that creation happen once per class loader.
     */
    private static class SingletonHolder {
	private static final WriteSystemPropsToStartUpFile INSTANCE = new WriteSystemPropsToStartUpFile();
    }

    public static WriteSystemPropsToStartUpFile getInstance() {
	return SingletonHolder.INSTANCE;
    }

    private void putSystemPropToStartUpFileLocal(String sysPropKey, String sysPropValue) {
	Properties props = ReadConfigFile.readPropertiesFile();
	props.put(sysPropKey, sysPropValue);

	// The cluster config path property overrides the default of <platform
	// home>/conf/startUp.properties; an empty value counts as unset.
	String filePath = System.getProperty("taldadex.cluster.config.file.path");
	if (filePath == null || filePath.isEmpty()) {
	    filePath = ReadConfigFile.getPlatformHome().concat("/")
		    .concat("conf").concat("/")
		    .concat("startUp.properties");
	}
	try {
	    // Opening the stream truncates the file, and store writes only the entries, so earlier
	    // comments and line order are lost. Failures are logged and rethrown to the caller.
	    FileOutputStream fr = new FileOutputStream(filePath);
	    props.store(fr, "Properties");
	    fr.close();
	} catch (FileNotFoundException e) {
	    logger.error("Config file does not exist at path " + filePath
		    + " Please check the config file and start again. Exiting.");
	    throw new IllegalStateException("Config file could not be opened at path " + filePath, e);
	} catch (IOException e) {
	    logger.error("Unable to write ServerFqdn to startUp file");
	    throw new IllegalStateException("Unable to write to startUp file " + filePath, e);
	}

    }

    public void putSystemPropToStartUpFile(String systemPropKey, String systemPropValue) throws Exception {
	if (HazelcastSingleton.isClientMember()) {
	    // clients forward the write to a server member
	    DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
		    new SystemPropToStartUp(systemPropKey, systemPropValue));
	} else {
	    putSystemPropToStartUpFileLocal(systemPropKey, systemPropValue);
	    // The key match ignores case, so "serverfqdn" also triggers the restart. The restart only
	    // runs after the file write has returned without throwing.
	    if (systemPropKey.equalsIgnoreCase("ServerFqdn")
		    || systemPropKey.equalsIgnoreCase("taldadex.node.serverDomainName")) {
		RestartMonitorAndNotificationApps restartMonitorAndNotificationApps = new RestartMonitorAndNotificationApps();
		restartMonitorAndNotificationApps.RestartMonAndNotificationApps();
	    }
	}
    }

    /**
     * Runs on the receiving member: if that member is itself a client it forwards the call again,
     * otherwise it writes locally.
     */
    public static class SystemPropToStartUp implements RemoteCall<java.lang.Void> {
	String systemPropKey;
	String systemPropValue;

	SystemPropToStartUp(String systemPropKey, String systemPropValue) {
	    this.systemPropKey = systemPropKey;
	    this.systemPropValue = systemPropValue;
	}

	@Override
	public Void call() throws Exception {
	    WriteSystemPropsToStartUpFile instance = WriteSystemPropsToStartUpFile.getInstance();
	    instance.putSystemPropToStartUpFile(systemPropKey, systemPropValue);
	    return null;
	}

    }
}
