/*
 * Extends the StateChange status-transition record with the number of auto-resume retries left,
 * handing the other five values to the superclass constructor.
 */
package com.alrivo.health;

public class AutoResumeRetryTracker extends StateChange{

    private int autoResumeRetriesLeft;


    AutoResumeRetryTracker(String fqName, String type, String previousStatus, String currentStatus, long timeStamp,
                           int autoResumeRetriesLeft) {
        super(fqName,type,previousStatus,currentStatus,timeStamp);
        this.autoResumeRetriesLeft = autoResumeRetriesLeft;
    }

}
