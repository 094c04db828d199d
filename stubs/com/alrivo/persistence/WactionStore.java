package com.alrivo.persistence;

import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.meta.MetaInfo;

/**
 * Stands in for the query engine's WAction store component, which this build does not hold: the
 * type that the metering task and the store interfaces name. No flow deploys one here.
 */
public abstract class WactionStore extends FlowComponent {

	protected WactionStore(BaseServer srv, MetaInfo.WActionStore storeInfo) {
		super(srv, storeInfo);
	}
}
