package com.alrivo.runtime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.DerbyMD;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.MetaDataDbProvider;
import com.alrivo.metaRepository.OracleMD;
import com.alrivo.metaRepository.PostgresMD;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.channels.SimpleChannel;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Link;
import com.alrivo.runtime.components.Publisher;
import com.alrivo.runtime.components.Stream;
import com.alrivo.runtime.components.Subscriber;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.notification.NotificationEvent;
import com.alrivo.security.WASecurityManager;
import com.alrivo.upgrade.runtime.mdrhandler.MDRFactory;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BaseServer {

	private static final Logger logger = LogManager.getLogger(BaseServer.class);

	private static final String METADATA_REPOSITORY_DB = "taldadex.cluster.metaDataRepositoryDB";

	private static final String SERVER_NAME = "taldadex.node.server.name";
	private static final String INTERFACE = "taldadex.node.interface";

	/**
	 * Set by setMetaDataDbProviderDetails. It is volatile so other threads see the provider once
	 * it is chosen.
	 */
	protected static volatile MetaDataDbProvider metaDataDbProvider;

	protected static volatile BaseServer baseServer;

	/**
	 * This node's server object, null until a server has been created in this process.
	 */
	public static BaseServer getBaseServer() {
		return baseServer;
	}

	/**
	 * The configured server name (ServerName), otherwise "S" followed by the node's interface
	 * address, or by the host name when no interface is set.
	 */
	public static String getServerName() {
		String name = System.getProperty(SERVER_NAME);
		if (name != null && !name.trim().isEmpty()) {
			return name.trim();
		}
		String address = System.getProperty(INTERFACE);
		if (address == null || address.trim().isEmpty()) {
			try {
				address = java.net.InetAddress.getLocalHost().getHostName();
			} catch (java.net.UnknownHostException e) {
				// An unresolvable host name still yields a name, Slocalhost.
				address = "localhost";
			}
		}
		return "S" + address.trim().replaceAll("[^A-Za-z0-9]", "_");
	}

	/**
	 * This server's meta object: its id, name, web address and start-up settings.
	 */
	public MetaInfo.Server ServerInfo;

	public UUID getServerID() {
		// Null until ServerInfo is set.
		return ServerInfo == null ? null : ServerInfo.getUuid();
	}

	public boolean isServer() {
		return true;
	}

	/**
	 * Cluster topic that carries the notifications servers publish.
	 */
	public static final String NOTIFICATION_STREAM = "NotificationStream";

	public void publishToNotificationStream(NotificationEvent event) {
		// Publishes on a cluster-wide topic, so every member listening to it receives the event,
		// not only this node.
		HazelcastSingleton.get().getTopic(NOTIFICATION_STREAM).publish(event);
	}

	public Context createContext(AuthToken token) {
		return Context.createContext(token);
	}

	/**
	 * Chooses the metadata repository database from taldadex.cluster.metaDataRepositoryDB
	 * (derby, postgres or oracle; derby when unset).
	 */
	public static void setMetaDataDbProviderDetails() {
		String db = System.getProperty(METADATA_REPOSITORY_DB);
		if (db == null || db.trim().isEmpty()) {
			db = MDRFactory.DERBY;
		}
		// The value is trimmed and lower-cased before matching, so the MDRFactory constants it is
		// compared with must be lower case.
		switch (db.trim().toLowerCase()) {
		case MDRFactory.DERBY:
			metaDataDbProvider = new DerbyMD();
			break;
		case MDRFactory.POSTGRES:
			metaDataDbProvider = new PostgresMD();
			break;
		case MDRFactory.ORACLE:
			metaDataDbProvider = new OracleMD();
			break;
		// An unknown value throws and leaves any provider chosen earlier in place.
		default:
			throw new IllegalArgumentException(METADATA_REPOSITORY_DB + " must be one of " + MDRFactory.DERBY + ", "
					+ MDRFactory.POSTGRES + " or " + MDRFactory.ORACLE + ", not '" + db + "'");
		}
		if (logger.isInfoEnabled()) {
			logger.info("Metadata repository database: " + db.trim().toLowerCase());
		}
	}

	/**
	 * The components deployed on this node, by the id of their meta object; an application's flow
	 * is under the application's id.
	 */
	public final Map<UUID, FlowComponent> openObjects = new ConcurrentHashMap<UUID, FlowComponent>();

	/**
	 * The component of the id deployed on this node, null when there is none.
	 */
	public FlowComponent getOpenObject(UUID id) {
		// ConcurrentHashMap throws on a null key, hence the check.
		return id == null ? null : openObjects.get(id);
	}

	private Stream exceptionStream;

	/**
	 * The stream that the components of this node publish their exceptions to; the exception
	 * stores of the applications deployed here read it.
	 */
	public synchronized Stream getExceptionStream() {
		if (exceptionStream == null) {
			MetaInfo.Stream info = new MetaInfo.Stream();
			info.ctime = System.currentTimeMillis();
			info.uuid = new UUID(info.ctime);
			info.type = EntityType.STREAM;
			info.nsName = MetaInfo.GLOBAL_NAMESPACE_NAME;
			info.name = "exceptionsStream";
			exceptionStream = new Stream(info, this);
			// Started before it is handed out, so callers always get a running stream.
			exceptionStream.start();
		}
		return exceptionStream;
	}

	public Channel createSimpleChannel() {
		return new SimpleChannel();
	}

	public static void subscribe(Publisher publisher, Link link) {
		publisher.getChannel().addSubscriber(link);
	}

	public static void unsubscribe(Publisher publisher, Link link) {
		publisher.getChannel().removeSubscriber(link);
	}

	public static void unsubscribe(Publisher publisher, Subscriber subscriber) {
		publisher.getChannel().removeSubscriber(subscriber);
	}

	private volatile ScheduledExecutorService scheduler;

	/**
	 * The meta object of the id in the metadata repository, null when there is none.
	 */
	public MetaInfo.MetaObject getObject(UUID id) throws MetaDataRepositoryException {
		// Reads with the security manager's own token rather than a caller's.
		return MetadataRepository.getINSTANCE().getMetaObjectByUUID(id, WASecurityManager.get().getTOKEN());
	}

	/**
	 * The scheduler that this node's components run their timed work on.
	 */
	public ScheduledExecutorService getScheduler() {
		// Double-checked creation. The field is volatile so a thread that skips the lock still
		// sees a fully built executor.
		if (scheduler == null) {
			synchronized (this) {
				if (scheduler == null) {
					// Two daemon threads, all named ComponentScheduler, so pending timed work
					// never keeps the JVM from exiting.
					scheduler = Executors.newScheduledThreadPool(2, r -> {
						Thread t = new Thread(r, "ComponentScheduler");
						t.setDaemon(true);
						return t;
					});
				}
			}
		}
		return scheduler;
	}

	/**
	 * A new channel that the component publishes on.
	 */
	public Channel createChannel(FlowComponent owner) {
		return new SimpleChannel();
	}
}
