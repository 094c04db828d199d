package com.alrivo.utility;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.Renderer;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.Constants;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordFactoryGetter;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

/**
 * Helpers for "namespace.name" object names.
 */
public class Utility {

	private static final Logger logger = LogManager.getLogger(Utility.class);

	private static final String ADMIN_ROLE = "admin";

	/**
	 * The name part of "namespace.name", or the whole text when it has no namespace.
	 */
	public static String splitName(String fullName) {
		if (fullName == null) {
			return null;
		}
		// The last dot splits, so dots stay in the namespace: "a.b.c" gives name "c" and namespace
		// "a.b".
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? fullName : fullName.substring(dot + 1);
	}

	/**
	 * The namespace part of "namespace.name", or null when the text has no namespace.
	 */
	public static String splitDomain(String fullName) {
		if (fullName == null) {
			return null;
		}
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? null : fullName.substring(0, dot);
	}

	public static String convertToFullName(String namespace, String name) {
		// A null or empty namespace gives the bare name. A null name gives "namespace.null".
		return namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
	}

	/**
	 * A role name in the "namespace:role" form; "namespace.role" is converted, other text is
	 * returned as given.
	 */
	public static String convertStringToRoleFormat(String roleName) {
		// Text already holding ':' is taken as converted. Only the first dot is turned into ':',
		// e.g. "ns.r.x" becomes "ns:r.x".
		if (roleName == null || roleName.indexOf(':') >= 0) {
			return roleName;
		}
		int dot = roleName.indexOf('.');
		return dot < 0 ? roleName : roleName.substring(0, dot) + ":" + roleName.substring(dot + 1);
	}

	/**
	 * Keeps the order of the list. A null list throws NullPointerException.
	 */
	public static List<String> convertStringToRoleFormat(List<String> roleNames) {
		List<String> result = new ArrayList<String>();
		for (String roleName : roleNames) {
			result.add(convertStringToRoleFormat(roleName));
		}
		return result;
	}

	/**
	 * The given objects without those of the platform's own "System$..." namespaces.
	 */
	public static <T extends MetaInfo.MetaObject> Set<T> removeInternalApplications(Set<T> objects) {
		if (objects == null) {
			return null;
		}
		// Keeps the input's iteration order. Null objects and those without a namespace are kept.
		Set<T> result = new LinkedHashSet<T>();
		for (T object : objects) {
			if (object == null || object.getNsName() == null || !object.getNsName().startsWith("System$")) {
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * The stores of the set that are WActionStores, exception stores left out.
	 */
	public static Set<MetaInfo.WActionStore> removeExceptionsStores(Set<MetaInfo.WActionStore> stores) {
		return filterStores(stores, false);
	}

	/**
	 * The stores of the set that are exception stores.
	 */
	public static Set<MetaInfo.WActionStore> removeWActionStores(Set<MetaInfo.WActionStore> stores) {
		return filterStores(stores, true);
	}

	private static Set<MetaInfo.WActionStore> filterStores(Set<MetaInfo.WActionStore> stores, boolean exceptionStores) {
		// Unlike removeInternalApplications, a null set gives an empty set, not null.
		Set<MetaInfo.WActionStore> result = new LinkedHashSet<MetaInfo.WActionStore>();
		if (stores == null) {
			return result;
		}
		for (Iterator<MetaInfo.WActionStore> it = stores.iterator(); it.hasNext();) {
			MetaInfo.WActionStore store = it.next();
			// Only a Boolean TRUE marks an exception store; a String "true" under the same key
			// does not.
			boolean isExceptionStore = store.getProperties() != null
					&& Boolean.TRUE.equals(store.getProperties().get(Constants.ISEXCEPTIONSTORE));
			if (isExceptionStore == exceptionStores) {
				result.add(store);
			}
		}
		return result;
	}

	/**
	 * True when the user of the context holds the Global admin role, directly or through the
	 * roles its roles inherit.
	 */
	public static boolean checkGlobalAdminRoleForUser(Context context) {
		try {
			WASecurityManager securityManager = WASecurityManager.get();
			// The system's own token counts as global admin with no role lookup.
			if (securityManager.getTOKEN().equals(context.getAuthToken())) {
				return true;
			}
			MetaInfo.User user = securityManager.getAuthenticatedUser(context.getAuthToken());
			if (user == null) {
				return false;
			}
			// Depth-first walk over the roles and the roles they inherit. The seen set stops
			// cycles and repeated roles, so the loop ends.
			List<MetaInfo.Role> pending = new ArrayList<MetaInfo.Role>(user.getRoles());
			Set<UUID> seen = new HashSet<UUID>();
			while (!pending.isEmpty()) {
				MetaInfo.Role role = pending.remove(pending.size() - 1);
				if (role == null || !seen.add(role.getUuid())) {
					continue;
				}
				// Re-read from the repository so the name, domain and inherited roles are current.
				// When it is not found, the user's copy is used.
				MetaInfo.MetaObject current = MetadataRepository.getINSTANCE().getMetaObjectByUUID(role.getUuid(),
						securityManager.getTOKEN());
				if (current instanceof MetaInfo.Role) {
					role = (MetaInfo.Role) current;
				}
				if (ADMIN_ROLE.equalsIgnoreCase(role.getRoleName())
						&& MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(role.getDomain())) {
					return true;
				}
				if (role.roleUUIDs != null) {
					for (UUID uuid : role.roleUUIDs) {
						MetaInfo.MetaObject parent = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid,
								securityManager.getTOKEN());
						if (parent instanceof MetaInfo.Role) {
							pending.add((MetaInfo.Role) parent);
						}
					}
				}
			}
		} catch (MetaDataRepositoryException e) {
			// A repository error is logged and the user is treated as not admin.
			logger.warn("Cannot read the roles of the current user: " + e.getMessage());
		}
		return false;
	}

	/**
	 * The text value of a template property as an object of the property's class. A Password is
	 * encrypted with the salt (the cluster salt when null); when the properties flag the value as
	 * encrypted ("<name>_encrypted"), it is first decrypted with the pass phrase it was encrypted
	 * with (the cluster salt when there is none). Empty text gives null for numbers and enums and
	 * false for booleans.
	 */
	public static Object castDefaultValueToProperType(String name, String value, Class<?> type,
			Map<String, Object> properties, byte[] salt, String passPhrase) throws Exception {
		if (value == null) {
			return null;
		}
		// A null type is handled as String, and the text is returned untrimmed.
		if (type == null || type == String.class || type == Object.class) {
			return value;
		}
		if (Password.class.isAssignableFrom(type)) {
			String plain = value;
			Object flag = properties == null ? null : properties.get(name + "_encrypted");
			if (flag != null && Boolean.parseBoolean(String.valueOf(flag))) {
				byte[] phraseSalt = passPhrase == null || passPhrase.isEmpty() ? null
						: Arrays.copyOf(passPhrase.getBytes(StandardCharsets.UTF_8), 8);
				plain = WASecurityManager.decrypt(value, phraseSalt);
			}
			Password password = PasswordFactoryGetter.getPasswordFactory().getPasswordObject();
			password.setSalt(salt);
			// The result is always encrypted with the given salt, whatever salt the text was
			// decrypted with.
			password.setEncrypted(WASecurityManager.encrypt(plain, salt));
			return password;
		}
		// Trimmed only after the Password branch, so a password keeps its spaces.
		String text = value.trim();
		if (type == Boolean.class || type == boolean.class) {
			if (text.isEmpty() || text.equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			}
			if (text.equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			}
			throw new IllegalArgumentException("Property " + name + " takes true or false, not " + value);
		}
		// Empty text gives null even for primitive types, so a caller unboxing to int gets a
		// NullPointerException.
		if (text.isEmpty() && (type.isEnum() || Number.class.isAssignableFrom(type) || type.isPrimitive())) {
			return null;
		}
		try {
			if (type == Integer.class || type == int.class) {
				return Integer.valueOf(text);
			}
			if (type == Long.class || type == long.class) {
				return Long.valueOf(text);
			}
			if (type == Double.class || type == double.class) {
				return Double.valueOf(text);
			}
			if (type == Float.class || type == float.class) {
				return Float.valueOf(text);
			}
			if (type == Short.class || type == short.class) {
				return Short.valueOf(text);
			}
			if (type == Byte.class || type == byte.class) {
				return Byte.valueOf(text);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Property " + name + " takes a " + type.getSimpleName() + ", not " + value);
		}
		// Uses the untrimmed value, so only text of exactly one character is accepted; anything
		// longer falls through to the exception.
		if ((type == Character.class || type == char.class) && value.length() == 1) {
			return value.charAt(0);
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				// Enum names match regardless of case.
				if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
					return constant;
				}
			}
			throw new IllegalArgumentException("Property " + name + " takes one of " + Arrays.toString(type.getEnumConstants()) + ", not " + value);
		}
		throw new IllegalArgumentException("Property " + name + " of type " + type.getName() + " cannot take the value " + value);
	}

	/**
	 * The line DESCRIBE adds for an application that auto load balancing leaves alone (SET CLUSTER
	 * REBALANCE EXCLUDE), or null.
	 */
	public static String describeAutoLoadBalanceExempt(UUID appId, AuthToken token) {
		return isAutoLoadBalanceExempt(appId, token) ? "EXCLUDED FROM CLUSTER REBALANCE" : null;
	}

	public static void describeAutoLoadBalanceExemptJSON(UUID appId, JSONObject json, AuthToken token)
			throws JSONException {
		json.put("autoLoadBalanceExempt", isAutoLoadBalanceExempt(appId, token));
	}

	/** Whether the application is in the cluster rebalance's excluded list. */
	private static boolean isAutoLoadBalanceExempt(UUID appId, AuthToken token) {
		try {
			LoadBalanceInfo info = MetadataRepository.getINSTANCE().getLoadBalanceInfo(token);
			// When the settings cannot be read, the application is reported as not exempt.
			return info != null && info.getExceptionAppIds().contains(appId);
		} catch (MetaDataRepositoryException e) {
			logger.warn("Cannot read the cluster rebalance settings: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The restart position DESCRIBE shows for an application, flow or component: the positions of the
	 * newest checkpoint of its application.
	 */
	public static String describeRestartPosition(UUID uuid) {
		if (HazelcastSingleton.isClientMember()) {
			// A client member forwards the call to a server, where isClientMember is false and the
			// description is built locally.
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new RemoteRestartPosition(uuid));
		}
		StringBuilder sb = new StringBuilder("RESTART POSITION:");
		try {
			ApplicationCheckpoint checkpoint = checkpointOf(uuid);
			if (checkpoint == null) {
				return sb.append(" no checkpoint recorded").toString();
			}
			// Date.toString prints the time in the node's default zone.
			sb.append(" checkpoint of ").append(new Date(checkpoint.getTimestamp()));
			for (String[] position : restartPositions(checkpoint, uuid)) {
				// One line per stemma, as "component [distribution] AT|AFTER position"; the
				// bracket part is left out when there is no distribution.
				sb.append("\n  ").append(position[0]).append(position[1] == null ? "" : " [" + position[1] + "]")
						.append(' ').append(position[2]).append(' ').append(position[3]);
			}
		} catch (MetaDataRepositoryException e) {
			sb.append(" not known: ").append(e.getMessage());
		}
		return sb.toString();
	}

	public static void describeRestartPositionJSON(UUID uuid, JSONObject json, String fullName) throws JSONException {
		JSONArray positions = new JSONArray();
		try {
			ApplicationCheckpoint checkpoint = checkpointOf(uuid);
			if (checkpoint != null) {
				for (String[] position : restartPositions(checkpoint, uuid)) {
					positions.put(new JSONObject().put("component", position[0]).put("distribution", position[1])
							.put("restartAt", position[2]).put("position", position[3]));
				}
			}
		} catch (MetaDataRepositoryException e) {
			logger.warn("Cannot read the restart position of " + fullName + ": " + e.getMessage());
		}
		// The key is always written, as an empty array when there is no checkpoint or the read
		// failed.
		json.put("restartPosition", positions);
	}

	/** The newest checkpoint of the application that holds the object, or of the object itself. */
	private static ApplicationCheckpoint checkpointOf(UUID uuid) throws MetaDataRepositoryException {
		MetaInfo.MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, WASecurityManager.get().getTOKEN());
		// Objects other than applications resolve to their current application, whose checkpoint
		// covers them.
		MetaInfo.MetaObject app = obj == null || obj.getType() == EntityType.APPLICATION ? obj : obj.getCurrentApp();
		return app == null ? null : StatusDataStore.getInstance().getApplicationCheckpoint(app.getUuid());
	}

	/**
	 * The restart position of an object, described on a server for a client member, which lacks the
	 * adapter classes of the positions.
	 */
	static class RemoteRestartPosition implements RemoteCall<String> {
		/**
		 * A fixed serialVersionUID lets the call deserialize on the server node across builds.
		 */
		private static final long serialVersionUID = -2315309851290617622L;

		private final UUID uuid;

		RemoteRestartPosition(UUID uuid) {
			this.uuid = uuid;
		}

		@Override
		public String call() throws Exception {
			return describeRestartPosition(uuid);
		}
	}

	/** Component name, distribution, AT or AFTER and position of each stemma of the object in the checkpoint. */
	private static List<String[]> restartPositions(ApplicationCheckpoint checkpoint, UUID uuid) {
		List<String[]> positions = new ArrayList<String[]>();
		for (ComponentCheckpoint component : checkpoint.getComponentCheckpoints().values()) {
			// Given the application's UUID, every component is listed; otherwise only the
			// component with that UUID.
			if (!uuid.equals(checkpoint.getAppUuid()) && !uuid.equals(component.getComponentUuid())) {
				continue;
			}
			for (ImmutableStemma stemma : component.getCheckpointStemmas().values()) {
				positions.add(new String[] { MetaInfo.MetaObject.nameOf(component.getComponentUuid(),
						WASecurityManager.get().getTOKEN()), stemma.getDistributionID(), stemma.isAt() ? "AT" : "AFTER",
						stemma.getLowSourcePosition() == null ? "the start"
								: stemma.getLowSourcePosition().toHumanReadableString() });
			}
		}
		return positions;
	}

	/**
	 * The newest checkpoint of the application in the format asked for: "human" (also when none is
	 * given), or as a JSON array holding it with names ("json"), UUIDs ("raw") or in its internal
	 * form ("internal").
	 */
	public static String getApplicationCheckpointString(String namespace, String applicationName, String format)
			throws Exception {
		MetaInfo.MetaObject app = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.APPLICATION, namespace,
				applicationName, null, WASecurityManager.get().getTOKEN());
		if (app == null) {
			throw new MetaDataRepositoryException("No application " + namespace + "." + applicationName);
		}
		ApplicationCheckpoint checkpoint = StatusDataStore.getInstance().getApplicationCheckpoint(app.getUuid());
		// Locale.ROOT keeps lowercasing of the format independent of the node's locale, e.g. for
		// "RAW".
		String kind = format == null ? "human" : format.toLowerCase(Locale.ROOT);
		switch (kind) {
		case "human":
			return checkpoint == null ? "No checkpoint for " + app.getFullName() : Renderer.renderAppCheckpointHuman(checkpoint);
		case "json":
			// With no checkpoint, the array forms give "[]" and not an error.
			return "[" + (checkpoint == null ? "" : Renderer.renderAppCheckpointJsonAbridged(checkpoint)) + "]";
		case "raw":
			return "[" + (checkpoint == null ? "" : Renderer.renderAppCheckpointJsonRaw(checkpoint)) + "]";
		case "internal":
			return "[" + (checkpoint == null ? "" : Renderer.renderAppCheckpointJsonInternal(checkpoint)) + "]";
		default:
			throw new IllegalArgumentException("Checkpoint format is one of human, json, raw or internal, not " + format);
		}
	}

	/**
	 * A label as a camel-case key: words split at spaces, underscores, hyphens and dots, e.g.
	 * "Last Checkpoint Time" becomes "lastCheckpointTime" and "SOURCE_NAME" "sourceName".
	 */
	public static String convertToCamelCase(String text) {
		StringBuilder sb = new StringBuilder();
		// Splits on runs of separators. A leading separator yields an empty first word, which is
		// skipped; empty text gives "". Null text throws NullPointerException.
		for (String word : text.trim().split("[\\s_.\\-]+")) {
			if (word.isEmpty()) {
				continue;
			}
			// Only all-capital words are lowercased after their first letter, so "SOURCE" becomes
			// "Source" while mixed case such as "lastCheckpoint" is kept.
			boolean allUpper = word.equals(word.toUpperCase(Locale.ROOT));
			String rest = allUpper ? word.substring(1).toLowerCase(Locale.ROOT) : word.substring(1);
			sb.append(sb.length() == 0 ? Character.toLowerCase(word.charAt(0)) : Character.toUpperCase(word.charAt(0)))
					.append(rest);
		}
		return sb.toString();
	}

	/**
	 * Puts the value under the key, or, when the key already holds one, appends it after a comma.
	 */
	public static void insertOrAppendValueInJSON(JSONObject json, String key, String value) throws JSONException {
		if (json.has(key)) {
			json.put(key, json.getString(key) + ", " + value);
		} else {
			json.put(key, value);
		}
	}

	/** The time of the epoch milliseconds in this node's time zone. */
	public static LocalDateTime getLocalDateTime(long epochMillis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
	}

	private static final long[] UNIT_SECONDS = { 86400L, 3600L, 60L, 1L };
	private static final String UNITS = "dhms";

	/** A duration written as a number and a unit, d, h, m or s ("30m"), in seconds. */
	public static long stringToSeconds(String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		// The last character picks the unit, e.g. "2h" gives 2 * 3600 = 7200. A unit with no
		// number, such as "h", throws NumberFormatException.
		int unit = t.isEmpty() ? -1 : UNITS.indexOf(t.charAt(t.length() - 1));
		if (unit < 0) {
			throw new IllegalArgumentException("A duration is <int>d|h|m|s, not " + text);
		}
		return Long.parseLong(t.substring(0, t.length() - 1).trim()) * UNIT_SECONDS[unit];
	}

	/** Seconds in the largest unit that holds them whole, e.g. 1800 as "30m". */
	public static String secondsToString(long seconds) {
		for (int i = 0; i < UNIT_SECONDS.length; i++) {
			// Units are tried from the largest, so 7200 gives "2h" and 90 gives "90s". Zero falls
			// through to "0s".
			if (seconds != 0 && seconds % UNIT_SECONDS[i] == 0) {
				return seconds / UNIT_SECONDS[i] + String.valueOf(UNITS.charAt(i));
			}
		}
		return seconds + "s";
	}

	/** A daily time range written as TimeRange writes it, "H:MM-H:MM" (e.g. "22:00-2:30"). */
	public static TimeRange stringToTimeRange(String text) {
		// Hours take one or two digits and minutes exactly two. The ranges of the values are not
		// checked here.
		Matcher m = Pattern.compile("\\s*(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})\\s*")
				.matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("A time range is HH:MM-HH:MM, not " + text);
		}
		return new TimeRange(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)));
	}

	/** The checkpoint of a component as indented JSON, or its plain text when it cannot be written so. */
	public static String prettyPrint(ComponentCheckpoint checkpoint) {
		if (checkpoint == null) {
			return "null";
		}
		try {
			com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
			com.fasterxml.jackson.databind.module.SimpleModule module = new com.fasterxml.jackson.databind.module.SimpleModule();
			module.addSerializer(UUID.class, new ApplicationCheckpoint.JsonSerializerUuid());
			mapper.registerModule(module);
			// Jackson cannot write null map keys by default; this serializer writes the stemma
			// maps' null keys.
			mapper.getSerializerProvider().setNullKeySerializer(new ApplicationCheckpoint.StemmaMapKeySerializer());
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(checkpoint);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			// When Jackson cannot write the checkpoint, its toString is returned instead.
			return checkpoint.toString();
		}
	}
}
