/*
 * Builds a node's new start-up properties file from a Taldadex.conf file and an older start-up
 * file. main resets the start-up file from its .default copy and reads all three files into
 * ordered key/value maps. It then points the metadata repository at the one the old start-up file
 * names, which has to happen before writeToStartUpFile encrypts anything. writeToStartUpFile walks
 * the key mapping, fills each start-up key from the conf value and then from the old start-up
 * value, and rewrites the file in map order.
 */
package com.alrivo.runtime;

import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.security.WASecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converting Taldadex.conf to Startup
 *
 */
public class TaldadexConfToStartUpProps {

  /**
   * Row 0 holds the source keys and row 1 holds the start-up key at the same index. The loop runs
   * over row 0's length and reads row 1 at the same index, so both rows must stay aligned and
   * equally long. The last four pairs use the same name in both rows.
   */
  private static final String[][] mappingArray = {
    {
      "WA_CLUSTER_NAME",
      "WA_CLUSTER_PASSWORD",
      "WA_COMPANY_NAME",
      "WA_PRODUCT_KEY",
      "WA_LICENSE_KEY",
      "WA_ADMIN_PASSWORD",
      "WA_DEPLOYMENT_GROUPS",
      "WA_HTTP_PORT",
      "WA_HTTPS_PORT",
      "WA_IS_TCP_CLUSTER",
      "WA_METADATA_DB",
      "WA_SERVER_NODE_ADDRESS",
      "WA_ENABLE_JMX",
      "WA_TRACK_FLM",
      "WA_SERVER_NAME",
      "WA_MEM_MIN",
      "WA_MEM_MAX",
      "MetaDataRepositoryPass",
      "MetaDataRepositoryLocation",
      "MetaDataRepositoryUname",
      "MetaDataRepositoryDBname"
    },
    {
      "WAClusterName",
      "WAClusterPassword",
      "CompanyName",
      "ProductKey",
      "LicenceKey",
      "WAAdminPassword",
      "DeploymentGroups",
      "HttpPort",
      "HttpsPort",
      "IsTcpIpCluster",
      "MetadataDb",
      "ServerNodeAddress",
      "EnableJmx",
      "TrackFLM",
      "ServerName",
      "MEM_MIN",
      "MEM_MAX",
      "MetaDataRepositoryPass",
      "MetaDataRepositoryLocation",
      "MetaDataRepositoryUname",
      "MetaDataRepositoryDBname",
    }

  };
  private static final Logger logger = LogManager
      .getLogger(TaldadexConfToStartUpProps.class);

  /**
   * Returns null for a null or empty path or a missing file, and main then stops. Each line is
   * split at its first '='. A later key=value line for a key already present is ignored. One
   * leading and one trailing double quote are removed, so WA_HTTP_PORT="9080" gives 9080. A line
   * with no '=' becomes a key with an empty value, which keeps comment lines such as "# HttpPort"
   * in file order; blank lines are skipped.
   */
  private static Map<String, String> readFile(String filePath) {
    if(filePath == null || filePath.isEmpty()) {
      logger
          .error("The file path passed while upgrade is null - This is an error with the upgrade script");
      return null;

    }
    Map<String, String> propertyMap = new LinkedHashMap<>();
    try {
      Scanner scan = null;
      scan = new Scanner(new File(filePath));

      while (scan.hasNextLine()) {
        // Split at the first '=' only, so values such as encrypted passwords keep their '='.
        String[] split = scan.nextLine().split("=", 2);

        if (split.length == 2 && !propertyMap.containsKey(split[0])) {
          propertyMap.put(split[0], split[1].replaceAll("^\"|\"$", ""));
        }
        if (split.length == 1) {
          if (!split[0].isEmpty())
            propertyMap.put(split[0], "");
        }

      }

    } catch (FileNotFoundException e) {
      logger.error("File not found at this path : " + filePath);
      logger.error(
          "Refer to the documentation for Upgrade and make sure conf-backup directory exists");
      return null;
    }
    return propertyMap;
  }

  /**
   * i and j pick the source and target rows. For each index the conf value is applied first and
   * the old start-up value second, so when both exist the old one is written. Encryption
   * exceptions propagate, while write failures are only logged.
   */
  private static void writeToStartUpFile(Map<String, String> taldadexConfProps,
      Map<String, String> startUpProps, Map<String, String> startUpPropsOld,
      String path) throws Exception {
    int i = 0, j = 1;
    for (int k = 0; k < mappingArray[i].length; k++) {
      /* mapping Properties From Taldadex Conf To NewStartUp */
      mapPropertiesFromTaldadexConfToNewStartUp(taldadexConfProps, startUpProps, i,
          j, k);

      /*
       * mapping MDR string from OldStartUp To NewStartUp after decrypting it
       */
      mapMDRFromOldStartUpToNewStartUp(startUpProps, startUpPropsOld, i, j, k);
    }
    try {
      // Preparing the final StartUp file for writing
      File opFile = new File(path);
      FileOutputStream fos = new FileOutputStream(opFile);
      PrintWriter pw = new PrintWriter(fos);
      for (Map.Entry<String, String> m : startUpProps.entrySet()) {
        // Keys with '#' as the first or second character are written bare, which reproduces
        // comment lines and commented placeholders.
        if (m.getKey().charAt(0) != '#' && m.getKey().charAt(1) != '#') {
          pw.println(m.getKey() + "=" + m.getValue());
        } else
          pw.println(m.getKey());
      }
      pw.flush();
      pw.close();
      fos.close();

    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  private static void mapPropertiesFromTaldadexConfToNewStartUp(
      Map<String, String> taldadexConfProps, Map<String, String> startUpProps,
      int i, int j, int k)
      throws GeneralSecurityException, UnsupportedEncodingException {
    if ((taldadexConfProps.containsKey(mappingArray[i][k]))
        && (!taldadexConfProps.get(mappingArray[i][k]).isEmpty()
            || taldadexConfProps.get(mappingArray[i][k]).equalsIgnoreCase(" "))) {
      if (startUpProps.containsKey(mappingArray[j][k])) {
        // Only these two passwords are encrypted here. A MetaDataRepositoryPass taken from the
        // conf is stored as given and may be replaced by the old start-up value afterwards.
        if (mappingArray[j][k].equalsIgnoreCase("WAClusterPassword")
            || mappingArray[j][k].equalsIgnoreCase("WAAdminPassword")) {

          startUpProps.put(mappingArray[j][k],
              WASecurityManager.encrypt(taldadexConfProps.get(mappingArray[i][k]),
                  WASecurityManager.get().getEncryptionSalt()));
        } else
          startUpProps.put(mappingArray[j][k],
              taldadexConfProps.get(mappingArray[i][k]));

      } else {
        // A key present only as the placeholder "# Key" is swapped for the live key. Removing and
        // re-adding in a LinkedHashMap moves the entry to the end, so the line is written last.
        // For example, WA_ADMIN_PASSWORD=secret with "# WAAdminPassword" present ends as an
        // encrypted WAAdminPassword appended at the end.
        if (startUpProps.containsKey("# " + mappingArray[j][k])) {
          startUpProps.remove("# " + mappingArray[j][k]);
          // The key is now present, so the branch above sets it, encrypting the password keys.
          startUpProps.put(mappingArray[j][k], "");
          mapPropertiesFromTaldadexConfToNewStartUp(taldadexConfProps, startUpProps, i, j, k);

        }
      }
    }
  }

  /**
   * Looks up old start-up values by row-0 keys, so only entries whose row-0 key appears in the old
   * file are carried over. MetaDataRepositoryPass is decrypted with the old fixed salt and
   * re-encrypted with the cluster salt; other values are copied unchanged. Placeholders are
   * handled as in the conf mapping.
   */
  private static void mapMDRFromOldStartUpToNewStartUp(
      Map<String, String> startUpProps, Map<String, String> startUpPropsOld,
      int i, int j, int k) throws Exception {
    if ((startUpPropsOld.containsKey((mappingArray[i][k])))
        && (!startUpPropsOld.get(mappingArray[i][k]).isEmpty()
            || startUpPropsOld.get(mappingArray[i][k]).equalsIgnoreCase(" "))) {
      if ((startUpProps.containsKey(mappingArray[j][k]))) {

        if ((mappingArray[j][k]).equalsIgnoreCase("MetaDataRepositoryPass")) {
          String encryptedMDRPass = startUpPropsOld.get(mappingArray[i][k]);

          // Builds the same salt that oldRepositorySalt returns.
          Random r = new Random("wactionrepos".hashCode());
          byte[] salt = new byte[8];
          r.nextBytes(salt);
          String decryptedMDRPass = WASecurityManager
              .decrypt(encryptedMDRPass, salt);
          /* encrypting with the default one */
          startUpProps.put(mappingArray[j][k], WASecurityManager
              .encrypt(decryptedMDRPass, WASecurityManager.get().getEncryptionSalt()));
        } else
          startUpProps.put(mappingArray[j][k],
              startUpPropsOld.get(mappingArray[i][k]));

      } else {
        if (startUpProps.containsKey("# " + mappingArray[j][k])) {
          startUpProps.remove("# " + mappingArray[j][k]);
          if ((mappingArray[j][k]).equalsIgnoreCase("MetaDataRepositoryPass")) {
            String encryptedMDRPass = startUpPropsOld.get(mappingArray[i][k]);

            Random r = new Random("wactionrepos".hashCode());
            byte[] salt = new byte[8];
            r.nextBytes(salt);
            String decryptedMDRPass = WASecurityManager
                .decrypt(encryptedMDRPass, salt);

            /* encrypting with the default one */

            startUpProps.put(mappingArray[j][k], WASecurityManager.encrypt(
                decryptedMDRPass, WASecurityManager.get().getEncryptionSalt()));
          } else
            startUpProps.put(mappingArray[j][k],
                startUpPropsOld.get(mappingArray[i][k]));
        }
      }
    }
  }

  /**
   * The salt that the old start-up file's repository password is encrypted with.
   */
  private static byte[] oldRepositorySalt() {
    // A Random seeded with a constant string's hashCode yields the same eight bytes on every call
    // and every run, which is how the old salt is reproduced.
    Random r = new Random("wactionrepos".hashCode());
    byte[] salt = new byte[8];
    r.nextBytes(salt);
    return salt;
  }

  @SuppressWarnings("resource")
  public static void main(String[] args) throws Exception {

    String startUpFilePath = System
        .getProperty("taldadex.node.startUpFilePath");
    String taldadexConfFilePath = System
        .getProperty("taldadex.node.taldadexConfFilePath");
    String oldStartUpFilePath = System
        .getProperty("taldadex.node.oldStartUpFilePath");

    File f = new File(startUpFilePath);
    Properties props = new Properties();
    // Copying the default startUp file over the startUp file
    File source = new File(startUpFilePath + ".default");
    File dest = new File(startUpFilePath);


    // A failed copy or load is only logged, and the run continues with whatever start-up file is
    // on disk.
    try {
      FileUtils.copyFile(source, dest);
      props.load(new FileInputStream(f));
    } catch (IOException e) {
      logger.error(e.getLocalizedMessage());
    }

    Map<String, String> oldStartUpProps = readFile(oldStartUpFilePath);
    Map<String, String> taldadexConfProps = readFile(taldadexConfFilePath);
    Map<String, String> startUpProps = readFile(startUpFilePath);

    // Stops without writing if any file could not be read, leaving the start-up file as the copy
    // step left it.
    if (taldadexConfProps == null || startUpProps == null || oldStartUpProps == null)
      return;

    // The passwords are encrypted with the cluster salt kept in the repository that the old
    // start-up file names.
    System.setProperty("taldadex.cluster.metaDataRepositoryDB", taldadexConfProps.getOrDefault("WA_METADATA_DB", "derby"));
    // The system property above takes WA_METADATA_DB from the conf, or derby when that key is
    // absent.
    BaseServer.setMetaDataDbProviderDetails();
    // Uses the old start-up file's connection values, with its repository password decrypted by
    // the old fixed salt.
    MetaDataDBOps.setDBDetails(oldStartUpProps.get("MetaDataRepositoryLocation"),
        oldStartUpProps.get("MetaDataRepositoryDBname"), oldStartUpProps.get("MetaDataRepositoryUname"),
        WASecurityManager.decrypt(oldStartUpProps.get("MetaDataRepositoryPass"), oldRepositorySalt()));

    writeToStartUpFile(taldadexConfProps, startUpProps, oldStartUpProps,
        startUpFilePath);
  }

}
