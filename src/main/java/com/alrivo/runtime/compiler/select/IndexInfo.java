/*
 * Abstract index description that returns the field names for an index number and the index
 * positions for a set of field names. It also holds an optional key field, which stays null until
 * setKeyField is called.
 */
package com.alrivo.runtime.compiler.select;

import java.util.List;
import java.util.Set;

public abstract class IndexInfo {

	public abstract String toString();

	public abstract List<String> indexFieldList(int i);

	public abstract List<Integer> getListOfIndexesForFields(Set<String> vars);
	
	private String keyField = null;

    public void setKeyField(String field) {
        keyField = field;
        
    }
    
    public String getKeyField() {
        return keyField;
    }
}
