package com.alrivo.errorhandling;

/**
 * A checked failure caused by something outside the node (a setting the user gave, an outside
 * system). It names the component and its type and carries hints for the user on what to check.
 */
public class ExternalException extends Exception {

	private static final long serialVersionUID = 4471902586138806315L;

	private final String componentName;
	private final String componentType;
	private final String[] hints;

	public ExternalException(String message, Throwable cause, String componentName, String componentType,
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
		// getLocalizedMessage and toString go through getMessage, so they also show the component
		// and hints.
		return ExternalRuntimeException.describe(super.getMessage(), componentName, componentType, hints);
	}
}
