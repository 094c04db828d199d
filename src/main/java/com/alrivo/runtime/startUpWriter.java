/*
 * Command-line utility that stores args[0] in a keystore under conf and then sets MetadataDb in
 * the startUp properties file. Paths are built from a platform home that is resolved once and
 * cached in a static field shared by all instances. The properties update edits the file as text
 * rather than through Properties.store, so lines other than the matched key keep their content and
 * order.
 */
package com.alrivo.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class startUpWriter {

    private final static Logger logger = LogManager.getLogger(NodeStartUp.class);
    private static String platformHome = null;

    public final String ConfigDirName = "conf";
    public final String configFileName = "startUp.properties";
    public final String configFileSource = "startUp.properties.default";
    private final String LICENSE_KEY = "# LicenceKey=";
    private final String PRODUCT_KEY = "# ProductKey=";

    private NodeStartUp nsu;
    private NodeStartUp.InitializerParams inParams;

    /**
     * Only keys already present in the properties loaded by ReadConfigFile are written; any other
     * key prints a message and leaves the file untouched. The file is read into memory, edited,
     * then rewritten whole.
     */
    private void writeStartUpParam(String Key, String Entry){
        Properties prop = ReadConfigFile.setAllPropertiesFromPropertyFile();
        String filePath = System.getProperty("taldadex.cluster.config.file.path");
        if(filePath == null || filePath.isEmpty())
            filePath = getPlatformHome().concat("/").concat(ConfigDirName).concat("/").concat(configFileName);
        if (prop.containsKey(Key)) {
            File dest = new File(filePath);
            BufferedReader file = null;
            StringBuffer inputBuffer = null;
            try {
                file = new BufferedReader(new FileReader(dest));
                String line;
                inputBuffer = new StringBuffer();
                // Each line is re-terminated with '\n', so the rewritten file uses '\n' endings
                // whatever the original used.
                while ((line = file.readLine()) != null) {
                    inputBuffer.append(line);
                    inputBuffer.append('\n');
                }
            } catch (FileNotFoundException e) {
                logger.error("File not found : " + dest);
                return;
            } catch (IOException e) {
                logger.error("Error while reading content in file : " + dest);
            }
            String inputStr = inputBuffer.toString();

            try {
                file.close();
            } catch (IOException ie) {
                logger.error(ie.getMessage());
            }
            // The presence check drops the key's last character: for Key "MetadataDb" it looks for
            // "MetadataD". When that is found, replaceAll treats Key as a regex and rewrites every
            // match up to its line end. So "MetadataDb=derby" and a commented "# MetadataDb=derby"
            // both end as "...MetadataDb=oracle", and '$' or '\' in Entry take their
            // replacement-string meaning.
            CharSequence KeyChrSeq = Key.subSequence(0,Key.length()-1);
            if (inputStr.contains(KeyChrSeq))
                inputStr = inputStr.replaceAll(Key + "[^\n]*",Key+"="+Entry);
            else
            {
                inputBuffer.append(Key+"="+Entry + "\n");
                inputStr = inputBuffer.toString();
            }
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(dest);
                // getBytes encodes with the platform default charset.
                fileOut.write(inputStr.getBytes());
                fileOut.flush();
                fileOut.close();
            } catch (FileNotFoundException e) {
                logger.error("File not found : " + dest);
            } catch (IOException e) {
                logger.error("Error while closing file : " + dest);
            }
        }
        else
        {
            System.out.println("Not a Legit key");
        }
    }
    private String getPlatformHome() {

        if (platformHome == null) {

            setPlatformHome();
        }

        return platformHome;

    }

    /**
     * The property may hold several ';'-separated paths; the first one containing "Platform" wins,
     * e.g. "/opt/x;/opt/Platform" gives "/opt/Platform". With no such entry or no property, the
     * current directory "." is used.
     */
    private void setPlatformHome() {

        String home_dir = System.getProperty("com.alrivo.platform.home");
        if (home_dir != null) {
            if (home_dir.contains(";")) {
                String[] home_dir_list = home_dir.split(";");

                for (int i = 0; i < home_dir_list.length; i++) {

                    if (home_dir_list[i].contains("Platform")) {

                        platformHome = home_dir_list[i];
                        break;
                    }
                }

            } else {
                platformHome = home_dir;
            }
        }

        if (platformHome == null) {

            platformHome = ".";
        }

    }

    private void createKeyStore(String password) throws Exception
    {
        JKSOperations jks = new JKSOperations( getPlatformHome().concat("/").concat("conf").concat("/").concat("sks.jks"), getPlatformHome().concat("/").concat("conf").concat("/").concat("sksKey.pwd") );
        jks.create(password);
    }

    /**
     * Failures are printed to stdout and not thrown, so main goes on to the properties write.
     */
    private void writeKeyStoreEntry(String key,String value)
    {
        try{
            JKSOperations jks = new JKSOperations( getPlatformHome().concat("/").concat("conf").concat("/").concat("sks.jks"),
                    getPlatformHome().concat("/").concat("conf").concat("/").concat("sksKey.pwd") );
            jks.put(key,value);
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }
    }

    public static void main(String[] args) {
        try {

            startUpWriter wr = new startUpWriter();
            // With no argument, args[0] throws before either write runs, and only the exception
            // message is printed.
            wr.writeKeyStoreEntry("sys",args[0]);
            wr.writeStartUpParam("MetadataDb","oracle");


        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
