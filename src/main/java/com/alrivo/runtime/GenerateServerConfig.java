package com.alrivo.runtime;

import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.WASecurityManager;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class reads the following information
 * by combining the hidden properties, command line arguments and the user inputs:
 * 		MDR type, MDR and Metering passwords, Java KeyStore file path, Java KeyStore encryption password
 * and then creates the Java KeyStore file containing the relevant information above.
 */
public class GenerateServerConfig { 
	private static final Logger logger = LogManager.getLogger(GenerateServerConfig.class);
	
	/******************* All the relevant property names are defined here *******************/
	/* Used to determine if the modified start-up script is used
	 */
	private static final String COMMAND_LINE_PASSED = "taldadex.cluster.argsPassed";
	
	/* Used to get the password encryption password 
	 * from a file
	 */
	private static final String PASSWORD_FOR_JKS_FILE_PATH = "taldadex.node.jksPasswordFilePath";
	
	/* Used to get the full path for the Java KeyStore file 
	 */
	private static final String JKS_FILE_PATH = "taldadex.node.jksFilePath";
	
	/* Used to get the password for the Java KeyStore, provided through the command line
	 */
	private static final String KEYSTORE_PASSWORD = "taldadex.node.keystorePassword";
	
	/* Used to get the system user password, provided through the command line
	 */
	private static final String SYS_PASSWORD = "taldadex.cluster.sysPassword";
	
	/* Used to get the default admin user password, provided through the command line
	 */
	private static final String ADMIN_PASSWORD = "taldadex.cluster.adminPassword";
	
	/* Used to get the default SaaSAdmin user password, provided through the command line
	 */
	private static final String SAASADMIN_PASSWORD = "taldadex.cluster.saasadminPassword";
	
	/* Used to determine the default MDR type, provided through the command line
	 */
	private static final String MDR_TYPE = "taldadex.cluster.metaDataRepositoryDB";
	
	/* Used to get the default MDR password, provided through the command line
	 */
	private static final String MDR_PASSWORD = "taldadex.cluster.metadataPassword";
	
	/* Used to get the default Metering password, provided through the command line
	 */
	private static final String METERING_PASSWORD = "taldadex.cluster.meteringPassword";
	
	/* Used to check if SSL connection to Oracle is enabled
	 */
	private static final String ENABLE_ORACLE_MDR_SSL_CONNECTION = "taldadex.cluster.enableOracleMDRSSLConnection";
	
	/* Used to get the default Oracle MDR KeyStore password, provided through the command line
	 */
	private static final String ORACLE_MDR_KEYSTORE_PASSWORD = "taldadex.cluster.oracleMDRKeyStorePassword";
	
	/* Used to get the default Oracle MDR TrustStore password, provided through the command line
	 */
	private static final String ORACLE_MDR_TRUSTSTORE_PASSWORD = "taldadex.cluster.oracleMDRTrustStorePassword";
	
	
	/* Used to determine if the admin user should be activated, provided through the command line
	 */
	private static final String ACTIVATE_ADMIN = "taldadex.cluster.activateAdmin";
	
	/*************** All the setup properties are defined ends here ****************/
	
	/* The full path of the Java KeyStore file
	 */
	private String jksFilePath;
	
	/* The full path of the password file for the Java KeyStore
	 */
	private String passwordFilePath;
	
	/* The object to read and store parameters in the Java KeyStore
	 */
	private JKSOperations jksOperations;
	
	/* If command line is used to provide parameters
	 */
	private boolean commandLinePassed;
	
	/**
	 * Set only when an admin password is written to the KeyStore in this run. In that case the
	 * admin activation step is skipped, so the MDR is not opened.
	 */
	private boolean isFreshStart = false;
	
	/* Set when any setup step fails, so main can report a non-zero exit status
	 */
	private boolean failed = false;
	
	/* The values for the following parameters are defined as follows:
	 * 		0: the value provided through the command line
	 * 		1: the value already stored in the Java KeyStore
	 * 		2: the resolved value to be written to the Java KeyStore
	 */
	private String[] keyStorePassword = {null, null, null};
	private String[] sysPassword = {null, null, null};
	private String[] adminPassword = {null, null, null};
	private String[] saasadminPassword = {null, null, null};  
	private String[] mdrType ={null, null, null};
	private String[] mdrPassword = {null, null, null};
	private String[] meteringPassword = {null, null, null};
	private String[] oracleMDRKeyStorePassword = {null, null, null};
	private String[] oracleMDRTrustStorePassword = {null, null, null};
	private String[] enableOracleMDRSSLConnection = {null, null, null};
	private Boolean[] activateAdmin = {null, null, null};
	/**
	 * Order matters: the keystore is created before any put, admin is resolved before the
	 * activation step reads isFreshStart, the MDR type is settled before the MDR password and
	 * Oracle steps read mdrType[2], and the MDR password is settled before metering copies
	 * mdrPassword[2].
	 */
	public GenerateServerConfig () {
		try {
			getConfigsFromProperties();
			getConfigsFromFiles();
			
			resolveKeyStore ();
			resolveSysPassword ();
			resolveAdminPassword ();
			resolveNewAdminPassword();
			resolveSaaSAdminPassword ();
			resolveMdrType ();
			resolveMdrPassword ();
			resolveMeteringPassword ();
			resolveOraclePasswords();
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			failed = true;
			return;
		}
	}
	
	/** 
	 * Reads all the parameters that are passed in through JVM Properties 
	 */
	private void getConfigsFromProperties () {
		// A missing or unparsable property gives false, so every [0] slot stays null and the
		// values come from the KeyStore or the console.
		commandLinePassed = Boolean.parseBoolean(System.getProperty(COMMAND_LINE_PASSED));
		
		jksFilePath = nonEmpty(System.getProperty(JKS_FILE_PATH));

		passwordFilePath = nonEmpty(System.getProperty(PASSWORD_FOR_JKS_FILE_PATH));
		
		// This is built before the KeyStore is read, because getConfigsFromFiles asks it whether
		// the KeyStore exists.
		jksOperations = new JKSOperations (jksFilePath, passwordFilePath);
		
		if (commandLinePassed) {
			String ksPass = nonEmpty(System.getProperty(KEYSTORE_PASSWORD));
			// The command-line KeyStore password is kept as given; it is hashed when the KeyStore is created.
			keyStorePassword[0] = ksPass;
			
			sysPassword[0] = nonEmpty(System.getProperty(SYS_PASSWORD));
			
			adminPassword[0] = nonEmpty(System.getProperty(ADMIN_PASSWORD));			

			saasadminPassword[0] = nonEmpty(System.getProperty(SAASADMIN_PASSWORD));			

			
			mdrType[0] = nonEmpty(System.getProperty(MDR_TYPE));
			
			mdrPassword[0] = nonEmpty(System.getProperty(MDR_PASSWORD));
			
			meteringPassword[0] = nonEmpty(System.getProperty(METERING_PASSWORD));
			
			oracleMDRKeyStorePassword[0] = nonEmpty(System.getProperty(ORACLE_MDR_KEYSTORE_PASSWORD));
			
			oracleMDRTrustStorePassword[0] = nonEmpty(System.getProperty(ORACLE_MDR_TRUSTSTORE_PASSWORD));
			
			enableOracleMDRSSLConnection[0] = nonEmpty(System.getProperty(ENABLE_ORACLE_MDR_SSL_CONNECTION));
			
			// This is overwritten by resolveNewAdminPassword, which reads the property again
			// whether or not commandLinePassed is set.
			activateAdmin[0] = Boolean.parseBoolean(System.getProperty(ACTIVATE_ADMIN));
		}
	}
	
	/** 
	 * Reads all the parameters that are already in the Java KeyStore 
	 * 
	 * @throws Exception if any key stores or reads from the Java KeyStore throws an exception.
	 */
	private void getConfigsFromFiles () throws Exception {
		// With no KeyStore file, every [1] slot stays null, so each resolver treats its entry as
		// not yet stored.
		if (jksOperations.keyStoreExists()) {
			keyStorePassword[1] = jksOperations.getPassword();

			sysPassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getSysPassword());
			
			adminPassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getAdminPassword());
			
			saasadminPassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getSaaSAdminPassword());
			
			mdrPassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass());
			// The KeyStore keeps no MDR type. A stored MDR password is the only sign of an earlier
			// setup, so its presence is recorded as the marker "password". Any non-null [1] then
			// stops the type prompt.
			mdrType[1] = mdrPassword[1] == null ? null : "password";
			
			meteringPassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getMeteringRepositoryPass());

			//Get the Oracle MDR keystore and truststore passwords from JKS
			oracleMDRKeyStorePassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getOracleMDRKeyStorePassword());
			
			oracleMDRTrustStorePassword[1] = jksOperations.get(NodeStartUp.InitializerParams.Params.getOracleMDRTrustStorePassword());
		}
	}
	
	/** 
	 * Resolves the Java KeyStore password. If the Java KeyStore password is not provided
	 * and the Java KeyStore does not exist, the user will be asked for one; an exception
	 * will be thrown if none is entered.
	 * If the Java KeyStore already exists and a new password is provided, the new password
	 * will be ignored and a warning message will be displayed.
	 * 
	 * @throws Exception if the creation of the Java KeyStore is not successful.
	 */
	private void resolveKeyStore () throws Exception {
		// if the KeyStore password is not provided and the KeyStore does not exist, create it if possible
		if (keyStorePassword[0] == null && keyStorePassword[1] == null) {
			// readPassword throws on empty input, so a brand-new KeyStore is never created without
			// a password.
			keyStorePassword[2] = readPassword ("KeyStore");
			System.out.println("Creating the KeyStore.");
			
		// if the KeyStore password is not provided and the KeyStore exists, 
		// use the one stored in the KeyStore
		} else if (keyStorePassword[0] == null && keyStorePassword[1] != null) {
			if (!commandLinePassed)
				System.out.println("KeyStore exists.");
				
		// if the KeyStore password is provided through the command line but the KeyStore does not exist, 
		// use the one provided through the command line to create one
		} else if (keyStorePassword[0] != null && keyStorePassword[1] == null) {
			keyStorePassword[2] = keyStorePassword[0];
			System.out.println("Creating the KeyStore.");
		
		// if the KeyStore password is provided through the command line and already exists, 
		// notify the user that the password provided through the command line is ignored
		} else {
			System.out.println("KeyStore already exists, ignoring the new KeyStore password.");
		}
		
		if (keyStorePassword[2] != null) {
			try {
				// The KeyStore is opened with the hashed form of the resolved password.
				jksOperations.create (PasswordHelper.hash(keyStorePassword[2]));
			} catch (Exception e) {
				// The cause is dropped, so only this message reaches the console.
				throw new Exception ("Unable to create the KeyStore, exiting.");
			}
		}
	}
	
	/** 
	 * Resolves the system user password. If the system user password is neither provided
	 * nor in the Java KeyStore, the user will be asked for one; an exception will be thrown
	 * if none is entered.
	 * If the system user password is already in the Java KeyStore, a newly provided
	 * password is ignored.
	 * 
	 * @throws Exception if storing the system user password in the Java KeyStore is not successful.
	 */
	private void resolveSysPassword () throws Exception {
		// if the system user password is not provided and the KeyStore does not exist, create it if possible
		if (sysPassword[0] == null && sysPassword[1] == null) {
			// Prompting only happens when neither source has a value. This also happens in
			// command-line mode if the property was left out.
			sysPassword[2] = readPassword ("sys user");
			System.out.println("Saving the sys user password in the KeyStore.");
			
		// if the system user password is not provided and the KeyStore already has sys user password,
		// use the one in the Java KeyStore
		} else if (sysPassword[0] == null && sysPassword[1] != null) {
			if (!commandLinePassed)
				System.out.println("KeyStore contains the sys user password.");
			
		// if the sys user password is provided through the command line and the Java KeyStore does not
		// have the sys user password in it, save it to the Java KeyStore
		} else if (sysPassword[0] != null && sysPassword[1] == null) {
			sysPassword[2] = sysPassword[0];
			System.out.println("Saving the sys user password in the KeyStore.");
			
		// if the sys user password is provided through the command line and the Java KeyStore already has
		// a sys user password in it, notify the user that the sys user password provided through the command line
		// is ignored
		} else {
			System.out.println("KeyStore contains the sys user password, ignoring the new password. Use the Tungsten console to alter the sys user.");
		}
		
		if (sysPassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getSysPassword(), sysPassword[2]);
			} catch (Exception e) {
				throw new Exception ("Unable to write the sys user password to the KeyStore, exiting.", e);
			}
		}
	}		

	/** 
	 * Resolves the admin user password. If the admin user password is neither provided
	 * nor in the Java KeyStore, the user will be asked for one; an exception will be thrown
	 * if none is entered.
	 * If the admin user password is already in the Java KeyStore, a newly provided
	 * password is ignored.
	 * 
	 * @throws Exception if storing the admin user password in the Java KeyStore is not successful.
	 */
	private void resolveAdminPassword () throws Exception {
		// if the admin user password is not provided and the KeyStore does not exist, create it if possible
		if (adminPassword[0] == null && adminPassword[1] == null) {
			adminPassword[2] = readPassword ("admin user");
			System.out.println("Saving the admin user password in the KeyStore.");
			
		// if the admin user password is not provided and the KeyStore already has an admin user password,
		// use the one in the Java KeyStore
		} else if (adminPassword[0] == null && adminPassword[1] != null) {
			if (!commandLinePassed)
                            System.out.println("KeyStore contains the admin user password.");
				
		// if the admin user password is provided through the command line and the Java KeyStore does not
		// have the admin user password in it, save it to the Java KeyStore
		} else if (adminPassword[0] != null && adminPassword[1] == null) {
			adminPassword[2] = adminPassword[0];
			System.out.println("Saving the admin user password in the KeyStore.");
			
		// if the admin user password is provided through the command line and the Java KeyStore already has
		// an admin user password in it, notify the user that the admin user password provided through the command line
		// is ignored
		} else {
			System.out.println("KeyStore contains the admin user password, ignoring the new password. Use the UI or the Tungsten console to alter the admin user.");
		}
		
		if (adminPassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getAdminPassword(), adminPassword[2]);
				// Set only after the write succeeds, so a failed write leaves the activation step
				// enabled.
				isFreshStart = true;
			} catch (Exception e) {
				throw new Exception ("Unable to write the admin user password to the KeyStore, exiting.", e);
			}
		}
	}	
	
	/** 
	 * Activates the admin user if requested and optionally changes its password.
	 * 
	 * @throws Exception if storing the new admin user password is not successful.
	 */
	private void resolveNewAdminPassword() throws Exception {
		// Boolean.valueOf(null) is false, so a missing property returns at the next check. The
		// null test can never be true.
		activateAdmin[0] = Boolean.valueOf(System.getProperty(ACTIVATE_ADMIN));
		
		if (activateAdmin[0] == null || (activateAdmin[0] != null && !activateAdmin[0])) 
			return;
		else if (!isFreshStart && !isAdminActive()) {
			activateAdmin();
			System.out.println("Activated Admin User.");
			String newAdminPassword = null;
			
			String changePassword = ConsoleReader.readLine("Do you want to change the Admin password(Y/N)?");
			// Only "y" is accepted here, unlike confirmUpdate, which also accepts "yes".
			if (changePassword.equalsIgnoreCase("y"))
				newAdminPassword = readPassword ("admin user new");		
			if (newAdminPassword != null) {
				try {
					changeAdminPassword(newAdminPassword); 
				} catch (Exception e) {
					throw new Exception ("Unable to write the new Admin user password to the KeyStore, exiting.", e);
				}
			}	
		} else 
			System.out.println("Admin user is already activated, ignoring the activation. Please use the UI or the Tungsten console to alter the admin user.");
	} 	
	
	/** 
	 * Checks if admin is active. A missing admin user counts as active.
	 * 
	 * @throws Exception if the MDR cannot be initialized or read.
	 */
	private boolean isAdminActive() throws Exception  {
		initializeMDR();
		MetaInfo.User adminUser = (MetaInfo.User)MetaDataDBOps.getInstance().get(EntityType.USER, null, "Global", "admin", null,
				MDConstants.typeOfGet.BY_NAME);
		boolean isAdminActive;
		// A missing admin user counts as active. This keeps activateAdmin from running, since it
		// would dereference a null user.
		isAdminActive = adminUser == null? true : adminUser.isUserActive();
		return isAdminActive;
		
	}
	
	/**
	 * Activates the admin user and resets its login retries.
	 * @throws MetaDataRepositoryException
	 */
	private void activateAdmin() throws MetaDataRepositoryException {
		MetaInfo.User adminUser = (MetaInfo.User)MetaDataDBOps.getInstance().get(EntityType.USER, null, "Global", "admin", null,
				MDConstants.typeOfGet.BY_NAME);
		adminUser.setIsActive(true);
		adminUser.resetLoginRetries();
		// The user is stored back in the MDR only. The KeyStore copy of the admin password is
		// untouched.
		MetaDataDBOps.getInstance().store(adminUser);
	}
	
	/**
	 * Resets the admin user password.
	 * 
	 * @param pass the new admin user password
	 * @throws Exception if the admin user cannot be updated.
	 */
	private void changeAdminPassword(String pass) throws Exception {
		// A Context built from the security token is needed so that setUserAttributes can apply
		// the password change.
		Context context = new Context(WASecurityManager.get().getTOKEN());
		MetaInfo.User adminUser = (MetaInfo.User)MetaDataDBOps.getInstance().get(EntityType.USER, null, "Global", "admin", null,
				MDConstants.typeOfGet.BY_NAME);
		context.setUserAttributes(adminUser, "password", pass);
		MetaDataDBOps.getInstance().store(adminUser);
	}
	 
	private void initializeMDR() throws MetaDataRepositoryException {
		String dbType, dbName, dbLoc, dbUname, dbPass;
		Properties properties;
		try {
			logger.info("Getting the parameters from the properties file.");
			// The platform home must be set before the properties file is read, and the file's
			// values are then overlaid with those in the KeyStore.
			NodeStartUp.setPlatformHome();
			properties = ReadConfigFile.setAllPropertiesFromPropertyFile();
			NodeStartUp.setAllPropertiesFromKeyStore(properties);
		} catch (Exception exp) {
			throw new MetaDataRepositoryException("Cannot get the unset properties from the system, please try again.", exp);
		}
		dbType = (String)properties.get(NodeStartUp.InitializerParams.Params.getMetadataDb());
		dbName = (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryDBname());
		dbLoc = (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryLocation());
		dbUname = (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryUname());
		dbPass = (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass());
		// The DB type must be in the system properties before
		// BaseServer.setMetaDataDbProviderDetails runs.
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", dbType);
		BaseServer.setMetaDataDbProviderDetails();
		MetaDataDBOps.setDBDetails(dbLoc, dbName, dbUname, dbPass);
	}

	/** 
	 * Resolves the SaaSAdmin user password. The password is only saved in the Java KeyStore
	 * if it is provided through the command line and the Java KeyStore does not contain one yet.
	 * If the SaaSAdmin user password is already in the Java KeyStore, a newly provided
	 * password is ignored.
	 * 
	 * @throws Exception if storing the SaaSAdmin user password in the Java KeyStore is not successful.
	 */
	private void resolveSaaSAdminPassword () throws Exception {
		// Unlike the other users, a SaaSAdmin password that is absent from both sources is never
		// prompted for; nothing is written.
		if (saasadminPassword[0] == null && saasadminPassword[1] != null) {
			if (!commandLinePassed)
				System.out.println("KeyStore contains the SaaSAdmin user password.");
			
		// if the SaaSAdmin user password is provided through the command line and the Java 
		// KeyStore does not have the SaaSAdmin user password in it, save it to the Java KeyStore
		} else if (saasadminPassword[0] != null && saasadminPassword[1] == null) {
			saasadminPassword[2] = saasadminPassword[0];
			System.out.println("Saving the SaaSAdmin user password in the KeyStore.");
			
		// if the SaaSAdmin user password is provided through the command line and the Java KeyStore 
		// already has an SaaSAdmin user password in it, notify the user that the SaaSAdmin user 
		// password provided through the command line is ignored
		} else if (saasadminPassword[0] != null && saasadminPassword[1] != null) {
			System.out.println("KeyStore contains the SaaSAdmin user password, ignoring the new password.");
			
		}
		
		if (saasadminPassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getSaaSAdminPassword(), saasadminPassword[2]);
				
			} catch (Exception e) {
				throw new Exception ("Unable to write the SaaSAdmin user password to the KeyStore, exiting.", e);
			}
		}
	}
	
	/** 
	 * Resolves which type of Meta Data Repository (MDR) to use. If the MDR type is not provided
	 * and no MDR information is in the Java KeyStore, the user will be asked to choose one.
	 * 
	 * @throws Exception if an unsupported MDR type is provided.
	 */
	private void resolveMdrType () throws Exception {
		if (mdrType[0] == null && mdrType[1] == null) {
			// Any MDR or metering password already present implies an MDR choice was made, so the
			// "password" marker is used instead of prompting.
			if (mdrPassword[0] == null && mdrPassword[1] == null && meteringPassword[0] == null && meteringPassword[1] == null) {
				mdrType[2] = readMdrType ();
			} else {
				mdrType[2] = "password";
			}
		} else if (mdrType[0] == null && mdrType[1] != null) {
			mdrType[2] = mdrType[1];
		} else if (mdrType[0] != null && mdrType[1] == null) {
				// Lower-cased so that the later equals("derby") and equals("oracle") checks match
				// input such as "Oracle".
				mdrType[2] = mdrType[0].toLowerCase();
				if ( !mdrType[2].equals("derby") && !mdrType[2].equals("oracle") 
						&& !mdrType[2].equals("postgres")) {
					throw new Exception ("Unsupported MDR type: " + mdrType[0] 
							+ ", aborting. Supported MDR types are: Derby, Oracle, Postgres.");
				}
		} else {
			// The stored marker wins over a command-line type. mdrType[2] is therefore always
			// non-null past this method, which the later steps depend on.
			mdrType[2] = mdrType[1];
			System.out.println("KeyStore contains MDR info, ignoring the new MDR type.");
		}
	}
	
	/** 
	 * Resolves the Meta Data Repository (MDR) password. If the MDR type is chosen to be Derby,
	 * the default MDR password will be saved in the Java KeyStore without asking the user.
	 * Otherwise the password will be asked to be entered and be updated in the Java KeyStore.
	 * 
	 * @throws Exception if storing the MDR password in the Java KeyStore is not successful.
	 */
	private void resolveMdrPassword () throws Exception {
		if (mdrPassword[0] == null && mdrPassword[1] == null) {
			// The Derby default needs no prompt. Other types, including the "password" marker, ask
			// on the console.
			if (mdrType[2].equals ("derby")) {
				mdrPassword[2] = "<DERBY_MDR_PASSWORD>";
				System.out.println ("Saving the default Derby MDR password in the KeyStore.");
				
			} else {
				mdrPassword[2] = readPassword ("MDR");
				System.out.println ("Saving the MDR password in the KeyStore.");				
			}
			
		} else if (mdrPassword[0] == null && mdrPassword[1] != null) {
			// In command-line mode a stored MDR password is kept silently, with no prompt.
			if (!commandLinePassed) {
				System.out.println("KeyStore contains the MDR password.");
				if (confirmUpdate ("MDR")) { 
					mdrPassword[2] = readPassword ("MDR");
					System.out.println("Updating the MDR password in the KeyStore.");
					
				} else {
					System.out.println("The MDR password is not changed in the KeyStore.");
				}
			}
			
		} else if (mdrPassword[0] != null && mdrPassword[1] == null) {
			mdrPassword[2] = mdrPassword[0];
			System.out.println("Saving the MDR password in the KeyStore.");
			
		} else {
			// When both sources are present, the stored password is written back and the
			// command-line value is discarded.
			mdrPassword[2] = mdrPassword[1];
			System.out.println("Updating the MDR password in the KeyStore.");
		}
		
		if (mdrPassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass(), mdrPassword[2]);
			} catch (Exception e) {
				throw new Exception ("Unable to write the MDR password to the KeyStore, exiting.", e);
			}
		}
	}
	
	/** 
	 * Resolves the Metering password. If none is provided or stored, the MDR password is used.
	 * 
	 * @throws Exception if storing the Metering password in the Java KeyStore is not successful.
	 */
	private void resolveMeteringPassword () throws Exception {
		if (meteringPassword[0] == null && meteringPassword[1] == null) {
			// With neither source present, metering reuses the MDR password resolved above. If
			// that password was left unchanged, [2] is null and nothing is written.
			meteringPassword[2] = mdrPassword[2];
						
		} else if (meteringPassword[0] == null && meteringPassword[1] != null) {
			// the Metering password in the KeyStore is kept as it is
					
		} else if (meteringPassword[0] != null && meteringPassword[1] == null) {
			meteringPassword[2] = meteringPassword[0];
			System.out.println("Saving the Metering password in the KeyStore.");
			
		} else {
			meteringPassword[2] = meteringPassword[1];
			System.out.println("Updating the Metering password in the KeyStore.");
		}		
		
		if (meteringPassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getMeteringRepositoryPass(), meteringPassword[2]);
			} catch (Exception e) {
				throw new Exception ("Unable to write the Metering password to the KeyStore, exiting.", e);
			}
		}
	}
	
	/*
	 * Read the Oracle MDR Store Password(KeyStore or TrustStore), set SSL connection to Oracle MDR
	 */
	private void resolveOraclePasswords () throws Exception {
		// Read the Oracle MDR KeyStore Password from Console
		if (oracleMDRKeyStorePassword[1] != null) {
			// This and the TrustStore block below offer an update of stored values even when the
			// MDR is not Oracle.
			if (!commandLinePassed) {
				System.out.println("KeyStore contains the Oracle MDR KeyStore Password");
				if (confirmUpdate ("Oracle MDR KeyStore Password")) {
					oracleMDRKeyStorePassword[2] = readPassword("Oracle MDR KeyStore");
					jksOperations.put(NodeStartUp.InitializerParams.Params.getOracleMDRKeyStorePassword(), oracleMDRKeyStorePassword[2]);
					oracleMDRKeyStorePassword[1] = oracleMDRKeyStorePassword[2];
					System.out.println("Updating the Oracle MDR KeyStore Password");
				} else {
					System.out.println("The Oracle MDR KeyStore Password is unchanged in the KeyStore.");
				}
			}
		}
		
		if (oracleMDRTrustStorePassword[1] != null) {
			if (!commandLinePassed) {
				System.out.println("KeyStore contains the Oracle MDR TrustStore Password");
				if (confirmUpdate ("Oracle MDR TrustStore Password")) {
					oracleMDRTrustStorePassword[2] = readPassword ("Oracle MDR TrustStore");
					jksOperations.put(NodeStartUp.InitializerParams.Params.getOracleMDRTrustStorePassword(), oracleMDRTrustStorePassword[2]);
					oracleMDRTrustStorePassword[1] = oracleMDRTrustStorePassword[2];
					System.out.println("Updating the Oracle MDR TrustStore Password");
				} else {
					System.out.println("The Oracle MDR TrustStore Password is unchanged in the KeyStore.");
				}
			}
		}
		// If the user wants to connect to Oracle MDR using SSL, read the Oracle MDR Store Password from Console
		if (mdrType[2].equals("oracle")) {
			//check if user has set it in Properties as an argument
			if (enableOracleMDRSSLConnection[0] != null) {
				// A command-line value skips the console question. Only "true", "yes" or "y", in
				// any case, enable SSL.
				enableOracleMDRSSLConnection[2] = enableOracleMDRSSLConnection[0];
			} else {
				enableOracleMDRSSLConnection[2] = ConsoleReader.readLine("Enable SSL connection for Oracle MDR (Y/N)?");
			}
			
			//if user wants to enable SSL connection for oracle MDR
			if("true".equalsIgnoreCase(enableOracleMDRSSLConnection[2]) || "yes".equalsIgnoreCase(enableOracleMDRSSLConnection[2])
					|| "y".equalsIgnoreCase(enableOracleMDRSSLConnection[2])) {
				//First check if user has not selected Oracle MDR Store though property by argument instead of menu selection
				String choice;
				// A password given on the command line picks the store type. The KeyStore takes
				// precedence if both are given.
				if (oracleMDRKeyStorePassword[0] != null) {
					choice = "keystore";
				} else if (oracleMDRTrustStorePassword[0] != null) {
					choice = "truststore";
				} else {
					choice = ConsoleReader.readLine("Oracle MDR Store Password Types: " + "[1: KeyStore] "
							+ "[2: TrustStore] " + "\nPlease choose one of the Oracle MDR Store Password types you would like to set : ");
				}

				// Accepted choices are "1", "k" or "keystore", and "2", "t" or "truststore", in
				// any case. Anything else aborts the setup.
				if (choice.equalsIgnoreCase("1") || choice.equalsIgnoreCase("k") || choice.equalsIgnoreCase("keystore")) {
					resolveOracleMDRKeyStorePassword();
				} else if(choice.equalsIgnoreCase("2") || choice.equalsIgnoreCase("t") || choice.equalsIgnoreCase("truststore")) {
					resolveOracleMDRTrustStorePassword();
				} else {
					throw new Exception("Not a valid Oracle MDR Store Password type, aborting.");
				}
			}
		}
	} 

	/*
	 * Resolves the oracleMDRKeyStorePassword value
	 */
	private void resolveOracleMDRKeyStorePassword() throws Exception {
		//read oracle MDR passwords values if user has opted option 1 for keystore
		if (mdrType[2].equals("oracle")) {
			if (oracleMDRKeyStorePassword[0] == null && oracleMDRKeyStorePassword[1] == null) {
				oracleMDRKeyStorePassword[2] = readPassword ("Oracle MDR KeyStore");
				System.out.println("Saving the Oracle MDR KeyStore Password in the KeyStore.");
			} else if (oracleMDRKeyStorePassword[0] != null && oracleMDRKeyStorePassword[1] == null) { 
				oracleMDRKeyStorePassword[2] = oracleMDRKeyStorePassword[0];
				System.out.println("Saving the Oracle MDR KeyStore Password in the KeyStore.");
			} else {
				// This branch is also reached when both sources hold a value. The stored password
				// wins and is written back.
				oracleMDRKeyStorePassword[2] = oracleMDRKeyStorePassword[1];
				System.out.println("Updating the Oracle MDR KeyStore Password in the KeyStore.");
			}
		}
		
		// This can prompt a second time after resolveOraclePasswords already offered the same
		// update.
		if (oracleMDRKeyStorePassword[0] == null && oracleMDRKeyStorePassword[1] != null) {
			if (!commandLinePassed) {
				System.out.println("KeyStore contains the Oracle MDR KeyStore Password");
				if (confirmUpdate ("Oracle MDR KeyStore")) {
					oracleMDRKeyStorePassword[2] = readPassword("Oracle MDR KeyStore");
					System.out.println("Updating the Oracle MDR KeyStore Password");
				} else {
					System.out.println("The Oracle MDR KeyStore Password is unchanged in the KeyStore.");
				}
			}
		}
		
		if (oracleMDRKeyStorePassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getOracleMDRKeyStorePassword(), oracleMDRKeyStorePassword[2]);
			} catch (Exception e) {
				throw new Exception ("Unable to write the Oracle MDR KeyStore Password to the KeyStore, exiting.", e);
			}
		}
	}
	
	/*
	 * Resolves the oracleMDRTrustStorePassword value
	 */
	private void resolveOracleMDRTrustStorePassword() throws Exception {
		//read oracle MDR passwords values if user has opted option 2 for truststore
		if (mdrType[2].equals("oracle")) {
			if (oracleMDRTrustStorePassword[0] == null && oracleMDRTrustStorePassword[1] == null) {
				oracleMDRTrustStorePassword[2] = readPassword ("Oracle MDR TrustStore");
				System.out.println("Saving the Oracle MDR TrustStore Password in the KeyStore.");
			} else if (oracleMDRTrustStorePassword[0] != null && oracleMDRTrustStorePassword[1] == null) {
				oracleMDRTrustStorePassword[2] = oracleMDRTrustStorePassword[0];
				System.out.println("Saving the Oracle MDR TrustStore Password in the KeyStore.");
			} else {
				oracleMDRTrustStorePassword[2] = oracleMDRTrustStorePassword[1];
				System.out.println("Updating the Oracle MDR TrustStore Password in the KeyStore.");
			}
		}
		
		if (oracleMDRTrustStorePassword[0] == null && oracleMDRTrustStorePassword[1] != null) {
			if (!commandLinePassed) {
				System.out.println("KeyStore contains the Oracle MDR TrustStore Password");
				if (confirmUpdate ("Oracle MDR TrustStore")) {
					oracleMDRTrustStorePassword[2] = readPassword("Oracle MDR TrustStore Password");
					System.out.println("Updating the Oracle MDR TrustStore Password");
				} else {
					System.out.println("The Oracle MDR TrustStore Password is unchanged in the KeyStore.");
				}
			}
		}
		
		if (oracleMDRTrustStorePassword[2] != null) {
			try {
				jksOperations.put(NodeStartUp.InitializerParams.Params.getOracleMDRTrustStorePassword(), oracleMDRTrustStorePassword[2]);
			} catch (Exception e) {
				throw new Exception ("Unable to write the Oracle MDR TrustStore Password to the KeyStore, exiting.", e);
			}
		}
		
	}
	
	/** 
	 * Returns the string if it is not null and not empty. Otherwise, returns null.
	 */
	private String nonEmpty (String text) {
		// Collapses empty strings to null, so an empty property counts the same as a missing one
		// in every slot test.
		return ( text == null ? null : text.isEmpty() ? null : text );
	}
	
	/** 
	 * Asks the user to confirm updating a password 
	 * @param type the type of the password to be changed in the message
	 */
	private boolean confirmUpdate (String type) throws Exception {
		String check = ConsoleReader.readLine("Would you like update the " + type + " password (Y/N)? ");
		// Only "y" or "yes", in any case, confirm. Any other answer leaves the value unchanged.
		return (check.equalsIgnoreCase("y") || check.equalsIgnoreCase("yes"));
	}
	
	/** 
	 * Reads a password from the console 
	 * 
	 * @throws Exception if the password is not provided.
	 */
	private String readPassword (String type) throws Exception {
		String password = ConsoleReader.readPassword("Please enter the " + type + " password: ");
		// Empty input throws; no empty password is ever returned.
		if (nonEmpty(password) == null) {
			throw new Exception ("The " + type + " password was not provided, aborting.");
		}		
		return password;
	}
	
	/** 
	 * Reads the MDR type from the console 
	 * 
	 * @throws Exception if an invalid MDR type is provided.
	 */
	private String readMdrType () throws Exception {
		String choice = ConsoleReader.readLine("MDR Types: "
				+ "[1: Derby] [2: Oracle] [3: Postgres] "
				+ "\nPlease enter the MDR type: ");
		
		// An empty answer defaults to Derby. Letters, digits and full names are accepted in any
		// case.
		if (nonEmpty(choice) == null || choice.equalsIgnoreCase("1") || choice.equalsIgnoreCase("D") || choice.equalsIgnoreCase("derby")) {
			choice = "derby";
			
		} else if (choice.equalsIgnoreCase("2") || choice.equalsIgnoreCase("O") || choice.equalsIgnoreCase("oracle")) {
			choice = "oracle";
			
		} else if (choice.equalsIgnoreCase("3") || choice.equalsIgnoreCase("P") || choice.equalsIgnoreCase("postgres")) {
			choice = "postgres";
			
		} else {
			throw new Exception ("Not a valid MDR type, aborting.");
		}		
	
		return choice;
	}
	
	public static void main(String [] args) {
		GenerateServerConfig config = new GenerateServerConfig();
		// Exits explicitly so the process ends even if the MDR or console left non-daemon threads
		// running. The status is 0 only when every setup step succeeded.
		System.exit(config.failed ? 1 : 0);
	}

}
