/*
 * Base record for change-data-capture metadata, tied to a parent component and a table and
 * carrying a type UUID and a DDL command. Each instance gets its own time-based id when created.
 * putPredicate and preConditions are hooks that do nothing here: the base returns a null Hazelcast
 * predicate and leaves the given set and map untouched, and subclasses override them.
 */
package com.alrivo.runtime.meta.cdc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.hazelcast.query.Predicate;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CDCMetadataExtension implements Serializable{

	private static final Logger logger = LogManager.getLogger(CDCMetadataExtension.class);


	private String parentComponent;

	private UUID typeUUID;

	private String tableName;

	private String DDLcommand;




	/**
	 * Set when the object is created, not by any setter. Because the class is Serializable,
	 * deserialization restores the stored value rather than generating a new one.
	 */
	UUID uniqueId = UUID.genCurTimeUUID();

	public UUID getTypeUUID() {
		return typeUUID;
	}

	public void setTypeUUID(UUID typeUUID) {
		this.typeUUID = typeUUID;
	}

	public String getParentComponent() {
		return parentComponent;
	}

	public void setParentComponent(String parentComponent) {
		this.parentComponent = parentComponent;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		String jsonFormattedThisObject = convertThisObjectToJsonFormat();
		return "CDCMetadataExtension - " + jsonFormattedThisObject;
	}

	protected String convertThisObjectToJsonFormat() {
		String jsonFormattedThisObject = "";
		ObjectWriter ow = null;
		try {
			ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			// A failure is logged and yields an empty string, so toString returns only its prefix.
			jsonFormattedThisObject = ow.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			logger.error(e, e);
		}

		return jsonFormattedThisObject;
	}

	public UUID getUUID() {
		return uniqueId;
	}

	public Predicate putPredicate() {
		return null;
	}

	public void preConditions(Set<CDCMetadataExtension> resultSet, Map CDCMetadataMap) {

	}

	public String getDDLcommand() {
		return DDLcommand;
	}

	public void setDDLcommand(String dDLcommand) {
		DDLcommand = dDLcommand;
	}

}
