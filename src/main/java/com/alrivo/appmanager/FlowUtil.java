/*
 * Reads and writes application flows in the metadata repository under the security manager's
 * token.
 */
package com.alrivo.appmanager;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.List;

public class FlowUtil {

	/**
	 * Returns null when the UUID names no object, or names one that is not a Flow.
	 */
	public static MetaInfo.Flow getFlow(UUID appId) throws MetaDataRepositoryException {
		MetaInfo.MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectByUUID(appId,
				WASecurityManager.get().getTOKEN());
		return metaObject instanceof MetaInfo.Flow ? (MetaInfo.Flow) metaObject : null;
	}

	public static void updateFlowDeploymentPlan(List<MetaInfo.Flow.Detail> deploymentPlan, UUID flowId)
			throws MetaDataRepositoryException {
		MetaInfo.Flow flow = getFlow(flowId);
		if (flow == null) {
			throw new MetaDataRepositoryException("Cannot update the deployment plan: no application with UUID " + flowId);
		}
		// The whole plan is replaced, and the flow is then written back with the same token.
		flow.deploymentPlan = deploymentPlan;
		MetadataRepository.getINSTANCE().updateMetaObject(flow, WASecurityManager.get().getTOKEN());
	}

	public static MetaInfo.StatusInfo getCurrentStatus(UUID appId) throws MetaDataRepositoryException {
		MetaInfo.Flow flow = getFlow(appId);
		if (flow == null) {
			return null;
		}
		// A fresh StatusInfo is built on each call; a flow with no status reads as CREATED, and an
		// unknown id gives null rather than an exception.
		MetaInfo.StatusInfo statusInfo = new MetaInfo.StatusInfo();
		statusInfo.OID = appId;
		statusInfo.status = flow.flowStatus != null ? flow.flowStatus : MetaInfo.StatusInfo.Status.CREATED;
		return statusInfo;
	}
}
