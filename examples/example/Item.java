package example;

import com.alrivo.event.SimpleEvent;

/**
 * An item that RowSource sends: the class of the type Global.Item, which the server stores when it
 * loads RowSource's template. As an event it carries the id and time that lag is measured by.
 */
public class Item extends SimpleEvent {
	private static final long serialVersionUID = 1L;

	public String id;
	public Integer qty;

	public Item() {
	}

	public Item(long timeStamp) {
		super(timeStamp);
	}

	@Override
	public String toString() {
		// Prints as "id,qty", the same form as one record of RowSource's records property; a null
		// field prints as "null".
		return id + "," + qty;
	}
}
