/*
 * Turns every timer event into one REBALANCE_SCHEDULE_REACHED symptom for the event's node, with
 * no details; the cast throws ClassCastException for non-timer events.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.TimerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimerEventAnalyzer implements HealthEventAnalyzer {
    @Override
    public Collection<Symptom> analyze(Object event) {
        TimerEvent timerEvent = (TimerEvent)event;
        List<Symptom> symptoms = new ArrayList<>();
        Symptom symptom = new Symptom(timerEvent.getNodeId(), Symptom.SymptomType.REBALANCE_SCHEDULE_REACHED, null);
        symptoms.add(symptom);
        return symptoms;
    }
}
