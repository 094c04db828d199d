/*
 * Measures how much disk each registered PersistentStream uses in the internal Kafka cluster.
 * getConsumptions loads the PersistentStream components from MeteringDb, asks getDiskUsage for a
 * topic-name-to-bytes map, and adds the sizes of each stream's data topic and its checkpoint
 * topic. getDiskUsage reads the broker list and client version from stored properties, then loads
 * a version-specific Kafka utility class and runs it under that class's own class loader.
 */
package com.alrivo.metering.trackers;

import com.alrivo.classloading.ModuleClassLoader;
import com.alrivo.kafka.KafkaException;
import com.alrivo.kafka.KafkaUtilsIntf;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.Component;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.metering.persistence.dao.PropertyValue;
import com.alrivo.runtime.KafkaStreamUtils;
import com.alrivo.runtime.monitor.MonitorModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApacheKafkaTracker extends ClusterTracker {
    /**
     * The logger is registered under the ClusterTracker class name, so messages show up under that
     * name.
     */
    private static final Logger logger = LogManager.getLogger(ClusterTracker.class);

    public ApacheKafkaTracker() {
        setComponentType(EnumTypes.ItemType.PersistentStream);
    }

    /**
     * Returns null when any of the three properties is missing; the broker version is only checked
     * for presence.
     */
    private Map<String,Long> getDiskUsage() throws KafkaException {
        ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
        try {
            MeteringDb meteringDb = MeteringDb.get();
            PropertyValue pvBrokers = meteringDb.findObject(PropertyValue.class, "KafkaBrokers");
            PropertyValue pvBrokerVersion = meteringDb.findObject(PropertyValue.class, "KafkaBrokerVersion");
            PropertyValue pvClientVersion = meteringDb.findObject(PropertyValue.class, "KafkaClientVersion");
            if(pvBrokers == null || pvBrokerVersion == null || pvClientVersion == null) {
                return null;
            }
            // Kept as 2.1 when the stored client version cannot be parsed, since the parse error
            // is swallowed.
            double version = 2.1; // default version
            try {
                version = Double.parseDouble(pvClientVersion.value);
            }catch(Exception e) {}

            KafkaUtilsIntf kafkaUtils = KafkaStreamUtils.loadKafkaUtilsClass(version);
            // The cast requires the utility class to come from a ModuleClassLoader; a
            // ClassCastException propagates to getConsumptions, which logs it.
            ModuleClassLoader moduleLoader = (ModuleClassLoader) kafkaUtils.getClass().getClassLoader();
            // Code inside the utility class that resolves classes through the thread context
            // loader then sees the module's classes.
            Thread.currentThread().setContextClassLoader(moduleLoader);
            return kafkaUtils.getDiskUsage(pvBrokers.value);
        }finally {
            // Runs on every exit path, including the early null return and exceptions, so the
            // calling thread always gets its original loader back.
            Thread.currentThread().setContextClassLoader(savedLoader);
        }
    }

    @Override
    public synchronized List<ConsumptionSnapshot> getConsumptions() {
        List<ConsumptionSnapshot> consumptions = new ArrayList<>();
        try {
            List<Component> streams = MeteringDb.get().getComponentsOfType(getComponentType());
            if (streams == null || streams.size() <= 0) {
                return consumptions;
            }
            Map<String,Long> topicSizes = getDiskUsage();
            if(topicSizes == null) {
                return consumptions;
            }
            for (Component stream : streams) {
                String topicName = KafkaStreamUtils.makeSafeKafkaTopicName(stream.componentName);
                String chkptTopicName = KafkaStreamUtils.getCheckpointTopicName(topicName);
                // E.g. a data topic of 1,000 bytes with no checkpoint topic gives 1,000 plus one
                // warning; if both are missing the total stays 0.
                long bytes = 0l;

                Long size = topicSizes.get(topicName);
                if(size == null) {
                    logger.warn("Topic: {} for PersistentStream: {} not found in the internal Kafka cluster.", topicName, stream.componentName);
                }else {
                    bytes += size;
                }
        
                size = topicSizes.get(chkptTopicName);
                if(size == null) {
                    logger.warn("Topic: {} for PersistentStream: {} not found in the internal Kafka cluster.", chkptTopicName, stream.componentName);
                }else {
                    bytes += size;
                }

                // Streams with no measured bytes produce no snapshot.
                if (bytes > 0l) {
                    ConsumptionSnapshot consumption = new ConsumptionSnapshot(stream,
                            MonitorModel.KAFKA_SERVER_UUID, bytes);
                    consumptions.add(consumption);
                }
            }
        }catch(Exception e) {
            logger.error("Error retrieving consumptions from internal Kafka cluster", e);
        }
        return consumptions;
    }
}
