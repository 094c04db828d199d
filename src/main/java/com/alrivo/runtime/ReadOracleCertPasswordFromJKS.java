/*
 * A command-line tool that prints an Oracle metadata repository password stored in a JKS keystore.
 * The keystore path and its password-file path come from system properties, defaulting to sks.jks
 * and sksKey.pwd under <platform home>/conf. The key store password is printed when it can be
 * read, otherwise the trust store password, and nothing is printed when neither can be read.
 */
package com.alrivo.runtime;

public class ReadOracleCertPasswordFromJKS {

	public static void main(String[] args) {
		NodeStartUp.setPlatformHome();
		String jksFilePath = System.getProperty("taldadex.node.jksFilePath");
		String jksKeyFilePath = System.getProperty("taldadex.node.jksPasswordFilePath");
		if(jksFilePath == null || jksFilePath.isEmpty()){
			jksFilePath = NodeStartUp.getPlatformHome().concat("/").concat(ReadConfigFile.ConfigDirName).concat("/").concat("sks.jks");
		}
		
		if(jksKeyFilePath == null || jksKeyFilePath.isEmpty()){
			jksKeyFilePath = NodeStartUp.getPlatformHome().concat("/").concat(ReadConfigFile.ConfigDirName).concat("/").concat("sksKey.pwd");
		}
		JKSOperations jksOperations = new JKSOperations(jksFilePath, jksKeyFilePath);
		String oracleMDRKeyStorePassword = null;
		try {
			oracleMDRKeyStorePassword = jksOperations.get(NodeStartUp.InitializerParams.Params.getOracleMDRKeyStorePassword());
		} catch (Exception e) {
			// password stays null
		}
		String oracleMDRTrustStorePassword = null;
		try {
			oracleMDRTrustStorePassword = jksOperations.get(NodeStartUp.InitializerParams.Params.getOracleMDRTrustStorePassword());
		} catch (Exception e) {
			// password stays null
		}

		if (oracleMDRKeyStorePassword != null) {
			// print rather than println, so the output holds only the password.
			System.out.print(oracleMDRKeyStorePassword);
		} else if (oracleMDRTrustStorePassword != null){
			System.out.print(oracleMDRTrustStorePassword);
		}
	}
}
