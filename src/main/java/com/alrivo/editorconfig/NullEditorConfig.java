package com.alrivo.editorconfig;

/**
 * Editor config of a template property that has no editor of its own in the UI.
 */
public final class NullEditorConfig {

	/**
	 * The private constructor means no instance can be made outside this class.
	 */
	private NullEditorConfig() {
	}
}
