/*
 * Holds a metadata object's namespace, entity type and name. The private constructor means
 * instances come only from parsing a dotted "namespace.type.name" string or from copying a
 * MetaObject's fields. toString joins the three parts back with dots.
 */
package com.alrivo.web.api;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;

import java.text.MessageFormat;

public class MetaObjectIdentity {
	private String namespace;
	private EntityType type;
	private String name;
	
	private MetaObjectIdentity(String namespace, EntityType type, String name) {
		this.namespace = namespace;
		this.type = type;
		this.name = name;
	}
	
	public String getNamespace() {
		return namespace;
	}
	
	public EntityType getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public static MetaObjectIdentity parse(String fullId) throws MetaDataRepositoryException {
		// split drops trailing empty strings, so "a.b." gives two parts and is rejected. "a.b.c.d"
		// is also rejected, which means no part may contain a dot.
		String[] idParts = fullId.split("\\.");
		if (idParts.length != 3) {
			throw new MetaDataRepositoryException("Expected full metaObjectId but received " + fullId);
		}
		
		// valueOf needs an exact match of an EntityType constant name and throws
		// IllegalArgumentException otherwise, not MetaDataRepositoryException.
		return new MetaObjectIdentity(idParts[0], EntityType.valueOf(idParts[1]), idParts[2]);
	}
	
	public static MetaObjectIdentity parse(MetaInfo.MetaObject metaObject) {
		return new MetaObjectIdentity(metaObject.nsName, metaObject.type, metaObject.name);
	}
	
	@Override
    public String toString() {
        return MessageFormat.format("{0}.{1}.{2}", namespace, type.toString(), name);
    }
}
