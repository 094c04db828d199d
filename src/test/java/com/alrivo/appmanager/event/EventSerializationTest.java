package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventSerializationTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    void loadBalanceEventCrossesTheClusterWithItsTargetAndParams() throws Exception {
        UUID app = new UUID(1_700_000_000_000L);
        UUID server = new UUID(1_700_000_000_001L);
        LoadBalanceEvent sent = new LoadBalanceEvent(app, server, Event.EventAction.LOAD_BALANCE_STOP);
        sent.getParams().put("QUIESCE_CASCADE", Boolean.TRUE);

        LoadBalanceEvent received = roundTrip(sent);

        assertEquals(Event.EventAction.LOAD_BALANCE_STOP, received.getEventAction());
        assertEquals(app, received.getFlowId());
        assertEquals(server, received.getServerId());
        assertEquals(Boolean.TRUE, received.getParam("QUIESCE_CASCADE", Boolean.FALSE));
    }

    @Test
    void absentOrNullParamsGiveTheDefault() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("QUIESCE_REASON", null);
        ApiCallEvent quiesce = roundTrip(new ApiCallEvent(new UUID(5L), Event.EventAction.API_QUIESCE, params, new UUID(6L)));

        assertEquals(Boolean.FALSE, quiesce.getParam("QUIESCE_ON_DATA_END", Boolean.FALSE));
        assertEquals("none", quiesce.getParam("QUIESCE_REASON", "none"));
        MembershipEvent added = new MembershipEvent(Event.EventAction.NODE_ADDED, new UUID(7L));
        assertEquals(Boolean.FALSE, added.getParam("QUIESCE_CANCEL", Boolean.FALSE));
    }
}
