/*
 * Keeps one meta object as a Java-serialized byte array, beside copies of its uuid, type,
 * namespace, name, version and dropped flag, so rows can be matched on those columns without
 * reading the object back. The constructor copies the columns from the object and then serializes
 * it. getMetaObject rebuilds an object from the bytes, and each call gives a new instance.
 */
package com.alrivo.metaRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

/**
 * One row of the meta object table: the object serialized, beside the columns it is looked up by.
 */
class StoredMetaObject {

	private UUID uuid;
	private EntityType entityType;
	private String nsName;
	private String name;
	private int version;
	private boolean dropped;
	private byte[] objectData;

	StoredMetaObject() {
	}

	/**
	 * An IOException while serializing becomes a MetaDataRepositoryException naming the object's
	 * FQN, so no instance is returned.
	 */
	StoredMetaObject(MetaInfo.MetaObject metaObject) throws MetaDataRepositoryException {
		this.uuid = metaObject.getUuid();
		this.entityType = metaObject.getType();
		this.nsName = metaObject.getNsName();
		this.name = metaObject.getName();
		this.version = metaObject.version;
		this.dropped = metaObject.getMetaInfoStatus().isDropped();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(metaObject);
		} catch (IOException e) {
			throw new MetaDataRepositoryException("Cannot serialize " + metaObject.getFQN() + ": " + e.getMessage(), e);
		}
		// This runs only after try-with-resources has closed the object stream, so its buffered
		// bytes have been flushed into bos.
		this.objectData = bos.toByteArray();
	}

	MetaInfo.MetaObject getMetaObject() throws MetaDataRepositoryException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objectData)) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Classes are looked up in the thread's context loader first, so types visible
				// only to that loader can be read. When there is no such loader, or it lacks the
				// class, the stream's default resolution is used.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader != null) {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						// falls back to the default resolution below
					}
				}
				return super.resolveClass(desc);
			}
		}) {
			return (MetaInfo.MetaObject) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// The message names the uuid and namespace.name, because the FQN needs the object that
			// failed to load.
			throw new MetaDataRepositoryException("Cannot read meta object " + uuid + " (" + nsName + "." + name
					+ "): " + e.getMessage(), e);
		}
	}

	UUID getUuid() {
		return uuid;
	}
}
