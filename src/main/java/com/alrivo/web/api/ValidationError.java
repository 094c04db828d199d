/*
 * Serializable record of one validation problem between a source and a target component; both
 * names are fixed at construction, while each side's table and column and the message are optional
 * and set afterwards through setters.
 */
package com.alrivo.web.api;

import java.io.Serializable;

public class ValidationError implements Serializable {
	
	public String srcComponentName;
	
	public String srcTable;
	
	public String srcCol;
	
	public String tarComponentName;
	
	public String tarTable;
	
	public String tarCol;
	
	public String message;
	


	public ValidationError (String srcName, String tarName) {

		this.srcComponentName = srcName;
		this.tarComponentName = tarName;

	}
	
	public void setSrcTable (String srcTable) {

		this.srcTable = srcTable;

	}
	
	public void setSrcCol (String srcCol) {

		this.srcCol = srcCol;

	}
	
	public void setTarTable (String tarTable) {

		this.tarTable = tarTable;

	}
	
	public void setTarCol (String tarCol) {

		this.tarCol = tarCol;

	}
	
	public void setMessage (String message) {

		this.message = message;

	}
	
	
	

}
