package com.alrivo.runtime.meta;

import java.io.Serializable;

import com.alrivo.uuid.UUID;

/**
 * The compiled plan of a processing component, with the data sources it reads.
 */
public class CQExecutionPlan implements Serializable {

	private static final long serialVersionUID = -4315226731658719734L;

	/**
	 * A data set the component reads: the stream's full name and id, and the type its events must
	 * have (null when any type of the stream is taken).
	 */
	public static class DataSource implements Serializable {

		private static final long serialVersionUID = 8790523137829614261L;

		private final String name;
		private final UUID dataSourceID;
		/**
		 * typeID has no getter and plays no part in toString.
		 */
		private final UUID typeID;

		public DataSource(String name, UUID dataSourceID, UUID typeID) {
			this.name = name;
			this.dataSourceID = dataSourceID;
			this.typeID = typeID;
		}

		public String getName() {
			return name;
		}

		public UUID getDataSourceID() {
			return dataSourceID;
		}

		/**
		 * Only the name is printed, so a list of sources prints as "[ns.a, ns.b]", as describe
		 * shows in FROM.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
}
