/*
 * Carries one exception report for the API: the name and type of the entity where it occurred, the
 * exception class and its message. fromExceptionEvent copies these four values from an
 * ExceptionEvent's public fields, and Jackson serializes the getters, three of them with explicit
 * property names.
 */
package com.alrivo.rest.apiv2.appmgmt.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alrivo.runtime.ExceptionEvent;

public class CrashExceptionDetail {

  private String compName;
  private String type;
  private String exClass;
  private String exMessage;

  @JsonProperty("compName")
  public String getCompName() {
    return compName;
  }

  public void setCompName(String compName) {
    this.compName = compName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @JsonProperty("exClass")
  public String getExClass() {
    return exClass;
  }

  public void setExClass(String exClass) {
    this.exClass = exClass;
  }

  @JsonProperty("exMessage")
  public String getExMessage() {
    return exMessage;
  }

  public void setExMessage(String exMessage) {
    this.exMessage = exMessage;
  }

  /**
   * The event must be non-null; its fields are copied as they are, so null fields stay null.
   */
  public final static CrashExceptionDetail fromExceptionEvent(ExceptionEvent ee) {
    CrashExceptionDetail out = new CrashExceptionDetail();
    out.setCompName(ee.entityName);
    out.setType(ee.entityType);
    out.setExClass(ee.className);
    out.setExMessage(ee.message);
    return out;
  }
}
