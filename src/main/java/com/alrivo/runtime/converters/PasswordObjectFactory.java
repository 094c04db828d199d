/*
 * Flexjson factory that rebuilds a PasswordPlatform from a decoded JSON map by copying its
 * encrypted and plain entries. A non-map value yields null, and missing entries leave those fields
 * null.
 */
package com.alrivo.runtime.converters;

import com.alrivo.security.PasswordPlatform;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;
import java.util.Map;

public class PasswordObjectFactory implements ObjectFactory {

	@Override
	public Object instantiate(ObjectBinder context, Object value,
			Type targetType, Class targetClass) {
		PasswordPlatform pass = null;
		if(value instanceof Map){
			Map valMap = (Map)value;
			pass = new PasswordPlatform();
			pass.encrypted = (String)valMap.get("encrypted");
			pass.plain = (String)valMap.get("plain");
		}
		return pass;
	}

}
