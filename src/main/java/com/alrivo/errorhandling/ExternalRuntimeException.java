package com.alrivo.errorhandling;

import com.alrivo.common.errors.CacheError;

/**
 * A failure of an outside system (a vault, a cache database, ...) reached by a component. It names
 * the component and its type and carries hints for the user on what to check.
 */
public class ExternalRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -6183742269027318864L;

	private final String componentName;
	private final String componentType;
	private final String[] hints;

	public ExternalRuntimeException(String message, Throwable cause, String componentName, String componentType,
			String[] hints) {
		super(message, cause);
		this.componentName = componentName;
		this.componentType = componentType;
		this.hints = hints == null ? new String[0] : hints.clone();
	}

	/**
	 * A cache failure of the given kind; without a message, the cause's message tells what failed.
	 */
	public ExternalRuntimeException(CacheError error, String message, Throwable cause, String componentName,
			String componentType, String[] hints) {
		// For example, "CACHE_QUERY_FAILED: The query of the cache's database failed - timeout".
		// With neither a message nor a cause, only the error text remains.
		this(error + (message != null ? " - " + message : cause != null ? " - " + cause.getMessage() : ""), cause,
				componentName, componentType, hints);
	}

	@Override
	public String getMessage() {
		return describe(super.getMessage(), componentName, componentType, hints);
	}

	/** "<type> <name>: <message>" followed by one line a hint. */
	static String describe(String message, String componentName, String componentType, String[] hints) {
		StringBuilder sb = new StringBuilder();
		// The prefix is added only when a type or name is set. For example, type "Cache", name
		// "c1" and message "m" give "Cache c1: m".
		if (componentType != null || componentName != null) {
			sb.append(componentType == null ? "" : componentType).append(componentName == null ? "" : " " + componentName)
					.append(": ");
		}
		sb.append(message);
		// hints is never null here because every constructor replaces null with an empty array.
		for (String hint : hints) {
			sb.append("\n  - ").append(hint);
		}
		return sb.toString();
	}
}
