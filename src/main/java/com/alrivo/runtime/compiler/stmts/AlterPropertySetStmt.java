/*
 * Describes a change to a named property set: adding or updating properties, or removing keys. The
 * operation is kept as a plain string, and execute passes the object to the compiler's
 * compileAlterPropertySetStmt.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Property;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AlterPropertySetStmt extends Stmt
{

	private String propertySetName;
	private List<Property> props;
	private String operation;
	private List<String> listOfKeys;

	/**
	 * REMOVE.name() is the only value the code here writes into operation; the string form of the
	 * other constructor is not checked against these names.
	 */
	public enum CRUDOperation{
		ADD,
		UPDATE,
		REMOVE
	}
	
	/**
	 * props is set and listOfKeys stays null, whatever operation string the caller passes.
	 */
	public AlterPropertySetStmt(String operation, String propertySetName, List<Property> props) {
		this.operation = operation;
		this.propertySetName = propertySetName;
		this.props = props;
	}
	
	/**
	 * Key-removal form: operation is always "REMOVE", listOfKeys holds the keys, and props stays
	 * null.
	 */
	public AlterPropertySetStmt(String propertySetName, List<String> listOfKeys) {
		this.operation = CRUDOperation.REMOVE.name();
		this.propertySetName = propertySetName;
		this.listOfKeys = listOfKeys;
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException
	{
		return c.compileAlterPropertySetStmt(this);
	}
	
	public String getPropertySetName() {
		return propertySetName;
	}
	
	public List<Property> getProps() {
		return props;
	}
	
	public String getOperation() {
		return operation;
	}
	
	public List<String> getListOfKeys() {
		return listOfKeys;
	}
	
}
