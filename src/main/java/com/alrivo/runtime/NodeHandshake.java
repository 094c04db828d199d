/*
 * Performs the startup handshake that ties a node to the cluster's shared secrets. A server node
 * checks the metadata repository for the sys user. On first start it creates two roles, the sys
 * user and a random cluster password, storing the password in both the repository and the sks.jks
 * keystore; on later starts it verifies the sys password and reconciles the keystore with the
 * repository. An agent node instead posts its credentials to a server's nodeAuth endpoint for a
 * token, then uses that token to fetch the cluster password. The cluster password reaches the rest
 * of startup through the taldadex.cluster.password system property, and handShakeProcedure drives
 * the calls in this order.
 */
package com.alrivo.runtime;

import com.hazelcast.client.AuthenticationException;
import com.alrivo.exception.NodeHandShakeException;
import com.alrivo.metaRepository.HazelcastSingleton.WebActionClusterMemberType;
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.PasswordHelper;
import com.alrivo.utility.HttpClientUtility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class NodeHandshake {
	private static final Logger logger = LogManager.getLogger(NodeHandshake.class);
	/**
	 * Default handshake user name, used when none is given and as the name of the user created on
	 * first start.
	 */
	public static final String SYS = "sys";
	/**
	 * Name of one of the two roles created on first start and attached to the sys user.
	 */
	public static final String SERVER_ROLE = "serverRole";
	public static final String AGENT_ROLE = "agentRole";
	/**
	 * Sent as the "type" form field of the nodeAuth request.
	 */
	public static final String REST_CALL_Type = "NodeHandshake";
	/**
	 * Fixed key under which the cluster password is stored in, and read from, the repository's
	 * security info.
	 */
	public static final UUID UUID_FOR_CLUSTER_PASSWORD = new UUID("01ea07e3-39db-acd1-8f35-acde48001122");

	/**
	 * Returns an AuthToken only on the agent path; the server path, an upgrade in progress, a JSON
	 * error or a member type that is neither server nor agent gives null. A missing password or a
	 * failed server check ends the JVM with System.exit(-1). AuthenticationException is rethrown
	 * with a fixed message, and any other exception becomes NodeHandShakeException.
	 */
	public AuthToken getHandShakeToken(String uname, String password, String serverAddress, WebActionClusterMemberType type) throws RuntimeException {
		if (uname == null) {
			uname = SYS;
		}
		
		// Stops the process before any repository or network access when no password is given.
		if(password == null) {
			logger.error("The password for handshake user is not provided. Exiting the startUp.");
			System.exit(-1);
		}
		
		//Skip the handshake while upgrading.
		if(ServerUpgradeUtility.isUpgrading)
			return null;

		try {
			// A null type throws here and surfaces as NodeHandShakeException through the last
			// catch.
			if (type.equals(WebActionClusterMemberType.SERVERNODE)) {
				//Before we do anything - check if this the first start of WA. We can check only if the sys user is in the system or not
				if(MetaDataDBOps.getInstance().get(EntityType.USER, null, "Global", SYS, null, MDConstants.typeOfGet.BY_NAME) == null){
					//first time start, do the following
					//1. create sys user and otherRoles
					//2. generate random cluster password
					//3. insert it into jks and in mdr
					//4. return null
					createSysUserAndRoles(password);
					// Runs only after the sys user exists; a server needs no token, so null is
					// returned.
					createClusterPassword();
					return null;
				}else{
					//check if the cluster password present in the mdr and the jks match
					boolean result = verifyHandShakeUserDetails(uname, password);
					if(result == true){
						// This check may itself write a missing keystore entry from the repository
						// and then return true.
						boolean check = checkIfClusterPasswordMatchesInJksAndMDR();
						if(check==true){
							//All good, all passwords match
							return null;
						}else{
							//something is wrong in the store
							//lets log this as warn
							logger.warn("Cluster passwords in SKS and MDR don't match. Overriding the cluster password in SKS with the one MDR.");
							//lets get the clusterPassword from the MDR and replace that in the sks.jks
							SecurityInfo securityInfo = MetaDataDBOps.getInstance().getSecurityInfoByUUID(UUID_FOR_CLUSTER_PASSWORD);
							// The repository value wins: the property is set from it before the
							// keystore is overwritten.
							if(securityInfo!=null){
								System.setProperty("taldadex.cluster.password", securityInfo.getSecureValue());
							}
							JKSOperations obj = null;
							try {
								// Keystore path is <platformHome>/conf/sks.jks, opened with the
								// key password file <platformHome>/conf/sksKey.pwd.
								obj = new JKSOperations(NodeStartUp.getPlatformHome().concat("/").concat("conf").concat("/").concat("sks.jks"), NodeStartUp.getPlatformHome().concat("/").concat("conf").concat("/").concat("sksKey.pwd"));
							} catch (Exception e) {
								throw new RuntimeException("Unable to read from : sks.jks");
							}
							//write cluster password to sks.jks
							try {
								// Overwrites the keystore entry, under the key name from
								// getWAClusterPassword, with the repository value.
								obj.put(NodeStartUp.InitializerParams.Params.getWAClusterPassword(), securityInfo.getSecureValue());
								return null;
							} catch (Exception e) {
								throw new RuntimeException("Unable to write cluster password to : sks.jks");
							}
						}
					}else{
						logger.error("The details provided for user "+uname+" are wrong");
						System.exit(-1);
						return null;
					}
				}
			} else if (type == WebActionClusterMemberType.AGENTNODE) {
				// An agent cannot continue without a server to ask, so the process exits.
				if(serverAddress == null){
					logger.error("Server address cant be null. Provide server address in agent.conf");
					System.exit(-1);
				}

				//get a token from the server node
				String httpPort = System.getProperty("taldadex.node.httpPort", "9080");
				String httpsPort = System.getProperty("taldadex.node.httpsPort", "9081");
				boolean httpsEnabled = Boolean.valueOf(System.getProperty("taldadex.cluster.https.enabled", "true"));
				String getTokenUrl;
				Map<String, String> getTokenParam = new HashMap<String, String>();

				getTokenParam.put("username", uname);
				getTokenParam.put("password", password);
				// clientId is sent as an explicit null entry.
				getTokenParam.put("clientId", null);
				getTokenParam.put("type", REST_CALL_Type);

				HttpEntity tokenResponseEntity;
				if (httpsEnabled) {
					getTokenUrl = "https://" + serverAddress + ":" + httpsPort + "/security/nodeAuth";
					tokenResponseEntity = HttpClientUtility.doHttpsPost(getTokenUrl, getTokenParam);
				} else {
					getTokenUrl = "http://" + serverAddress + ":" + httpPort + "/security/nodeAuth";
					tokenResponseEntity = HttpClientUtility.doHttpPost(getTokenUrl, getTokenParam);
				}

				JSONObject tokenResponse = HttpClientUtility.httpEntityToJSONObj(tokenResponseEntity);
				// A response without a "token" field throws JSONException, which is logged below
				// and yields null.
				String token = (String) tokenResponse.get("token");
				return  new AuthToken(token);
			}
		} catch (JSONException e) {
			// The JSON error is only logged and printed; control falls through to return null.
			logger.error(e);
			Server.printf("Got unexpected response from Server.\n");
		} catch(AuthenticationException e){
			logger.error(e);
			// The original exception is logged, then replaced by one with a generic message.
			throw new AuthenticationException ("Invalid handshake username or password.\n");
		} catch (Exception e) {
			logger.error(e, e);
			throw new NodeHandShakeException("Failed to get response from Server.\n");
		}
		return null;
	}

	private void createSysUserAndRoles(String password) throws Exception {
		// Roles come first because createSysUser looks both roles up by name to attach them.
		createDefaultRolesForSysUser();
		createSysUser(password);
	}

	/**
	 * Generates a candidate password with length argument 512 and publishes it as a property at
	 * once. If the repository already holds a cluster password, that value replaces the candidate,
	 * so repeated calls keep one shared password. The chosen value is then written to the
	 * keystore; open or write failures become RuntimeException.
	 */
	private void createClusterPassword() throws RuntimeException {
		String clusterPassword = PasswordHelper.generateRandomPassword(512);
		//Set the clusterpassword as a java property so we can use it down below in the flow of things.
		System.setProperty("taldadex.cluster.password", clusterPassword);
		//if clusterpassword not present in the mdr
		if(MetaDataDBOps.getInstance().getSecurityInfoByUUID(UUID_FOR_CLUSTER_PASSWORD) == null){
			//insert the clusterpassword into the mdr
			SecurityInfo securityInfo = new SecurityInfo(UUID_FOR_CLUSTER_PASSWORD,null,null, clusterPassword);
			// Stores the new password under the fixed cluster-password UUID.
			MetaDataDBOps.getInstance().storeSecurityInfo(securityInfo);
		}else{
			//use and store in a java property the clusterpassword from mdr if already present.
			SecurityInfo securityInfo = MetaDataDBOps.getInstance().getSecurityInfoByUUID(UUID_FOR_CLUSTER_PASSWORD);
			// The generated candidate is discarded in favour of the stored one.
			clusterPassword=securityInfo.getSecureValue();
			System.setProperty("taldadex.cluster.password", clusterPassword);
		}

		JKSOperations obj = null;
		try {
			obj = new JKSOperations(NodeStartUp.getPlatformHome().concat("/").concat("conf").concat("/").concat("sks.jks"), NodeStartUp.getPlatformHome().concat("/").concat("conf").concat("/").concat("sksKey.pwd"));
		} catch (Exception e) {
			throw new RuntimeException("Unable to read from : sks.jks");
		}
		//write cluster password to sks.jks
		try {
			obj.put(NodeStartUp.InitializerParams.Params.getWAClusterPassword(), clusterPassword);
			return;
		} catch (Exception e) {
			throw new RuntimeException("Unable to write cluster password to : sks.jks");
		}
	}
	
	/**
	 * Returns true when the keystore and repository values are equal, or after it repairs a
	 * missing keystore entry. With no repository entry, clusterPasswordInMDR stays "" and is
	 * compared against the keystore value.
	 */
	private boolean checkIfClusterPasswordMatchesInJksAndMDR(){
		//fetch the cluster password from jks
		String clusterPasswordInJKS="";
		String clusterPasswordInMDR="";
		JKSOperations obj = null;
		try {
			obj = new JKSOperations(NodeStartUp.getPlatformHome().concat("/").concat("conf").concat("/").concat("sks.jks"), NodeStartUp.getPlatformHome().concat("/").concat("conf").concat("/").concat("sksKey.pwd"));
		} catch (Exception e) {
			throw new RuntimeException("Unable to read from : sks.jks");
		}

		//read cluster password from sks.jks
		try {
			// A missing keystore entry comes back as null here and is handled below.
			clusterPasswordInJKS = obj.get(NodeStartUp.InitializerParams.Params.getWAClusterPassword());
		} catch (Exception e) {
			throw new RuntimeException("Unable to read cluster password from : sks.jks");
		}
		//fetch password from mdr
		SecurityInfo securityInfo = MetaDataDBOps.getInstance().getSecurityInfoByUUID(UUID_FOR_CLUSTER_PASSWORD);
		if(securityInfo!=null){
			clusterPasswordInMDR = securityInfo.getSecureValue();
		}
		// When the repository entry is missing too, securityInfo is null, and a new cluster
		// password is created and stored in both places.
		if(clusterPasswordInJKS == null){
			if(securityInfo == null){
				createClusterPassword();
				return true;
			}
			// Copies the repository value into the keystore and property, making the two stores
			// agree.
			try {
				//store in keystore as a property with a key.
				obj.put(NodeStartUp.InitializerParams.Params.getWAClusterPassword(), clusterPasswordInMDR);
				System.setProperty("taldadex.cluster.password", securityInfo.getSecureValue());
				return true;
			} catch (Exception e) {
				logger.error("Unable to write to TaldadexKeyStore.");
				// Failing to repair the keystore is fatal to startup.
				System.exit(-1);
			}
		}
		//now check if they are both same or not
		return (clusterPasswordInJKS.equals(clusterPasswordInMDR))?true:false;
	}

	/**
	 * Posts clusterName and the token's UUID string to /security/clusterPassword and returns the
	 * response's "clusterPassword" field. Null arguments are rejected up front. Every request, TLS
	 * or parsing failure becomes RuntimeException("Unable to get cluster password") without its
	 * cause.
	 */
	public String getClusterPasswordFromNode(AuthToken token, String clusterName, String serverAddress){
		if(token==null || clusterName ==null || serverAddress==null){
			throw new RuntimeException("Token/ClusterName/ServerAddress can't be null");
		}

		// Same port and HTTPS defaults as the nodeAuth call, so both requests reach the same
		// server endpoint set.
		String httpPort = System.getProperty("taldadex.node.httpPort", "9080");
		String httpsPort = System.getProperty("taldadex.node.httpsPort", "9081");
		boolean httpsEnabled = Boolean.valueOf(System.getProperty("taldadex.cluster.https.enabled", "true"));
		String getTokenUrl;

		if (httpsEnabled) {
			getTokenUrl = "https://" + serverAddress + ":" + httpsPort + "/security/clusterPassword";
		} else {
			getTokenUrl = "http://" + serverAddress + ":" + httpPort + "/security/clusterPassword";
		}
		HttpEntity tokenResponseEntity = null;
		try {
			Map<String, String> getTokenParam = new HashMap<String, String>();
			getTokenParam.put("clusterName", clusterName);
			getTokenParam.put("token", token.getUUIDString());
			if (httpsEnabled) {
				tokenResponseEntity = HttpClientUtility.doHttpsPost(getTokenUrl, getTokenParam);
			} else {
				tokenResponseEntity = HttpClientUtility.doHttpPost(getTokenUrl, getTokenParam);
			}
		}catch(KeyManagementException e){
			throw new RuntimeException("Unable to get cluster password");
		}catch(NoSuchAlgorithmException e){
			throw new RuntimeException("Unable to get cluster password");
		}catch(IOException e){
			throw new RuntimeException("Unable to get cluster password");
		}catch(org.apache.http.auth.AuthenticationException e){
			throw new RuntimeException("Unable to get cluster password");
		}

		JSONObject tokenResponse = null;
		String clusterPassword = null;
		try {
			tokenResponse = HttpClientUtility.httpEntityToJSONObj(tokenResponseEntity);
		}catch(IOException e){
			throw new RuntimeException("Unable to get cluster password");
		}catch(JSONException e){
			throw new RuntimeException("Unable to get cluster password");
		}

		try{
			// A response without this field throws JSONException, turned into RuntimeException
			// below.
			clusterPassword = (String)tokenResponse.get("clusterPassword");
		}catch(JSONException e){
			throw new RuntimeException("Unable to get cluster password");
		}
		return clusterPassword;
	}

	/**
	 * Same request flow as getClusterPasswordFromNode, but against /security/clusterSalt,
	 * returning the "clusterSalt" field decoded from Base64. Any failure becomes
	 * RuntimeException("Unable to get cluster salt").
	 */
	public byte[] getClusterSaltFromServerToClient(AuthToken token, String clusterName, String serverAddress){
		if(token==null || clusterName ==null || serverAddress==null){
			throw new RuntimeException("Token/ClusterName/ServerAddress can't be null");
		}

		String httpPort = System.getProperty("taldadex.node.httpPort", "9080");
		String httpsPort = System.getProperty("taldadex.node.httpsPort", "9081");
		boolean httpsEnabled = Boolean.valueOf(System.getProperty("taldadex.cluster.https.enabled", "true"));
		String getTokenUrl;

		if (httpsEnabled) {
			getTokenUrl = "https://" + serverAddress + ":" + httpsPort + "/security/clusterSalt";
		} else {
			getTokenUrl = "http://" + serverAddress + ":" + httpPort + "/security/clusterSalt";
		}
		HttpEntity tokenResponseEntity = null;
		try {
			Map<String, String> getTokenParam = new HashMap<String, String>();
			getTokenParam.put("clusterName", clusterName);
			getTokenParam.put("token", token.getUUIDString());
			if (httpsEnabled) {
				tokenResponseEntity = HttpClientUtility.doHttpsPost(getTokenUrl, getTokenParam);
			} else {
				tokenResponseEntity = HttpClientUtility.doHttpPost(getTokenUrl, getTokenParam);
			}
		}catch(KeyManagementException e){
			throw new RuntimeException("Unable to get cluster salt");
		}catch(NoSuchAlgorithmException e){
			throw new RuntimeException("Unable to get cluster salt");
		}catch(IOException e){
			throw new RuntimeException("Unable to get cluster salt");
		}catch(org.apache.http.auth.AuthenticationException e){
			throw new RuntimeException("Unable to get cluster salt");
		}

		JSONObject tokenResponse = null;
		String clusterSalt = null;
		try {
			tokenResponse = HttpClientUtility.httpEntityToJSONObj(tokenResponseEntity);
		}catch(IOException e){
			throw new RuntimeException("Unable to get cluster salt");
		}catch(JSONException e){
			throw new RuntimeException("Unable to get cluster salt");
		}

		try{
			clusterSalt = (String)tokenResponse.get("clusterSalt");
		}catch(JSONException e){
			throw new RuntimeException("Unable to get cluster salt");
		}
		// Example: a clusterSalt of "AAEC" decodes to the three bytes 0, 1, 2.
		byte[] clusterSaltByte = Base64.decodeBase64(clusterSalt);
		return clusterSaltByte;
	}

	/**
	 * Looks the user up by name in the Global namespace and checks the password against its stored
	 * hash. On a mismatch it prints a message and exits the process instead of returning.
	 */
	private boolean verifyHandShakeUserDetails(String uname, String password) throws Exception {
		MetaInfo.User user = (MetaInfo.User) MetaDataDBOps.getInstance().get(EntityType.USER, null, "Global", uname, null, MDConstants.typeOfGet.BY_NAME);
		boolean result = (PasswordHelper.verifyHash(password, user.getEncryptedPassword())) ? true : false;
		if(!result){
			Server.printf("The password for handshake user '" + uname + "'  did not match the password.");
			System.exit(-1);
		}else{
			return true;
		}
		return false;
	}
	
	
	private void createSysUser(String password) throws Exception {
		// Creates the user only when absent, so a repeated first-start run does not duplicate it.
		if(MetaDataDBOps.getInstance().get(EntityType.USER, null, "Global", SYS, null, MDConstants.typeOfGet.BY_NAME)==null) {
			MetaInfo.Role r1 = (MetaInfo.Role) MetaDataDBOps.getInstance().get(EntityType.ROLE, null, "Global", SERVER_ROLE, null, MDConstants.typeOfGet.BY_NAME);
			MetaInfo.Role r2 = (MetaInfo.Role) MetaDataDBOps.getInstance().get(EntityType.ROLE, null, "Global", AGENT_ROLE, null, MDConstants.typeOfGet.BY_NAME);
			List<MetaInfo.Role> lrole = new ArrayList<MetaInfo.Role>();
			lrole.add(r1);
			lrole.add(r2);
			MetaInfo.User newuser = new MetaInfo.User();
			// The URI is derived from the constructed user, so construct and the namespace must be
			// set before makeUriWithoutVersion.
			newuser.construct(SYS, password);
			newuser.setDefaultNamespace("sys");
			String nvUrl = MDConstants.makeUriWithoutVersion(newuser);
			newuser.setUri(nvUrl);
			// Both role objects come from the lookups above, which is why
			// createDefaultRolesForSysUser must run first.
			newuser.setRoles(lrole);
			MetaDataDBOps.getInstance().store(newuser);
		}
	}
	
	//creating entries for serverRole and agentRole to the metadatadbops.
	private void createDefaultRolesForSysUser() throws MetaDataRepositoryException{

		// Each role is created only if missing, so a rerun after a partial first start fills in
		// only what is absent.
		if(MetaDataDBOps.getInstance().get(EntityType.ROLE, null, "Global", SERVER_ROLE, null, MDConstants.typeOfGet.BY_NAME) == null){
			MetaInfo.Role role = new MetaInfo.Role();
			role.construct(MetaInfo.GlobalNamespace, SERVER_ROLE);
			String nvUrl = MDConstants.makeUriWithoutVersion(role);
			role.setUri(nvUrl);
			MetaDataDBOps.getInstance().store(role);
		}
		
		if(MetaDataDBOps.getInstance().get(EntityType.ROLE, null, "Global", AGENT_ROLE, null, MDConstants.typeOfGet.BY_NAME) == null){
			MetaInfo.Role role = new MetaInfo.Role();
			role.construct(MetaInfo.GlobalNamespace, AGENT_ROLE);
			String nvUrl = MDConstants.makeUriWithoutVersion(role);
			role.setUri(nvUrl);
			MetaDataDBOps.getInstance().store(role);
		}
	}
	
	/**
	 * Entry point used at node startup. The sys password comes from the taldadex.cluster.sysPassword
	 * property, and a missing value ends the process. An agent then stores the fetched cluster
	 * password in the taldadex.cluster.password property.
	 */
	public static void handShakeProcedure(WebActionClusterMemberType memberType) throws RuntimeException{
		// Both values come from system properties set earlier in startup.
		String sysUserPassword = System.getProperty("taldadex.cluster.sysPassword");
		String member = System.getProperty("taldadex.node.servernode.address");
		if(member!=null){
			// Only the first of a comma-separated list is used; for example "hostA,hostB" becomes
			// "hostA".
			if(member.contains(",")){
				String[] arrayOfMembers = member.split(",");
				member=arrayOfMembers[0];
			}
		}
		if(sysUserPassword == null){
			// Without the sys password neither the server checks nor the agent login can run, so
			// startup stops.
			logger.error("Sys user password has not been entered into the keystore file. Please run sksConfig.sh.");
			System.exit(-1);
		}

		NodeHandshake handshake = new NodeHandshake();
		//This returns a token only for an agent node
		AuthToken token = handshake.getHandShakeToken("sys", sysUserPassword, member, memberType);
		// Only an agent holds a token here and fetches the cluster password with it.
		if (memberType.equals(WebActionClusterMemberType.AGENTNODE)) {
			//Only an agentnode will use this.
			String clusterPassword = handshake.getClusterPasswordFromNode(token, System.getProperty("taldadex.cluster.clusterName"), member);
			// Later startup code reads the cluster password from this property.
			System.setProperty("taldadex.cluster.password", clusterPassword);
		}
	}
}
