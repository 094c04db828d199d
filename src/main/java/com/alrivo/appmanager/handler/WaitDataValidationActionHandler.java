/*
 * Accumulates per-app data validation statistics from node confirmations. Once every node has
 * confirmed and the app is RUNNING, it publishes them as JSON to a Hazelcast ringbuffer named by
 * the app's UUID and schedules the next validation round. handle decodes each confirmation payload
 * into DataValidationWrapper records and picks marker or logical time once per payload. It then
 * merges each Source or Target record into the nested map through updateMap and putInStatsMap. The
 * single instance from get keeps that map across calls, keyed by app UUID string, so rounds for
 * several apps can be pending at once.
 */
package com.alrivo.appmanager.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.ringbuffer.Ringbuffer;
import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.ApiCallEvent;
import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.proc.events.WAEvent;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.DataValidationWrapper;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.ser.KryoSingleton;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitDataValidationActionHandler implements ActionHandler {

    private static final Logger logger = LogManager.getLogger(WaitDataValidationActionHandler.class);
    /**
     * Keys of the published JSON: META holds an id, TIME holds the Time value of a SOURCE group,
     * and STATS holds a list of per-range maps with COUNT, FIRST and LAST.
     */
    public final static String META = "meta", TIME = "time", STATS = "stats", COUNT = "count", FIRST = "first", LAST = "last";

    /**
     * The nesting is app UUID string, then group name (META or an EntityType name such as SOURCE),
     * then key, then value; a type group mixes the TIME entry with one info map per component FQN.
     */
    private Map<String, Map<String, Map<String, Object>>> _map;
    private ObjectMapper objectMapper;

    /**
     * updateMap writes the int val under TIME, not the constant name, so MarkerTime appears as 0
     * and LogicalTime as 1 in the JSON.
     */
    public enum Time {
        MarkerTime(0), LogicalTime(1), EventTime(2);
        private final int val;

        Time(int v) {
            this.val = v;
        }
    }

    /**
     * Eagerly created sole instance; with the constructor private, every caller of get shares one
     * _map.
     */
    private static WaitDataValidationActionHandler handler = new WaitDataValidationActionHandler();

    private WaitDataValidationActionHandler() {
        _map = new HashMap<>();
        objectMapper = ObjectMapperFactory.getInstance();
    }

    public static WaitDataValidationActionHandler get() {
        return handler;
    }

    @Override
    public MetaInfo.StatusInfo.Status handle(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        Log.Commands.debug("App Manager is handling a Data Validation confirmation: {}", event);

        // An API call event carries no validation data; it drops any partial statistics for the
        // app, so the next round starts from an empty entry.
        if (event instanceof ApiCallEvent) {
            _map.remove(appContext.getAppId().getUUIDString());
            return appContext.getCurrentStatus();
        }

        CommandConfirmationEvent commandConfirmationEvent = (CommandConfirmationEvent) event;

        byte[] payload = (byte[]) commandConfirmationEvent.getPayload();

        boolean shouldUseLogicalTime = false;

        if (payload != null) {

            // The payload is a Kryo-serialized list of wrappers, one per component record from the
            // confirming node.
            List<DataValidationWrapper> validationEvents = (List) KryoSingleton.read(payload, false);

            // Decided once per payload, before the loop, so every record from this node uses the
            // same time basis.
            shouldUseLogicalTime = shouldUseLogicalTime(appContext, validationEvents);

            for (DataValidationWrapper validationWrapper : validationEvents) {
                MetaInfo.MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectByUUID(validationWrapper.getMetaID(), WASecurityManager.get().getTOKEN());

                // Other metadata types are skipped, so only SOURCE and TARGET groups appear in the
                // output.
                if (metaObject instanceof MetaInfo.Source || metaObject instanceof MetaInfo.Target) {
                    updateMap(appContext, validationWrapper, metaObject, shouldUseLogicalTime);
                }
            }
        }
        // Removes this server from the wait list for this action and command timestamp; zero means
        // all nodes have confirmed. Statistics are merged before this call, so the last node's
        // data is included in what gets published.
        int waitCount = appContext.removedAndCheckWaitStatusForCommandEvents(commandConfirmationEvent.getEventAction(), commandConfirmationEvent.getCommandTimestamp(), commandConfirmationEvent.getServerId());

        if (waitCount != 0) {
            Log.Commands.debug("App Manager handled {} but still waiting on {} more nodes", event.getEventAction(), waitCount);
            return appContext.getCurrentStatus();
        }

        MetaInfo.StatusInfo.Status currentStatus = appContext.getCurrentStatus();

        // When the app is not RUNNING, the accumulated entry stays in _map and nothing is
        // published or rescheduled.
        if (!currentStatus.isEquivalent(MetaInfo.StatusInfo.Status.RUNNING)) {
            Log.Commands.info("Cannot finalize Data Validation for {}@{} because app must be RUNNING but is {}", appContext::getAppName, commandConfirmationEvent::getCommandTimestamp, () -> currentStatus);
            return currentStatus;
        }

        // Publishing removes the app's entry, so the round scheduled next starts from scratch.
        generateJsonAndPublish(appContext);

        Server.server.getAppManager().scheduleDataValidation(appContext.getAppId());

        Log.Commands.debug("App Manager handled a checkpoint confirmation {}@{} CHECKPOINT COMPLETE!", appContext::getAppName, commandConfirmationEvent::getCommandTimestamp);

        return appContext.getCurrentStatus();
    }

    /**
     * Only the first record whose metadata object is a Source decides: its answer is returned
     * without checking later records, and with no Source record the result is false, meaning
     * marker time.
     */
    private boolean shouldUseLogicalTime(AppContext appContext, List<DataValidationWrapper> validationEvents) throws MetaDataRepositoryException {
        for (DataValidationWrapper validationWrapper : validationEvents) {
            MetaInfo.MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectByUUID(validationWrapper.getMetaID(), WASecurityManager.get().getTOKEN());

            if (metaObject instanceof MetaInfo.Source) {
                if (shouldUseLogicalTime(appContext, metaObject)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private void generateJsonAndPublish(AppContext appContext) throws JsonProcessingException {
        // remove rather than get, so the published snapshot no longer sits in memory; with no
        // entry for the app, appMap is null and Jackson writes the JSON literal null.
        Map<String, Map<String, Object>> appMap = _map.remove(appContext.getAppId().getUUIDString());
        // The ringbuffer name is the app UUID string, so readers find an app's results by its id.
        Ringbuffer rb = HazelcastSingleton.get().getRingbuffer(appContext.getAppId().getUUIDString());

        String validationevent = objectMapper.writeValueAsString(appMap);

        rb.add(validationevent);
    }

    private void updateMap(AppContext app, DataValidationWrapper validationWrapper, MetaInfo.MetaObject metaObject, boolean shouldUseLogicalTime) throws MetaDataRepositoryException {


        String appId = app.getAppId().getUUIDString();

        // The first record for an app creates its entry, with META id set to the FQN of the app's
        // flow.
        if (!_map.containsKey(appId)) {
            _map.put(appId, new HashMap<>());

            _map.get(appId).put(META, new HashMap<>());

            _map.get(appId).get(META).put("id", app.getFlow().getFQN());
        }

        // One group per entity type. Only a SOURCE group gets TIME, fixed when the group is
        // created, so a later payload that picks another basis does not change it.
        if (!_map.get(appId).containsKey(metaObject.getType().name())) {

            _map.get(appId).put(metaObject.getType().name(), new HashMap<>());

            if (metaObject.getType().equals(EntityType.SOURCE)) {
                Map m = (Map) (_map.get(appId).get(metaObject.getType().name()));
                if (shouldUseLogicalTime) {
                    m.put(TIME, Time.LogicalTime.val);
                } else {
                    m.put(TIME, Time.MarkerTime.val);
                }

            }
        }

        // Component already seen: add to the matching range in its stats list, or append a new
        // range when no FIRST matches.
        if (_map.get(appId).get(metaObject.getType().name()).containsKey(metaObject.getFQN())) {

            Map<String, Object> info = (Map<String, Object>) _map.get(appId).get(metaObject.getType().name()).get(metaObject.getFQN());

            List<Map> statsList = (List) info.get(STATS);

            boolean foundExistingTimeRange = false;

            long firstEvent = -1;
            // Marker time matches on the wrapper's start time. For example, an entry with FIRST
            // 100 and COUNT 5, plus a record starting at 100 with count 3, gives COUNT 8; a record
            // starting at 200 appends a second entry.
            if (!shouldUseLogicalTime) {
                long fe = validationWrapper.getStartTime();
                for (Map<String, Long> m : statsList) {
                    if (m.containsKey(FIRST) && m.get(FIRST) != null && m.get(FIRST) == fe) {
                        foundExistingTimeRange = true;
                        firstEvent = fe;
                        break;
                    }
                }
            } else {
                // Logical time matches on the commit point of the first event; when that is -1,
                // the search is skipped and a new entry is appended.
                long fe = getLogicalPoint(validationWrapper.getFirstEvent());
                if (fe != -1) {
                    for (Map<String, Long> m : statsList) {
                        if (m.containsKey(FIRST) && m.get(FIRST) != null && m.get(FIRST) == fe) {
                            foundExistingTimeRange = true;
                            firstEvent = fe;
                            break;
                        }
                    }
                }
            }

            if (foundExistingTimeRange) {
                //update stats
                for (Map<String, Long> m : statsList) {
                    // firstEvent equals the matched FIRST value, so the count is added to each
                    // entry sharing that start.
                    if (m.containsKey(FIRST) && m.get(FIRST) != null && m.get(FIRST) == firstEvent) {
                        // computeIfPresent changes only existing keys; COUNT is put into every
                        // stats map built here, so it is always present.
                        m.computeIfPresent(COUNT, (s, aLong) -> validationWrapper.getEventCount().get() + aLong);
                    }
                }
            } else {
                //add stats entry.

                Map<String, Long> statsMap = new HashMap<>();

                statsMap.put(COUNT, (long) validationWrapper.getEventCount().get());

                putInStatsMap(validationWrapper, statsMap, shouldUseLogicalTime);

                statsList.add(statsMap);
            }

        } else {

            // New component: an info map with its own META id and a stats list holding one entry.
            Map<String, Object> info = new HashMap<>();

            Map metaMap = new HashMap();
            metaMap.put("id", metaObject.getFQN());

            info.put(META, metaMap);


            Map<String, Long> statsMap = new HashMap<>();

            statsMap.put(COUNT, (long) validationWrapper.getEventCount().get());


            putInStatsMap(validationWrapper, statsMap, shouldUseLogicalTime);

            List<Map> statsList = new ArrayList<>();
            statsList.add(statsMap);

            info.put(STATS, statsList);

            _map.get(appId).get(metaObject.getType().name()).put(metaObject.getFQN(), info);

        }
    }

    /**
     * start and end always receive the wrapper's start and end time, whatever the basis. Under
     * logical time, FIRST and LAST are written only when both commit points resolve, so such an
     * entry can lack them and no later record will match it.
     */
    private void putInStatsMap(DataValidationWrapper validationWrapper, Map<String, Long> statsMap, boolean shouldUseLogicalTime) {
        if (shouldUseLogicalTime) {
            long first = getLogicalPoint(validationWrapper.getFirstEvent());
            long last = getLogicalPoint(validationWrapper.getLastEvent());

            if (first != -1 && last != -1) {
                statsMap.put(FIRST, first);
                statsMap.put(LAST, last);
            }
        } else {
            statsMap.put(FIRST, validationWrapper.getStartTime());
            statsMap.put(LAST, validationWrapper.getEndTime());
        }

        statsMap.put("start", validationWrapper.getStartTime());
        statsMap.put("end", validationWrapper.getEndTime());
    }

    /**
     * Logical time applies only when this source's adapter class name equals the given string and
     * the app flow holds exactly one source; with two sources the result is false.
     */
    private boolean shouldUseLogicalTime(AppContext app, MetaInfo.MetaObject metaObject) throws MetaDataRepositoryException {
        boolean b1 = ((MetaInfo.Source) metaObject).adapterClassName.equals("com.alrivo.proc.OracleReader_1_0");
        boolean b2 = (app.getFlow().getObjects(EntityType.SOURCE).size() == 1);

        return b1 && b2;
    }

    /**
     * Returns the COMMITSCN metadata value of a WAEvent as a long; a null event, any other event
     * type, or a missing key gives -1, which callers treat as no point.
     */
    private long getLogicalPoint(com.alrivo.event.Event e) {

        if (e == null) {
            return -1;
        }
        if (e instanceof WAEvent) {
            if (((WAEvent) e).metadata.containsKey("COMMITSCN")) {
                BigInteger bint = (BigInteger) ((WAEvent) e).metadata.get("COMMITSCN");
                // BigInteger.longValue keeps only the low 64 bits of the value.
                return bint.longValue();
            }
        }
        return -1;
    }
}
