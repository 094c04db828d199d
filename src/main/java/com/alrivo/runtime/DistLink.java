package com.alrivo.runtime;

/**
 * The cross-node link an event arrived on.
 */
public class DistLink {
}
