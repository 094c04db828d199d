package com.alrivo.rest.apiv2.appmgmt.models;

/**
 * The values an application is created with from a template: its name and its auto-resume
 * settings.
 */
public class ApplicationParameters {

  private String applicationName;
  private ApplicationParametersApplicationSettingsAutoResume autoResume;

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public ApplicationParametersApplicationSettingsAutoResume getAutoResume() {
    return autoResume;
  }

  public void setAutoResume(ApplicationParametersApplicationSettingsAutoResume autoResume) {
    this.autoResume = autoResume;
  }
}
