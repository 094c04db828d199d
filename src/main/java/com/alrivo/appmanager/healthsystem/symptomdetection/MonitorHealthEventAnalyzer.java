/*
 * Feeds monitor health records into the HealthSystem instead of producing symptoms. The server and
 * app health maps from the record are stored through the health system's update methods, and the
 * returned list is always empty.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.HealthSystem;
import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.MonitorHealthEvent;
import com.alrivo.health.AppHealth;
import com.alrivo.health.HealthRecord;
import com.alrivo.health.ServerHealth;
import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MonitorHealthEventAnalyzer implements HealthEventAnalyzer {

    HealthSystem healthSystem;

    public MonitorHealthEventAnalyzer(HealthSystem healthSystem) {
        this.healthSystem = healthSystem;
    }

    @Override
    public Collection<Symptom> analyze(Object event) throws MetaDataRepositoryException {
        HealthRecord healthRecord = ((MonitorHealthEvent)event).getEvent();
        // An event without a record yields an empty list and leaves the health system's maps
        // untouched.
        if (healthRecord == null) {
            return new ArrayList<>();
        }
        Map<String, ServerHealth> serverHealthMap = healthRecord.getServerHealthMap();
        Map<String, AppHealth> appHealthMap = healthRecord.getAppHealthMap();

        List<Symptom> symptoms = new ArrayList<>();
        // Both maps are passed on exactly as taken from the record, with no null check here.
        healthSystem.updateServerHealthMap(serverHealthMap);
        healthSystem.updateAppHealthMap(appHealthMap);
        return symptoms;
    }
}
