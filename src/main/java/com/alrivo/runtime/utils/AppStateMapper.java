/*
 * Maps a status name to a final state label: only the CRASH status name maps to "TERMINATED", and
 * any other input returns null.
 */
package com.alrivo.runtime.utils;

import com.alrivo.runtime.meta.MetaInfo;

import java.util.HashMap;

public class AppStateMapper {

	@SuppressWarnings("serial")
	private final static HashMap<String, String> mappedFinalStates = new HashMap<String, String>() {{
			put(MetaInfo.StatusInfo.Status.CRASH.name(), "TERMINATED");
	    }};
    	   
	public static String getMappedFinalState(String state) {
		return mappedFinalStates.get(state);
	}

}
