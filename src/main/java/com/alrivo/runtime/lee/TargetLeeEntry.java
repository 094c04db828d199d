/*
 * Tracks the lag seen at one target for markers arriving from a source, in seconds, computed as
 * the target timestamp minus the source marker's timestamp. For example, 12,500 ms against 10,000
 * ms gives 2.5. The constructor records the first sample and update adds further ones, while
 * getMonitorLeeEntry drains the samples collected so far into a report entry.
 */
package com.alrivo.runtime.lee;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class TargetLeeEntry implements Serializable {

	private static final long serialVersionUID = -8725183159024812757L;
	private UUID targetId;
	private long timeStamp;
	private SourceLeeEntry sourceLeeEntry;
	private BirthTimestampType btsType;
	private boolean isIdle;
	private LeeStatsEntry leeStats;

	public TargetLeeEntry(UUID uuid, long ts, SourceLeeEntry leeEntry, BirthTimestampType type, boolean idle) {
		targetId = uuid;
		timeStamp = ts;
		sourceLeeEntry = leeEntry;
		btsType = type;
		isIdle = idle;
		double lee = (timeStamp - sourceLeeEntry.getTimeStamp()) / 1000.0;
		leeStats = new LeeStatsEntry(lee);
	}

	/**
	 * Replaces the latest source marker and idle flag, and adds the new lag to the running
	 * statistics.
	 */
	public synchronized void update(long ts, SourceLeeEntry leeEntry, boolean idle) {
		timeStamp = ts;
		sourceLeeEntry = leeEntry;
		isIdle = idle;
		double lee = (timeStamp - sourceLeeEntry.getTimeStamp()) / 1000.0;
		leeStats.addEntry(lee);
	}

	/**
	 * Falls back to the UUID text when the lookup throws a repository exception or finds nothing.
	 */
	private String getMetaNameByUuid(UUID uuid) {
		MetaInfo.MetaObject metaInfo = null;
		try {
			metaInfo = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, 
					WASecurityManager.get().getTOKEN());
		} catch (MetaDataRepositoryException e) { }
		String metaName = ((metaInfo == null) ? uuid.toString() : metaInfo.getFullName());
		return metaName;
	}

	/**
	 * Returns null when no sample arrived since the previous call. Otherwise it returns a snapshot
	 * with cloned statistics and then resets them, so each returned entry covers only the samples
	 * since the last drain; the idle flag replaces the birth timestamp type with Idle.
	 */
	public synchronized MonitorLeeEntry getMonitorLeeEntry() {
		MonitorLeeEntry monLeeEntry = null;
		if (leeStats.getCount() != 0) {
			String source = getMetaNameByUuid(sourceLeeEntry.getSource());
			String target = getMetaNameByUuid(targetId);
			BirthTimestampType leeType = isIdle ? BirthTimestampType.Idle : btsType;
			monLeeEntry = new MonitorLeeEntry(source, target, leeStats.clone(), timeStamp, leeType);
			leeStats.reset();
		}
		return monLeeEntry;
	}

	public synchronized String toString() {
		BirthTimestampType leeType = isIdle ? BirthTimestampType.Idle : btsType;
		return "{ targetUuid: " + targetId + ", timeStamp: " + timeStamp + ", source: " + sourceLeeEntry.toString() + ", type: " + leeType.toString() + ", stats: " + leeStats.toString() + " }";
	}

}
