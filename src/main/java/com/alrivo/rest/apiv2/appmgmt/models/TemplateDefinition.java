/*
 * Holds four string names describing a template (source adapter, parser, target adapter and
 * formatter), with plain getters and setters and no validation.
 */
package com.alrivo.rest.apiv2.appmgmt.models;

public class TemplateDefinition {

  private String sourceAdapter;
  private String parser;
  private String targetAdapter;
  private String formatter;

  public String getSourceAdapter() {
    return sourceAdapter;
  }

  public void setSourceAdapter(String sourceAdapter) {
    this.sourceAdapter = sourceAdapter;
  }

  public String getParser() {
    return parser;
  }

  public void setParser(String parser) {
    this.parser = parser;
  }

  public String getTargetAdapter() {
    return targetAdapter;
  }

  public void setTargetAdapter(String targetAdapter) {
    this.targetAdapter = targetAdapter;
  }

  public String getFormatter() {
    return formatter;
  }

  public void setFormatter(String formatter) {
    this.formatter = formatter;
  }

  /**
   * Wraps each value in single quotes, so an unset field shows as 'null', as in
   * TemplateDefinition{sourceAdapter='null', ...}. No equals or hashCode is defined, so instances
   * compare by identity.
   */
  @Override
  public String toString() {
    return "TemplateDefinition{" +
           "sourceAdapter='" + sourceAdapter + '\'' +
           ", parser='" + parser + '\'' +
           ", targetAdapter='" + targetAdapter + '\'' +
           ", formatter='" + formatter + '\'' +
           '}';
  }
}
