package com.alrivo.wactionstore.exceptions;

/**
 * Stands in for the query engine's refusal of a query that a WAction store backend cannot run,
 * which this build does not hold: the exception that store queries declare.
 */
public class CapabilityException extends Exception {

	private static final long serialVersionUID = -5390226151170318651L;
}
