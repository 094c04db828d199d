package com.alrivo.rest.apiv2.appmgmt.models;

/**
 * The values an application is created with from a template (ApplicationTemplate.createApplication).
 */
public class ApplicationParameters {
}
