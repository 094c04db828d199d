/*
 * Routes node health events to an analyzer chosen by event action. The table is filled once in the
 * constructor and only read afterwards, with NODE_ADDED as its only entry.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.NodeHealthEvent;
import com.alrivo.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeHealthEventAnalyzerDistributor implements HealthEventAnalyzer {
    Logger logger = LogManager.getLogger(NodeHealthEventAnalyzerDistributor.class);

    private final Map<Event.EventAction, NodeHealthEventAnalyzer> eventAnalyzerMap = new HashMap<>();
    public NodeHealthEventAnalyzerDistributor() {
        eventAnalyzerMap.put(Event.EventAction.NODE_ADDED, new NodeAddedHealthEventAnalyzer());
    }

    @Override
    public Collection<Symptom> analyze(Object event) {
        // Non-node events are rejected with an exception instead of an empty result.
        if (!(event instanceof NodeHealthEvent)) {
            throw new IllegalArgumentException("Cannot recognize event {}");
        }

        Event.EventAction nodeEvent = ((NodeHealthEvent)event).getEvent();
        NodeHealthEventAnalyzer analyzer = eventAnalyzerMap.get(nodeEvent);
        // Actions without a registered analyzer, which means any action except NODE_ADDED, give an
        // empty list.
        if (analyzer == null) {
            Log.LoadBalance.info("No action found for node event {}");
            return new ArrayList<>();
        }
        return analyzer.analyze((NodeHealthEvent)event);
    }
}
