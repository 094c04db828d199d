/*
 * Command-line tool that saves the agent's user password into a JKS keystore. The constructor
 * reads paths and flags from system properties. fetchAgentConfig then gets the keystore password
 * and, unless taldadex.cluster.argsPassed is "true", the user password, from a property or a
 * console prompt. writeAgentConfig creates the keystore if it is missing and stores the password
 * under the USER_PASSWORD key name. fetchAgentConfig must run first, because keyStorePassword is
 * set only there. Most failures log and call System.exit.
 */
package com.alrivo.runtime;

import com.alrivo.security.PasswordHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenerateAgentConfig {
	
	private static final Logger logger =LogManager.getLogger(GenerateAgentConfig.class);
	
	private static final String CLUSTER_NAME = "taldadex.cluster.clusterName";
	private static final String USER_NAME = "taldadex.node.config.username";
    private static final String USER_PASSWORD = "taldadex.node.config.userPassword";
    private static final String SERVER_ADDRESS = "taldadex.node.servernode.address";
    private static final String COMMAND_LINE_PASSED = "taldadex.cluster.argsPassed";
    private static final String PASSWORD_FOR_JKS_FILE_PATH = "taldadex.agent.jksPasswordFilePath";
    private static final String CONFIG_FILE_PATH = "taldadex.agent.config.file.path";
    private static final String JKS_FILE_PATH = "taldadex.agent.jksFilePath";
    private static final String KEYSTORE_PASSWORD = "taldadex.agent.keystorePassword";    
    
    /**
     * True only when the argsPassed property equals "true", ignoring case; a missing or other
     * value gives false, which makes fetchAgentConfig gather the user password interactively.
     */
    private boolean commandLinePassed;
    
	/**
	 * Read from system properties at construction; replaced by fetchAgentConfig only when
	 * taldadex.cluster.argsPassed is not "true".
	 */
	private String userPassword = System.getProperty(USER_PASSWORD);
    private String passwordForJksFilePath;
    private String jksFilePath;
    /**
     * Set only by fetchAgentConfig, so it stays null if writeToKeyStoreFile runs before it.
     */
    private String keyStorePassword;
    
    GenerateAgentConfig () 
	{
		this.commandLinePassed = Boolean.parseBoolean(System.getProperty(COMMAND_LINE_PASSED));
		this.passwordForJksFilePath = System.getProperty(PASSWORD_FOR_JKS_FILE_PATH);
		this.jksFilePath = System.getProperty(JKS_FILE_PATH);
	}
	
	private void writeAgentConfig( )
	{
		writeToKeyStoreFile();				
	}
	
	
	/**
	 * Uses keyStorePassword only when the keystore file is absent. A null or empty userPassword
	 * skips the put without a message, and either failure exits with status -1.
	 */
	private void writeToKeyStoreFile()
	{		
		JKSOperations jksOperations = new JKSOperations(jksFilePath, passwordForJksFilePath);		
		 try {
			if(!jksOperations.keyStoreExists()) {
	                jksOperations.create(keyStorePassword);
	            } 		 }
	        catch (Exception e1) {
	        	logger.error("Unable to create KeyStore file...Exiting");
	            System.exit(-1);
	        }
		 
		 try {
			 if(userPassword!=null && !userPassword.isEmpty()) {
				 jksOperations.put(USER_PASSWORD, userPassword);	
				 System.out.println("Successfully updated Taldadex AgentKeyStore");
			 }
		 }catch(Exception e) {
			 logger.error("Unable to write to Taldadex AgentKeystore file...Exiting");
	         System.exit(-1);
		 }										
	}
	
	private void fetchAgentConfig() 
	{
		// The keystore password is always resolved, even when the user password comes from the
		// command-line flag path.
		keyStorePassword = readJKSFilePasswordFromCommandLine();
        if (!commandLinePassed) {
        	userPassword = readUserPasswordFromCommandLine();
        }
	}
	
	private String readJKSFilePasswordFromCommandLine() 
	{
		// When the password file exists, its raw UTF-8 contents are returned unhashed, including
		// any trailing newline; only property or console values go through PasswordHelper.hash.
		if(Files.exists(Paths.get(passwordForJksFilePath))){
			try {
				return new String(Files.readAllBytes(Paths.get(passwordForJksFilePath)),"UTF-8");
			} catch (IOException e) {
				logger.error("Unable to read password from taldadex Agent Keystore password file");
				System.exit(-1);
			}
		}
		else
		{
			String keyStorePassword = System.getProperty(KEYSTORE_PASSWORD);
			// The console is used only when the property is null or empty; an empty console answer
			// exits with status 0, not -1.
			if(keyStorePassword == null || keyStorePassword.isEmpty()) {
				try {
						keyStorePassword = ConsoleReader.readPassword("Enter Taldadex AgentKeyStore Password  : ");
						if (keyStorePassword == null || keyStorePassword.isEmpty()) {
							System.out.println("Taldadex AgentKeyStore Password was not provided");
							System.exit(0);
						}
				} catch (IOException e) {
					logger.error(e.getLocalizedMessage());
				}
			}			
			return PasswordHelper.hash(keyStorePassword);
		}
		
		return null;
		
	}
	
	/**
	 * A non-empty system property wins. Otherwise, if the keystore already holds a user password,
	 * the operator chooses: Y prompts for a new one and N exits. Any other answer returns null, so
	 * writeToKeyStoreFile stores nothing. With no keystore, a first password is prompted.
	 */
	private String readUserPasswordFromCommandLine() 
	{ 
		String userPassword = System.getProperty(USER_PASSWORD);
		
		if(!(userPassword == null || userPassword.isEmpty())) 
		{
			logger.info("Using userPassword passed through system properties");
		}
		else {
			try {
				JKSOperations jksOperations = new JKSOperations(jksFilePath, passwordForJksFilePath);	
				if(jksOperations.keyStoreExists()){
					if(jksOperations.get(USER_PASSWORD)!=null) {
						String check = ConsoleReader.readLine("Taldadex AgentKeyStore already contains (sys) user password. \nWould you like update the existing password ? Type Y/N to move forward : ");
						if(check.equalsIgnoreCase("y")) {
							userPassword = ConsoleReader.readPassword("Enter Taldadex ( sys ) user Password  : ");
							if (userPassword == null || userPassword.isEmpty()) {
								System.out.println("user Password was not provided, please restart the system.");
								System.exit(-1);
							}
						}
						else if(check.equalsIgnoreCase("n")) { 
							System.out.println("Exiting the script");
							System.exit(-1);
						}
						
					}
				}
				else {
					userPassword = ConsoleReader.readPassword("Let's get your Taldadex user ( sys ) Password\nUser ( sys ) is needed to authenticate agent startup to join the cluster.\nEnter Taldadex ( sys ) user Password  : ");
					if(userPassword == null || userPassword.isEmpty()) {
						System.out.println("user Password was not provided, please restart the system.");
						System.exit(0);
					}					
				}
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage());
			}			
		}
		
		return userPassword;
	}
	
	

	/**
	 * Fetch must precede write, since the write needs the keystore password and user password
	 * resolved by fetch.
	 */
	public static void main(String[] args) throws Exception {
		GenerateAgentConfig generateAgentConfig = new GenerateAgentConfig();
		generateAgentConfig.fetchAgentConfig();			
		generateAgentConfig.writeAgentConfig();				

	}

}
