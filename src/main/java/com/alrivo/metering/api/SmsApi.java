/*
 * Registers SMS projects and their applications in the metering store, and refuses both calls
 * unless the product is configured as SMS. A project is saved as an Application of type Project
 * with no parent. registerApplication then requires that project to exist with that type, accepts
 * only the SmsMigration or SmsReplication type, and takes the application's name from the metadata
 * repository before saving it under the project. Failures are logged by message and rethrown.
 */
package com.alrivo.metering.api;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.Application;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmsApi {
    
    private static final Logger logger = LogManager.getLogger(SmsApi.class);
    /**
     * Store handle taken once per SmsApi instance and used by both methods.
     */
    private final MeteringDb meteringDb = MeteringDb.get();

    public void registerProject(UUID projectId, String projectName) throws MeteringException {
        try {
            // Checked first, so on a non-SMS product nothing is read from or written to the store.
            if (!Configs.isSmsProduct()) {
                throw new MeteringException("Unsupported API: non SMS product.");
            }
            Application project = new Application(null, projectId, 
                    projectName, EnumTypes.AppType.Project);
            project = meteringDb.saveObject(project, true);
            // A null return from saveObject is reported as a registration failure.
            if (project == null) {
                throw new MeteringException("Failed to register SMS project: " + projectId);
            }
            logger.debug("Registering SMS project: {} {}", projectId, projectName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    public void registerApplication(UUID projectId, UUID appId, EnumTypes.AppType type)
            throws MeteringException {
        try {
            if (!Configs.isSmsProduct()) {
                throw new MeteringException("Unsupported API: non SMS product.");
            }
            Application project = meteringDb.findObject(Application.class, projectId);
            // A missing id and a record of another type give the same not-found error.
            if (project == null || project.appType != EnumTypes.AppType.Project) {
                throw new MeteringException("SMS project with id: " + projectId + " not found.");
            }
            if (type != EnumTypes.AppType.SmsMigration && type != EnumTypes.AppType.SmsReplication) {
                throw new MeteringException("Incorrect SMS application type: " + type.toString());
            }
            MetaInfo.MetaObject appObj = null;
            // A repository error is treated like a missing object and ends in the not-found
            // exception below; the lookup uses the security manager's token.
            try {
                appObj = MetadataRepository.getINSTANCE().getMetaObjectByUUID(appId, 
                        WASecurityManager.get().getTOKEN());
            } catch (MetaDataRepositoryException e) {
                // ignore and continue
            }
            if (appObj == null) {
                throw new MeteringException("SMS application with id: " + appId + " not found.");
            }
            // The stored name is the metadata object's full name, not a value supplied by the
            // caller.
            Application app = new Application(project, appId, appObj.getFullName(), type);
            app = meteringDb.saveObject(app, true);
            if (app == null) {
                throw new MeteringException("Failed to register SMS application: " + appId);
            }
            logger.debug("Registering SMS application: {} {}", appId, appObj.getFullName());
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }
    }
}
