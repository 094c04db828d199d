/*
 * Contract for sending a command's output string to some destination; every implementation must be
 * Serializable.
 */
package com.taldadex.commands.renderer;

import java.io.Serializable;

public interface Renderer extends Serializable {
  public void render(String stringToBeRendered);
}
