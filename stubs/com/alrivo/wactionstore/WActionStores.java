package com.alrivo.wactionstore;

import org.elasticsearch.client.Client;

/**
 * Stands in for the query engine's registry of WAction store backends, which this build does not
 * hold: there is no Elasticsearch instance behind any store here.
 */
public final class WActionStores {

	public interface ElasticsearchInstance {
		Client getClient();
	}

	private WActionStores() {
	}

	public static ElasticsearchInstance getAnyElasticsearchInstance() {
		throw new IllegalStateException("No Elasticsearch WAction store runs in this build: it belongs to the query engine");
	}
}
