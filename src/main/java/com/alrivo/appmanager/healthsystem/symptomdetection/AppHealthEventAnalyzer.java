/*
 * Maps app load-balance events to symptoms that carry the event's server and app ids. The finished
 * event becomes APP_LOAD_BALANCE_REDEPLOY_FINISHED with no details, while the error event keeps
 * its details for LoadBalanceErrorResolver.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.AppHealthEvent;
import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppHealthEventAnalyzer implements HealthEventAnalyzer {
    @Override
    public Collection<Symptom> analyze(Object event) throws MetaDataRepositoryException {

        List<Symptom> symptoms = new ArrayList<>();
        AppHealthEvent appEvent = (AppHealthEvent)event;
        switch (appEvent.getEvent()) {
            case APP_LOAD_BALANCE_FINISHED:
                symptoms.add(new Symptom(appEvent.getServerId(), appEvent.getAppId(), Symptom.SymptomType.APP_LOAD_BALANCE_REDEPLOY_FINISHED, null));
                break;
            case APP_LOAD_BALANCE_ERROR:
                // LoadBalanceErrorResolver casts these details to Throwable, so they must be one
                // or null.
                symptoms.add(new Symptom(appEvent.getServerId(), appEvent.getAppId(), Symptom.SymptomType.APP_LOAD_BALANCE_ERROR, appEvent.getDetails()));
                break;
            // Every other app event yields an empty list, not null.
            default:
        }
        return symptoms;
    }
}
