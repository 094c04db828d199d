/*
 * Base type for resolvers that act on a Symptom; each subclass gets the shared
 * HealthIssueResolverManager through the constructor and uses it for load-balance state and
 * events.
 */
package com.alrivo.appmanager.healthsystem.resolver;

import com.alrivo.appmanager.healthsystem.HealthIssueResolverManager;
import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.exception.ServerException;
import com.alrivo.metaRepository.MetaDataRepositoryException;

public abstract class HealthIssueResolver {
    final HealthIssueResolverManager healthIssueResolverManager;
    protected HealthIssueResolver(HealthIssueResolverManager healthIssueResolverManager) {
        this.healthIssueResolverManager = healthIssueResolverManager;
    }

    abstract public void resolve(Symptom symptom) throws MetaDataRepositoryException, ServerException;
}
