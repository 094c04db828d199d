/*
 * Feature-name constants whose string values are what the license feature lists store and what
 * isValidFeature compares against. Most values equal their field names, but DASHBOARDS holds
 * DASH_BOARD and EVENTTABLE holds EVENT_TABLE, so callers must pass the values, not the field
 * names. The values also serve as switch labels in verifyNoApplicationsUseFeature, so they must
 * remain distinct compile-time constants.
 */
package com.alrivo.runtime.segmentation;

public class TaldadexFeatures {

	
	// OPERATOR features
	public static final String PERSISTENTSTREAMS = "PERSISTENTSTREAMS";
	public static final String PARTITIONEDSTREAMS = "PARTITIONEDSTREAMS";
	public static final String WINDOWS = "WINDOWS";
	public static final String PARTITIONEDWINDOWS = "PARTITIONEDWINDOWS";
	public static final String ROUTER_COMP = "ROUTER_COMP";
	public static final String CACHE_COMP = "CACHE_COMP";
	public static final String EXTERNAL_CACHE = "EXTERNAL_CACHE";
	public static final String WACTION_STORE = "WACTION_STORE";
	public static final String OPENPROCESSOR = "OPENPROCESSOR";
	public static final String FLM = "FLM";
	public static final String MLFUNCTIONS = "MLFUNCTIONS";
	public static final String DATAVALIDATION = "DATAVALIDATION";

	// LAYER features
	public static final String DASHBOARDS = "DASH_BOARD";
	public static final String APPLICATIONGROUPS = "APPLICATIONGROUPS";
	public static final String ALERTMANAGER = "ALERTMANAGER";
	public static final String MON_TIMESERIES_REPORT = "MON_TIMESERIES_REPORT";
	public static final String LEE_REPORT = "LEE_REPORT";
	public static final String EXCEPTION_STORE = "EXCEPTION_STORE";

	// ADAPTER features
	public static final String BIDIRECTIONAL  = "BIDIRECTIONAL";

    // OTHER features
	public static final String METADATAMANAGER = "METADATAMANAGER";
	public static final String RESTAPIFUNCTIONS = "RESTAPIFUNCTIONS";

	// CACHE features
	public static final String EVENTTABLE  = "EVENT_TABLE";
}
