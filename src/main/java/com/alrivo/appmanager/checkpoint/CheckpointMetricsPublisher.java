/*
 * Tracks the checkpoints injected and recorded for one application, split into normal and late,
 * and publishes them as monitor events. The type string is set to "late" from outside, stays that
 * way until the next publish, and decides which counters a recording updates.
 * setCheckpointStartTimestamp marks an injection, changeMetricsValue records lateness, and
 * publishMetrics closes a cycle: it updates the counters if a checkpoint was recorded, emits every
 * gauge and then resets the type to "normal". Each recorded checkpoint is also kept as a small
 * JSON string, and the prior string is published as the previous checkpoint.
 */
package com.alrivo.appmanager.checkpoint;

import com.alrivo.recovery.PartitionedSourcePosition;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEvent.Type;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

// this class tracks whether a checkpoint is normal or late and publishes the checkpoint metrics
// note: normal here does not imply recorded, it only implies that the checkpoint was injected at regular intervals
public class CheckpointMetricsPublisher {
	
	private static final Logger logger = LogManager.getLogger(CheckpointMetricsPublisher.class);

    /**
     * Stored by name in checkpointStatus, which is why transitions compare strings with
     * equalsIgnoreCase.
     */
    private enum Status {
        PROGRESSING, TRAILING, NOT_PROGRESSING
    }

    private String checkpointType = "normal";
    private long noOfNormalCheckpointsInjected = 0;
    private long noOfNormalCheckpointsRecorded = 0;
    private long noOfLateCheckpointsInjected = 0;
    private long noOfLateCheckpointsRecorded = 0;

    /**
     * These start values are published as they are until a checkpoint of the matching type is
     * recorded.
     */
    private long timeTakenForNormalCheckpoint = -2;
    private long timeTakenForLateCheckpoint = -2;
    private long timeAtNormalCheckpointTaken = 0;
    private long timeAtLateCheckpointTaken = 0;
    private long timeTakenForCheckpoint = 0;

    private long checkpointStartTimestamp = 0;

    /**
     * Stays null until the first injection in normal mode; changeMetricsValue dereferences it, so
     * it must not run before that.
     */
    private String checkpointStatus = null;
    
    private boolean firstRecordedCheckpoint = false;

    private UUID serverUUID = null;
    private String currentCheckpointJSONString = null;
    private UUID applicationUUID = null;
    private String applicationName = null;

    /**
     * Keys are the application's SOURCE entity ids, each mapped to null at construction; an
     * application with no objects or no sources gives an empty map.
     */
    private Map<UUID, Pair<PartitionedSourcePosition, Long>> sourceRestartPositions = null;

    public CheckpointMetricsPublisher(MetaInfo.Flow application) {
        this.applicationUUID = application.getUuid();
        this.applicationName = application.getFullName();
        this.serverUUID = BaseServer.getBaseServer().getServerID();
        this.sourceRestartPositions = new HashMap<>();
        if(application.objects != null) {
            Set<UUID> sources = application.objects.get(EntityType.SOURCE);
            if (sources != null) {
                for (UUID sourceId: sources) {
                    sourceRestartPositions.put(sourceId, null);
                }
            }
        }
    }

    // will be set when a checkpoint is injected
    public void setCheckpointStartTimestamp(long checkpointTimestamp) {
        // While the type is "late" only the start time changes, leaving the normal count and the
        // status as they were.
        this.checkpointStartTimestamp = checkpointTimestamp;
        if (this.checkpointType.equalsIgnoreCase("normal")) {
            this.noOfNormalCheckpointsInjected += 1;
            this.checkpointStatus = Status.PROGRESSING.name();
        }
    }
    
    public String getCheckpointType() {
        return this.checkpointType;
    }

    public void resetCheckpointType() {
        this.checkpointType = "normal";
    }

    public void setCheckpointTypeToLate() {
        this.checkpointType = "late";
    }

    // to be called when a checkpoint runs late
    public void changeMetricsValue() {
        // Status moves PROGRESSING to TRAILING to NOT_PROGRESSING and then stays; for example two
        // late calls with no recording in between take PROGRESSING through TRAILING to
        // NOT_PROGRESSING, and only a recorded checkpoint brings it back.
        this.noOfLateCheckpointsInjected += 1;
        if(this.checkpointStatus.equalsIgnoreCase(Status.TRAILING.name())) {
            // this means that there is a more recent late checkpoint that is needed to be recorded and published
            this.checkpointStatus = Status.NOT_PROGRESSING.name();
        } else if(!this.checkpointStatus.equalsIgnoreCase(Status.NOT_PROGRESSING.name())) {
            this.checkpointStatus = Status.TRAILING.name();
        }

    }

	/**
	 * Called for every cycle whether or not a checkpoint was recorded; only a recording changes
	 * the counters, durations and JSON strings, but every gauge is emitted each time.
	 */
	public void publishMetrics(boolean checkpointRecorded, long approximateCheckpointRecordedTimestamp) {

        String previousCheckpointJSONString = null;
        
        // if the checkpoint was recorded, the metric values need to be changed accordingly
        if (checkpointRecorded) {

            // setting the time taken for checkpoint to be recorded
            long checkpointEndTime = System.currentTimeMillis();
            // Duration runs from the injection timestamp to now, not to the approximate recorded
            // time; for example start 1000 and now 1450 give 450 ms.
            this.timeTakenForCheckpoint = checkpointEndTime - checkpointStartTimestamp;

            if (this.checkpointType.equalsIgnoreCase("normal")) {
                this.timeTakenForNormalCheckpoint = this.timeTakenForCheckpoint;
                this.timeAtNormalCheckpointTaken = approximateCheckpointRecordedTimestamp;
                this.noOfNormalCheckpointsRecorded += 1;
            } else {
                this.timeTakenForLateCheckpoint = this.timeTakenForCheckpoint;
                this.timeAtLateCheckpointTaken = approximateCheckpointRecordedTimestamp;
                this.noOfLateCheckpointsRecorded += 1;
            }
            
            // The first recording emits FIRST_RECORDED_CHECKPOINT and has no previous string; each
            // later one moves the current JSON into previous before building the new one.
            if(!this.firstRecordedCheckpoint) {
            	this.firstRecordedCheckpoint = true;
            	String firstRecordedCheckpointString = getCheckpointJSONString(approximateCheckpointRecordedTimestamp);
            	this.currentCheckpointJSONString = firstRecordedCheckpointString;
            	MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.FIRST_RECORDED_CHECKPOINT, firstRecordedCheckpointString, System.currentTimeMillis()));
            } else {
            	previousCheckpointJSONString = this.currentCheckpointJSONString;
            	// Built while checkpointType still holds this cycle's type, before the reset at
            	// the end of the method.
            	this.currentCheckpointJSONString = getCheckpointJSONString(approximateCheckpointRecordedTimestamp);
            }

            // setting the checkpoint status
            this.checkpointStatus = Status.PROGRESSING.name();
        }

        long currentTimestamp = System.currentTimeMillis();
        // The injected and recorded gauges count only normal checkpoints; late ones have their own
        // events, and all counts add up over the publisher's lifetime.
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.NUM_OF_CHECKPOINTS_INJECTED, this.noOfNormalCheckpointsInjected, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.NUM_OF_CHECKPOINTS_RECORDED, this.noOfNormalCheckpointsRecorded, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.NUM_OF_LATE_CHECKPOINTS_INJECTED, this.noOfLateCheckpointsInjected, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.NUM_OF_LATE_CHECKPOINTS_RECORDED, this.noOfLateCheckpointsRecorded, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.TIME_TAKEN_FOR_LAST_CHECKPOINT, this.timeTakenForNormalCheckpoint, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.TIME_TAKEN_FOR_LAST_LATE_CHECKPOINT, this.timeTakenForLateCheckpoint, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.LAST_CHECKPOINT_TIME, this.timeAtNormalCheckpointTaken, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.LAST_LATE_CHECKPOINT_TIME, this.timeAtLateCheckpointTaken, currentTimestamp));
        MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.CHECKPOINT_STATUS, this.checkpointStatus, currentTimestamp));
        
        // Set only by a recording after the first, so PREVIOUS_CHECKPOINT is never emitted on a
        // call without a recording.
        if(previousCheckpointJSONString != null) {
        	MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.PREVIOUS_CHECKPOINT, previousCheckpointJSONString, currentTimestamp));
        }
        
        // Once a checkpoint has been recorded, the current JSON is emitted again on every later
        // call, even when nothing new was recorded.
        if(this.currentCheckpointJSONString != null) {
        	MonitorCollector.reportMonitorEvent(MonitorEvent.from(this.serverUUID, this.applicationUUID, Type.CURRENT_CHECKPOINT, this.currentCheckpointJSONString, currentTimestamp));
        }

        // Resetting here makes the next injection count as normal unless the type is set to late
        // again before it.
        resetCheckpointType();
    }

	/**
	 * Reads timeTakenForCheckpoint, so it must run after that field is set for this recording; if
	 * a put fails, the error is logged and the partly filled object is still returned as a string.
	 */
	private String getCheckpointJSONString(long approximateCheckpointRecordedTimestamp) {
		String timeAtCheckpointTaken = Type.LAST_CHECKPOINT_TIME.render(approximateCheckpointRecordedTimestamp);
        String checkpointDuration = Type.TIME_TAKEN_FOR_LAST_CHECKPOINT.render(this.timeTakenForCheckpoint);
		JSONObject checkpointValueObject = new JSONObject();
		try {
        	checkpointValueObject.put("checkpointTime", timeAtCheckpointTaken);
        	checkpointValueObject.put("checkpointDuration", checkpointDuration);
        	checkpointValueObject.put("checkpointType", this.checkpointType);
        } catch(Exception e) {
        	logger.error("Failure in constructing a JSON object for a recorded checkpoint value for application {} on server {}. Error is {}.", this.applicationName, BaseServer.getServerName(), e.getMessage());
        }
        return checkpointValueObject.toString();
	}

}
