package com.alrivo.runtime.compiler.select;

/**
 * The join tree of a component's inputs; a data set is a leaf.
 */
public class Join {

	public static class Node {

		public final DataSet dataSet;

		/**
		 * Package-private; code outside the package gets nodes from createDataSetNode.
		 */
		Node(DataSet dataSet) {
			this.dataSet = dataSet;
		}
	}

	public static Node createDataSetNode(DataSet ds) {
		return new Node(ds);
	}
}
