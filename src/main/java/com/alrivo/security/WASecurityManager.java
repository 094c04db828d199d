package com.alrivo.security;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.ser.EncryptDecrypt;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.hazelcast.core.IMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WASecurityManager {
	private static final Logger logger = LogManager.getLogger(WASecurityManager.class);
	private static final String SYS = "sys";
	private static final String ADMIN = "admin";
	private static final String CLUSTER_PASSWORD = "taldadex.cluster.password";
	private static final int MAX_LOGIN_RETRIES = 5;
	private static WASecurityManager instance;

	private final AuthToken TOKEN;
	private volatile byte[] encryptionSalt;

	private WASecurityManager() {
		String clusterPassword = System.getProperty(CLUSTER_PASSWORD);
		String seed = clusterPassword == null || clusterPassword.isEmpty() ? null
				: "system-token:" + HazelcastSingleton.getClusterName() + ":" + clusterPassword;
		java.util.UUID token = seed == null ? java.util.UUID.randomUUID()
				: java.util.UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
		TOKEN = new AuthToken(token.toString());
	}

	public static synchronized WASecurityManager get() {
		if (instance == null) {
			instance = new WASecurityManager();
		}
		return instance;
	}

	public AuthToken getTOKEN() {
		return TOKEN;
	}

	public AuthToken authenticate(String username, String password) throws MetaDataRepositoryException {
		return authenticate(username, password, null, "");
	}

	public AuthToken authenticate(String username, String password, String clientId, String type)
			throws MetaDataRepositoryException {
		if (username == null || username.isEmpty() || password == null) {
			throw new com.alrivo.exception.SecurityException("Invalid username or password");
		}
		MetaInfo.User user = getUser(username);
		if (user == null) {
			throw new com.alrivo.exception.SecurityException("Invalid username or password");
		}
		if (!user.isUserActive()) {
			throw new com.alrivo.exception.SecurityException("User " + username + " is deactivated");
		}
		if (!PasswordHelper.verifyHash(password, user.getEncryptedPassword())) {
			user.loginRetries++;
			if (user.loginRetries >= MAX_LOGIN_RETRIES) {
				user.setIsActive(false);
				logger.warn("User " + username + " deactivated after " + user.loginRetries + " failed logins");
			}
			MetadataRepository.getINSTANCE().updateMetaObject(user, TOKEN);
			throw new com.alrivo.exception.SecurityException("Invalid username or password");
		}
		if (user.loginRetries != 0) {
			user.resetLoginRetries();
			MetadataRepository.getINSTANCE().updateMetaObject(user, TOKEN);
		}
		AuthToken token = new AuthToken(java.util.UUID.randomUUID().toString());
		getSessions().put(token, new SessionInfo(username, System.currentTimeMillis(), clientId, type));
		logger.info("User " + username + " logged in");
		return token;
	}

	public boolean isAuthenticated(AuthToken token) {
		if (token == null) {
			return false;
		}
		if (TOKEN.equals(token)) {
			return true;
		}
		return getSession(token) != null;
	}

	public MetaInfo.User getAuthenticatedUser(AuthToken token) throws MetaDataRepositoryException {
		if (token == null) {
			return null;
		}
		if (TOKEN.equals(token)) {
			return getUser(SYS);
		}
		SessionInfo session = getSession(token);
		return session == null ? null : getUser(session.userId);
	}

	public boolean isAllowed(AuthToken token, ObjectPermission permission) throws MetaDataRepositoryException {
		if (token == null || permission == null) {
			return false;
		}
		if (TOKEN.equals(token)) {
			return true;
		}
		MetaInfo.User user = getAuthenticatedUser(token);
		if (user == null || !user.isUserActive()) {
			return false;
		}
		if (user.getPermissions() != null) {
			for (ObjectPermission granted : user.getPermissions()) {
				if (granted != null && granted.implies(permission)) {
					return true;
				}
			}
		}
		List<MetaInfo.Role> roles = new ArrayList<MetaInfo.Role>();
		collectRoles(user.getRoles(), roles, new HashSet<UUID>());
		for (MetaInfo.Role role : roles) {
			if (ADMIN.equalsIgnoreCase(role.getRoleName())
					&& MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(role.getDomain())) {
				return true;
			}
			for (ObjectPermission granted : role.getPermissions()) {
				if (granted != null && granted.implies(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	public void logout(AuthToken token) {
		if (token != null && !TOKEN.equals(token)) {
			getSessions().remove(token);
		}
	}

	public void refreshInternalMaps(AuthToken token) {
		IMap<AuthToken, SessionInfo> sessions = getSessions();
		if (token != null) {
			getSession(token);
			return;
		}
		for (Map.Entry<AuthToken, SessionInfo> entry : sessions.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isExpired()) {
				sessions.remove(entry.getKey());
			}
		}
	}

	public byte[] getEncryptionSalt() {
		if (encryptionSalt == null) {
			synchronized (this) {
				if (encryptionSalt == null) {
					if (HazelcastSingleton.isClientMember()) {
						SecurityInfo securityInfo;
						try {
							securityInfo = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(EncryptDecrypt.UUID_FOR_SALT, TOKEN);
						} catch (MetaDataRepositoryException e) {
							throw new IllegalStateException("Cannot read the cluster encryption salt", e);
						}
						if (securityInfo == null || securityInfo.getSalt() == null) {
							throw new IllegalStateException("The cluster encryption salt is not set");
						}
						encryptionSalt = securityInfo.getSalt();
					} else {
						encryptionSalt = AES.getInstance(MetaDataDBOps.getInstance()).getClusterSalt();
					}
				}
			}
		}
		return encryptionSalt;
	}

	public static String encrypt(String plainText, byte[] salt) throws UnsupportedEncodingException {
		if (plainText == null) {
			return null;
		}
		return Base64.encodeBase64String(encryptBytes(plainText.getBytes("UTF-8"), salt));
	}

	public static byte[] encryptBytes(byte[] plainText, byte[] salt) {
		try {
			return PasswordHelper.encryptBytes(plainText, salt == null ? get().getEncryptionSalt() : salt);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
		}
	}

	public static String decrypt(String encrypted, byte[] salt) throws Exception {
		if (encrypted == null) {
			return null;
		}
		return new String(decryptBytes(Base64.decodeBase64(encrypted), salt), StandardCharsets.UTF_8);
	}

	public static byte[] decryptBytes(byte[] encrypted, byte[] salt) throws Exception {
		return PasswordHelper.decryptBytes(encrypted, salt == null ? get().getEncryptionSalt() : salt);
	}

	private MetaInfo.User getUser(String username) throws MetaDataRepositoryException {
		return (MetaInfo.User) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.USER,
				MetaInfo.GLOBAL_NAMESPACE_NAME, username, null, TOKEN);
	}

	private void collectRoles(List<MetaInfo.Role> roles, List<MetaInfo.Role> result, Set<UUID> seen)
			throws MetaDataRepositoryException {
		if (roles == null) {
			return;
		}
		for (MetaInfo.Role role : roles) {
			if (role == null || !seen.add(role.getUuid())) {
				continue;
			}
			MetaInfo.MetaObject current = MetadataRepository.getINSTANCE().getMetaObjectByUUID(role.getUuid(), TOKEN);
			if (!(current instanceof MetaInfo.Role)) {
				continue;
			}
			MetaInfo.Role latest = (MetaInfo.Role) current;
			result.add(latest);
			List<MetaInfo.Role> inherited = new ArrayList<MetaInfo.Role>();
			for (UUID uuid : latest.roleUUIDs) {
				MetaInfo.MetaObject parent = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, TOKEN);
				if (parent instanceof MetaInfo.Role) {
					inherited.add((MetaInfo.Role) parent);
				}
			}
			collectRoles(inherited, result, seen);
		}
	}

	private SessionInfo getSession(AuthToken token) {
		IMap<AuthToken, SessionInfo> sessions = getSessions();
		SessionInfo session = sessions.get(token);
		if (session != null && session.isExpired()) {
			sessions.remove(token);
			return null;
		}
		return session;
	}

	private IMap<AuthToken, SessionInfo> getSessions() {
		return HazelcastSingleton.getAuthTokensMap();
	}
}
