/*
 * Writes a string to standard output as UTF-8 while holding the lock on System.out, so text from
 * concurrent renders does not interleave.
 */
package com.taldadex.commands.renderer;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Render results/messages on Console
public class ConsoleRenderer implements Renderer {

  private Logger logger = LogManager.getLogger(ConsoleRenderer.class);

  public void render(String stringToBeRendered) {
    synchronized (System.out) {
      PrintStream out = System.out;
      try {
        // A fresh auto-flushing wrapper is made on each call; if UTF-8 is unsupported, the text is
        // printed through System.out's own encoding instead.
        out = new PrintStream(System.out, true, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        logger.warn("Unable to force console output to UTF-8. UTF-16 will be used which should be fine but might contain unreadable characters. Cause:" + e.getMessage());
      }
      out.print(stringToBeRendered);
    }
  }

}
