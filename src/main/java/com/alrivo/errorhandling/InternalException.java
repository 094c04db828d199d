package com.alrivo.errorhandling;

/**
 * A checked failure inside the node, such as a record that the node cannot convert. It names the
 * component and its type and carries hints for the user on what to check.
 */
public class InternalException extends Exception {

	private static final long serialVersionUID = -3018524337163850127L;

	private final String componentName;
	private final String componentType;
	private final String[] hints;

	public InternalException(String message, Throwable cause, String componentName, String componentType,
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
		// The message is built like ExternalRuntimeException's, so every error type shows the same
		// "type name: message" form.
		return ExternalRuntimeException.describe(super.getMessage(), componentName, componentType, hints);
	}
}
