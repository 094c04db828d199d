/*
 * Oracle variant that adds dictionary begin and end offsets and raw table metadata. A record whose
 * end offset is null is the open one for its parent component and table. putPredicate finds such
 * open records, and preConditions closes the one found by ending it at this record's begin offset.
 */
package com.alrivo.runtime.meta.cdc;

import com.hazelcast.query.EntryObject;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.PredicateBuilder;

import java.util.Map;
import java.util.Set;

public class OracleCDCMetadataExtension extends CDCMetadataExtension {

	private Long dictBeginOffset;
	private Long dictEndOffset;
	private byte[] tableMetadata;
	private long timeStamp;

	public Long getDictBeginOffset() {
		return dictBeginOffset;
	}

	public void setDictBeginOffset(Long dictOffset) {
		this.dictBeginOffset = dictOffset;
	}

	public byte[] getTableMetadata() {
		return tableMetadata;
	}

	public void setTableMetadata(byte[] tableMetadata) {
		this.tableMetadata = tableMetadata;
	}

	public long getTimeStamp() {
		return 0L;
	}

	public void setTimeStamp(long timeStamp) {
	}

	public Long getDictEndOffset() {
		return dictEndOffset;
	}

	public void setDictEndOffset(Long dictEndOffset) {
		this.dictEndOffset = dictEndOffset;
	}

	@Override
	public String toString() {
		String jsonFormattedThisObject = convertThisObjectToJsonFormat();
		return "OracleCDCMetadataExtension - " + jsonFormattedThisObject;
	}



	@Override
	public Predicate putPredicate() {
		// Matches stored records with the same parentComponent and tableName and a null
		// dictEndOffset. The attribute names are plain strings and must match the record's
		// property names.
		EntryObject o2 = new PredicateBuilder().getEntryObject();
		Predicate predicate1 = o2.get("parentComponent").equal(this.getParentComponent())
				.and(o2.get("dictEndOffset").equal(null)).and(o2.get("tableName").equal(this.getTableName()));
		return predicate1;
	}

	public void preConditions(Set<CDCMetadataExtension> resultSet, Map CDCMetadataMap) {
		// The assert runs only with assertions enabled; the check below always enforces the same
		// limit and lists the whole map in its message.
		assert resultSet.size()<=1;


		if(resultSet.size()>1){
			throw new RuntimeException("This shouldn't happen "+CDCMetadataMap.entrySet());
		}

		// With one match, say an open record beginning at 100 while this record begins at 250, the
		// match becomes 100 to 250 and is put back into the map under its own UUID. With no match,
		// nothing changes.
		if (resultSet.size() == 1) {
			OracleCDCMetadataExtension existing = (OracleCDCMetadataExtension) resultSet.iterator().next();
			existing.setDictEndOffset(this.getDictBeginOffset());
			CDCMetadataMap.put(existing.getUUID(), existing);
		}
	}

}
