/*
 * Contract for turning one untyped health event into symptoms; implementations cast the event to
 * the type they expect.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.util.Collection;

public interface HealthEventAnalyzer {
    Collection<Symptom> analyze(Object event) throws MetaDataRepositoryException;
}
