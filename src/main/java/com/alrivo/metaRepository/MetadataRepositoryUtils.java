package com.alrivo.metaRepository;

import com.alrivo.exception.CompilationException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;

/**
 * Look-ups in the metadata repository by the names users type.
 */
public class MetadataRepositoryUtils {

	private MetadataRepositoryUtils() {
	}

	/**
	 * The application or application component named NAME in the session's namespace, or NS.NAME;
	 * null when there is none.
	 */
	public static MetaInfo.MetaObject getAppComponentMetadata(String name, Context ctx) {
		// Split at the last dot, so "a.b.c" is namespace "a.b" and name "c"; a dot at index 0 is
		// no split, so ".x" is looked up whole.
		int dot = name.lastIndexOf('.');
		String ns = dot > 0 ? name.substring(0, dot) : ctx.getCurNamespaceName();
		String simple = dot > 0 ? name.substring(dot + 1) : name;
		if (ns == null) {
			return null;
		}
		try {
			// Types are tried in enum order and the first match wins when one name exists under
			// several types.
			for (EntityType type : EntityType.values()) {
				if (type != EntityType.APPLICATION && !type.canBePartOfApp()) {
					continue;
				}
				MetaInfo.MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectByName(type, ns, simple, null,
						ctx.getAuthToken());
				if (obj != null) {
					return obj;
				}
			}
		} catch (MetaDataRepositoryException e) {
			// Repository failures surface as CompilationException.
			throw new CompilationException("Cannot look up " + name + ": " + e.getMessage());
		}
		return null;
	}
}
