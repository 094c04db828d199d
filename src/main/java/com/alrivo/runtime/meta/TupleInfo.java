/*
 * Defines serializable metadata records that share a URI, an entity type, a creation time and a
 * UUID. Each record is made with its no-argument constructor and then filled by a construct
 * method. The subclass versions call the base construct with a fixed entity type before storing
 * their own fields, so every constructed record gets a fresh timestamp and UUID. Equality looks
 * only at the UUID, and each toString renders the record as pretty-printed JSON through Jackson,
 * behind a class-name prefix.
 */
package com.alrivo.runtime.meta;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TupleInfo {
	/**
	 * Used only to record JSON serialization failures from convertThisObjectToJsonFormat.
	 */
	private static Logger logger = LogManager.getLogger(TupleInfo.class);

	/**
	 * Base record whose uuid, tupleType and ctime stay null until construct runs; in these classes
	 * only construct assigns uuid and tupleType.
	 */
	public static class MetaTuple implements Serializable, Cloneable {

		protected UUID uuid;

		protected String uri;

		protected EntityType tupleType;

		protected Timestamp ctime;

		public MetaTuple() {
			// empty constructor
		}

		/**
		 * Reads the clock once, so ctime and the value handed to the UUID constructor come from
		 * the same millisecond. Calling it again replaces both, which gives the record a new
		 * identity for equals.
		 */
		public void construct(String uri, EntityType tupleType) {
			this.uri = uri;
			this.tupleType = tupleType;
			long currentTime = System.currentTimeMillis();
			this.ctime = new Timestamp(currentTime);
			uuid = new UUID(currentTime);
		}

		public String getURI() {
			return uri;
		}

		public void setURI(String uri) {
			this.uri = uri;
		}

		public EntityType getTupleType() {
			return tupleType;
		}

		public Timestamp getCtime() {
			return ctime;
		}

		public void setCtime(Timestamp ctime) {
			this.ctime = ctime;
		}

		public UUID getUUID() {
			return uuid;
		}

		@Override
		public String toString() {
			String jsonFormattedThisObject = convertThisObjectToJsonFormat();
			return "MetaTuple - " + jsonFormattedThisObject;
		}

		@Override
		public boolean equals(Object obj) {
			// Two records match only when both have a non-null UUID and the UUIDs are equal. URI,
			// type and time are ignored, and a record that was never constructed equals nothing,
			// not even itself.
			if (obj instanceof MetaTuple) {
				MetaTuple other = (MetaTuple) obj;
				return uuid != null && other.uuid != null && uuid.equals(other.uuid);
			} else {
				return false;
			}
		}

		/**
		 * Builds a new ObjectMapper on each call, and Jackson reads the record through its public
		 * getters. On a JsonProcessingException the error is logged and the empty string is
		 * returned, so toString then yields only its prefix.
		 */
		protected String convertThisObjectToJsonFormat() {
			String jsonFormattedThisObject = "";
			ObjectWriter ow = null;
			try {
				ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
				jsonFormattedThisObject = ow.writeValueAsString(this);
			} catch (JsonProcessingException e) {
				logger.error(e, e);
			}

			return jsonFormattedThisObject;
		}
	}

	public static class GenericCDCTuple extends MetaTuple {

		private String sourceURI;

		private UUID tableTypeUUID;

		private String tableName;

		private String ddlCommand;
		
		private SourcePosition sourcePosition;
		
		/**
		 * Kept separately from sourcePosition; no code here keeps the two in step.
		 */
		private String sourcePositionString;

		private byte[] tableMetadata;

		private int version;

		public GenericCDCTuple() {
			// empty constructor
		}

		/**
		 * Calls the base construct first so the tuple is typed GENERIC_CDC and stamped, then
		 * stores each argument as given. The metadata array is kept by reference, so later changes
		 * the caller makes to it show through.
		 */
		public void construct(String tupleURI, String sourceURI, UUID tableTypeUUID, String tableName,
				String ddlCommand, SourcePosition srcPos, String srcPosStr, byte[] tableMeta, int version) {
			super.construct(tupleURI, EntityType.GENERIC_CDC);
			this.sourceURI = sourceURI;
			this.tableTypeUUID = tableTypeUUID;
			this.tableName = tableName;
			this.ddlCommand = ddlCommand;
			this.sourcePosition = srcPos;
			this.sourcePositionString = srcPosStr;
			this.tableMetadata = tableMeta;
			this.version = version;
		}

		public void setSourceURI(String sourceURI) {
			this.sourceURI = sourceURI;
		}

		public String getSourceURI() {
			return sourceURI;
		}

		public void setTableTypeUUID(UUID tableTypeUUID) {
			this.tableTypeUUID = tableTypeUUID;
		}

		public UUID getTableTypeUUID() {
			return tableTypeUUID;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}

		public void setDDLCommand(String ddlCommand) {
			this.ddlCommand = ddlCommand;
		}

		public String getDDLCommand() {
			return ddlCommand;
		}

		public SourcePosition getSourcePosition() {
			return sourcePosition;
		}

		public void setSourcePosition(SourcePosition sourcePosition) {
			this.sourcePosition = sourcePosition;
		}

		public String getSourcePositionString() {
			return sourcePositionString;
		}

		public void setSourcePositionString(String sourcePositionString) {
			this.sourcePositionString = sourcePositionString;
		}

		public byte[] getTableMetadata() {
			return tableMetadata;
		}

		public void setTableMetadata(byte[] tableMetadata) {
			this.tableMetadata = tableMetadata;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public int getVersion() {
			return version;
		}

		@Override
		public String toString() {
			String jsonFormattedThisObject = convertThisObjectToJsonFormat();
			return "GenericCDCTuple - " + jsonFormattedThisObject;
		}

	}

	/**
	 * Lighter CDC tuple typed TEST_CDC that carries only a source URI, a table type UUID and a
	 * table name.
	 */
	public static class TestCDCTuple extends MetaTuple {

		private String sourceURI;

		private UUID tableTypeUUID;

		private String tableName;

		public TestCDCTuple() {
			// empty constructor
		}

		public void construct(String tupleURI, String sourceURI, UUID tableTypeUUID, String tableName) {
			super.construct(tupleURI, EntityType.TEST_CDC);
			this.sourceURI = sourceURI;
			this.tableTypeUUID = tableTypeUUID;
			this.tableName = tableName;
		}

		public void setSourceURI(String sourceURI) {
			this.sourceURI = sourceURI;
		}

		public String getSourceURI() {
			return sourceURI;
		}

		public void setTableTypeUUID(UUID tableTypeUUID) {
			this.tableTypeUUID = tableTypeUUID;
		}

		public UUID gettableTypeUUID() {
			return tableTypeUUID;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}

		@Override
		public String toString() {
			String jsonFormattedThisObject = convertThisObjectToJsonFormat();
			return "TestCDCTuple - " + jsonFormattedThisObject;
		}
	}

}
