/*
 * Builds ResponseMessage bodies for the application-management endpoints, each factory wrapping
 * one string, made from fixed text, a name or an exception's message, through the shared
 * asResponse helper.
 */
package com.alrivo.rest.apiv2.appmgmt;

import com.alrivo.exception.CompilationException;
import com.alrivo.rest.apiv2.ResponseMessage;

class Msg {

  private static ResponseMessage asResponse(String in) {
    return new ResponseMessage().message(in);
  }

  static ResponseMessage appNotFound(String appName) {
    return asResponse("Application not found: '" + appName + "'");
  }

  static ResponseMessage invalidAppFqn() {
    return asResponse("{appFqn} invalid. Must be non-empty and of format 'namespace.appname'");
  }

  /**
   * String concatenation turns a null message into the text "null", giving "Failed: null".
   */
  static ResponseMessage serverErr(Exception ex) {
    return asResponse("Failed: " + ex.getMessage());
  }

  static ResponseMessage compileErr(CompilationException ex) {
    return asResponse("Compile error: " + ex.getMessage());
  }

  /**
   * No prefix is added here, so the body is exactly the exception's message.
   */
  static ResponseMessage err(Exception ex) {
    return asResponse(ex.getMessage());
  }

  static ResponseMessage err(Error ex) {
    return asResponse(ex.getMessage());
  }

  static ResponseMessage msg(String msg) {
    return asResponse(msg);
  }
}
