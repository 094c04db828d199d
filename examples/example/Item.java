package example;

import java.io.Serializable;

/**
 * An item that RowSource sends: the class of the type Global.Item, which the server stores when it
 * loads RowSource's template.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public Integer qty;

	@Override
	public String toString() {
		return id + "," + qty;
	}
}
