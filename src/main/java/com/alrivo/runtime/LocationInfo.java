package com.alrivo.runtime;

/**
 * Where one subscriber of a stream runs.
 */
public class LocationInfo {
}
