/*
 * Bundles an adapter type name, an optional version and a property list so they can be read back
 * through getters, with no validation.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.runtime.Property;

import java.util.List;

/** 
 * Class that encompasses all the properties required to create a new adapter.
 */
public class AdapterDescription
{
	private final String adapterTypeName;
	private final String version;
	private final List<Property> props;

	public AdapterDescription(String adapterTypeName, List<Property> props){
		// Passes a null version, so getVersion returns null whenever the two-argument form is
		// used.
		this(adapterTypeName, null, props);
	}

	public AdapterDescription(String adapterTypeName, String version, List<Property> props){
		this.adapterTypeName = adapterTypeName;
		this.version = version;
		this.props = props;
	}

	public String getAdapterTypeName()
	{
		return adapterTypeName;
	}

	public String getVersion()
	{
		return version;
	}

	public List<Property> getProps()
	{
		return props;
	}

}
