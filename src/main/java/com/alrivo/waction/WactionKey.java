package com.alrivo.waction;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of an entry in a waction store: the id of the entry, and the key that tells entries with the
 * same id apart (for monitor data, the entity and the server). A null key names the entry by its id
 * alone.
 */
public class WactionKey implements Serializable {

	private static final long serialVersionUID = 3409264218733153287L;

	public final UUID id;
	public final UUID key;

	public WactionKey(UUID id, UUID key) {
		this.id = id;
		this.key = key;
	}

	/**
	 * Both fields take part and either may be null. An id with a null key differs from the same id
	 * with any non-null key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WactionKey)) {
			return false;
		}
		WactionKey other = (WactionKey) obj;
		return Objects.equals(id, other.id) && Objects.equals(key, other.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, key);
	}

	@Override
	public String toString() {
		// A null key prints the bare id, otherwise the form is id:key, never "id:null".
		return key == null ? String.valueOf(id) : id + ":" + key;
	}
}
