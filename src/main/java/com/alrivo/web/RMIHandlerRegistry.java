/*
 * Holds handler objects keyed by simple class name and runs a "Class:method" call, with a JSON
 * array of arguments, on a public method of the named handler. register fills the map and invoke
 * reads it. invoke checks the target and finds the handler, then tries each method of that name in
 * two passes. For each candidate, bind converts the JSON values, or returns null when the method
 * does not fit, and invoke then moves on to the next candidate.
 */
package com.alrivo.web;

import com.alrivo.runtime.RMIWebSocketClassInitializer;
import com.alrivo.uuid.AuthToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects that modules register, each under its simple class name, and the dispatch of a
 * "Class:method" call to one of them. Parameters of type AuthToken always receive the caller's
 * session token; the JSON arguments fill either the other parameters or all of them in order, a
 * method whose other parameters they fill being chosen first.
 */
class RMIHandlerRegistry implements RMIWebSocketClassInitializer {

	/**
	 * The simple name is the key, so two classes with the same simple name in different packages
	 * cannot both be registered.
	 */
	private final Map<String, Object> handlers = new ConcurrentHashMap<String, Object>();

	@Override
	public void register(Object obj) throws RMIWebSocketException {
		if (obj == null) {
			throw new RMIWebSocketException("Cannot register a null handler");
		}
		String name = obj.getClass().getSimpleName();
		// putIfAbsent checks for a duplicate and inserts in one atomic step, so the first
		// registration under a name is kept.
		if (handlers.putIfAbsent(name, obj) != null) {
			throw new RMIWebSocketException("A handler named " + name + " is already registered");
		}
	}

	Object invoke(String target, JsonNode params, AuthToken token, ObjectMapper mapper) throws Throwable {
		// Exactly one colon, neither first nor last: "VaultAPI:get" passes, while ":get",
		// "VaultAPI:" and "a:b:c" fail. A null target gives -1 and fails before target.length() is
		// reached.
		int colon = target == null ? -1 : target.indexOf(':');
		if (colon <= 0 || colon == target.length() - 1 || target.indexOf(':', colon + 1) >= 0) {
			throw new RMIWebSocketException("A call must name 'Class:method', not '" + target + "'");
		}
		String className = target.substring(0, colon);
		String methodName = target.substring(colon + 1);
		Object handler = handlers.get(className);
		if (handler == null) {
			throw new RMIWebSocketException("No handler registered as " + className);
		}
		if (params != null && !params.isNull() && !params.isArray()) {
			throw new RMIWebSocketException("The arguments of " + target + " must be a JSON array");
		}
		// Absent or JSON-null arguments count as zero.
		int given = params == null || params.isNull() ? 0 : params.size();
		boolean found = false;
		// The first pass leaves AuthToken parameters out of the count. For m(AuthToken, String)
		// with ["x"], 2 - 1 = 1 matches. With [null, "x"] only the second pass fits: the token
		// takes position 0 and the String gets "x".
		for (boolean skipTokens : new boolean[] { true, false }) {
			// getMethods also lists inherited public methods in no set order, so among overloads
			// that both bind, whichever comes first wins.
			for (Method method : handler.getClass().getMethods()) {
				if (!method.getName().equals(methodName) || method.getDeclaringClass() == Object.class) {
					continue;
				}
				found = true;
				Object[] args = bind(method, params, given, skipTokens, token, mapper);
				if (args == null) {
					continue;
				}
				try {
					return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : handler, args);
				} catch (InvocationTargetException e) {
					// Unwrapped, so the error frame carries the handler's own exception type and
					// message.
					throw e.getCause();
				}
			}
		}
		if (!found) {
			throw new RMIWebSocketException("No method " + methodName + " in " + className);
		}
		throw new RMIWebSocketException("No method " + target + " takes " + given + " such arguments");
	}

	private static Object[] bind(Method method, JsonNode params, int given, boolean skipTokens, AuthToken token,
			ObjectMapper mapper) {
		Class<?>[] types = method.getParameterTypes();
		Type[] genericTypes = method.getGenericParameterTypes();
		int tokens = 0;
		for (Class<?> type : types) {
			if (type == AuthToken.class) {
				tokens++;
			}
		}
		// The count must match exactly; otherwise this candidate is skipped.
		if (types.length - (skipTokens ? tokens : 0) != given) {
			return null;
		}
		Object[] args = new Object[types.length];
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == AuthToken.class) {
				args[i] = token;
				// In the second pass the token takes one array position, and the JSON value there
				// is ignored.
				if (!skipTokens) {
					next++;
				}
				continue;
			}
			JsonNode value = params.get(next++);
			try {
				// The generic type is used, so a List<Foo> parameter gets Foo elements. A value
				// that cannot be converted rejects only this candidate.
				args[i] = mapper.convertValue(value, mapper.getTypeFactory().constructType(genericTypes[i]));
			} catch (IllegalArgumentException e) {
				return null;
			}
			// A JSON null cannot fill a primitive parameter, so the method is not a match.
			if (args[i] == null && types[i].isPrimitive()) {
				return null;
			}
		}
		return args;
	}
}
