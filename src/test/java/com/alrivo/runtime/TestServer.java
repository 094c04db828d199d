package com.alrivo.runtime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.alrivo.TestMdr;

/**
 * A server started in this process on a new platform home made by GenerateServerConfig, with the
 * metadata repository on Derby's network server started here.
 */
public final class TestServer {

	private static Properties savedProperties;

	private TestServer() {
	}

	/** Starts Derby and a server of cluster NAME whose sys, admin and store passwords are all PASSWORD. */
	public static Server start(String name, String password) throws Exception {
		// Keeps a copy of every system property so stop can restore them; a second start before
		// stop would overwrite this copy.
		savedProperties = (Properties) System.getProperties().clone();
		String location = TestMdr.startDerby(name, System.out);
		File conf = new File(Files.createTempDirectory("platform").toFile(), "conf");
		conf.mkdirs();
		System.setProperty("taldadex.cluster.argsPassed", "true");
		System.setProperty("taldadex.node.jksFilePath", new File(conf, "sks.jks").getPath());
		System.setProperty("taldadex.node.jksPasswordFilePath", new File(conf, "sksKey.pwd").getPath());
		for (String p : new String[] { "node.keystore", "cluster.sys", "cluster.admin", "cluster.saasadmin",
				"cluster.metadata", "cluster.metering" }) {
			System.setProperty("taldadex." + p + "Password", password);
		}
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", "derby");
		new GenerateServerConfig();
		// The nanoTime suffixes give each start its own cluster and database name. The ports come
		// from freePort. ";create=true" tells Derby to create the database when it is missing.
		Files.write(new File(conf, "startUp.properties").toPath(), ("WAClusterName=" + name + System.nanoTime()
				+ "\nCompanyName=Acme\nInterfaces=127.0.0.1\nIsTcpIpCluster=true\nHzListenerPort=" + TestMdr.freePort()
				+ "\nHttpPort=" + TestMdr.freePort() + "\nHttpsEnabled=false\nMetaDataRepositoryLocation=" + location
				+ "\nMetaDataRepositoryDBname=" + name + "test" + System.nanoTime() + ";create=true\n")
				.getBytes(StandardCharsets.UTF_8));
		// The platform home is the temporary directory that holds conf.
		System.setProperty("com.alrivo.platform.home", conf.getParent());
		Server server = new Server();
		server.start();
		return server;
	}

	public static void stop(Server server) throws Exception {
		try {
			server.stop();
		} finally {
			// Runs even when server.stop throws, so the properties and Derby are always reset.
			System.setProperties(savedProperties);
			TestMdr.stopDerby();
		}
	}
}
