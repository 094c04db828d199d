package com.alrivo.runtime.containers;

import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.runtime.lee.SourceLeeEntry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;

/**
 * One event on the data path: the data itself, the recovery position it stands for, and the LEE
 * entry of the source that tagged it, if any.
 */
public class WAEvent implements Serializable, KryoSerializable {
    private static final long serialVersionUID = -3906221570935283413L;

    public Object data;
    public ImmutableStemma position;
    /**
     * The LEE entry is not part of any constructor. It is set only through setLeeEntry or read.
     */
    private SourceLeeEntry leeEntry;

    public WAEvent() {
    }

    public WAEvent(Object data) {
        // An event made from data alone has no recovery position.
        this(data, null);
    }

    public WAEvent(Object data, ImmutableStemma position) {
        this.data = data;
        this.position = position;
    }

    public boolean hasLeeEntry() {
        return leeEntry != null;
    }

    public SourceLeeEntry getLeeEntry() {
        return leeEntry;
    }

    public void setLeeEntry(SourceLeeEntry leeEntry) {
        this.leeEntry = leeEntry;
    }

    /**
     * Data and position are written with their classes; the LEE entry follows a presence flag.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        // Writing each value with its class lets any data type, and null, read back. The order
        // (data, position, flag, entry) must match read.
        kryo.writeClassAndObject(output, data);
        kryo.writeClassAndObject(output, position);
        output.writeBoolean(leeEntry != null);
        if (leeEntry != null) {
            leeEntry.write(kryo, output);
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        data = kryo.readClassAndObject(input);
        position = (ImmutableStemma) kryo.readClassAndObject(input);
        // The presence flag lets a null entry round-trip. The else branch clears an entry left
        // from an earlier read into the same instance.
        if (input.readBoolean()) {
            leeEntry = new SourceLeeEntry();
            leeEntry.read(kryo, input);
        } else {
            leeEntry = null;
        }
    }
}
