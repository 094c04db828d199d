package com.alrivo.persistence;

/**
 * The persistence of application checkpoints; its name is the log category of the checkpoint
 * records that the app manager keeps and discards.
 */
public final class AppCheckpointPersistenceLayer {

	/**
	 * No instance is ever made; the class serves only through its name.
	 */
	private AppCheckpointPersistenceLayer() {
	}
}
