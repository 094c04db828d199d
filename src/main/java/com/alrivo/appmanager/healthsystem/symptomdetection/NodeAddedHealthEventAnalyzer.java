/*
 * Produces a single NODE_ADDED symptom for the event's node with no details; LoadBalanceResolver
 * treats it as a rebalance trigger that skips the spare-server and cool-down checks.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.NodeHealthEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeAddedHealthEventAnalyzer implements NodeHealthEventAnalyzer {

    final private Logger logger = LogManager.getLogger(NodeAddedHealthEventAnalyzer.class);

    @Override
    public Collection<Symptom> analyze(NodeHealthEvent event) {
        List<Symptom> symptoms = new ArrayList<>();
        Symptom symptom = new Symptom(event.getNodeId(), Symptom.SymptomType.NODE_ADDED, null);
        symptoms.add(symptom);
        return symptoms;
    }
}
