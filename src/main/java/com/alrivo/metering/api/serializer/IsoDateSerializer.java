/*
 * Writes a Long epoch-millisecond value as a JSON string in the same pattern IsoDateDeserializer
 * reads. The offset comes from the JVM default time zone, since the SimpleDateFormat is built
 * without one.
 */
package com.alrivo.metering.api.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IsoDateSerializer extends StdSerializer<Long> {

    private static final String fmtDate = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * SimpleDateFormat is not thread-safe; serialize synchronizes on this instance before
     * formatting.
     */
    private final DateFormat isoDate = new SimpleDateFormat(fmtDate);

    public IsoDateSerializer() {
        this(null);
    }

    public IsoDateSerializer(Class<Long> t) {
        super(t);
    }

    @Override
    public void serialize(Long epoch, JsonGenerator gen, SerializerProvider provider) throws IOException {
        final String text;
        synchronized (this.isoDate) {
            text = this.isoDate.format(new Date(epoch));
        }
        // The write happens outside the lock, so the synchronized section covers only the
        // formatting.
        gen.writeString(text);
    }
}
