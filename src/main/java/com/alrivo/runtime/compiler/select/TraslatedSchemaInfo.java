/*
 * Abstract base supplying the expected type UUID for a translated schema.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.uuid.UUID;

public abstract class TraslatedSchemaInfo {

	public abstract UUID expectedTypeID();

	public abstract String toString();

}
