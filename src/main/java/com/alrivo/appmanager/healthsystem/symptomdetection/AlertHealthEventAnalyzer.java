/*
 * Turns an alert event into a node CPU or memory symptom by parsing the alert message and looking
 * up the named server in the metadata repository.
 */
package com.alrivo.appmanager.healthsystem.symptomdetection;

import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.event.AlertHealthEvent;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertHealthEventAnalyzer implements HealthEventAnalyzer {

    Logger logger = LogManager.getLogger(AlertHealthEventAnalyzer.class);
    @Override
    public Collection<Symptom> analyze(Object event) throws MetaDataRepositoryException {
        AlertHealthEvent alertEvent = (AlertHealthEvent) event;
        String alertMsg = alertEvent.getEvent().message;
        String[] splitMsg =alertMsg.split("#");
        // The message must split on '#' into exactly five parts, with the type at index 1 and the
        // server name at index 3; for example, 'a#CPU#b#node1#c' gives type CPU and server node1.
        // Otherwise null is returned, not an empty list. String.split drops trailing empty parts,
        // so a message ending in '#' fails this test.
        if(splitMsg.length!=5) {
            Log.LoadBalance.warn("Got illegal AlertEvent.");
            return null;
        }
        String alertType = splitMsg[1];
        String serverName = splitMsg[3];
        MetaInfo.Server server = (MetaInfo.Server) MetadataRepository.getINSTANCE().getServer(serverName, WASecurityManager.get().getTOKEN());
        List<Symptom> symptoms = new ArrayList<>();
        // The type match ignores case; any other type yields an empty list.
        if("CPU".equalsIgnoreCase(alertType)) {
            symptoms.add(new Symptom(server.uuid, Symptom.SymptomType.NODE_HIGH_CPU_USAGE, alertMsg));
        } else if("Memory".equalsIgnoreCase(alertType)) {
            symptoms.add(new Symptom(server.uuid, Symptom.SymptomType.NODE_HIGH_MEMORY_USAGE, alertMsg));
        }
        return symptoms;
    }
}
