/*
 * Resolves indirect references in process property values: values starting with "$" become
 * property-variable or environment values, and values written as "[[vault.key]]" become vault
 * values. Both List<Property> and Map<String,Object> inputs are supported, and each overload
 * rewrites its input in place. Each public entry point sends every value through a single-value
 * resolver. The resolver splits an optional namespace prefix, queries the metadata repository or
 * the vault with the current security token, and returns replacement entries. Callers apply the
 * replacements only after they finish iterating.
 */
package com.alrivo.proc;

import com.alrivo.common.exc.MetadataUnavailableException;
import com.alrivo.exception.CompilationException;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MDClientOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.Property;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.runtime.meta.MetaInfo.PropertyVariable;
import com.alrivo.runtime.vault.VaultContents.VaultValueType;
import com.alrivo.runtime.vault.VaultHelper;
import com.alrivo.runtime.vault.VaultHelperFactory;
import com.alrivo.runtime.vault.VaultValue;
import com.alrivo.security.AlgorithmType;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordFactory;
import com.alrivo.security.PasswordFactoryGetter;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class BaseProcessUtility {
	private static final Logger logger = LogManager.getLogger(BaseProcessUtility.class);

	private static final String SEPARATOR = ".";

	/**
	 * Appended to a property name to form the companion key that records the resolved vault value
	 * type, e.g. "dbPass" gets "dbPass_VaultValueType".
	 */
	private static final String VAULT_VALUE_TYPE_SUFFIX = "_VaultValueType";

	/**
	 * A null list is ignored. Replaced properties are removed and their replacements appended at
	 * the end, so the list order can change.
	 */
	public static void replacePropertyVariableOrEnvVariable(List<Property> properties, String namespace) throws Exception {
		if(properties == null)
			return;

		List<Property> propertiesToRemove = new ArrayList<Property>();
		List<Property> propertiesToAdd = new ArrayList<Property>();
		for(Property property: properties){
			boolean isPassEncrypted = false;
			// A property's encrypted flag comes from a sibling named name + "_encrypted", e.g.
			// "pass" looks at "pass_encrypted". A String value is parsed as a boolean and a
			// Boolean is used directly. Other value types leave the flag false and the search
			// continues.
			for(Property property1: properties){
				if(!property1.name.equals(property.name + "_encrypted")) continue;
				if(property1.value instanceof String){
					isPassEncrypted = Boolean.parseBoolean((String)property1.value);
					break;
				} else if(property1.value instanceof Boolean){
					isPassEncrypted = (boolean)property1.value;
					break;
				}
			}
		
			Entry<String, Object> replacedEntry = replaceSinglePropertyVariableOrEnvVariable(property.name, property.value, namespace, isPassEncrypted);
			if(replacedEntry != null) {
				propertiesToRemove.add(property);
				propertiesToAdd.add(new Property(replacedEntry.getKey(), replacedEntry.getValue()));
			} 
		}
		// Changes are applied only after the loop, because altering a list while a for-each loop
		// walks it can throw ConcurrentModificationException.
		properties.removeAll(propertiesToRemove);
		properties.addAll(propertiesToAdd);
	}

	/**
	 * Returns null when the value is neither a String nor a Password whose text starts with "$".
	 * Otherwise the leading "$" is dropped, e.g. "$ns.dbPass" becomes "ns.dbPass". The name is
	 * tried as a property variable first and falls back to an environment lookup. A String value
	 * is trimmed before the "$" check, while Password text is checked untrimmed.
	 */
	public static Entry<String,Object> replaceSinglePropertyVariableOrEnvVariable(String key, Object value, String namespace, boolean isPassEncrypted) throws Exception {
		if(value instanceof String && value.toString().trim().startsWith("$")) {
			String propEnvKey = key;
			String propEnvValue = value.toString().trim().substring(1);
			//to check whether given string is a property variable
			boolean isPropertyVariable = checkIfItIsPropertyVariable(propEnvValue, namespace);
			if(isPropertyVariable) {
				return replacePropVariables(propEnvKey, propEnvValue, namespace, isPassEncrypted, value);
			} else {
				return replaceEnvVariables(propEnvKey, propEnvValue);
			}
		} else if(value instanceof com.alrivo.security.Password && ((com.alrivo.security.Password)value).getPlain().startsWith("$")) {
			Password p = (Password)value;
			String propEnvKey = key;
			String propEnvValue = p.getPlain().trim().substring(1);
			//to check whether given string is a property variable
			boolean isPropertyVariable = checkIfItIsPropertyVariable(propEnvValue, namespace);
			if(isPropertyVariable) {
				return replacePropVariables(propEnvKey, propEnvValue, namespace, isPassEncrypted, value);
			} else {
				return replaceEnvVariables(propEnvKey, propEnvValue);
			}
		}
		return null;
	}

	/**
	 * Text before the first dot overrides the given namespace, and the second segment becomes the
	 * name, e.g. "ns.dbPass" gives namespace "ns" and name "dbPass". A repository failure is only
	 * logged at debug level and counts as "not a property variable", so the caller then tries the
	 * environment.
	 */
	private static boolean checkIfItIsPropertyVariable(String name, String namespace) throws MetadataUnavailableException {
		if(name != null && !name.trim().isEmpty()) {
			if(name.contains(SEPARATOR)) {
				String[] splitKeys = name.split("\\" + SEPARATOR);
				namespace = splitKeys[0];
			}
			name = getPropEnvKeyWithoutNameSpace(name);
		}

		MetaInfo.PropertyVariable propSet_from_mdr = null;
		try {
			propSet_from_mdr = (PropertyVariable)MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.PROPERTYVARIABLE, namespace, name, null,
					WASecurityManager.get().getTOKEN());
		} catch (MetaDataRepositoryException e) {
			String finalName = name;
			logger.debug("The prop variable variable {} is not found. Reason - {}", () -> finalName, () -> e.getMessage());
		}

		return (propSet_from_mdr != null);
	}

	/**
	 * Uses the same namespace split as checkIfItIsPropertyVariable. Here a repository failure is
	 * rethrown as a plain Exception instead of being swallowed.
	 */
	private static Entry<String,Object> replacePropVariables(String key, String value, String namespace, boolean isPassEncrypted, Object valueObj) throws Exception {

		if(value!=null && !value.trim().isEmpty()) {
			if(value.contains(SEPARATOR)) {
				String[] splitKeys = value.split("\\" + SEPARATOR);
				namespace=splitKeys[0];
			}
			value = getPropEnvKeyWithoutNameSpace(value);
		}

		MetaInfo.PropertyVariable propSet_from_mdr = null;
		try {
			propSet_from_mdr = (PropertyVariable)MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.PROPERTYVARIABLE, namespace, value, null,
					WASecurityManager.get().getTOKEN()) ;
		} catch (MetaDataRepositoryException e) {
			throw new Exception("The prop variable variable you are looking for is not set...Please"
					+ " set and use" + e.getMessage());
		}

		// The value is looked up first under the bare name, then under "namespace.name".
		Map<String,Object> prop_from_mdr = propSet_from_mdr.getProperties();
		Object obj = prop_from_mdr.get(value);
		if(obj == null) {
			obj = prop_from_mdr.get(namespace + SEPARATOR + value);
		}

		// String values are stored encrypted and are decrypted with the salt from the property
		// variable's own security info. Non-String values, including a null lookup result, are
		// returned unchanged.
		if(obj instanceof String) {
			SecurityInfo sInfo = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(propSet_from_mdr.getUuid(), null);
			String propVariableText = PasswordHelper.getDecrypted((String)obj, sInfo.getSalt());

			// Password targets get a fresh Password object. If the "_encrypted" flag is set, the
			// text is decrypted once more. Failing that, the legacy algorithm with a fixed salt is
			// tried, and if both fail the text is kept as is.
			if(valueObj instanceof com.alrivo.security.Password) {
				if(!isPassEncrypted){
					PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
					com.alrivo.security.Password pwd = passwordFactory.getPasswordObject();
					pwd.setPlain(propVariableText);
					return new AbstractMap.SimpleEntry<String, Object>(key,pwd);
				} else {
					PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
					com.alrivo.security.Password pwd = passwordFactory.getPasswordObject();
					try{
						pwd.setPlain(WASecurityManager.decrypt(propVariableText,null));
						return new AbstractMap.SimpleEntry<String, Object>(key,pwd);
					}catch(Exception e){
						try{
							UUID OLD_ENCRYPTION_SALT = new UUID("00000000-0000-0000-0000-000000000000");
							pwd.setPlain(PasswordHelper.getDecrypted(propVariableText, OLD_ENCRYPTION_SALT.toEightBytes(),AlgorithmType.PBEWithMD5AndDES));
							return new AbstractMap.SimpleEntry<String, Object>(key,pwd);
						}catch(Exception e1){
							//neither decryption worked, so the text is used as is
							pwd.setPlain(propVariableText);
							return new AbstractMap.SimpleEntry<String, Object>(key,pwd);
						}
					}
				}
			} else {
				return new AbstractMap.SimpleEntry<String, Object>(key,propVariableText);
			}
		} else {
			return new AbstractMap.SimpleEntry<String, Object>(key,obj);
		}
	}

	/**
	 * The shown callers pass the text after "$" as a String. A "NAME:default" form supplies a
	 * fallback, e.g. "DB_HOST:localhost" looks up DB_HOST and returns "localhost" if it is unset.
	 * A default that itself starts with "$" is discarded. Blank text returns null, and an
	 * unresolved name with no default throws.
	 */
	private static Entry<String,Object> replaceEnvVariables(String key, Object valueObj) throws MetaDataRepositoryException {
		String value = null;

		if(valueObj instanceof String) {
			value = (String)valueObj;
		} else if(valueObj instanceof com.alrivo.security.Password) {
			value = ((com.alrivo.security.Password)valueObj).getPlain();
		}

		if(value!=null && !value.trim().isEmpty()) {
			String defaultvalue = null;
			if(value.contains(":")) {
				String[] splitKeys = value.split(":");
				value = splitKeys[0];
				defaultvalue = splitKeys[1];
				if(defaultvalue.startsWith("$")) {
					defaultvalue = null;
				}
			}

			String propEnvValue; 
			// On a client member, the lookup runs remotely so the values come from the other
			// member's JVM, and the first result is used. Locally, a JVM system property takes
			// precedence over an environment variable of the same name.
			if(HazelcastSingleton.isClientMember()){
				Collection<Object> resultSet = MDClientOps.getINSTANCE().executeRemoteOperation(new GetEnvVariableOperation(value));
				propEnvValue = (String)resultSet.toArray()[0];
			}else{
				propEnvValue = System.getProperty(value);
				if(propEnvValue == null) {
					propEnvValue = System.getenv(value);
				}
			}
			if(propEnvValue != null) {
				if(valueObj instanceof com.alrivo.security.Password) {
					PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
					com.alrivo.security.Password pwd = passwordFactory.getPasswordObject();	
					pwd.setPlain(propEnvValue);
					return new AbstractMap.SimpleEntry<String, Object>(key,pwd);
				} else{
					return new AbstractMap.SimpleEntry<String, Object>(key,propEnvValue);  	
				}
			} else if(defaultvalue !=null){
				return new AbstractMap.SimpleEntry<String, Object>(key,defaultvalue);
			} else {
				throw new MetaDataRepositoryException("No object found with the name: "+ value + ". It could be a property variable or environment variable. Please create before using.");
			}
		} else {
			return null;
		}
	}

	/**
	 * Remote task that performs the same lookup on the member where it executes: system property
	 * first, then environment variable. It returns null if neither is set.
	 */
	public static class GetEnvVariableOperation implements RemoteCall<Object> {

		String value;
		public GetEnvVariableOperation(String value) {
			this.value = value;
		}

		@Override
		public Object call() throws Exception {
			String propEnvValue = System.getProperty(value);
			if(propEnvValue == null) {
				propEnvValue = System.getenv(value);
			}
			return propEnvValue;
		}

	}

	/**
	 * Each entry's namespace comes from its own key prefix, or from the map's "UUID" entry. The
	 * encrypted flag comes from the key + "_encrypted" entry. Replacements are gathered first and
	 * applied with replace() after the loop, so the map is never structurally changed while being
	 * iterated.
	 */
	public static void replacePropertyVariableOrEnvVariable(Map<String,Object> properties) throws Exception {

		Map<String,Object> objectsToReplace = new HashMap<String,Object>();

		for(Entry<String, Object> entry : properties.entrySet()) {
			String namespace = getNameSpaceForRetrievingPropertyVariable(entry.getKey(),properties);
			Object passEncryptedObj = properties.get(entry.getKey() + "_encrypted");
			boolean isPassEncrypted = false;
			if(passEncryptedObj != null){
				if(passEncryptedObj instanceof String){
					isPassEncrypted = Boolean.parseBoolean((String)passEncryptedObj);
				} else if(passEncryptedObj instanceof Boolean){
					isPassEncrypted = (boolean)passEncryptedObj;
				}
			}
			Entry<String, Object> objectToReplace = replaceSinglePropertyVariableOrEnvVariable(entry.getKey(), entry.getValue(), namespace, isPassEncrypted);
			if(objectToReplace != null) {
				objectsToReplace.put(entry.getKey(), objectToReplace.getValue());
			}
		}

		for(Entry<String,Object> entry : objectsToReplace.entrySet()) {
			properties.replace(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Returns a separate list holding the properties as they were before replacement, or null for
	 * null input. Each vault reference is replaced in the input list by its resolved value plus a
	 * "_VaultValueType" companion, both appended at the end.
	 */
	public static List<Property> replaceVaultValues(List<Property> properties, String namespace) throws MetaDataRepositoryException {
		if(properties == null) {
			return null;
		}
		
		// Original properties placed in the list to be returned.
		List<Property> originalProperties = new ArrayList<Property>();
		
		List<Property> changedProperties = new ArrayList<Property>();
		List<Property> newProperties = new ArrayList<Property>();

		for(Property property: properties){
			originalProperties.add(property);
			List<Entry<String, Object>> entries = replaceVaultValue(property.name, property.value, namespace);
			if(entries != null && !entries.isEmpty()) {
				changedProperties.add(property);
				for(Entry<String, Object> entry : entries) {
					newProperties.add(new Property(entry.getKey(), entry.getValue()));
				}
			} 
		}
		properties.removeAll(changedProperties);
		properties.addAll(newProperties);
		return originalProperties;
	}
	
	/**
	 * @return Returns an empty list, or two entries when the value is a vault reference:
	 * 			an associated entry with key as: key + VAULT_VALUE_TYPE_SUFFIX and value as: Value Type of corresponding Vault object,
	 * 			and the vault entry replaced with corresponding string, file path or password(String) in the input.
	 */
	public static List<Entry<String, Object>> replaceVaultValue(String key, Object value, String namespace) throws MetaDataRepositoryException {
		// Accepted forms are "[[vault.key]]", "[[ns.vault.key]]" and either of these with ",
		// Type". For example, "[[ns.creds.dbPass, 'FileContents']]" gives namespace "ns", vault
		// "creds", key "dbPass" and type FILE. Values not wrapped in "[[...]]" yield an empty
		// list.
		List<Entry<String, Object>> entriesToReplace = new ArrayList<>();
		
		boolean isPassword = false;
		
		String entryValue = null;
		if(value instanceof String) {
			entryValue = value.toString().trim(); 
		} else if(value instanceof Password) {
			isPassword = true;
			entryValue = ((Password)value).getPlain().trim();
		}

		if(null != entryValue && entryValue.startsWith("[[") && entryValue.endsWith("]]")) {
			// remove surrounding [[ ]]
			String trimmedEntryValue = entryValue.substring(2, entryValue.length() - 2);
			// [[ vault.key, FileContents]]
			String[] vaultAndValueType = trimmedEntryValue.split(",");
			VaultValueType specifiedValueType = null;
			// A type is read only when there is exactly one comma. Quotes are stripped,
			// "FileContents" matches FILE case-insensitively, and any other text must be an exact
			// VaultValueType constant name.
			if(vaultAndValueType.length == 2) {
				String valueTypeWithoutQuotes = vaultAndValueType[1].trim().replace("\"", "").replace("'", "");
				if("FileContents".equalsIgnoreCase(valueTypeWithoutQuotes)) {
					specifiedValueType = VaultValueType.FILE;
				} else {
					try {
						specifiedValueType = VaultValueType.valueOf(valueTypeWithoutQuotes);
					} catch (IllegalArgumentException e) {
						throw new CompilationException(valueTypeWithoutQuotes + " is not a valid ValueType.");
					}
				}
			} 


			// Two dotted parts use the caller's namespace and three parts carry their own. Any
			// other count is rejected.
			String[] vaultInfo = vaultAndValueType[0].trim().split("\\.");
			String vaultNamespace = null;
			String vaultName = null;
			String vaultKey = null;
			if(vaultInfo.length == 2) {
				vaultNamespace = namespace;
				vaultName = vaultInfo[0];
				vaultKey = vaultInfo[1];
			} else if(vaultInfo.length == 3) {
				vaultNamespace = vaultInfo[0];
				vaultName = vaultInfo[1];
				vaultKey = vaultInfo[2];
			} else {
				throw new CompilationException(trimmedEntryValue + " is not a valid vault entry.");
			}
			// Get Vault 
			// Fetch the value from Vault and replace the property value
			// If no value specified by user, check Vault entry's ValueType
			// If no value specified and vault entry's type is UNKNOWN, set the valueType to STRING
			// If both are specified, they need to be equal
			// If value for a key is not present in Vault, should throw Exception
			VaultHelper vaultHelper = VaultHelperFactory.getVaultHelper(vaultNamespace, vaultName, WASecurityManager.get().getTOKEN());
			VaultValue vaultValue = vaultHelper.getVaultValue(vaultKey, WASecurityManager.get().getTOKEN());
			if(vaultValue == null) {
				throw new MetaDataRepositoryException("Vault value with key " + trimmedEntryValue + " does not exist.");
			}
			// If the vault entry's type is UNKNOWN, the specified type is used, or STRING when
			// none is given. Otherwise the vault entry's type wins, and a differing specified type
			// is an error.
			if(vaultValue.valueType == VaultValueType.UNKNOWN) {
				if(specifiedValueType != null) {
					entriesToReplace.add(new AbstractMap.SimpleEntry<String, Object>(key + VAULT_VALUE_TYPE_SUFFIX, specifiedValueType.toString()));
				} else {
					entriesToReplace.add(new AbstractMap.SimpleEntry<String, Object>(key + VAULT_VALUE_TYPE_SUFFIX, VaultValueType.STRING.toString()));
				}
			} else {
				if(specifiedValueType != null) {
					if(specifiedValueType != vaultValue.valueType) {
						throw new CompilationException("Value Type: " + vaultValue.valueType + " does not match the Value Type of the Vault entry");
					}
				}
				// The associated vault entry value type property is added alongside the replaced value.
				entriesToReplace.add(new AbstractMap.SimpleEntry<String, Object>(key + VAULT_VALUE_TYPE_SUFFIX, vaultValue.valueType.toString()));
			}
			// A Password input is updated in place and returned under the same key, so the
			// caller's original object now holds the vault value.
			if(isPassword) {
				Password p = (Password)value;
				p.setPlain(vaultValue.value);
				entriesToReplace.add(new AbstractMap.SimpleEntry<String, Object>(key, p));
			} else {
				entriesToReplace.add(new AbstractMap.SimpleEntry<String, Object>(key, vaultValue.value));
			}
		}
		return entriesToReplace;
		
	}
	
	/**
	 * The namespace is resolved once from the map's "UUID" entry, since the empty key has no dot.
	 * putAll then overwrites each referencing key and adds its "_VaultValueType" companion.
	 */
	public static void replaceVaultValues(Map<String, Object> properties) throws MetaDataRepositoryException {
		Map<String, Object> helperProperties = new HashMap<String, Object>();
		String namespace = getNameSpaceForRetrievingPropertyVariable("", properties);
		for(Entry<String, Object> entry : properties.entrySet()) {
			List<Entry<String, Object>> entriesToPut = replaceVaultValue(entry.getKey(), entry.getValue(), namespace);
			// Add the replaced value and the vault entry value type property to properties.
			if(entriesToPut != null && !entriesToPut.isEmpty()) {
				for(Entry<String, Object> entryToPut : entriesToPut) {
					helperProperties.put(entryToPut.getKey(), entryToPut.getValue());	
				}
			}
		}
		properties.putAll(helperProperties);
	}
	
	
	/**
	 * A dotted key yields its first segment. Otherwise the result is the namespace of the metadata
	 * object whose UUID is stored under "UUID". If that entry is missing or the lookup fails, the
	 * result is null and the failure is logged.
	 */
	private static String getNameSpaceForRetrievingPropertyVariable(String propEnvKey, Map<String,Object> properties){

		String namespace = null;
		if(propEnvKey.contains(SEPARATOR)) {
			String[] splitKeys = propEnvKey.split("\\" + SEPARATOR);
			namespace=splitKeys[0];
		} else{
			UUID uuid = (UUID)properties.get("UUID");
			if(uuid ==null){
				logger.warn("UUID not available in base process");
			} else{
				try {
					MetaObject object = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, WASecurityManager.get().getTOKEN());
					namespace=object.getNsName();
				} catch (MetaDataRepositoryException e) {
					logger.error("Metaobject not found with the uuid : " + uuid);
				}
			}
		}
		return namespace;
	}

	/**
	 * Returns only the second dotted segment, e.g. "ns.dbPass" gives "dbPass" and "a.b.c" gives
	 * "b".
	 */
	private static String getPropEnvKeyWithoutNameSpace(String propEnvKey){
		if(propEnvKey.contains(SEPARATOR)){
			String[] splitKeys = propEnvKey.split("\\" + SEPARATOR);
			String propName = splitKeys[1];
			return propName;
		} else{
			return propEnvKey;
		}
	}
}
