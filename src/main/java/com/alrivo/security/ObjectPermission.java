/*
 * Models one permission as domain, action, object type and object name, where a null domain or
 * name means any. toString and generatePermissions write permissions as
 * "domain:action:objectType:name" strings, and the string constructor reads them back, mapping "*"
 * or an empty part to null. implies decides whether a granted permission covers a requested one.
 * It treats the all action and the all object type as wildcards and compares domain and name
 * without regard to case.
 */
package com.alrivo.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alrivo.runtime.compiler.ObjectName;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ObjectPermission implements Serializable {
	private static final long serialVersionUID = 7405617923561802315L;
	private static final String ANY = "*";

	public enum Action {
		all, create, read, update, drop
	}

	public enum ObjectType {
		all, application, flow, source, target, stream, window, cq, type, cache, externalcache, wactionstore,
		router, sorter, openprocessor, propertyset, propertyvariable, propertytemplate, namespace, user, role,
		server, agent, dg, initializer, license, resourcelimit, sysalertrule, vault, connectionprofile,
		datapipeline, dashboard, page, queryvisualization, query, group, generic_cdc, test_cdc
	}

	public String domain;
	public Action action;
	public ObjectType objectType;
	public String name;

	public ObjectPermission() {
	}

	public ObjectPermission(String domain, Action action, ObjectType objectType, String name) {
		this.domain = domain;
		this.action = action;
		this.objectType = objectType;
		this.name = name;
	}

	/**
	 * Reads the "domain:action:objectType:name" form that toString and generatePermissions give;
	 * "*" stands for any domain or name.
	 */
	public ObjectPermission(String permission) {
		// The limit of -1 keeps trailing empty parts, so "ns:read:cq:" gives four parts with an
		// empty name instead of three.
		String[] parts = permission == null ? new String[0] : permission.split(":", -1);
		if (parts.length != 4) {
			throw new IllegalArgumentException("A permission has the form domain:action:objectType:name, not " + permission);
		}
		this.domain = ANY.equals(parts[0]) || parts[0].isEmpty() ? null : parts[0];
		// Action and type are trimmed and lower-cased before valueOf, so " READ " is accepted; an
		// unknown word throws IllegalArgumentException.
		this.action = Action.valueOf(parts[1].trim().toLowerCase());
		this.objectType = ObjectType.valueOf(parts[2].trim().toLowerCase());
		this.name = ANY.equals(parts[3]) || parts[3].isEmpty() ? null : parts[3];
	}

	/**
	 * One permission per action and object type on the named object, each in the
	 * "domain:action:objectType:name" form.
	 */
	public static List<String> generatePermissions(List<Action> actions, List<ObjectType> objectTypes,
			ObjectName objectName) {
		List<String> result = new ArrayList<String>();
		for (Action action : actions) {
			for (ObjectType objectType : objectTypes) {
				String permission = new ObjectPermission(objectName.getNamespace(), action, objectType,
						objectName.getName()).toString();
				// Skips duplicates while keeping first-seen order: with actions [read, read] and
				// types [cq] on ns.name, the list holds one entry, "ns:read:cq:name".
				if (!result.contains(permission)) {
					result.add(permission);
				}
			}
		}
		return result;
	}

	public static List<Action> getActions(List<String> actions) {
		List<Action> result = new ArrayList<Action>();
		for (String action : actions) {
			result.add(Action.valueOf(action.trim().toLowerCase()));
		}
		return result;
	}

	public static List<ObjectType> getObjectTypes(List<String> objectTypes) {
		List<ObjectType> result = new ArrayList<ObjectType>();
		for (String objectType : objectTypes) {
			result.add(ObjectType.valueOf(objectType.trim().toLowerCase()));
		}
		return result;
	}

	boolean implies(ObjectPermission requested) {
		// Only the granted side widens: a granted all covers any requested action, but a requested
		// all is covered only by a granted all.
		return matches(domain, requested.domain)
				&& (action == Action.all || action == requested.action)
				&& (objectType == ObjectType.all || objectType == requested.objectType)
				&& matches(name, requested.name);
	}

	private static boolean matches(String granted, String requested) {
		// A null requested domain or name matches only a granted wildcard, since equalsIgnoreCase
		// returns false for null.
		return granted == null || ANY.equals(granted) || granted.equalsIgnoreCase(requested);
	}

	public JSONObject restJsonObj() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// A null domain or name is written as "*", as in toString, while a null action or type is
		// put as null.
		jsonObject.put("domain", domain == null ? ANY : domain);
		jsonObject.put("action", action == null ? null : action.name());
		jsonObject.put("objectType", objectType == null ? null : objectType.name());
		jsonObject.put("name", name == null ? ANY : name);
		return jsonObject;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObjectPermission)) {
			return false;
		}
		ObjectPermission other = (ObjectPermission) obj;
		// Unlike implies, equality is exact and case-sensitive: a "*" domain read by the string
		// constructor becomes null and equals a null domain, but not a domain field set to "*"
		// directly.
		return Objects.equals(domain, other.domain) && action == other.action && objectType == other.objectType
				&& Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(domain, action, objectType, name);
	}

	@Override
	public String toString() {
		return (domain == null ? ANY : domain) + ":" + action + ":" + objectType + ":" + (name == null ? ANY : name);
	}
}
