package com.alrivo.ser;

import com.alrivo.classloading.WALoader;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * The node's one way of turning objects into bytes and back, for what is queued in the cluster or
 * kept in the metadata repository. The class of the object is written along, so any object can
 * be read back without knowing its type; classes of loaded user jars are found too. The bytes may
 * be compressed, and must then be read with compression as well.
 */
public final class KryoSingleton {

	private static final KryoPool pool = new KryoPool.Builder(KryoSingleton::newKryo).softReferences().build();

	private KryoSingleton() {
	}

	private static Kryo newKryo() {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		kryo.setReferences(true);
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		kryo.setClassLoader(WALoader.get());
		kryo.addDefaultSerializer(AtomicInteger.class, new Serializer<AtomicInteger>() {
			@Override
			public void write(Kryo k, Output output, AtomicInteger value) {
				output.writeInt(value.get());
			}

			@Override
			public AtomicInteger read(Kryo k, Input input, Class<AtomicInteger> type) {
				return new AtomicInteger(input.readInt());
			}
		});
		return kryo;
	}

	public static byte[] write(Object object, boolean compressed) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream target = compressed ? new DeflaterOutputStream(bytes) : bytes;
		Kryo kryo = pool.borrow();
		try (Output output = new Output(target)) {
			kryo.writeClassAndObject(output, object);
		} finally {
			pool.release(kryo);
		}
		return bytes.toByteArray();
	}

	public static Object read(byte[] bytes, boolean compressed) {
		if (bytes == null) {
			return null;
		}
		InputStream source = new ByteArrayInputStream(bytes);
		if (compressed) {
			source = new InflaterInputStream(source);
		}
		Kryo kryo = pool.borrow();
		try (Input input = new Input(source)) {
			return kryo.readClassAndObject(input);
		} finally {
			pool.release(kryo);
		}
	}
}
