/*
 * Helpers shared by command executors: resolve a name to metadata objects in the repository, and
 * turn a monitoring value into a title and a display string. Lookups qualify a bare name per
 * entity type, either with the Global namespace or with the context's schema prefix. They query
 * the repository with the context's auth token and fall back to a server of that name. Repository
 * errors inside the per-type loop are logged and skipped rather than thrown.
 */
package com.taldadex.commands.executor;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.exception.CompilationException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.runtime.monitor.MonitorEvent;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandsCommon {
	/** The Logger */
	private static final Logger logger = LogManager.getLogger(CommandsCommon.class);

	/**
	 * Returns the first match across EntityType values in declaration order, so when several types
	 * share a name the earliest type wins. If no type matches, a server lookup is tried, and null
	 * comes back when that lookup fails.
	 */
	public static MetaObject getObjectByName(String name, Context context) {
		for (EntityType aType : EntityType.values()) {
			String fullName;
			// A name that already contains a dot is used unchanged for every type, and only its
			// first two dot-separated parts are used below, so "ns.obj" queries namespace "ns" and
			// name "obj".
			if (name.indexOf('.') != -1) {
				fullName = name;
			} else if (aType.isGlobal()) {
				fullName = "Global." + name;
			} else {
				fullName = context.addSchemaPrefix(null, name);
			}
			String[] namespaceAndName = fullName.split("\\.");

			try {
				MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectByName(aType, namespaceAndName[0],
						namespaceAndName[1], null, context.getAuthToken());
				if (obj == null)
					continue;
				else
					return obj;
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		// try servers if no match has been found
		try {
			// The server lookup uses the name exactly as given, not the qualified form built in
			// the loop.
			return MetadataRepository.getINSTANCE().getServer(name, context.getAuthToken());
		} catch (MetaDataRepositoryException e) {
			logger.error(e, e);
			return null;
		}
	}

	/**
	 * Works like getObjectByName but collects the match from every type, plus any server match,
	 * into a set; the set is empty when nothing is found.
	 */
	public static Set<MetaObject> getObjectsByName(String name, Context context) {
		Set<MetaObject> result = new HashSet();
		for (EntityType aType : EntityType.values()) {
			String fullName;
			if (name.indexOf('.') != -1) {
				fullName = name;
			} else if (aType.isGlobal()) {
				fullName = "Global." + name;
			} else {
				fullName = context.addSchemaPrefix(null, name);
			}
			String[] namespaceAndName = fullName.split("\\.");

			try {
				MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectByName(aType, namespaceAndName[0],
						namespaceAndName[1], null, context.getAuthToken());
				if (obj != null)
					result.add(obj);
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		// also look for a server with that name
		try {
			MetaObject obj = MetadataRepository.getINSTANCE().getServer(name, context.getAuthToken());
			if (obj != null)
				result.add(obj);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}
	
	/**
	 * Looks only among source components. On a miss it prints a message through the context's
	 * renderer and still returns null; a repository error is rethrown as a CompilationException.
	 */
	public static MetaObject getSourceObjectByName(String sourceName, Context context) {
		String fullName;
		if (sourceName.indexOf(".") == -1) {
			fullName = context.addSchemaPrefix(null, sourceName);
		} else {
			fullName = sourceName;
		}
		String[] namespaceAndName = fullName.split("\\.");
		try {
			MetaObject sourceMetaObj = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.SOURCE,
					namespaceAndName[0], namespaceAndName[1], null, context.getAuthToken());

			if (sourceMetaObj == null) {
				CommandLineProcessor.printfln("There is no source component with the name : " + namespaceAndName[1]
						+ " in namespace : " + namespaceAndName[0]
						+ ". Please check the name of the component and submit the command again.",
						context.getRenderer());
			}

			return sourceMetaObj;
		} catch (MetaDataRepositoryException e) {
			logger.error("Failed to get the source object when executing SHOW command.", e);
			throw new CompilationException("Failed to get the source object due to MDR error.");
		}

	}

	/**
	 * Returns a two-element array holding a title and a rendered value. The value is looked up
	 * directly in values, then in the nested most-recent-data map. A known monitor type supplies
	 * both the title and its own rendering; otherwise the title is built from the words of
	 * typeName.
	 */
	@SuppressWarnings("unchecked")
	public static String[] getRenderedValue(String typeName, Map<String, Object> values, String defaultValue) {
		String name;
		Object value = null;
		if (values.containsKey(typeName)) {
			value = values.get(typeName);
		} else if (values.containsKey("most-recent-data")) {
			Map<?, ?> mostRecent = (Map<?, ?>) values.get("most-recent-data");
			if (mostRecent.containsKey(typeName))
				value = mostRecent.get(typeName);
		}

		// When valueOf yields null, the title is built by hand: "cpu_rate" splits into "cpu" and
		// "rate" and becomes "CPU Rate " with a trailing space.
		MonitorEvent.Type<?> foundType = MonitorEvent.Type.valueOf(typeName);
		if (foundType != null)
			name = foundType.getTitle();
		else {
			typeName.split("[-_\\s]");
			String[] words = typeName.split("[-_\\s]");
			StringBuilder stringBuilder = new StringBuilder();

			for (String z : words) {
				if (z.equalsIgnoreCase("cpu")) {
					stringBuilder.append("CPU");
				} else if (z.equalsIgnoreCase("xml")) {
					stringBuilder.append("XML");
				} else {
					stringBuilder.append(Character.toUpperCase(z.charAt(0))).append(z.substring(1));
				}

				stringBuilder.append(" ");
			}
			name = stringBuilder.toString();
		}

		// If the type's own rendering throws, the exception is dropped and the plain formatting
		// below is used instead.
		if (value != null && foundType != null) {
			try {
				return new String[] { name, foundType.render(value) };
			} catch (Exception e) {
			}
		}

		if (value == null)
			value = defaultValue;

		// Floats print with at least two and at most five decimals; for example, 3.1f becomes
		// "3.10" and 0.123456f becomes "0.12346".
		if (value instanceof Float) {
			DecimalFormat df = new DecimalFormat("#0.00");
			df.setMaximumFractionDigits(5);
			value = df.format(value);

		}

		return new String[] { name, String.valueOf(value) };
	}
}
