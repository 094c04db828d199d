/*
 * Finds Oracle lineage metadata for one component. The component is resolved by type and fully
 * qualified name, and its domain.name and UUID go into a trail filter for the lineage repository.
 * The class also lists the templates that support this metadata and reads the system property that
 * enables the feature.
 */
package com.alrivo.web.api;

import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.OracleLineageMetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.fileMetaExtension.OracleLineageMetadata;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.cdc.filters.OracleLineageTrailFilter;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.util.Set;

public class OracleLineageMetadataAPIHelper {
	
	/**
	 * The only adapter template for which Oracle lineage metadata is offered.
	 */
	private static final String[] ALLOWED_TEMPLATES = {"OracleReader"};
	
	public Set<OracleLineageMetadata> getOracleLineageMetada(AuthToken token, String fullyQualifiedComponentName,
																String type) throws MetaDataRepositoryException {
		// Type and token must not be null. The type must then exactly match an EntityType constant
		// name, or valueOf throws.
		MDConstants.checkNullParams("Entity Type cannot be null: ", type, token);
		

        OracleLineageMetadataRepository repo = OracleLineageMetadataRepository.getInstance();
        String domain = Utility.splitDomain(fullyQualifiedComponentName);
        String name = Utility.splitName(fullyQualifiedComponentName);
        // The domain and name are rejoined, for example ns.src, to form the object ID used by the
        // filter.
        String objectID = domain + "." + name;
        EntityType entityType = EntityType.valueOf(type);
        MetaInfo.MetaObject obj = MetadataFetcherForUI.getMetaObjectByName(entityType, domain, name, null, token);
        // A component that cannot be resolved fails with a MetaDataRepositoryException naming the
        // requested component.
        if (obj == null) {
            throw new MetaDataRepositoryException("Object not found :" + fullyQualifiedComponentName);
        }
        OracleLineageTrailFilter filter = new OracleLineageTrailFilter(objectID, null, null, null, 100, true,obj.getUuid());

        return repo.queryOracleLineageMetadataExtension(token, filter);
	}
	
	public String[] getOracleMetadataEnabledTemplates(){
		return ALLOWED_TEMPLATES;
	}

	public boolean isOracleMetadataLineageEnabled(){
		// Defaults to false when the property is unset. Only "true", in any case, enables the
		// feature.
		String flag = System.getProperty("taldadex.cluster.trackOracleLineageMetadata" , "false");
		return (flag.equalsIgnoreCase("true")?true:false);
	}
}
