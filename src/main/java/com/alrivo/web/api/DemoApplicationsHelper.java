/*
 * Supplies prefilled settings for the demo apps in the UI: a local CSV output path, saved
 * properties for each adapter, and a Kafka broker address with a sample topic.
 * getDemoKafkaTargetProperties probes port 9092 on the host from getKafkaLocation. If nothing
 * answers, it runs an install script, retrying once. It then creates the topic with the
 * kafka-topics script found under the working directory. Kafka and Postgres hosts are localhost
 * unless the isSaaS system property is "true", in which case addresses read once at class load are
 * used.
 */
package com.alrivo.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DemoApplicationsHelper {

	private static final Logger logger = LogManager.getLogger(DemoApplicationsHelper.class);
	public void DemoApplicationsHelper() {

	}

	/**
	 * Read once when the class loads, so later changes to this system property are not seen; null
	 * if the property is unset.
	 */
	private static String pgAddressOnSaaS = System.getProperty("taldadex.node.samplePgLocation");
	/*
	 * Provide the address where kafka can be reached when on SaaS
	 */
	private static String kafkaAddressOnSaaS = System.getProperty("taldadex.node.sampleKafkaLocation");

	/**
	 * Creates "tmp" under the working directory if it is missing and returns that folder's
	 * SampleOutput.csv path under "filename". The token is not checked here.
	 */
	public ObjectNode getDemoFileTargetProperties(AuthToken token) throws IOException {
		ObjectMapper mapper = ObjectMapperFactory.getInstance();
		ObjectNode properties = mapper.createObjectNode();
		String dirName = System.getProperty("user.dir");
		File tmpFolder = new File(dirName + File.separator + "tmp");
		if (!tmpFolder.isDirectory()) {
			tmpFolder.mkdir();
		}
		File outputFile = new File(tmpFolder.getAbsolutePath() + File.separator + "SampleOutput.csv");
		String path = outputFile.getAbsolutePath();
		// Doubles every backslash, so C:\app\tmp\SampleOutput.csv is returned as
		// C:\\app\\tmp\\SampleOutput.csv; paths with forward slashes are unchanged.
		String escapedpath = path.replace("\\","\\\\"); 
		properties.put("filename", escapedpath);
		return properties;
	}
	
	//API to fetch properties per adapter
	public JsonNode getAdapterProperties(AuthToken token, String adapterName) throws Exception {
		// Authentication is checked before any file access, so an unauthenticated call touches no
		// files.
		boolean authenticated = WASecurityManager.get().isAuthenticated(token);
		if (!authenticated) {
			throw new SecurityException("Unauthorized user is making an API call to retrieve adapter " 
					+ adapterName + "'s properties");
		}
		ObjectMapper mapper = ObjectMapperFactory.getInstance();
		String adpatersConfigPathPrefix = ".wizard-prefill/"+ adapterName + "/";
		// Both paths are canonicalized before comparing, so a name like "../conf" resolves outside
		// .wizard-prefill and is rejected by the prefix check below.
		File prefillBaseDir = new File(".wizard-prefill").getCanonicalFile();
		File adapterDir = new File(prefillBaseDir, adapterName).getCanonicalFile();
		if (!adapterDir.toPath().startsWith(prefillBaseDir.toPath())) {
			throw new SecurityException("Invalid adapter name " + adapterName);
		}
		File adapterPropertiesFile = new File(adapterDir, "properties.json");
		// An empty object is the fallback, so a missing properties.json gives {} rather than null
		// or an error.
		JsonNode adapterProperties = mapper.createObjectNode();

		if (adapterPropertiesFile.exists()) {
			adapterProperties = mapper.readTree(adapterPropertiesFile);
		} else {
			logger.warn("Properties file properties.json for the adapter "+adapterName+" is not found in the path "
					+adpatersConfigPathPrefix + ". UI will not pre-fill any property values for this adapter.");
		}
		
		return adapterProperties;
	}
	
	/**
	 * Uses a reachable broker as it is, or starts one first. In both cases it then makes sure
	 * SampleOutputTopic exists, throwing an error that names the manual create command if it
	 * cannot.
	 */
	public ObjectNode getDemoKafkaTargetProperties(AuthToken token) throws Exception {
		ObjectMapper mapper = ObjectMapperFactory.getInstance();
		ObjectNode properties = mapper.createObjectNode();
		if (isKafkaInstalled()) {
			properties.put("Topic", "SampleOutputTopic");
			properties.put("brokerAddress", getKafkaLocation()+ ":9092");
		} else {
			if (startKafkaForDemo()) {
				properties.put("Topic", "SampleOutputTopic");
				properties.put("brokerAddress", getKafkaLocation() + ":9092");
			} else {
				throw new Exception("Could not Start Kafka: Please start Kafka manually and reload this page.");
			}
		}
		if (!createKafkaTopic("SampleOutputTopic")) {
			throw new Exception("Could not Create Kafka Topic: Please run the code manually <code>" + getCreateTopicCommand("SampleOutputTopic") + "</code>");
		}
		return properties;
	}
	
	/**
	 * Runs the create-topic script and waits up to 15 seconds, force-killing it on timeout.
	 * Success is judged only by its standard output: text containing "already exists" or "Created
	 * topic" gives true, as does a topic that was already there. Anything else, including a
	 * missing Kafka directory, gives false.
	 */
	public boolean createKafkaTopic(String topic) throws Exception {
		String cmd = getCreateTopicCommand(topic);
		if (cmd == null)
			return false;
		Process process = Runtime.getRuntime().exec(cmd, null);
		Boolean exitSafely = process.waitFor(15L, TimeUnit.SECONDS);
		if (exitSafely == false)
			process.destroyForcibly();
		// Output is read only after the wait or kill, so a killed process yields whatever it
		// printed before it stopped.
		StringBuffer outputStringBuffer = new StringBuffer();
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String s = null;
		while ((s = stdInput.readLine()) != null) {
			outputStringBuffer.append(s);
		}
		String processOutput = outputStringBuffer.toString();
		if (processOutput.contains("already exists") ||
			processOutput.contains("Created topic")) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns null when neither Kafka directory exists under the working directory, and
	 * createKafkaTopic then returns false.
	 */
	private String getCreateTopicCommand(String topic) {
		String dirName = System.getProperty("user.dir");

		String KafkaProdPath = dirName + File.separator + "Kafka";
		String KafkaDevPath = dirName + File.separator + "kafka_2.12-0.11.0.1";
		String cmd = null;
		
		// detect OS to run batch file
		String OS = System.getProperty("os.name");
		Boolean isWindows = OS.startsWith("Windows");

		if (new File(KafkaProdPath).exists()) {
			if(isWindows)
				cmd = dirName + File.separator + "Kafka" + File.separator + "bin" +File.separator+ "windows" +File.separator + "kafka-topics.bat --create --zookeeper "+getKafkaLocation()+":2181 --replication-factor 1 --partitions 1 --topic " + topic;
			else
				cmd = dirName + File.separator + "Kafka" + File.separator + "bin" + File.separator + "kafka-topics.sh --create --zookeeper "+getKafkaLocation()+":2181 --replication-factor 1 --partitions 1 --topic " + topic;
		} else if (new File(KafkaDevPath).exists()) {
			if(isWindows)
				cmd = dirName + File.separator + "kafka_2.12-0.11.0.1" + File.separator + "bin" +File.separator + "windows" + File.separator + "kafka-topics.bat --create --zookeeper "+getKafkaLocation()+":2181 --replication-factor 1 --partitions 1 --topic " + topic;
			else
				cmd = dirName + File.separator + "kafka_2.12-0.11.0.1" + File.separator + "bin" + File.separator + "kafka-topics.sh --create --zookeeper "+getKafkaLocation()+":2181 --replication-factor 1 --partitions 1 --topic " + topic;
		}
		return cmd;
	}
	
	/**
	 * Treats Kafka as available if a TCP connection to port 9092 opens. The socket is closed at
	 * once, and any IOException, such as a refused connection or an unknown host, gives false.
	 */
	public boolean isKafkaInstalled() {
		String kafkaAddress = getKafkaLocation(); // On SaaS, the kafka is
															// running on different VM
		try {
			Socket kafkaSocket = new Socket(kafkaAddress, 9092);
			kafkaSocket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Chooses install_kafka when a "Kafka" directory exists under the working directory and
	 * install_kafka_dev otherwise. It picks .bat on Windows and .sh elsewhere, and passes the
	 * working directory as the script's argument.
	 */
	private String getKafkaExecutablePath() {
		String dirName = System.getProperty("user.dir");
		String KafkaPath = dirName + File.separator + "Kafka";
		String cmd = null;

		// detect OS to run batch file
		String OS = System.getProperty("os.name");
		String extension = OS.startsWith("Windows") ? "bat" : "sh";

		if (new File(KafkaPath).exists()) {
			cmd = dirName + File.separator + "bin" + File.separator + "install_kafka." + extension + " " + dirName;
		} else {
			cmd = dirName + File.separator + "bin" + File.separator + "install_kafka_dev." + extension + " " + dirName;
		}

		return cmd;
	}
	
	private boolean startKafkaForDemo() throws IOException, InterruptedException {
		return startKafkaForDemo(true);
	}

	/**
	 * Each attempt waits up to 15 seconds for the script, then polls port 9092 once a second for
	 * up to 15 seconds. On failure it kills the script and retries once with firstTry false, so at
	 * most two attempts are made, about a minute in the worst case.
	 */
	private boolean startKafkaForDemo(Boolean firstTry) throws IOException, InterruptedException {
		String cmd = getKafkaExecutablePath();
		Process process = Runtime.getRuntime().exec(cmd, null);
		process.waitFor(15L, TimeUnit.SECONDS);
		
		for (int i = 0; i < 15; i++) {
			if (isKafkaInstalled())
				return true;
			Thread.sleep(1000);
		}
		process.destroyForcibly();
		if (firstTry)
			return startKafkaForDemo(false);
		return false;
	}
	
	/**
	 * Returns true only if the sample query on the customer table in the webaction database
	 * succeeds. A running server without that table therefore counts as not installed, as does any
	 * SQLException.
	 */
	public boolean isPostgresInstalled() {
		String url = "jdbc:postgresql://" + getPgLocation() + ":5432/webaction?stringtype=unspecified";
		try (Connection tarCon = DriverManager.getConnection(url, "taldadex", "<db-password>");
				Statement st = tarCon.createStatement()) {
			st.executeQuery("select max(c_custkey), min(c_custkey), count(1) from customer");
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * "TRUE" or "true" in isSaaS selects the SaaS address; any other value, or none, gives
	 * localhost.
	 */
	public String getKafkaLocation() {		
		String kafkaAddress = "localhost";
		String isSaaS = System.getProperty("taldadex.node.isSaaS");
		if (isSaaS != null && isSaaS.equalsIgnoreCase("true")) {
			kafkaAddress = kafkaAddressOnSaaS;
		}
		return kafkaAddress;			
	}
	
	public String getPgLocation() {	
		String pgAddress = "localhost";
		String isSaaS = System.getProperty("taldadex.node.isSaaS");
		if (isSaaS != null && isSaaS.equalsIgnoreCase("true")) {
			pgAddress = pgAddressOnSaaS;
		}
		return pgAddress;			
	}
		
	public static void main(String args[]) throws Exception {
		DemoApplicationsHelper dah = new DemoApplicationsHelper();
		System.out.println(dah.getAdapterProperties(null, "snowflakewriter"));
	}
	
}
