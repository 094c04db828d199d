package com.alrivo.kafka;

import java.util.Map;

/**
 * What the Kafka client module of one client version offers the server.
 */
public interface KafkaUtilsIntf {

	/**
	 * Bytes on disk of each topic of the cluster reached through the comma-separated brokers.
	 */
	Map<String, Long> getDiskUsage(String brokers) throws KafkaException;
}
