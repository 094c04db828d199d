package com.alrivo.runtime.monitor;

/**
 * Stands in for the query engine's monitoring applications (Global.MonitoringSourceApp and
 * MonitoringProcessApp), which this build does not hold: none is deployed, so there is none to
 * stop or to give.
 */
public final class MonitorApp {

	private MonitorApp() {
	}

	public static void stopAndUndeployMonitorApp() {
	}

	public static Object getMonitorApp() {
		throw new IllegalStateException("The monitoring applications belong to the query engine, which this build does not hold");
	}
}
