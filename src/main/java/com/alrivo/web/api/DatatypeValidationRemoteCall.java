/*
 * Packages a method name and arguments so that DatatypeValidationAPI can be run through a supplied
 * class loader. call loads that class by name, creates an instance, invokes the matching method
 * and returns its column metadata map.
 */
package com.alrivo.web.api;

import com.alrivo.utility.ColumnInfo;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/***
 * Serializable call that invokes a DatatypeValidationAPI method by name.
 * **/
public class DatatypeValidationRemoteCall implements Serializable {

	/**
	 * A time-based id is created for each instance at construction and exposed through
	 * getSequenceID.
	 */
	private UUID sequenceID = UUID.genCurTimeUUID();

	public String agentName = null;

	public String functionName = null;

	public Object[] args = null;

	public Object member = null;

	public DatatypeValidationRemoteCall(Object member, String agentName, String functionName, Object[] args) {
		super();
		this.agentName = agentName;
		this.functionName = functionName;
		this.args = args;
		this.member = member;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, List<ColumnInfo>> call(ClassLoader classLoader)
			throws IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException {
		// The class resolved by the supplied loader must be castable to the DatatypeValidationAPI
		// type seen by this class, or the cast throws ClassCastException.
		Class dataValidationClass = classLoader.loadClass("com.alrivo.web.api.DatatypeValidationAPI");
		DatatypeValidationAPI datatypeValidationAPI = (DatatypeValidationAPI) dataValidationClass.newInstance();
		Method[] allMethods = dataValidationClass.getDeclaredMethods();
		HashMap<String, List<ColumnInfo>> srcMetaData = new HashMap<>();
		for (Method method : allMethods) {
			// Every declared method whose name matches, ignoring case, is invoked, and the last
			// result wins. With no match, the empty map is returned.
			if (method.getName().equalsIgnoreCase(functionName)) {
				srcMetaData = (HashMap<String, List<ColumnInfo>>) method.invoke(datatypeValidationAPI, args);

			}
		}
		return srcMetaData;

	}

	public UUID getSequenceID() {
		return sequenceID;
	}

}
