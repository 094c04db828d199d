package com.alrivo.exceptionhandling;

import com.alrivo.runtime.components.EntityType;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;

/**
 * The kind of an exception reported to an application's exception store.
 */
public enum ExceptionType {
	ArithmeticException,
	NumberFormatException,
	ClassCastException,
	NullPointerException,
	InvalidDataException,
	ConnectionException,
	AdapterException,
	UnknownException;

	/**
	 * Classifies an exception that a component of the given type met. The exception and then its
	 * causes are looked at in turn; the first one of a known kind decides. An exception of no known
	 * kind is an AdapterException when a source or target met it, otherwise an UnknownException.
	 */
	public static ExceptionType getExceptionType(Exception exception, EntityType entityType) {
		// A throwable that names itself as its cause ends the walk, so the loop cannot spin on it.
		for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
			ExceptionType type = kindOf(t);
			if (type != null) {
				return type;
			}
		}
		// The component type only decides when nothing in the cause chain had a known kind.
		if (entityType == EntityType.SOURCE || entityType == EntityType.TARGET) {
			return AdapterException;
		}
		return UnknownException;
	}

	/**
	 * Order matters here. NumberFormatException is an IllegalArgumentException, so it is tested
	 * before the InvalidDataException check. ConnectException is a SocketException and falls in
	 * the same kind either way. Null means no known kind.
	 */
	private static ExceptionType kindOf(Throwable t) {
		if (t instanceof java.lang.ArithmeticException) {
			return ArithmeticException;
		}
		if (t instanceof java.lang.NumberFormatException) {
			return NumberFormatException;
		}
		if (t instanceof java.lang.ClassCastException) {
			return ClassCastException;
		}
		if (t instanceof java.lang.NullPointerException) {
			return NullPointerException;
		}
		if (t instanceof ConnectException || t instanceof UnknownHostException || t instanceof SocketException
				|| t instanceof SQLNonTransientConnectionException || t instanceof SQLTransientConnectionException) {
			return ConnectionException;
		}
		if (t instanceof IllegalArgumentException || t instanceof IndexOutOfBoundsException) {
			return InvalidDataException;
		}
		return null;
	}
}
