/*
 * Parses a JSON string holding a date, a time to the second and a zone offset into epoch
 * milliseconds, returned as a Long. A text that doesn't match the pattern is rethrown as an
 * IOException that wraps the ParseException.
 */
package com.alrivo.metering.api.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class IsoDateDeserializer extends StdDeserializer<Long> {

    /**
     * XXX reads offsets such as +05:30 or Z. An input with fractional seconds fails when the
     * parser reaches the offset field.
     */
    private static final String fmtDate = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * SimpleDateFormat is not thread-safe; deserialize synchronizes on this instance before
     * parsing.
     */
    private final DateFormat isoDate = new SimpleDateFormat(fmtDate);

    public IsoDateDeserializer() {
        this(null);
    }

    public IsoDateDeserializer(Class<?> t) {
        super(t);
    }

    @Override
    public Long deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
        try {
            synchronized (this.isoDate) {
                return this.isoDate.parse(parser.getValueAsString()).getTime();
            }
        }
        catch (ParseException ex) {
            // Wrapping keeps the failure within the IOException that Jackson's deserialize
            // signature declares.
            throw new IOException(ex);
        }
    }
}
