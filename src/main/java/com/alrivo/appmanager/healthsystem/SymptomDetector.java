/*
 * Routes each health event to the analyzer registered for its event type and returns the symptoms
 * that analyzer finds. The constructor builds a fixed table with one analyzer for each of the five
 * HealthEventType values. detect() only looks up the analyzer and delegates to it.
 */
package com.alrivo.appmanager.healthsystem;

import com.alrivo.appmanager.healthsystem.event.HealthEvent;
import com.alrivo.appmanager.healthsystem.symptomdetection.AlertHealthEventAnalyzer;
import com.alrivo.appmanager.healthsystem.symptomdetection.AppHealthEventAnalyzer;
import com.alrivo.appmanager.healthsystem.symptomdetection.HealthEventAnalyzer;
import com.alrivo.appmanager.healthsystem.symptomdetection.MonitorHealthEventAnalyzer;
import com.alrivo.appmanager.healthsystem.symptomdetection.NodeHealthEventAnalyzerDistributor;
import com.alrivo.appmanager.healthsystem.symptomdetection.TimerEventAnalyzer;
import com.alrivo.exception.ActionNotFoundWarning;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.utility.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyzes health events with the analyzer registered for their type and reports detected symptoms.
 */
public class SymptomDetector {

    private static Logger logger = LogManager.getLogger(SymptomDetector.class);

    private final HealthSystem healthSystem;

    /**
     * Filled only in the constructor and never changed afterwards; a new HealthEventType needs a
     * matching entry here, or detect() throws for it.
     */
    private final Map<HealthEvent.HealthEventType, HealthEventAnalyzer> eventAnalyzerMap;

    public SymptomDetector(HealthSystem healthSystem) {
        this.healthSystem = healthSystem;
        eventAnalyzerMap = new HashMap<>();
        // Only the monitor analyzer receives the health system; the others are built without it.
        eventAnalyzerMap.put(HealthEvent.HealthEventType.MONITOR_EVENT, new MonitorHealthEventAnalyzer(healthSystem));
        eventAnalyzerMap.put(HealthEvent.HealthEventType.NODE_EVENT, new NodeHealthEventAnalyzerDistributor());
        eventAnalyzerMap.put(HealthEvent.HealthEventType.APP_EVENT, new AppHealthEventAnalyzer());
        eventAnalyzerMap.put(HealthEvent.HealthEventType.ALERT_EVENT, new AlertHealthEventAnalyzer());
        eventAnalyzerMap.put(HealthEvent.HealthEventType.TIMER_EVENT, new TimerEventAnalyzer());
    }

    /**
     * Receives a health event and analyzes whether or not it contains any symptoms.
     */
    public Collection<Symptom> detect(HealthEvent event) throws MetaDataRepositoryException {
        // A type with no entry throws ActionNotFoundWarning rather than yielding an empty
        // collection. Otherwise the analyzer's result is returned as is, with no filtering here.
        HealthEventAnalyzer analyzer = eventAnalyzerMap.get(event.getEventType());
        if (analyzer == null) {
            throw new ActionNotFoundWarning("Failed to handle health event type" + event.getEventType() + ", there's no HealthEventAnalyzer matched");
        }
        Log.LoadBalance.debug("Analyzing HealthEvent {} with analyzer {}", event, analyzer);
        Collection<Symptom> symptoms = analyzer.analyze(event);
        return symptoms;
    }


}
