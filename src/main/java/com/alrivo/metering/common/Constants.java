package com.alrivo.metering.common;

import com.alrivo.metering.tasks.TaskSchedule;
import com.alrivo.uuid.UUID;

public class Constants {
    public static final String MeteringPersistenceUnitName = "metering-data-store";

    public static final String SignatureText = "~Streaming Integration and Intelligence~";

    public static final String UsageUnit = "TaldadexUnits";

    public static final String Role_SaasAdmin = "Global:saasadmin";
    public static final String Role_Admin = "Global:admin";

    // Minimum version of Kafka we support - needed to query Broker version.
    public static final double Kafka_MinimumVersion = 2.1;

    // The default project so we can assign ids for items without any applications.
    public static final UUID ProjectId_DefaultProject = UUID.nilUUID();
    // The required rate ID for StreamShift usage.
    public static final int SmaRate_TierId = 1;
    // The default/orphan value for cycle / consumption without any app associations.
    public static final long BillingId_OrphanCycles = -1;
    // The adapter id for unknown adapters.
    public static final int AdapterId_UnknownAdapter = 9999;

    /**
     * Well-known adapter names used by metering.
     */
    public static final String AdapterName_ApacheKafka = "ApacheKafkaCluster";
    public static final String AdapterName_ElasticSearch = "ElasticsearchCluster";
    public static final String AdapterName_SmsMigrationReader = "SmsMigrationReader";
    public static final String AdapterName_SmsMigrationWriter = "SmsMigrationWriter";
    public static final String AdapterName_SmsReplicationReader = "SmsReplicationReader";
    public static final String AdapterName_SmsReplicationWriter = "SmsReplicationWriter";
    public static final String AdapterName_UnknownAdapter = "UnknownAdapter";

    // Property key for the metering rate type.
    public static final String PropertyKey_RateConfigured = "MeteringRateConfigured";

    // Property keys for Kafka brokers, broker version and client version.
    public static final String PropertyKey_KafkaBrokers = "KafkaBrokers";
    /**
     * These are the keys under which Kafka version details are stored in item properties.
     */
    public static final String PropertyKey_KafkaBrokerVersion = "KafkaBrokerVersion";
    public static final String PropertyKey_KafkaClientVersion = "KafkaClientVersion";

    /**
     * Names of Taldadex system parameters (hosted on SCS node).
     */
    public static final String ParamName_MeteringMode = "taldadex.cluster.UsageBasedMetering";
    /**
     * Read with System.getProperty on the local node, so each must be set as a JVM system property
     * there.
     */
    public static final String ParamName_SaasDeployment = "taldadex.node.isSaaS";
    public static final String ParamName_SmsUi = "taldadex.node.ui.defaultUIRoute";
    public static final String ParamName_SmsRate = "taldadex.cluster.sms.rate";
    public static final String ParamName_AdapterRates = "taldadex.cluster.adapter.rates";

    /**
     * Special values used by the metering system parameter.
     */
    public static final String ParamValue_Metering_Demo = "_demo_";
    /**
     * Matched case-insensitively against ParamName_MeteringMode; any other value means normal
     * metering.
     */
    public static final String ParamValue_Metering_Disabled = "_none_";
    /**
     * Matched case-insensitively against ParamName_SmsUi.
     */
    public static final String ParamValue_SmsUi_Enabled = "smsui";
    public static final String ParamValue_True = "true";

    /**
     * Default frequency of the various polling intervals.
     */
    public static TaskSchedule Schedule_ConsumptionCycle = TaskSchedule.EveryMinute;
    public static TaskSchedule Schedule_MeteringCycle = TaskSchedule.Hourly;
    public static TaskSchedule Schedule_BillingCycle = TaskSchedule.Monthly;
}
