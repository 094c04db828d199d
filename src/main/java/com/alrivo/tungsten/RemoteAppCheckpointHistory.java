/*
 * Remote call that reads one application's checkpoint history rows from the StatusDataStore of
 * whichever node runs it and returns them to the caller.
 */
package com.alrivo.tungsten;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.uuid.UUID;

import java.util.List;

public class RemoteAppCheckpointHistory implements RemoteCall<List<AppCheckpointHistory>> {
	private static final long serialVersionUID = 8311149978152363410L;
	/**
	 * Fixed at construction and travels with the call to the node that runs it.
	 */
	private UUID applicationUUID = null;

	public RemoteAppCheckpointHistory(UUID applicationUUID) {
		this.applicationUUID = applicationUUID;
	}

	@Override
	public List<AppCheckpointHistory> call() throws Exception {
		List<AppCheckpointHistory> appCheckpointHistoryRows = StatusDataStore.getInstance().getAppCheckpointHistory(applicationUUID);
		return appCheckpointHistoryRows;
	}
}
