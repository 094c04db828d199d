/*
 * Measures how much disk each registered WactionStore uses in the internal Elasticsearch cluster.
 * getConsumptions loads the WactionStore components from MeteringDb, reads the size of every index
 * through getDiskUsage, and matches each store to the index named after it.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.Component;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.runtime.monitor.MonitorModel;
import com.alrivo.wactionstore.WActionStores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.client.Client;

public class ElasticSearchTracker extends ClusterTracker {
    /**
     * The logger is registered under the ClusterTracker class name.
     */
    private static final Logger logger = LogManager.getLogger(ClusterTracker.class);

    public ElasticSearchTracker() {
        setComponentType(EnumTypes.ItemType.WactionStore);
    }

    private Map<String,Long> getDiskUsage() {
        // A client is opened for each call and closed after the stats are read. The client is
        // also closed when the stats request throws.
        Client client = WActionStores.getAnyElasticsearchInstance().getClient();
        Map<String,Long> indexSizes = new HashMap<>();
        try {
            Map<String,IndexStats> statsMap = client.admin().indices().prepareStats().get().getIndices();
            for(IndexStats stats: statsMap.values()) {
                // Keyed by index name, holding the total store size of the index's shards.
                indexSizes.put(stats.getIndex(), stats.getTotal().getStore().getSizeInBytes());
            }
        } finally {
            client.close();
        }
        return indexSizes;
    }

    @Override
    public synchronized List<ConsumptionSnapshot> getConsumptions() {
        List<ConsumptionSnapshot> consumptions = new ArrayList<>();
        try {
            List<Component> stores = MeteringDb.get().getComponentsOfType(getComponentType());
            if (stores == null || stores.size() <= 0) {
                return consumptions;
            }
            // Exceptions here, including a failure to obtain a client, are caught below and yield
            // an empty list.
            Map<String,Long> indexSizes = getDiskUsage();
            for (Component store : stores) {
                // Elasticsearch index names are lowercase, so a store named SalesStore is looked
                // up as salesstore.
                Long bytes = indexSizes.get(store.componentName.toLowerCase());
                if(bytes == null) {
                    bytes = 0l;
                    logger.warn("Index for WactionStore: {} not found in the internal ElasticSearch cluster", store.componentName);
                }
                // A missing index counts as 0 bytes, and zero-size stores produce no snapshot.
                if (bytes > 0) {
                    ConsumptionSnapshot consumption = new ConsumptionSnapshot(store, MonitorModel.ES_SERVER_UUID, bytes.longValue());
                    consumptions.add(consumption);
                }
            }
        }catch(Exception e) {
            logger.error("Error retrieving consumptions from internal ElasticSearch cluster", e);
        }

        return consumptions;
    }
}
