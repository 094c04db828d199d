package com.alrivo;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.derby.drda.NetworkServerControl;

import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.ServerNodeHelper;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

/**
 * A Hazelcast member on 127.0.0.1 with the metadata repository on Derby's network server, both in
 * this JVM, for tests that run in a JVM of their own.
 */
public final class TestMdr {

	private static NetworkServerControl derby;
	private static String location;
	private static String db;

	private TestMdr() {
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed on return so the caller
		// can bind the port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** Starts Derby's network server with its home in target/derby-NAME and returns its host:port. */
	public static String startDerby(String name, PrintStream log) throws Exception {
		File home = new File("target/derby-" + name);
		home.mkdirs();
		// Set before the server starts so its databases are created under target/derby-NAME.
		System.setProperty("derby.system.home", home.getAbsolutePath());
		int port = freePort();
		derby = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
		derby.start(new PrintWriter(log));
		// Pings until the server answers. There are at most 52 attempts 100 ms apart, about five
		// seconds, after which the last ping's exception is thrown.
		for (int i = 0;; i++) {
			try {
				derby.ping();
				break;
			} catch (Exception e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		return "127.0.0.1:" + port;
	}

	/** Makes this JVM a Hazelcast server member of the cluster, on 127.0.0.1 with TCP/IP clustering. */
	public static void member(String cluster, String hazelcastPort) {
		System.setProperty("taldadex.node.hazelcast.client", "false");
		System.setProperty("taldadex.cluster.clusterName", cluster);
		System.setProperty("taldadex.node.interface", "127.0.0.1");
		System.setProperty("taldadex.node.hazelcast.port", hazelcastPort);
		System.setProperty("taldadex.cluster.enable-tcpipClustering", "true");
	}

	/**
	 * Starts Derby in target/derby-X for cluster X-test, makes this JVM a member of the cluster and
	 * points the metadata repository at a new Derby database; the caller initializes the repository.
	 */
	public static void start(String cluster, String hazelcastPort, PrintStream derbyLog) throws Exception {
		// Cluster "orders-test" gets its Derby home in target/derby-orders.
		location = startDerby(cluster.replace("-test", ""), derbyLog);
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", "derby");
		member(cluster, hazelcastPort);
		MetaDataDBOps.reset();
		// "orders-test" becomes "orderstest" followed by nanoTime, so every start gets a new
		// database, which create=true makes Derby create.
		db = cluster.replace("-", "") + System.nanoTime();
		MetaDataDBOps.setDBDetails(location, db + ";create=true", "app", "app");
		BaseServer.setMetaDataDbProviderDetails();
	}

	public static void start(String cluster) throws Exception {
		start(cluster, String.valueOf(freePort()), System.out);
	}

	/** Starts cluster X-test with its repository and logs in a Global admin "admin" (password adminPw). */
	public static com.alrivo.runtime.Context startWithAdmin(String cluster) throws Exception {
		// putTrialLicence reads the start-up entry that putStartUp writes, so the two calls must
		// stay in this order.
		start(cluster);
		MetadataRepository.getINSTANCE().initialize();
		putStartUp(null);
		putTrialLicence(cluster);
		// The admin user gets the role "admin" in the Global namespace and, from user(), the
		// password "adminPw".
		user("admin", role("admin"));
		return new com.alrivo.runtime.Context(com.alrivo.security.WASecurityManager.get().authenticate("admin", "adminPw"));
	}

	/** Puts the start-up details of this cluster, with the metadata repository started here, in its start-up map. */
	public static void putStartUp(String clusterPassword) {
		MetaInfo.Initializer startUp = new MetaInfo.Initializer();
		startUp.WAClusterPassword = clusterPassword;
		startUp.MetaDataRepositoryLocation = location;
		startUp.MetaDataRepositoryDBname = db;
		startUp.MetaDataRepositoryUname = "app";
		startUp.MetaDataRepositoryPass = "app";
		HazelcastSingleton.get().getMap("#startUpMap").put(HazelcastSingleton.getClusterName(), startUp);
	}

	/** Gives this node the trial licence and records it in the repository, as a server does at start. */
	public static void putTrialLicence(String cluster) throws Exception {
		LicenseManager licence = LicenseManager.get();
		// The product key is stamped with the current time. LicenseManagerTest shows that a trial
		// made from a product key eight days old has expired.
		String productKey = licence.createProductKey("Acme", cluster, System.currentTimeMillis());
		licence.setProductKey(cluster, productKey);
		// The entry must already have been put by putStartUp; otherwise startUp is null and the
		// next line throws.
		MetaInfo.Initializer startUp = (MetaInfo.Initializer) HazelcastSingleton.get().getMap("#startUpMap")
				.get(HazelcastSingleton.getClusterName());
		startUp.LicenseKey = licence.createTrialLicenseKey(cluster, productKey, null);
		licence.setLicenseKey(startUp.LicenseKey);
		ServerNodeHelper.addLicenseDetailsToMDR(startUp, null);
	}

	public static void stop() throws Exception {
		// Hazelcast is shut down before the database server under the repository.
		HazelcastSingleton.get().shutdown();
		MetaDataDBOps.reset();
		stopDerby();
	}

	public static void stopDerby() throws Exception {
		// Does nothing when startDerby never ran.
		if (derby != null) {
			derby.shutdown();
		}
	}

	public static MetaInfo.Role role(String name) {
		MetaInfo.Role role = new MetaInfo.Role();
		role.construct(MetaInfo.GlobalNamespace, name);
		return role;
	}

	/** Stores the meta object as NS.NAME of the type. */
	public static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String ns, String name) throws Exception {
		obj.ctime = System.currentTimeMillis();
		// The uuid is derived from ctime plus the name's hash, so two puts of the same name within
		// one millisecond get the same uuid.
		obj.uuid = new UUID(obj.ctime + name.hashCode());
		obj.type = type;
		obj.nsName = ns;
		obj.name = name;
		MetadataRepository.getINSTANCE().putMetaObject(obj, null);
		return obj;
	}

	/** Opens the websocket of the web server at http://127.0.0.1:PORT for the token; its messages go to ANSWERS. */
	public static WebSocket socket(int port, AuthToken token, BlockingQueue<String> answers) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port
				+ "/rmiws/?token=" + token.getUUIDString()), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						answers.add(data.toString());
						// Asks for the next message. Without this call, no further messages reach
						// the listener after the current one.
						ws.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
	}

	/** Stores the roles and then a user with them and the password NAMEPw. */
	public static void user(String name, MetaInfo.Role... roles) throws Exception {
		// The roles are stored before the user that refers to them.
		for (MetaInfo.Role role : roles) {
			MetadataRepository.getINSTANCE().putMetaObject(role, null);
		}
		MetaInfo.User user = new MetaInfo.User();
		user.construct(name, name + "Pw");
		user.setRoles(new ArrayList<>(Arrays.asList(roles)));
		MetadataRepository.getINSTANCE().putMetaObject(user, null);
	}
}
