/*
 * Checked exception that carries only a message for monitoring server failures.
 */
package com.alrivo.runtime.monitor;

public class MonitoringServerException extends Exception{

	public MonitoringServerException(String s){
		super(s);
	}

}
