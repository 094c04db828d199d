/*
 * Models auto-resume settings as three nullable wrappers (an enabled flag, a count and an
 * interval) that start as null. Fluent methods set a field and return this, so values can be
 * chained, as in new
 * ApplicationParametersApplicationSettingsAutoResume().enabled(true).autoResumeCount(3). Plain
 * setters do the same without chaining, and equality, hashing and toString cover all three fields.
 */
package com.alrivo.rest.apiv2.appmgmt.models;

import java.util.Objects;

public class ApplicationParametersApplicationSettingsAutoResume {
  /**
   * Null means not set; each field stays null until a setter or fluent method assigns it.
   */
  private Boolean enabled = null;
  private Integer autoResumeCount = null;
  private Long autoResumeInterval = null;

  public ApplicationParametersApplicationSettingsAutoResume enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public ApplicationParametersApplicationSettingsAutoResume autoResumeCount(Integer autoResumeCount) {
    this.autoResumeCount = autoResumeCount;
    return this;
  }

  public ApplicationParametersApplicationSettingsAutoResume autoResumeInterval(Long autoResumeInterval) {
    this.autoResumeInterval = autoResumeInterval;
    return this;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public Integer getAutoResumeCount() {
    return autoResumeCount;
  }

  public void setAutoResumeCount(Integer autoResumeCount) {
    this.autoResumeCount = autoResumeCount;
  }

  public Long getAutoResumeInterval() {
    return autoResumeInterval;
  }

  public void setAutoResumeInterval(Long autoResumeInterval) {
    this.autoResumeInterval = autoResumeInterval;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ApplicationParametersApplicationSettingsAutoResume applicationParametersApplicationSettingsAutoResume = (ApplicationParametersApplicationSettingsAutoResume) o;
    // Objects.equals treats two nulls as equal, so two instances with no fields set are equal.
    return Objects.equals(this.enabled, applicationParametersApplicationSettingsAutoResume.enabled) &&
        Objects.equals(this.autoResumeCount, applicationParametersApplicationSettingsAutoResume.autoResumeCount) &&
        Objects.equals(this.autoResumeInterval, applicationParametersApplicationSettingsAutoResume.autoResumeInterval);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts nulls, so the hash stays consistent with equals for unset fields.
    return Objects.hash(enabled, autoResumeCount, autoResumeInterval);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class ApplicationParametersApplicationSettingsAutoResume {\n");

    sb.append("    AutoResumeEnabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    AutoResumeCount: ").append(toIndentedString(autoResumeCount)).append("\n");
    sb.append("    AutoResumeInterval: ").append(toIndentedString(autoResumeInterval)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Indents each line after the first by four spaces so a multi-line value nests under its label;
   * "a\nb" becomes "a\n    b". Null becomes the text "null".
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
