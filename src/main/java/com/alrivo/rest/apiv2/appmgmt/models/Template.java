package com.alrivo.rest.apiv2.appmgmt.models;

/**
 * An application template as the REST API shows it (ApplicationTemplate.getApplicationTemplateModel).
 */
public class Template {
}
