/*
 * Declares the contract for an application template: one method returns its Template model and the
 * other creates an application from the supplied parameters, both using the caller's AuthToken.
 */
package com.alrivo.rest.apiv2.appmgmt.templates;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.rest.apiv2.appmgmt.models.ApplicationParameters;
import com.alrivo.rest.apiv2.appmgmt.models.Template;
import com.alrivo.uuid.AuthToken;

import java.io.UnsupportedEncodingException;

public interface ApplicationTemplate {
	
	public Template getApplicationTemplateModel(AuthToken authToken)throws MetaDataRepositoryException ;
	
	public void createApplication(AuthToken authToken, ApplicationParameters applicationParameters) throws MetaDataRepositoryException,UnsupportedEncodingException ;
}
