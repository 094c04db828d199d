package com.alrivo.event;

/**
 * An event of a type declared in the platform, whose fields can be stored as a waction.
 */
public interface WactionConvertible {
}
