package com.alrivo.runtime;

/**
 * The lag-measurement marker that travels beside the events a channel sends.
 */
public class LagMarker {
}
