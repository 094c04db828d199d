/*
 * Typed analyzer for node events, chosen by event action in NodeHealthEventAnalyzerDistributor.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.NodeHealthEvent;

import java.util.Collection;

public interface NodeHealthEventAnalyzer {
    Collection<Symptom> analyze(NodeHealthEvent event);
}
