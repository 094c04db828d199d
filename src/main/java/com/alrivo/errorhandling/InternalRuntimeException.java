package com.alrivo.errorhandling;

/**
 * An unchecked failure inside the node, such as a cluster operation that finds no server to run
 * it. It names the component and its type and carries hints for the user on what to check.
 */
public class InternalRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2395870245139476129L;

	private final String componentName;
	private final String componentType;
	private final String[] hints;

	public InternalRuntimeException(String message, Throwable cause, String componentName, String componentType,
			String[] hints) {
		super(message, cause);
		this.componentName = componentName;
		this.componentType = componentType;
		// A null hints array becomes empty, so describe can loop over it. The clone keeps later
		// changes to the caller's array out of the message.
		this.hints = hints == null ? new String[0] : hints.clone();
	}

	@Override
	public String getMessage() {
		// getLocalizedMessage and toString use this, so logs show the component and the hints too.
		return ExternalRuntimeException.describe(super.getMessage(), componentName, componentType, hints);
	}
}
