package com.alrivo.runtime.lee;

/**
 * Where the source time of a LEE entry comes from: the adapter cannot give one, it is the time the
 * event was observed at the source, or the entry marks an idle source.
 */
public enum BirthTimestampType {
	NotSupported,
	Observed,
	Idle
}
