package com.alrivo.rest.apiv2.appmgmt.models;

/**
 * An application template as the REST API shows it: its id and the adapters it joins.
 */
public class Template {

  private String templateId;
  private TemplateDefinition templateDefinition;

  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  public TemplateDefinition getTemplateDefinition() {
    return templateDefinition;
  }

  public void setTemplateDefinition(TemplateDefinition templateDefinition) {
    this.templateDefinition = templateDefinition;
  }
}
