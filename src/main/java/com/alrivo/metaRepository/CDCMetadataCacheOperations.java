/*
 * Keeps CDC metadata extensions in a Hazelcast map keyed by UUID. On a write, each extension first
 * sees the entries matching its own predicate, then is stored. Lookups go either by UUID or by
 * parent component plus a filter. A delete runs an entry processor across the map that clears
 * every entry whose parent component equals the given source value.
 */
package com.alrivo.metaRepository;

import com.hazelcast.core.IMap;
import com.hazelcast.map.AbstractEntryProcessor;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;
import com.alrivo.runtime.meta.cdc.CDCMetadataExtension;
import com.alrivo.runtime.meta.cdc.filters.CDCMetadataFilter;
import com.alrivo.uuid.UUID;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to store metadata from the MDR Database into the Hazelcast
 * Map.
 *
 * @see CDCMetadataDBOperations
 */
public class CDCMetadataCacheOperations {
	public IMap<UUID, CDCMetadataExtension> CDCMetadataMap;
	/**
	 * Runs once per map entry; setting the value to null removes that entry in Hazelcast, while a
	 * null source, value or parent component leaves the entry untouched.
	 */
	static class DeleteCDCMetadataExtensionOperator extends AbstractEntryProcessor<UUID, CDCMetadataExtension> {
		final String SourceURI;
		public DeleteCDCMetadataExtensionOperator(String SourceURI) {
			this.SourceURI = SourceURI;
		}

		@Override
		public Object process(Map.Entry<UUID, CDCMetadataExtension> entry) {
			if (SourceURI == null)
				return null;
			if (entry.getValue() == null)
				return null;
			if (entry.getValue().getParentComponent() == null)
				return null;			
			if (entry.getValue().getParentComponent().equals(this.SourceURI))
				entry.setValue(null);
			return null;			
		}
	}
	public CDCMetadataCacheOperations(Map<UUID, CDCMetadataExtension> CDCMetadataMap) {
		// The cast throws ClassCastException unless the caller passes a Hazelcast IMap.
		this.CDCMetadataMap = (IMap<UUID, CDCMetadataExtension>) CDCMetadataMap;
	}
	public boolean put(Collection<? extends CDCMetadataExtension> extensions) {
		for(CDCMetadataExtension extension : extensions){
			Set<CDCMetadataExtension> resultSet = (Set<CDCMetadataExtension>) CDCMetadataMap.values(extension.putPredicate());
			// The extension sees the existing entries matching its own put predicate, and the map
			// itself, before it is stored under its UUID.
			extension.preConditions(resultSet, CDCMetadataMap);
			CDCMetadataMap.put(extension.getUUID(), extension);
		}
		return true;
	}
	public Set<? extends CDCMetadataExtension> get(UUID cdcMetadataExtensionUUID){
		// A UUID that is not in the map yields a set holding one null element, not an empty set.
		return Collections.singleton(CDCMetadataMap.get(cdcMetadataExtensionUUID));
	}
	public Set<? extends CDCMetadataExtension> get(UUID sourceUUID, CDCMetadataFilter compare){
		  Predicate predicate = Predicates.equal("parentComponent", sourceUUID);
		  Set<CDCMetadataExtension> cdcMetadataExtensions = (Set<CDCMetadataExtension>) CDCMetadataMap.values(predicate);
		return compare.filter(cdcMetadataExtensions);
	}
	public boolean delete(String SourceURI){
		 try {
			 CDCMetadataMap.executeOnEntries(new DeleteCDCMetadataExtensionOperator(SourceURI));
		 }catch(Exception e) {
			 return false;
		 }
		 return true;
	}
}
