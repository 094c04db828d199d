/*
 * Sends each rendered string to a UI over an RMI web socket, tagged with a fixed callback id and
 * the method name "UIRenderer:Render".
 */
package com.taldadex.commands.renderer;

import com.alrivo.web.RMIWebSocket;
import com.alrivo.web.RMIWebSocketException;

import org.apache.http.ConnectionClosedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Render results/messages on UI
public class UIRenderer implements Renderer {

  /**
   * Marked transient, so the socket is left out when this renderer is serialized.
   */
  private transient RMIWebSocket socket;

  private final String CALLBACKID = "CONSOLE_ON_UI"; // Callback id passed while sending console output on UI
  private final Logger logger = LogManager.getLogger(UIRenderer.class);

  public UIRenderer(RMIWebSocket rmiWebSocket) {
    this.socket = rmiWebSocket;
  }

  /**
   * Both send failures are logged rather than rethrown, so neither reaches the caller of render.
   */
  public void render(String stringToBeRendered) {
    try {
      socket.call(true, CALLBACKID, "UIRenderer:Render", stringToBeRendered);
    } catch (RMIWebSocketException e) {
      logger.error("Error Sending Console on UI Message: ", e);
    } catch (ConnectionClosedException e) {
      logger.error("Error Sending Console on UI Message: ", e);
    }
  }

}
