/*
 * A named string setting with the time it was last written; the two-argument constructor and
 * setValue both stamp updatedAt with the current millisecond clock.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class PropertyValue implements Serializable
{
	private static final long serialVersionUID = -2195615996367534937L;

	public String property;
	public String value;
	public long updatedAt;

    /**
     * Leaves both strings null and updatedAt at 0.
     */
    public PropertyValue()
    {
    }

    public PropertyValue(String property, String value)
    {
		this.property = property;
		this.value = value;
		this.updatedAt = System.currentTimeMillis();
	}
	
	public void setValue(String value)
	{
		this.value = value;
		this.updatedAt = System.currentTimeMillis();
    }

	@Override
	public String toString()
	{
		return "{ property: " + property +
			   ", value: " + value +
			   "updatedAt: " + updatedAt +
			   " }";
	}
}
