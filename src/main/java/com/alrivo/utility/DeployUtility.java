package com.alrivo.utility;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

/**
 * Tells the platform's own applications and namespaces from the users'.
 */
public class DeployUtility {

	private static final String SYSTEM_NAMESPACE_PREFIX = "System$";

	/**
	 * The Global namespace and the "System$..." namespaces hold the platform's own objects.
	 */
	public static boolean isSystemNamespace(String namespace) {
		// The Global name matches in any case. The "System$" prefix must match exactly.
		return namespace != null && (namespace.equalsIgnoreCase(MetaInfo.GLOBAL_NAMESPACE_NAME)
				|| namespace.startsWith(SYSTEM_NAMESPACE_PREFIX));
	}

	/**
	 * True for an application, given as "namespace.name", that lives in a system namespace.
	 */
	public static boolean isSystemApp(String fullName) {
		return fullName != null && isSystemNamespace(Utility.splitDomain(fullName));
	}

	/**
	 * The deployment detail of the flow within the application: the application's own (the first
	 * of its plan) when no sub-flow is given, otherwise the plan entry after it for that sub-flow.
	 * Null when the application has no plan.
	 */
	public static MetaInfo.Flow.Detail haveDeploymentDetail(MetaInfo.Flow app, MetaInfo.Flow subFlow) {
		if (app == null || app.deploymentPlan == null || app.deploymentPlan.isEmpty()) {
			return null;
		}
		if (subFlow != null) {
			// Plan entry 0 is the application's own. The first sub-flow in the object set maps to
			// entry 1, the next to 2, and so on.
			int i = 1;
			java.util.Set<UUID> flows = app.objects.get(EntityType.FLOW);
			if (flows != null) {
				for (UUID id : flows) {
					if (id.equals(subFlow.getUuid())) {
						// When the plan is shorter than the sub-flow's position, the application's
						// detail is used.
						return i < app.deploymentPlan.size() ? app.deploymentPlan.get(i) : app.deploymentPlan.get(0);
					}
					i++;
				}
			}
		}
		// This is also reached when the sub-flow is not among the application's flows.
		return app.deploymentPlan.get(0);
	}

	/**
	 * The deployment group with the UUID, or null when there is none.
	 */
	public static MetaInfo.DeploymentGroup getDeploymentGroupByID(UUID id) {
		if (id == null) {
			return null;
		}
		try {
			MetaInfo.MetaObject o = MetadataRepository.getINSTANCE().getMetaObjectByUUID(id,
					WASecurityManager.get().getTOKEN());
			// An object of another type with this UUID counts as absent.
			return o instanceof MetaInfo.DeploymentGroup ? (MetaInfo.DeploymentGroup) o : null;
		} catch (MetaDataRepositoryException e) {
			// A repository failure gives null, the same as a missing group, so callers cannot tell
			// the two apart.
			return null;
		}
	}

	/**
	 * True when this node is configured (DoNotDeployApps, a comma-separated list of application
	 * full names) not to run the application.
	 */
	public static boolean doNotDeployContainsApp(MetaInfo.Flow app, MetaInfo.Flow subFlow) {
		String list = System.getProperty("taldadex.node.config.doNotDeployApps");
		if (app == null || list == null || list.trim().isEmpty()) {
			return false;
		}
		// Names are trimmed and compared ignoring case. An empty entry from ",," never matches a
		// full name.
		for (String name : list.split(",")) {
			if (name.trim().equalsIgnoreCase(app.getFullName())) {
				return true;
			}
		}
		return false;
	}
}
