package com.alrivo.recovery;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The position of a source in its external data, e.g. an offset, a log sequence number or a record number. Each
 * source type has its own subclass; positions of the same type are ordered by compareTo.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class SourcePosition implements Comparable<SourcePosition>, Serializable {
    private static final long serialVersionUID = 3209127736614830581L;
    private static final Logger logger = LogManager.getLogger(SourcePosition.class);
    /**
     * Shared by every instance for toString.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * @return the position as text for monitors and summaries
     */
    public String toHumanReadableString() {
        return toString();
    }

    /**
     * The class name followed by the position's fields as JSON.
     */
    @Override
    public String toString() {
        try {
            // Field visibility is ANY and getters are ignored, so the subclass's fields, private
            // ones included, make up the JSON.
            return getClass().getSimpleName() + jsonMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // On failure the bare class name is returned and logged only at debug level, so
            // toString does not throw.
            logger.debug("Cannot render source position {}: {}", getClass().getName(), e.getMessage());
            return getClass().getSimpleName();
        }
    }
}
