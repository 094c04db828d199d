/*
 * Turns an ApplicationCheckpoint into text for people or into JSON. The human form looks up the
 * application, each deployed node and each component in the metadata repository with the current
 * security token, prints one entry per item, and walks each stemma tree recursively. Failed
 * lookups are logged and replaced by placeholder text, and rendering continues. The raw and
 * abridged JSON forms serialize a private decorator that exposes only the app id and the component
 * checkpoints; the abridged form then swaps each UUID-shaped substring for the matching metadata
 * object's name.
 */
package com.alrivo.recovery;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders checkpoints in human-readable and JSON formats
 * 
 */
public class Renderer {
    private static final Logger logger = LogManager.getLogger(Renderer.class);

    private Renderer() {
    }

    /**
     * Render a checkpoint in human-readable form
     * 
     * @param applicationCheckpoint
     * @return String with a human-readable description of the checkpoint state
     */
    public static String renderAppCheckpointHuman(ApplicationCheckpoint applicationCheckpoint) {
        // A null checkpoint returns before any repository lookup.
        if (applicationCheckpoint == null) {
            return "No checkpoint for " + applicationCheckpoint;
        }

        MetaInfo.MetaObject application;
        // A repository error and a null result both return the same "No application" text, and
        // nothing else is rendered.
        try {
            application = MetadataRepository.getINSTANCE().getMetaObjectByUUID(applicationCheckpoint.getAppUuid(), WASecurityManager.get().getTOKEN());
        } catch (MetaDataRepositoryException e) {
            return "No application for " + applicationCheckpoint.getAppUuid();
        }
        if (application == null) {
            return "No application for " + applicationCheckpoint.getAppUuid();
        }
        
        StringBuilder humanString = new StringBuilder();

        humanString.append("Taldadex Checkpoint\n");
        humanString.append("  Application: ").append(application.name).append("\n");
        Map<UUID, String> deploymentPlan = applicationCheckpoint.getDeploymentPlan();
        // A null or empty plan prints a single "not available" line in place of the node list.
        if (deploymentPlan != null && !deploymentPlan.isEmpty()) {
            humanString.append("  Deployment Plan:");
            for (Map.Entry<UUID, String> deploymentPlanEntry : deploymentPlan.entrySet()) {
                try {
                    // A null lookup is turned into a MetaDataRepositoryException, so the catch
                    // below handles it like a repository failure: it prints "Unknown node" and
                    // moves on to the next entry.
                    MetaInfo.MetaObject node = MetadataRepository.getINSTANCE().getMetaObjectByUUID(deploymentPlanEntry.getKey(), WASecurityManager.get().getTOKEN());
                    if (node == null) {
                        throw new MetaDataRepositoryException("No server " + deploymentPlanEntry.getKey());
                    }
                    // Each entry begins and ends with a newline, so consecutive nodes are
                    // separated by a blank line.
                    humanString.append("\n    - ").append(node.type.name()).append(" ").append(node.name).append(": ").append(deploymentPlanEntry.getValue()).append("\n");
                } catch (MetaDataRepositoryException e) {
                    logger.warn("Cannot render deployment plan: {}", e.getMessage(), e);
                    humanString.append("\n    - Unknown node");
                }
            }
            humanString.append("\n");
        } else {
            humanString.append("  Deployment Plan not available").append("\n");
        }

        humanString.append("  Component positions:\n");
        Map<UUID, ComponentCheckpoint> componentCheckpointMap = applicationCheckpoint.getComponentCheckpoints();
        // The component map is iterated without a null check, so the checkpoint must supply a
        // non-null map.
        for (Map.Entry<UUID, ComponentCheckpoint> componentCheckpointEntry : componentCheckpointMap.entrySet()) {
            ComponentCheckpoint componentCheckpoint = componentCheckpointEntry.getValue();
            try {
                MetaInfo.MetaObject component = MetadataRepository.getINSTANCE().getMetaObjectByUUID(componentCheckpointEntry.getKey(), WASecurityManager.get().getTOKEN());
                // A missing component goes to the catch, which appends "Position: UNKNOWN" for
                // that entry and continues with the next component.
                if (component == null) {
                    throw new MetaDataRepositoryException("No component " + componentCheckpointEntry.getKey());
                }
                humanString.append("- ").append(component.type.name()).append(": ").append(component.name).append("\n");
                Map<String, ImmutableStemma> checkpointStemmas = componentCheckpoint.getCheckpointStemmas();
                // A null or empty stemma map means the component has no recorded position.
                if (checkpointStemmas == null || checkpointStemmas.isEmpty()) {
                    humanString.append(" - Position: NONE\n");
                } else {
                    humanString.append(" - Position:\n");
                    for (Map.Entry<String, ImmutableStemma> checkpointStemmasEntry : checkpointStemmas.entrySet()) {
                        // A null key gets no quoted header; its stemma tree is printed directly
                        // under "Position:".
                        if (checkpointStemmasEntry.getKey() != null) {
                            humanString.append("  - \"").append(checkpointStemmasEntry.getKey()).append("\":\n");
                        }
                        // Each tree starts at depth 0, which gives three spaces of indent.
                        renderStemmaHuman(humanString, checkpointStemmasEntry.getValue(), 0);
                    }
                }
            } catch (MetaDataRepositoryException e) {
                logger.warn("Cannot render checkpoint components: {}", e.getMessage(), e);
                humanString.append("- Position: UNKNOWN");
            }
        }

        String result = humanString.toString();
        return result;
    }

    /**
     * Prints one line per stemma node: three spaces plus one space per depth level, then "> ", the
     * component type and the component name. An initial stemma ends its line with " @ " when isAt,
     * otherwise " ^ ", followed by its low source position. Any other stemma ends the line and
     * recurses into each immutable parent at depth + 1. Example: a non-initial node with one
     * initial parent prints at indent 3, then the parent at indent 4 with its position.
     */
    private static void renderStemmaHuman(StringBuilder humanString, ImmutableStemma value, int depth) {
        try {
            MetaInfo.MetaObject component = MetadataRepository.getINSTANCE().getMetaObjectByUUID(value.getComponentID(), WASecurityManager.get().getTOKEN());
            // A missing component goes to the catch, which appends "- Unknown node" without a
            // newline and skips that node's parents.
            if (component == null) {
                throw new MetaDataRepositoryException("No component " + value.getComponentID());
            }
            humanString.append("   ");
            for (int i = 0; i < depth; i++) {
                humanString.append(" ");
            }
            humanString.append("> ").append(component.type).append(" ").append(component.name);
            if (value.isInitial()) {
                humanString.append(value.isAt() ? " @ " : " ^ ").append(value.getLowSourcePosition()).append("\n");
            } else {
                humanString.append("\n");
                for (ImmutableStemma parent : value.getImmutableParents()) {
                    renderStemmaHuman(humanString, parent, depth + 1);
                }
            }
        } catch (MetaDataRepositoryException e) {
            logger.warn("Cannot render deployment plan: {}", e.getMessage(), e);
            humanString.append("- Unknown node");
        }
    }

    /**
     * Render a checkpoint info in JSON
     * 
     * @param applicationCheckpoint The checkpoint to render
     * @return JSON representation of the checkpoint state
     * @throws Exception
     */
    public static String renderAppCheckpointJsonRaw(ApplicationCheckpoint applicationCheckpoint) throws Exception {
        // Uses the same decorator as the abridged form but leaves UUIDs in place.
        ApplicationCheckpointAbridgedDecorator decorator = new ApplicationCheckpointAbridgedDecorator(applicationCheckpoint);
        String json = decorator.toJson();
        return json;
    }

    /**
     * Render a checkpoint info in JSON, with UUIDs replaced by object names
     * 
     * @param applicationCheckpoint The checkpoint to render
     * @return JSON representation of the checkpoint state
     * @throws Exception
     */
    public static String renderAppCheckpointJsonAbridged(ApplicationCheckpoint applicationCheckpoint) throws Exception {
        ApplicationCheckpointAbridgedDecorator decorator = new ApplicationCheckpointAbridgedDecorator(applicationCheckpoint);
        String json = decorator.toJson();
        // Substitution runs on the finished JSON text, so UUIDs in both keys and values are
        // replaced.
        json = replaceUuidsWithNames(json);
        return json;
    }

    /**
     * Render a checkpoint info in its internal JSON form
     * 
     * @param applicationCheckpoint The checkpoint to render
     * @return JSON representation of the checkpoint state
     * @throws JsonProcessingException
     */
    public static String renderAppCheckpointJsonInternal(ApplicationCheckpoint applicationCheckpoint) throws JsonProcessingException {
        String json = applicationCheckpoint.toJson();
        json = applicationCheckpoint.toJson();
        return json;
    }

    /**
     * A decorator to wrap ApplicationCheckpoint for producing abridged JSON representation
     * 
     */
    private static class ApplicationCheckpointAbridgedDecorator {
        /**
         * Used only for the null check in toJson; it is excluded so the full checkpoint never
         * reaches the output.
         */
        @JsonIgnore
        private final ApplicationCheckpoint applicationCheckpoint;

        @JsonProperty("id")
        private final UUID appUuid;

        @JsonProperty("componentCheckpoints")
        private final Map<UUID, ComponentCheckpoint> componentCheckpoints;

        /**
         * Null input is allowed: both exposed fields become null, and toJson returns a fixed
         * message without serializing.
         */
        public ApplicationCheckpointAbridgedDecorator(ApplicationCheckpoint applicationCheckpoint) {
            this.applicationCheckpoint = applicationCheckpoint;
            this.appUuid = applicationCheckpoint != null ? applicationCheckpoint.getAppUuid() : null;
            this.componentCheckpoints = applicationCheckpoint != null ? applicationCheckpoint.getComponentCheckpoints() : null;
        }

        public UUID getAppUuid() {
            return appUuid;
        }

        public Map<UUID, ComponentCheckpoint> getComponentCheckpoints() {
            return componentCheckpoints;
        }

        public String toJson() throws Exception {
            if (applicationCheckpoint == null) {
                return "{ message: \"No checkpoint\" }";
            }

            // A new mapper is built on each call. UUID values are written through
            // ApplicationCheckpoint.JsonSerializerUuid, and null map keys, which Jackson rejects
            // by default, go through StemmaMapKeySerializer.
            ObjectMapper jsonMapper = new ObjectMapper();
            SimpleModule module = new SimpleModule();
            module.addSerializer(UUID.class, new ApplicationCheckpoint.JsonSerializerUuid());
            jsonMapper.registerModule(module);
            jsonMapper.getSerializerProvider().setNullKeySerializer(new ApplicationCheckpoint.StemmaMapKeySerializer());

            // Serializes the decorator itself, pretty-printed, so only "id" and
            // "componentCheckpoints" appear; there are no plans and no timestamp.
            String result = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            return result;

        }

    }

    /**
     * Copies the text, replacing each 8-4-4-4-12 hex match with the name of the metadata object
     * that has that UUID; a null lookup or a repository error keeps the UUID text. index marks the
     * end of the last match, so the text between matches is copied unchanged.
     */
    private static String replaceUuidsWithNames(String original) {
        Pattern p = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}", Pattern.DOTALL);
        Matcher m = p.matcher(original);
        StringBuilder sb = new StringBuilder();
        int index = 0;
        while (m.find()) {
            sb.append(original.substring(index, m.start()));

            String uuidString = m.group();

            // The matched text is parsed into the project's UUID type for the lookup.
            UUID uuid = new UUID(uuidString);

            try {
                MetaInfo.MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, WASecurityManager.get().getTOKEN());
                sb.append(metaObject != null ? metaObject.name : uuidString);
            } catch (MetaDataRepositoryException e) {
                logger.info("Unable to find metaobject {}", e.getMessage(), e);
                sb.append(uuidString);
            }
            index = m.end();
        }

        // Every match is 36 characters long, so index is positive after any match; zero means
        // nothing matched, and the input is returned unchanged.
        if (index == 0) {
            // no match returns input
            return original;
        } else {
            // got one or more matches, complete
            sb.append(original.substring(index));

            return sb.toString();
        }
    }
}
