package com.alrivo.recovery;

import com.alrivo.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The checkpoint of a whole application at one time: where it was deployed and the merged checkpoint of each
 * component.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ApplicationCheckpoint implements Serializable {
    private static final long serialVersionUID = -8807046364787337402L;

    @JsonProperty("appUuid")
    private UUID appUuid;

    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("deploymentPlan")
    private HashMap<UUID, String> deploymentPlan;

    @JsonProperty("augmentationPlan")
    private HashMap<UUID, String> augmentationPlan;

    @JsonProperty("componentCheckpoints")
    private HashMap<UUID, ComponentCheckpoint> componentCheckpoints;

    /**
     * Private, so outside code always supplies every field through the other constructor.
     */
    @SuppressWarnings("unused")
    private ApplicationCheckpoint() {
    }

    /**
     * @param appUuid the application
     * @param timestamp the checkpoint time
     * @param deploymentPlan the deployment state by node
     * @param augmentationPlan the augmentation plan by object
     * @param componentCheckpoints the checkpoint of each component
     */
    public ApplicationCheckpoint(UUID appUuid, long timestamp, Map<UUID, String> deploymentPlan, Map<UUID, String> augmentationPlan,
            Map<UUID, ComponentCheckpoint> componentCheckpoints) {
        this.appUuid = appUuid;
        this.timestamp = timestamp;
        // The maps are copied, so later changes to the caller's maps do not reach the checkpoint.
        // The copies are shallow and null stays null.
        this.deploymentPlan = deploymentPlan == null ? null : new HashMap<>(deploymentPlan);
        this.augmentationPlan = augmentationPlan == null ? null : new HashMap<>(augmentationPlan);
        this.componentCheckpoints = componentCheckpoints == null ? null : new HashMap<>(componentCheckpoints);
    }

    public UUID getAppUuid() {
        return appUuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * These getters return the held maps themselves, so changes through them alter the checkpoint.
     * augmentationPlan has no getter and appears only in the JSON and the serialized form.
     */
    public Map<UUID, String> getDeploymentPlan() {
        return deploymentPlan;
    }

    public Map<UUID, ComponentCheckpoint> getComponentCheckpoints() {
        return componentCheckpoints;
    }

    /**
     * @return the whole checkpoint as JSON
     * @throws JsonProcessingException when a source position cannot be written as JSON
     */
    public String toJson() throws JsonProcessingException {
        // A new mapper is made on every call, with the UUID writer and null-key writer registered
        // on it.
        ObjectMapper jsonMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addSerializer(UUID.class, new JsonSerializerUuid());
        jsonMapper.registerModule(module);
        // Jackson otherwise fails on a null map key. This writes one as
        // SourcePositionUtil.NO_PARTITION in any map.
        jsonMapper.getSerializerProvider().setNullKeySerializer(new StemmaMapKeySerializer());
        return jsonMapper.writeValueAsString(this);
    }

    /**
     * Writes a UUID as its string form.
     */
    public static class JsonSerializerUuid extends StdSerializer<UUID> {
        private static final long serialVersionUID = 1L;

        public JsonSerializerUuid() {
            super(UUID.class);
        }

        @Override
        public void serialize(UUID value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Jackson writes null UUIDs itself, so value is never null here.
            gen.writeString(value.getUUIDString());
        }
    }

    /**
     * Writes the key of a stemma map; the null key of the default distribution is written as "*".
     */
    public static class StemmaMapKeySerializer extends StdSerializer<Object> {
        private static final long serialVersionUID = 1L;

        public StemmaMapKeySerializer() {
            super(Object.class);
        }

        @Override
        public void serialize(Object key, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Non-null keys are written by their toString.
            gen.writeFieldName(key == null ? SourcePositionUtil.NO_PARTITION : key.toString());
        }
    }
}
