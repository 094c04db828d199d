package com.alrivo.persistence;

import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Subscriber;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the query engine's WAction store component, which this build does not hold: the
 * type that the metering task and the store interfaces name. An application's exception store is
 * one; it holds the events it is handed, in order, and nothing queries them.
 */
public class WactionStore extends FlowComponent implements Subscriber {

	public final List<Object> wactions = new CopyOnWriteArrayList<Object>();

	public WactionStore(BaseServer srv, MetaInfo.WActionStore storeInfo) {
		super(srv, storeInfo);
	}

	@Override
	public void receive(int linkID, ITaskEvent event) {
		for (WAEvent e : event.batch()) {
			wactions.add(e.data);
		}
	}
}
