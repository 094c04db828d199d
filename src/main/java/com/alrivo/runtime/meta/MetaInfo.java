/*
 * Defines the runtime's metadata objects as public static nested classes of MetaInfo, mostly built
 * on MetaObject, which gives each an id, name, namespace, entity type, version, URI and creation
 * time. Objects are created empty and filled by construct methods that call MetaObject.construct
 * to set a time-based UUID, version 1 and the URI. Some methods read other objects back from the
 * metadata repository singleton with the security manager's token: finding the application that
 * holds an object, naming ids in describe output, following nested flows and naming deployment
 * groups. inEdges adds an object's incoming data edges to a graph, describe and describeJSON
 * render objects as text and JSON, and meta objects are equal when their UUIDs are.
 */
package com.alrivo.runtime.meta;

import com.alrivo.anno.AdapterType;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Interval;
import com.alrivo.runtime.DeploymentStrategy;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.Permissable;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no state of its own beyond the logger and the global namespace; each kind of metadata is a
 * static nested class.
 */
public class MetaInfo {
	/**
	 * Used for warnings when a repository read fails in nameOf, getDeepDependencies and
	 * getDeploymentGroups; those methods go on instead of throwing.
	 */
	private static final Logger logger = LogManager.getLogger(MetaInfo.class);

	/**
	 * Namespace name given to any object constructed with a null namespace, and the name of
	 * GlobalNamespace.
	 */
	public static final String GLOBAL_NAMESPACE_NAME = "Global";

	/**
	 * Flags default to not dropped, valid, not anonymous and not adhoc.
	 */
	public static class MetaInfoStatus implements Serializable {
		private static final long serialVersionUID = -3264877213451066620L;

		private boolean dropped = false;
		private boolean valid = true;
		private boolean anonymous = false;
		private boolean adhoc = false;

		public boolean isDropped() {
			return dropped;
		}

		public void setDropped(boolean dropped) {
			this.dropped = dropped;
		}

		public boolean isValid() {
			return valid;
		}

		public void setAnonymous(boolean anonymous) {
			this.anonymous = anonymous;
		}

		public boolean isAdhoc() {
			return adhoc;
		}

		@Override
		public String toString() {
			return "{dropped=" + dropped + ", valid=" + valid + ", anonymous=" + anonymous + ", adhoc=" + adhoc + "}";
		}
	}

	public static class MetaObject implements Serializable {
		private static final long serialVersionUID = -4530290394525960843L;

		/**
		 * The identity of the object: equals and hashCode use only this field.
		 */
		public UUID uuid;
		public String name;
		/**
		 * Set to the global namespace name when construct gets a null namespace.
		 */
		public String nsName;
		/**
		 * Null when construct gets a null namespace.
		 */
		public UUID namespaceId;
		public EntityType type;
		public int version;
		public String uri;
		public long ctime;
		/**
		 * Each object gets its own status instance.
		 */
		public MetaInfoStatus metaInfoStatus = new MetaInfoStatus();
		/**
		 * A LinkedHashSet, so repeated ids are kept once, in the order first added.
		 */
		public Set<UUID> reverseIndexObjectDependencies = new LinkedHashSet<>();

		public MetaObject() {
		}

		/**
		 * The URI is computed last, from this object after type, name and namespace are set;
		 * version always starts at 1.
		 */
		protected void construct(EntityType type, String name, Namespace ns) {
			this.ctime = System.currentTimeMillis();
			// The id is built from the creation time in milliseconds, the same value stored in
			// ctime.
			this.uuid = new UUID(this.ctime);
			this.type = type;
			this.name = name;
			this.nsName = ns == null ? GLOBAL_NAMESPACE_NAME : ns.name;
			this.namespaceId = ns == null ? null : ns.uuid;
			this.version = 1;
			this.uri = MDConstants.makeUriWithoutVersion(this);
		}

		public UUID getUuid() {
			return uuid;
		}

		public String getName() {
			return name;
		}

		public String getNsName() {
			return nsName;
		}

		public EntityType getType() {
			return type;
		}

		public long getCtime() {
			return ctime;
		}

		/**
		 * Namespace and name joined by a dot, e.g. nsName "Global" and name "X" give "Global.X".
		 */
		public String getFullName() {
			return nsName + "." + name;
		}

		/**
		 * Namespace, the entity type's string form and the name, joined by dots.
		 */
		public String getFQN() {
			return nsName + "." + type + "." + name;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public MetaInfoStatus getMetaInfoStatus() {
			return metaInfoStatus;
		}

		public Set<UUID> getReverseIndexObjectDependencies() {
			return reverseIndexObjectDependencies;
		}

		public void addReverseIndexObjectDependencies(UUID uuid) {
			reverseIndexObjectDependencies.add(uuid);
		}

		/**
		 * Subclasses with inputs call this first and then add an edge from each input id to this
		 * object's uuid.
		 */
		public void inEdges(Graph graph) {
			graph.get(uuid);
		}

		/**
		 * The application that holds this object, or null when no application does.
		 */
		public Flow getCurrentApp() throws MetaDataRepositoryException {
			return getCurrentApp(this);
		}

		/**
		 * A null object gives null and an application is returned as itself; otherwise every
		 * application in the repository is scanned and the first one that lists the object's uuid
		 * among its direct members is returned, or null when none does.
		 */
		public static Flow getCurrentApp(MetaObject obj) {
			if (obj == null) {
				return null;
			}
			// The cast relies on an application-typed object being a Flow.
			if (obj.type == EntityType.APPLICATION) {
				return (Flow) obj;
			}
			Set<?> apps;
			try {
				apps = MetadataRepository.getINSTANCE().getByEntityType(EntityType.APPLICATION,
						WASecurityManager.get().getTOKEN());
			} catch (MetaDataRepositoryException e) {
				// A repository failure becomes an unchecked IllegalStateException with the same
				// message.
				throw new IllegalStateException("Cannot read the applications: " + e.getMessage(), e);
			}
			if (apps == null) {
				return null;
			}
			for (Object o : apps) {
				Flow app = (Flow) o;
				// getAllObjects covers only direct members, so an object reached only through a
				// nested flow is not matched.
				if (app.getAllObjects().contains(obj.uuid)) {
					return app;
				}
			}
			return null;
		}

		/**
		 * Prints type, full name, creation date, UUID and version, and a DROPPED line for a
		 * dropped object; subclasses pass the token on to nameOf.
		 */
		public String describe(AuthToken token) {
			StringBuilder sb = new StringBuilder();
			sb.append(type).append(' ').append(getFullName());
			// Date.toString formats the time in the JVM's default time zone.
			sb.append(" CREATED ").append(new Date(ctime));
			sb.append("\n  UUID ").append(uuid);
			sb.append("\n  VERSION ").append(version);
			if (metaInfoStatus.isDropped()) {
				sb.append("\n  DROPPED");
			}
			return sb.toString();
		}

		/** The full name of the object with the id, or the id when it cannot be read. */
		public static String nameOf(UUID id, AuthToken token) {
			MetaObject obj = null;
			try {
				obj = id == null ? null : MetadataRepository.getINSTANCE().getMetaObjectByUUID(id, token);
			} catch (MetaDataRepositoryException e) {
				logger.warn("Cannot read " + id + ": " + e.getMessage());
			}
			return obj == null ? String.valueOf(id) : obj.getFullName();
		}

		public JSONObject describeJSON(AuthToken token) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", getFQN());
			// A missing uuid or type is passed to the JSON object as null.
			json.put("uuid", uuid == null ? null : uuid.toString());
			json.put("name", name);
			json.put("nsName", nsName);
			json.put("type", type == null ? null : type.name());
			json.put("version", version);
			json.put("ctime", ctime);
			return json;
		}

		/**
		 * Equality rests on uuid alone, so objects of different subclasses with the same uuid are
		 * equal, and two objects with null uuids are equal too.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof MetaObject)) {
				return false;
			}
			return Objects.equals(uuid, ((MetaObject) obj).uuid);
		}

		@Override
		public int hashCode() {
			// Matches equals: 0 for a null uuid, the uuid's hash otherwise.
			return uuid == null ? 0 : uuid.hashCode();
		}

		@Override
		public String toString() {
			return getFQN() + " [" + uuid + "]";
		}
	}

	public static class Namespace extends MetaObject {
		private static final long serialVersionUID = 7393021840657196325L;

		public Namespace() {
		}

		/**
		 * Built with a null parent namespace, so nsName becomes the global name and namespaceId
		 * null; the time-based uuid is then replaced by the given one.
		 */
		public void construct(String name, UUID uuid) {
			super.construct(EntityType.NAMESPACE, name, null);
			this.uuid = uuid;
		}
	}

	/**
	 * One shared instance, filled in the static block below.
	 */
	public static final Namespace GlobalNamespace = new Namespace();

	static {
		// A fixed id from a literal, so every process gives the global namespace the same UUID
		// rather than a time-based one.
		GlobalNamespace.construct(GLOBAL_NAMESPACE_NAME, new UUID("01e2c3ec-0000-0001-8000-000000000001"));
	}

	public static class StatusInfo implements Serializable {
		private static final long serialVersionUID = 2206379683564002093L;

		public enum Status {
			CREATED, DEPLOYING, DEPLOYED, DEPLOY_FAILED, RUNNING, RUNNING_UNTIL_END, RUNNING_UNTIL_QUIESCE,
			APPROVING_QUIESCE, QUIESCING, QUIESCED, STOPPING, STOPPED, COMPLETED, CRASH, HALT, NOT_ENOUGH_SERVERS,
			RECOVERING_SOURCES, LOAD_BALANCE_DEPLOYED, LOAD_BALANCE_STOPPED, STARTING, VERIFYING_STARTING,
			STARTING_SOURCES;

			/**
			 * Folds each variant onto its base state: RUNNING_UNTIL_END and RUNNING_UNTIL_QUIESCE
			 * to RUNNING, LOAD_BALANCE_DEPLOYED to DEPLOYED, LOAD_BALANCE_STOPPED to STOPPED,
			 * RECOVERING_SOURCES to STARTING_SOURCES.
			 */
			private Status canonical() {
				switch (this) {
				case RUNNING_UNTIL_END:
				case RUNNING_UNTIL_QUIESCE:
					return RUNNING;
				case LOAD_BALANCE_DEPLOYED:
					return DEPLOYED;
				case LOAD_BALANCE_STOPPED:
					return STOPPED;
				case RECOVERING_SOURCES:
					return STARTING_SOURCES;
				default:
					return this;
				}
			}

			/**
			 * Compares base states, e.g. RUNNING_UNTIL_END is equivalent to RUNNING and
			 * LOAD_BALANCE_STOPPED to STOPPED; null is never equivalent.
			 */
			public boolean isEquivalent(Status other) {
				return other != null && canonical() == other.canonical();
			}

			/**
			 * Two nulls are equivalent; one null and one state are not.
			 */
			public static boolean areEquivalent(Status first, Status second) {
				if (first == null || second == null) {
					return first == second;
				}
				return first.isEquivalent(second);
			}

			/**
			 * Transitional states are not final; every other state is, including RUNNING,
			 * RUNNING_UNTIL_END and CRASH. LOAD_BALANCE_DEPLOYED is not final although it is
			 * equivalent to DEPLOYED, which is.
			 */
			public boolean isFinalState() {
				switch (this) {
				case DEPLOYING:
				case STOPPING:
				case QUIESCING:
				case APPROVING_QUIESCE:
				case RECOVERING_SOURCES:
				case STARTING:
				case VERIFYING_STARTING:
				case STARTING_SOURCES:
				case RUNNING_UNTIL_QUIESCE:
				case LOAD_BALANCE_DEPLOYED:
				case LOAD_BALANCE_STOPPED:
					return false;
				default:
					return true;
				}
			}
		}

		/**
		 * Id of the object this status belongs to.
		 */
		public UUID OID;
		public Status status;
		public Status previousStatus;

		public StatusInfo() {
		}

		public UUID getOID() {
			return OID;
		}

		public Status getStatus() {
			return status;
		}
	}

	/**
	 * An application or flow, with its member ids grouped by entity type.
	 */
	public static class Flow extends MetaObject {
		private static final long serialVersionUID = -1963532497101578134L;

		public enum LoadLevel {
			HIGH, NOT_AVAILABLE
		}

		public static class Detail implements Serializable {
			private static final long serialVersionUID = 8016707484839431372L;

			public DeploymentStrategy strategy;
			public UUID deploymentGroup;
		}

		/**
		 * Insertion order is kept for types and for ids, and an id repeated under one type is
		 * stored once.
		 */
		public Map<EntityType, LinkedHashSet<UUID>> objects = new LinkedHashMap<>();
		public List<Detail> deploymentPlan;
		public String exceptionstoreName;
		public StatusInfo.Status flowStatus;
		/**
		 * Stays NOT_AVAILABLE until something sets it.
		 */
		public LoadLevel loadLevel = LoadLevel.NOT_AVAILABLE;
		public boolean enableAutoResume;
		public int autoResumeRetryCount;
		public long autoResumeRetryInterval;
		/**
		 * The runtime OpenProcessor treats any value above 0 as recovery enabled.
		 */
		public int recoveryType;
		public long recoveryPeriod;
		public boolean dataValidationEnabled;
		public long dataValidationInterval;
		public boolean encrypted;
		public boolean encryptionFlagChanged;

		public Flow() {
		}

		public Map<EntityType, LinkedHashSet<UUID>> getObjects() {
			return objects;
		}

		/**
		 * A missing type gives a new empty set that is not stored, so adding to it does not change
		 * the flow; use addObject instead.
		 */
		public Set<UUID> getObjects(EntityType type) {
			LinkedHashSet<UUID> set = objects.get(type);
			return set == null ? new LinkedHashSet<UUID>() : set;
		}

		public Set<EntityType> getObjectTypes() {
			// The key set is a live view of the map.
			return objects.keySet();
		}

		/**
		 * The union of every type's ids in map order; an id listed under two types appears once.
		 */
		public Set<UUID> getAllObjects() {
			Set<UUID> all = new LinkedHashSet<>();
			for (LinkedHashSet<UUID> set : objects.values()) {
				all.addAll(set);
			}
			return all;
		}

		/**
		 * Every component of this application or flow, with those of the flows it holds, read
		 * from the metadata repository.
		 */
		public Set<UUID> getDeepDependencies() {
			// Each member id is added, and when the repository returns a Flow for it, that flow's
			// own deep dependencies are added as well; a failed read is logged and the id is kept
			// without descending.
			Set<UUID> all = new LinkedHashSet<>();
			for (UUID id : getAllObjects()) {
				all.add(id);
				MetaObject obj = null;
				try {
					obj = MetadataRepository.getINSTANCE().getMetaObjectByUUID(id, WASecurityManager.get().getTOKEN());
				} catch (MetaDataRepositoryException e) {
					logger.warn("Cannot read " + id + " of " + getFullName() + ": " + e.getMessage());
				}
				// Compares references, so this exact instance is not descended into again.
				if (obj instanceof Flow && obj != this) {
					all.addAll(((Flow) obj).getDeepDependencies());
				}
			}
			return all;
		}

		public void addObject(EntityType type, UUID uuid) {
			// The set for a type is created on its first id.
			objects.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(uuid);
		}

		public String getExceptionstoreName() {
			return exceptionstoreName;
		}

		public int getRecoveryType() {
			return recoveryType;
		}

		public long getRecoveryPeriod() {
			return recoveryPeriod;
		}

		public boolean isDataValidationEnabled() {
			return dataValidationEnabled;
		}

		public long getDataValidationInterval() {
			return dataValidationInterval;
		}

		public boolean isEncryptionFlagChanged() {
			return encryptionFlagChanged;
		}

		/**
		 * Flips encrypted and clears the changed flag, e.g. encrypted false and changed true
		 * become encrypted true and changed false.
		 */
		public void alterEncryptionFlag() {
			encrypted = !encrypted;
			encryptionFlagChanged = false;
		}
	}

	public static class ContactMechanism implements Serializable {
		private static final long serialVersionUID = -2479734283829880212L;

		public enum ContactType {
			/**
			 * servicename is the only contact type.
			 */
			servicename
		}

		public ContactType type;
		public String data;

		public ContactType getType() {
			return type;
		}

		public String getData() {
			return data;
		}
	}

	/**
	 * A meta object that holds object permissions of its own: users and roles.
	 */
	public abstract static class PermissableObject extends MetaObject implements Permissable {

		/**
		 * Grants are kept in order, and grantPermission keeps out entries already present by
		 * ObjectPermission's equals.
		 */
		public List<ObjectPermission> permissions = new ArrayList<>();

		@Override
		public void grantPermission(ObjectPermission permission) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}

		@Override
		public void grantPermissions(List<ObjectPermission> permissions) {
			// The parameter hides the field; each entry goes through grantPermission, so
			// duplicates are skipped.
			for (ObjectPermission permission : permissions) {
				grantPermission(permission);
			}
		}

		@Override
		public void revokePermission(ObjectPermission permission) {
			// Removes the first equal entry; grants through grantPermission add no duplicates, so
			// that is the only one.
			permissions.remove(permission);
		}

		@Override
		public void revokePermissions(List<ObjectPermission> permissions) {
			// this is needed because the parameter hides the field; every equal entry is removed.
			this.permissions.removeAll(permissions);
		}

		@Override
		public List<ObjectPermission> getPermissions() {
			return permissions;
		}
	}

	public static class User extends PermissableObject {
		private static final long serialVersionUID = 4861203582340417001L;

		public enum AUTHORIZATION_TYPE {
			INTERNAL, LDAP
		}

		public String userId;
		/**
		 * Holds PasswordHelper.hash of the password given to construct, or null when that password
		 * was null.
		 */
		public String encryptedPassword;
		public String defaultNamespace;
		public String mainEmail;
		public List<Role> roles = new ArrayList<>();
		public List<ContactMechanism> contactMechanisms = new ArrayList<>();
		/**
		 * A new user starts active.
		 */
		public boolean isActive = true;
		public int loginRetries;

		public User() {
		}

		/**
		 * Users always live in the global namespace, and the object name is the user id.
		 */
		public void construct(String userId, String password) {
			super.construct(EntityType.USER, userId, GlobalNamespace);
			this.userId = userId;
			this.encryptedPassword = password == null ? null : PasswordHelper.hash(password);
		}

		public String getUserId() {
			return userId;
		}

		public String getEncryptedPassword() {
			return encryptedPassword;
		}

		public String getDefaultNamespace() {
			return defaultNamespace;
		}

		public void setDefaultNamespace(String defaultNamespace) {
			this.defaultNamespace = defaultNamespace;
		}

		public String getMainEmail() {
			return mainEmail;
		}

		public List<Role> getRoles() {
			return roles;
		}

		public void setRoles(List<Role> roles) {
			this.roles = roles;
		}

		public List<ContactMechanism> getContactMechanisms() {
			return contactMechanisms;
		}

		public boolean isUserActive() {
			return isActive;
		}

		public void setIsActive(boolean isActive) {
			this.isActive = isActive;
		}

		public void resetLoginRetries() {
			// Sets the retry count back to 0.
			this.loginRetries = 0;
		}

	}

	public static class Role extends PermissableObject {
		private static final long serialVersionUID = -8094706935839880958L;

		public String domain;
		public String roleName;
		public List<UUID> roleUUIDs = new ArrayList<>();
		public User.AUTHORIZATION_TYPE originType = User.AUTHORIZATION_TYPE.INTERNAL;

		public Role() {
		}

		/**
		 * The domain field is copied from nsName after construction, so a null domain namespace
		 * gives "Global".
		 */
		public void construct(Namespace domain, String roleName) {
			super.construct(EntityType.ROLE, roleName, domain);
			this.domain = this.nsName;
			this.roleName = roleName;
		}

		public String getDomain() {
			return domain;
		}

		public String getRoleName() {
			return roleName;
		}

		/**
		 * Domain and role name joined by a colon, e.g. "Global:admin".
		 */
		public String getRole() {
			return domain + ":" + roleName;
		}

		public User.AUTHORIZATION_TYPE getOriginType() {
			return originType;
		}

		public void setOriginType(User.AUTHORIZATION_TYPE originType) {
			this.originType = originType;
		}

		@Override
		public String toString() {
			// Prints the domain-qualified role, not the FQN that MetaObject.toString uses.
			return getRole();
		}
	}

	public static class Type extends MetaObject {
		private static final long serialVersionUID = 2317469373720516612L;

		public String className;
		public Map<String, String> fields = new LinkedHashMap<>();
		public List<String> keyFields = new ArrayList<>();
		public UUID appId;
		public UUID extendsType;
		public boolean generated;

		public Type() {
		}

		public void construct(String name, Flow app, Namespace ns, String className, Map<String, String> fields,
				List<String> keyFields, UUID extendsType, boolean generated) {
			// Only the part after the last dot becomes the name, e.g. "ns1.Order" gives "Order";
			// the namespace comes from ns, not from the prefix.
			int dot = name.lastIndexOf('.');
			super.construct(EntityType.TYPE, dot >= 0 ? name.substring(dot + 1) : name, ns);
			this.appId = app == null ? null : app.uuid;
			this.className = className;
			// Null fields or key fields leave the empty defaults; non-null ones are stored as
			// given, without copying.
			if (fields != null) {
				this.fields = fields;
			}
			if (keyFields != null) {
				this.keyFields = keyFields;
			}
			this.extendsType = extendsType;
			this.generated = generated;
		}

		@Override
		public String describe(AuthToken token) {
			StringBuilder sb = new StringBuilder(super.describe(token));
			// One line per field in map order, with KEY added for key fields, e.g. "id
			// java.lang.String KEY".
			for (Map.Entry<String, String> field : fields.entrySet()) {
				sb.append("\n  ").append(field.getKey()).append(' ').append(field.getValue())
						.append(keyFields.contains(field.getKey()) ? " KEY" : "");
			}
			return sb.toString();
		}
	}

	public static class Source extends MetaObject {
		private static final long serialVersionUID = -5287372553939548127L;

		public String adapterClassName;
		public Map<String, Object> properties = new LinkedHashMap<>();

		public Map<String, Object> getProperties() {
			return properties;
		}
	}

	/**
	 * An open processor: the user's class named by its property template, run on the events of its
	 * input streams, with the caches it enriches from, sending to its output stream.
	 */
	public static class OpenProcessor extends MetaObject {
		private static final long serialVersionUID = -1262871963622914560L;

		public String adapterClassName;
		public Map<String, Object> properties = new LinkedHashMap<>();
		public List<CQExecutionPlan.DataSource> dataSources = new ArrayList<>();
		public UUID outputStream;
		public List<UUID> enrichments = new ArrayList<>();

		/**
		 * Adds an edge from each data source and each enrichment cache to this processor.
		 */
		@Override
		public void inEdges(Graph graph) {
			super.inEdges(graph);
			for (CQExecutionPlan.DataSource ds : dataSources) {
				graph.putEdge(ds.getDataSourceID(), uuid);
			}
			for (UUID cache : enrichments) {
				graph.putEdge(cache, uuid);
			}
		}

		@Override
		public String describe(AuthToken token) {
			StringBuilder sb = new StringBuilder(super.describe(token));
			// Only the property names are printed, not their values.
			sb.append("\n  USING ").append(adapterClassName).append(' ').append(properties.keySet());
			sb.append("\n  INSERT INTO ").append(nameOf(outputStream, token));
			// The list's toString prints each DataSource by its name.
			sb.append("\n  FROM ").append(dataSources);
			return sb.toString();
		}
	}

	public static class Target extends MetaObject {
		private static final long serialVersionUID = 7040939733196000815L;

		public String adapterClassName;
		public Map<String, Object> properties = new LinkedHashMap<>();
		/**
		 * Set when the target is a subscription.
		 */
		public boolean subscription;

		public Map<String, Object> getProperties() {
			return properties;
		}

		public boolean isSubscription() {
			return subscription;
		}
	}

	public static class Stream extends MetaObject {
		private static final long serialVersionUID = 3367342658812547036L;

		public String pset;
		public UUID dataType;
		public List<String> partitioningFields = new ArrayList<>();
		public com.alrivo.runtime.Interval gracePeriodInterval;
		public String gracePeriodField;

		@Override
		public String describe(AuthToken token) {
			StringBuilder sb = new StringBuilder(super.describe(token));
			sb.append("\n  OF ").append(nameOf(dataType, token));
			if (!partitioningFields.isEmpty()) {
				sb.append("\n  PARTITION BY ").append(String.join(", ", partitioningFields));
			}
			if (gracePeriodInterval != null) {
				// The interval value is divided by 1,000,000 and printed as seconds, with integer
				// division, e.g. 5,000,000 prints "5 SECOND" and 1,500,000 prints "1 SECOND".
				sb.append("\n  GRACE PERIOD ").append(gracePeriodInterval.value / 1000000L).append(" SECOND ON ")
						.append(gracePeriodField);
			}
			return sb.toString();
		}
	}

	public static class Window extends MetaObject {
		private static final long serialVersionUID = 1946624006542958236L;

		public List<String> partitioningFields = new ArrayList<>();
	}

	public static class Cache extends MetaObject {
		private static final long serialVersionUID = -5927420770183745906L;

		public String adapterClassName;
		public UUID typename;
		/**
		 * Reader, parser and query properties are kept in three separate maps.
		 */
		public Map<String, Object> reader_properties = new LinkedHashMap<>();
		public Map<String, Object> parser_properties = new LinkedHashMap<>();
		public Map<String, Object> query_properties = new LinkedHashMap<>();
		public boolean eventTable;

		public UUID getTypename() {
			return typename;
		}

		public boolean isEventTable() {
			return eventTable;
		}

		/** A cache takes no part in the checkpoint flow: no stream feeds it. */
		@Override
		public void inEdges(Graph graph) {
		}
	}

	public static class ExternalCache extends Cache {
		private static final long serialVersionUID = 5152340873442317788L;

		/**
		 * Inherits Cache's empty inEdges, so it adds no edges either.
		 */
		public Map<String, Object> external_properties = new LinkedHashMap<>();
	}

	public static class Query extends MetaObject {
		private static final long serialVersionUID = -4413580004093717740L;
	}

	public static class Router extends MetaObject {
		private static final long serialVersionUID = -2604845700232713004L;

		public static class ForwardingRule implements Serializable {
			private static final long serialVersionUID = -5702218012315788064L;

			public String forwardingExpr;
			public UUID outStream;

			public String getForwardingExpr() {
				return forwardingExpr;
			}

			public UUID getOutStream() {
				return outStream;
			}
		}

		public UUID inStream;
		public byte[] streamExprProcessor;
		public List<ForwardingRule> forwardingRules = new ArrayList<>();

		@Override
		public String describe(AuthToken token) {
			StringBuilder sb = new StringBuilder(super.describe(token));
			sb.append("\n  INPUT FROM ").append(nameOf(inStream, token));
			for (ForwardingRule rule : forwardingRules) {
				// A rule with a null expression prints as ELSE; rules print in list order.
				sb.append(rule.forwardingExpr == null ? "\n  ELSE" : "\n  WHEN " + rule.forwardingExpr)
						.append(" ROUTE TO ").append(nameOf(rule.outStream, token));
			}
			return sb.toString();
		}

		/**
		 * Only the input stream gives an edge; the output streams of the rules are not added here.
		 */
		@Override
		public void inEdges(Graph graph) {
			super.inEdges(graph);
			if (inStream != null) {
				graph.putEdge(inStream, uuid);
			}
		}
	}

	public static class WActionStore extends MetaObject {
		private static final long serialVersionUID = 7290380036306851449L;

		public Map<String, Object> properties = new LinkedHashMap<>();

		public Map<String, Object> getProperties() {
			return properties;
		}
	}

	public static class WAStoreView extends MetaObject {
		private static final long serialVersionUID = -1201540346542151733L;
	}

	public static class ShowStream extends MetaObject {
		private static final long serialVersionUID = -6390018473318451370L;
	}

	public static class Dashboard extends MetaObject {
		private static final long serialVersionUID = -2870813094716389335L;

		/**
		 * Stored as given by construct.
		 */
		public String definition;

		public void construct(String name, Namespace ns, String definition) {
			super.construct(EntityType.DASHBOARD, name, ns);
			this.definition = definition;
		}
	}

	public static class Server extends MetaObject {
		private static final long serialVersionUID = -7669318240493919208L;

		/**
		 * A numeric id kept apart from uuid.
		 */
		public int id;
		public boolean isAgent;
		public String webBaseUri;
		public Set<UUID> deploymentGroupsIDs = new LinkedHashSet<>();
		public Map<String, List<MetaObject>> currentObjects = new LinkedHashMap<>();
		public Initializer initializer;

		public String getWebBaseUri() {
			return webBaseUri;
		}

		public Map<String, List<MetaObject>> getCurrentObjects() {
			return currentObjects;
		}

		/**
		 * The names of the deployment groups the server belongs to.
		 */
		public Set<String> getDeploymentGroups() {
			// Names follow the order of the ids; a group that reads as null is skipped, a failed
			// read is logged and skipped, and two groups with the same name give one entry.
			Set<String> names = new LinkedHashSet<>();
			for (UUID id : deploymentGroupsIDs) {
				try {
					MetaObject dg = MetadataRepository.getINSTANCE().getMetaObjectByUUID(id, WASecurityManager.get().getTOKEN());
					if (dg != null) {
						names.add(dg.getName());
					}
				} catch (MetaDataRepositoryException e) {
					logger.warn("Cannot read deployment group " + id + ": " + e.getMessage());
				}
			}
			return names;
		}
	}

	public static class DeploymentGroup extends MetaObject {
		private static final long serialVersionUID = 2968390823010432640L;

		/**
		 * Insertion-ordered map from member id to a long value.
		 */
		public Map<UUID, Long> groupMembers = new LinkedHashMap<>();
		public List<String> configuredMembers = new ArrayList<>();
		public long minimumRequiredServers;
		public long maxApps;

		public long getMinimumRequiredServers() {
			return minimumRequiredServers;
		}

		public long getMaxApps() {
			return maxApps;
		}
	}

	public static class Initializer extends MetaObject {
		private static final long serialVersionUID = -1045328791390736577L;

		public String WAClusterPassword;
		public String LicenseKey;
		public String MetaDataRepositoryLocation;
		public String MetaDataRepositoryDBname;
		public String MetaDataRepositoryUname;
		public String MetaDataRepositoryPass;
		public String MeteringRepositoryUname;
		public String MeteringRepositoryPass;

		public String getWAClusterPassword() {
			return WAClusterPassword;
		}

		public String getLicenseKey() {
			return LicenseKey;
		}

		public String getMetaDataRepositoryLocation() {
			return MetaDataRepositoryLocation;
		}

		public String getMetaDataRepositoryDBname() {
			return MetaDataRepositoryDBname;
		}

		public String getMetaDataRepositoryUname() {
			return MetaDataRepositoryUname;
		}

		public String getMetaDataRepositoryPass() {
			return MetaDataRepositoryPass;
		}

		@Override
		public String describe(AuthToken token) {
			// Prints the repository location, database name and user; the password fields and the
			// key are not printed.
			return super.describe(token) + "\n  METADATA REPOSITORY " + MetaDataRepositoryLocation + "/"
					+ MetaDataRepositoryDBname + " USER " + MetaDataRepositoryUname;
		}

		@Override
		public JSONObject describeJSON(AuthToken token) throws JSONException {
			// Adds the same three repository fields to the base JSON and none of the password or
			// key fields.
			JSONObject json = super.describeJSON(token);
			json.put("metaDataRepositoryLocation", MetaDataRepositoryLocation);
			json.put("metaDataRepositoryDBname", MetaDataRepositoryDBname);
			json.put("metaDataRepositoryUname", MetaDataRepositoryUname);
			return json;
		}
	}

	public static class PropertyDef implements Serializable {
		private static final long serialVersionUID = 4450964716069848137L;

		public boolean required;
		public Class<?> type;
		public String defaultValue;
		public String label;
		public String description;
		public Class<?> uiconfig;
		public String visibility;
		public String group;
		public int viewWeight;

		public PropertyDef() {
		}

		public void construct(boolean required, Class<?> type, String defaultValue, String label, String description,
				Class<?> uiconfig, String visibility, String group, int viewWeight) {
			this.required = required;
			this.type = type;
			this.defaultValue = defaultValue;
			this.label = label;
			this.description = description;
			this.uiconfig = uiconfig;
			this.visibility = visibility;
			this.group = group;
			this.viewWeight = viewWeight;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof PropertyDef)) {
				return false;
			}
			PropertyDef o = (PropertyDef) obj;
			// Compares all nine fields; hashCode hashes the same nine, so equal definitions hash
			// alike.
			return required == o.required && viewWeight == o.viewWeight && Objects.equals(type, o.type)
					&& Objects.equals(defaultValue, o.defaultValue) && Objects.equals(label, o.label)
					&& Objects.equals(description, o.description) && Objects.equals(uiconfig, o.uiconfig)
					&& Objects.equals(visibility, o.visibility) && Objects.equals(group, o.group);
		}

		@Override
		public int hashCode() {
			return Objects.hash(required, type, defaultValue, label, description, uiconfig, visibility, group, viewWeight);
		}
	}

	/**
	 * Every field, including value, snoozeSec and enabled, is held as a string.
	 */
	public static class AlertTemplateDef implements Serializable {
		private static final long serialVersionUID = -776497006146361436L;

		public String name;
		public String metric;
		public String comparator;
		public String value;
		public String medium;
		public String address;
		public String message;
		public String snoozeSec;
		public String enabled;

		public AlertTemplateDef() {
		}

		public void construct(String name, String metric, String comparator, String value, String medium,
				String address, String message, String snoozeSec, String enabled) {
			this.name = name;
			this.metric = metric;
			this.comparator = comparator;
			this.value = value;
			this.medium = medium;
			this.address = address;
			this.message = message;
			this.snoozeSec = snoozeSec;
			this.enabled = enabled;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof AlertTemplateDef)) {
				return false;
			}
			AlertTemplateDef o = (AlertTemplateDef) obj;
			// Compares all nine fields, matching hashCode below.
			return Objects.equals(name, o.name) && Objects.equals(metric, o.metric)
					&& Objects.equals(comparator, o.comparator) && Objects.equals(value, o.value)
					&& Objects.equals(medium, o.medium) && Objects.equals(address, o.address)
					&& Objects.equals(message, o.message) && Objects.equals(snoozeSec, o.snoozeSec)
					&& Objects.equals(enabled, o.enabled);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, metric, comparator, value, medium, address, message, snoozeSec, enabled);
		}
	}

	public static class PropertyTemplateInfo extends MetaObject {
		private static final long serialVersionUID = -2090146592245796185L;

		public String className;
		public String inputClassName;
		public String outputClassName;
		public String adapterVersion;
		public boolean requiresParser;
		public boolean requiresFormatter;
		public boolean isParallelizable;
		public Map<String, PropertyDef> propertyMap = new LinkedHashMap<>();
		public Map<String, AlertTemplateDef> alertMap = new LinkedHashMap<>();
		public AdapterType adapterType;

		public void construct(String name, AdapterType adapterType, Map<String, PropertyDef> propertyMap,
				String inputClassName, String outputClassName, String className, boolean requiresParser,
				boolean requiresFormatter, String adapterVersion, boolean isParallelizable) {
			// Templates always live in the global namespace; the property map is stored as given,
			// and a null one replaces the empty default.
			super.construct(EntityType.PROPERTYTEMPLATE, name, GlobalNamespace);
			this.adapterType = adapterType;
			this.propertyMap = propertyMap;
			this.inputClassName = inputClassName;
			this.outputClassName = outputClassName;
			this.className = className;
			this.requiresParser = requiresParser;
			this.requiresFormatter = requiresFormatter;
			this.adapterVersion = adapterVersion;
			this.isParallelizable = isParallelizable;
		}

		public AdapterType getAdapterType() {
			return adapterType;
		}

		public String getClassName() {
			return className;
		}

		public String getInputClassName() {
			return inputClassName;
		}

		public String getOutputClassName() {
			return outputClassName;
		}

		public String getAdapterVersion() {
			return adapterVersion;
		}

		public boolean isRequiresParser() {
			return requiresParser;
		}

		public boolean isRequiresFormatter() {
			return requiresFormatter;
		}

		public Map<String, PropertyDef> getPropertyMap() {
			return propertyMap;
		}

		public Map<String, AlertTemplateDef> getAlertTemplates() {
			return alertMap;
		}

		public void setAlertTemplates(Map<String, AlertTemplateDef> alertMap) {
			// Replaces the whole alert map with the given one.
			this.alertMap = alertMap;
		}
	}

	public static class PropertyVariable extends MetaObject {
		private static final long serialVersionUID = 6001453342917330530L;

		public Map<String, Object> properties = new LinkedHashMap<>();

		public Map<String, Object> getProperties() {
			return properties;
		}
	}

	public static class SysAlertRule extends MetaObject {
		private static final long serialVersionUID = 3707232553395342745L;

		public enum COMPARATORTYPES {
			GT, LT, EQ, LIKE
		}

		public enum ALERT_TYPE {
			EMAIL, WEB, APPMANAGER;

			/**
			 * Only APPMANAGER is internal, and only EMAIL requires an address.
			 */
			public boolean isInternal() {
				return this == APPMANAGER;
			}

			public boolean isAddressRequired() {
				return this == EMAIL;
			}
		}

		public String objectName;
		public String adapterName;
		public String eventType;
		public COMPARATORTYPES comparator;
		public String alertValue;
		public ALERT_TYPE alertType;
		public Interval alertInterval;
		public String toAddress;
		public String alertMessage;
		public boolean isEnabled;
		public boolean isSysDefined;
		public UUID overriddenAlert;

		public void construct(String name, Namespace ns, String objectName, String adapterName, String eventType,
				COMPARATORTYPES comparator, String alertValue, ALERT_TYPE alertType, Interval alertInterval,
				String toAddress, String alertMessage, boolean isEnabled, boolean isSysDefined, UUID overriddenAlert) {
			super.construct(EntityType.SYSALERTRULE, name, ns);
			this.objectName = objectName;
			this.adapterName = adapterName;
			this.eventType = eventType;
			this.comparator = comparator;
			this.alertValue = alertValue;
			this.alertType = alertType;
			this.alertInterval = alertInterval;
			this.toAddress = toAddress;
			this.alertMessage = alertMessage;
			this.isEnabled = isEnabled;
			this.isSysDefined = isSysDefined;
			this.overriddenAlert = overriddenAlert;
		}

		public String getObjectName() {
			return objectName;
		}

		public Interval getAlertInterval() {
			return alertInterval;
		}

		public String getEventType() {
			return eventType;
		}

		public COMPARATORTYPES getComparator() {
			return comparator;
		}

		public String getAlertValue() {
			return alertValue;
		}

		public ALERT_TYPE getAlertType() {
			return alertType;
		}

		public void setAlertType(ALERT_TYPE alertType) {
			this.alertType = alertType;
		}

		public String getToAddress() {
			return toAddress;
		}

		public void setToAddress(String toAddress) {
			this.toAddress = toAddress;
		}

		public boolean getEnabled() {
			return isEnabled;
		}

		@Override
		public String describe(AuthToken token) {
			// The ADAPTER and TO parts appear only when those fields are non-null and non-empty,
			// and SYSTEM DEFINED only for system-defined rules.
			StringBuilder sb = new StringBuilder(super.describe(token));
			sb.append("\n  ON ").append(objectName);
			if (adapterName != null && !adapterName.isEmpty()) {
				sb.append(" ADAPTER ").append(adapterName);
			}
			sb.append("\n  WHEN ").append(eventType).append(' ').append(comparator).append(' ').append(alertValue);
			sb.append("\n  ALERT ").append(alertType);
			if (toAddress != null && !toAddress.isEmpty()) {
				sb.append(" TO ").append(toAddress);
			}
			sb.append("\n  MESSAGE ").append(alertMessage);
			sb.append("\n  ").append(isEnabled ? "ENABLED" : "DISABLED");
			if (isSysDefined) {
				sb.append(" SYSTEM DEFINED");
			}
			return sb.toString();
		}
	}

	public static class LicenseInfo extends MetaObject {
		private static final long serialVersionUID = -1652837541903398566L;

		public boolean currentLicense;
		public List<String> defaultFeatureList = new ArrayList<>();
		public List<String> notApplicableFeatureList = new ArrayList<>();
		public List<String> addOnEnabledFeatureList = new ArrayList<>();
		public List<String> addOnDisabledFeatureList = new ArrayList<>();
		public LicenseManager.ProductTier productTier;

		/**
		 * The licence is named by its key; the feature lists are those of its product tier.
		 */
		public void construct(String licenseKey, LicenseManager.ProductTier productTier, Namespace ns,
				List<String> addOnEnabledFeatureList, List<String> addOnDisabledFeatureList,
				List<String> defaultFeatureList, List<String> notApplicableFeatureList, boolean currentLicense) {
			// The licence object is named by its key.
			super.construct(EntityType.LICENSE, licenseKey, ns);
			this.productTier = productTier;
			// Each list is copied, with null giving an empty list; the setters below store the
			// list given, without copying.
			this.addOnEnabledFeatureList = copy(addOnEnabledFeatureList);
			this.addOnDisabledFeatureList = copy(addOnDisabledFeatureList);
			this.defaultFeatureList = copy(defaultFeatureList);
			this.notApplicableFeatureList = copy(notApplicableFeatureList);
			this.currentLicense = currentLicense;
		}

		private static List<String> copy(List<String> list) {
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}

		public LicenseManager.ProductTier getProductTier() {
			return productTier;
		}

		public void setProductTier(LicenseManager.ProductTier productTier) {
			this.productTier = productTier;
		}

		public boolean isCurrentLicense() {
			return currentLicense;
		}

		public void setCurrentLicense(boolean currentLicense) {
			this.currentLicense = currentLicense;
		}

		public List<String> getDefaultFeatureList() {
			return defaultFeatureList;
		}

		public List<String> getNotApplicableFeatureList() {
			return notApplicableFeatureList;
		}

		public List<String> getAddOnEnabledFeatureList() {
			return addOnEnabledFeatureList;
		}

		public void setAddOnEnabledFeatureList(List<String> addOnEnabledFeatureList) {
			this.addOnEnabledFeatureList = addOnEnabledFeatureList;
		}

		public List<String> getAddOnDisabledFeatureList() {
			return addOnDisabledFeatureList;
		}

		public void setAddOnDisabledFeatureList(List<String> addOnDisabledFeatureList) {
			this.addOnDisabledFeatureList = addOnDisabledFeatureList;
		}
	}

	public static class ResourceLimit extends MetaObject {
		private static final long serialVersionUID = 1204593850018326733L;

		public enum ResourceLimitName {
			;

			private final long value;

			ResourceLimitName(long value) {
				this.value = value;
			}

			public long getValue() {
				return value;
			}
		}

		public long value;
		public boolean enabled;

		public ResourceLimit() {
		}

		public void construct(String name, Namespace ns, long value, boolean enabled) {
			super.construct(EntityType.RESOURCELIMIT, name, ns);
			this.value = value;
			this.enabled = enabled;
		}
	}

	public static class Vault extends MetaObject {
		private static final long serialVersionUID = -498245379230367404L;

		public enum VaultImplementationType {
			/**
			 * Each constant carries a fixed int code returned by getValue; UNKNOWN, code 0, is the
			 * default of implementationType.
			 */
			UNKNOWN(0), STRIIMDEFAULTVAULT(1), HASHICORPVAULT(2), AZUREKEYVAULT(3), GOOGLESECRETMANAGER(4);

			private final int value;

			VaultImplementationType(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}

		public VaultImplementationType implementationType = VaultImplementationType.UNKNOWN;
		public Map<String, Object> properties = new LinkedHashMap<>();

		public Vault() {
		}

		public void construct(String name, Namespace ns, VaultImplementationType implementationType,
				Map<String, Object> properties) {
			super.construct(EntityType.VAULT, name, ns);
			this.implementationType = implementationType;
			// A null map keeps the empty default; a non-null one is stored as given, without
			// copying.
			if (properties != null) {
				this.properties = properties;
			}
		}

		public VaultImplementationType getImplementationType() {
			return implementationType;
		}

		public Map<String, Object> getProperties() {
			return properties;
		}
	}

	public static class DataPipeline extends MetaObject {
		private static final long serialVersionUID = -2389414120375935716L;

		public enum PIPELINESTATUS {
		}

		public PIPELINESTATUS currentStatus;
		public UUID sourceConnectionId;
		public UUID targetConnectionId;
		public String pipelineMetaJson;
		public String description;
		public String comments;
	}

	public static class ConnectionProfile extends MetaObject {
		private static final long serialVersionUID = 4187209913865473702L;

		public String connectionProfileType;
		public String endpoint;
		public String port;
		public String username;
		/**
		 * The password is held as a Password object, not as a string.
		 */
		public Password password;
		public String serviceType;
		public boolean isSslEnabled;
		public Map<String, Object> sslConfig = new LinkedHashMap<>();
		public String otherConnectionDetails;
		public String jdbcConnectionUrl;
	}

	public static class PropertySet extends MetaObject {
		private static final long serialVersionUID = -3129865807347916420L;

		public Map<String, Object> properties = new LinkedHashMap<>();

		public Map<String, Object> getProperties() {
			return properties;
		}
	}

	public static class AppGroup extends MetaObject {
		private static final long serialVersionUID = 5410827465398721460L;

		public boolean collapsed;
		public int orderNumber;
		public String description;
		/**
		 * Ids of the applications in the group, in insertion order and without duplicates.
		 */
		public Set<UUID> applications = new LinkedHashSet<>();

		public AppGroup() {
		}

		/**
		 * Sets only the type, name and namespace; the other fields keep their defaults.
		 */
		public void construct(String name, Namespace ns) {
			super.construct(EntityType.GROUP, name, ns);
		}
	}
}
