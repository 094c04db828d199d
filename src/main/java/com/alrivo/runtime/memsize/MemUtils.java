/*
 * Gives the pieces for estimating how much heap an object graph takes: JVM layout sizes fixed when
 * the class loads, a byte count for each primitive type, and a per-instance cache of the instance
 * fields to walk for each class. It also gives the set of infrastructure classes to skip for an
 * entity type and grouping keys read from event metadata. classFields is the only field written
 * after class load; it fills lazily on the first getClassFields call for a class and is reused
 * after that.
 */
package com.alrivo.runtime.memsize;

import com.hazelcast.client.impl.ClientEngine;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.Node;
import com.hazelcast.logging.LoggingService;
import com.hazelcast.spi.NodeEngine;
import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.NodeManager;
import com.alrivo.cache.CacheManager;
import com.alrivo.common.constants.Constant;
import com.alrivo.metaRepository.MDRepository;
import com.alrivo.proc.events.JsonNodeEvent;
import com.alrivo.proc.events.WAEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.web.WebServer;

import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemUtils {

    private static final Logger logger = LogManager.getLogger(MemUtils.class);

    protected static final long OBJECT_ALIGNMENT = 8;
    /** Reference size in bytes. */
    protected static final long OBJECT_REF_SIZE = hasCompressedOops() ? 4 : 8;
    /** Object header size in bytes. */
    protected static final long OBJECT_HEADER_SIZE = Constant.JRE_IS_64BIT ? 12: 8;
    /** Array object header size in bytes. */
    protected static final long ARRAY_HEADER_SIZE = Constant.JRE_IS_64BIT ? 16: 12;

    /**
     * Sizes are in bytes, and boolean counts as one byte. getPrimitiveSize gets 0 for any type not
     * in the table, such as a reference type or void.
     */
    private static final Map<Class<?>, Long> primitiveSizes = new HashMap<>();
    static {
        primitiveSizes.put(boolean.class, 1L);
        primitiveSizes.put(byte.class, 1L);
        primitiveSizes.put(char.class, 2L);
        primitiveSizes.put(short.class, 2L);
        primitiveSizes.put(int.class, 4L);
        primitiveSizes.put(long.class, 8L);
        primitiveSizes.put(float.class, 4L);
        primitiveSizes.put(double.class, 8L);
    }

    /**
     * Joins a table or namespace with an operation name, so TableName "orders" and OperationName
     * "INSERT" give "orders:#:INSERT".
     */
    private static final String keySep = ":#:";

    /**
     * Per-instance cache from a class to its walkable instance fields, both its own and inherited
     * ones. getClassFields fills it, and nothing in this class clears it.
     */
    private final Map<Class<?>, List<Field>> classFields = new HashMap<>();

    /**
     * Returns true on a 32-bit JRE. On 64-bit it starts at false and asks the HotSpot diagnostic
     * bean, looked up by name through reflection, for UseCompressedOops. Any failure along the way
     * (no bean class, option or method) is swallowed and leaves false, which gives 8-byte
     * references.
     */
    protected static boolean hasCompressedOops() {
        boolean compressedOops = true;
        if (Constant.JRE_IS_64BIT) {
            compressedOops = false;
            Object hotSpotBean;
            try {
                Class<?> beanKlass = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
                hotSpotBean = ManagementFactory.newPlatformMXBeanProxy(
                        ManagementFactory.getPlatformMBeanServer(), "com.sun.management:type=HotSpotDiagnostic",
                        beanKlass);
                Method getVMOptionMethod = hotSpotBean.getClass().getMethod("getVMOption", String.class);
                Object vmOption = getVMOptionMethod.invoke(hotSpotBean, "UseCompressedOops");
                // The option value comes back as text, and parseBoolean ignores case, so only
                // "true" in any case turns compressed references on.
                if (Boolean.parseBoolean(vmOption.getClass().getMethod("getValue").invoke(vmOption)
                        .toString())) {
                    compressedOops = true;
                }
            } catch (Exception e) {
            }
        }
        return compressedOops;
    }

    protected long getPrimitiveSize(Class<?> type) {
        return primitiveSizes.getOrDefault(type, 0l).longValue();
    }

    /**
     * Walks from klass up through every superclass and keeps each field that is non-static, not
     * Reference-typed, not marked MemSizeExclude, and can be made accessible. The list is cached,
     * and later calls get the same instance back, so callers must not modify it.
     */
    protected List<Field> getClassFields(Class<?> klass) {
        List<Field> fields = this.classFields.get(klass);
        if (fields != null) {
            return fields;
        }
        fields = new ArrayList<>();
        // walk the class hierarchy, collecting declared instance fields
        for (Class<?> k = klass; k != null; k = k.getSuperclass()) {
            try {
                for (Field f : k.getDeclaredFields()) {
                    final Class<?> fk = f.getType();
                    if (Modifier.isStatic(f.getModifiers())) {
                        logger.debug("Field: {} ({}) is excluded from Class: {}, static reference.",
                                f.getName(), fk.getName(), k.getName());
                    } else if (Reference.class.isAssignableFrom(fk)) {
                        logger.debug("Field: {} ({}) is excluded from Class: {}, indirect reference.",
                                f.getName(), fk.getName(), k.getName());
                    } else if (f.isAnnotationPresent(MemSizeExclude.class)) {
                        logger.debug("Field: {} ({}) is excluded from Class: {} by annotation.",
                                f.getName(), fk.getName(), k.getName());
                    } else if (!f.trySetAccessible()) {
                        logger.debug("Field: {} ({}) is excluded from Class: {}, its module does not open it.",
                                f.getName(), fk.getName(), k.getName());
                    } else {
                        fields.add(f);
                    }
                }
            } catch (java.lang.NoClassDefFoundError e) {
                logger.warn("Class: {} not found.", e.getMessage());
                break;
            }
        }
        classFields.put(klass, fields);
        return fields;
    }

    /**
     * SERVER and UNKNOWN get an empty set. Every other entity gets the infrastructure classes,
     * plus NodeManager unless the entity is FLOW or APPLICATION; for example, FLOW excludes the
     * fixed list without NodeManager.
     */
    protected Set<Class<?>> getClassExcludes(EntityType entity) {
        Set<Class<?>> infraClasses = new HashSet<>();
        Collections.addAll(infraClasses,
                new Class<?>[]{ ClassLoader.class, ThreadGroup.class, ThreadPoolExecutor.class,
                        Logger.class, BaseServer.class, MDRepository.class, AppManager.class,
                        WebServer.class, CacheManager.class, HazelcastInstance.class, NodeEngine.class,
                        ClientEngine.class, LoggingService.class, Node.class });
        // This runs before the entity is checked, so on a server a missing Elasticsearch class
        // surfaces as a ClassCastException carrying the lookup's message, whatever the entity.
        if (BaseServer.getBaseServer().isServer()) {
            try {
                infraClasses.add(Class.forName("org.elasticsearch.node.Node"));
                infraClasses.add(Class.forName("org.elasticsearch.client.node.NodeClient"));
            } catch (ClassNotFoundException exception) {
                throw new ClassCastException(exception.getMessage());
            }
        }

        Set<Class<?>> classExcludes = new HashSet<>();
        if (entity != EntityType.SERVER && entity != EntityType.UNKNOWN) {
            classExcludes.addAll(infraClasses);

            if (!(entity == EntityType.FLOW || entity == EntityType.APPLICATION)) {
                classExcludes.add(NodeManager.class);
            }
        }
        return classExcludes;
    }

    /**
     * Tries metadata keys in this order and returns the first non-null one: TableName (joined with
     * OperationName when present), FileName, TopicName, ClientIPAddress. Each value is cast to
     * String, so a non-String entry throws ClassCastException.
     */
    protected String getEventKey(WAEvent event) {
        if (event.metadata == null) {
            return null;
        }
        String key = (String) event.metadata.get("TableName");
        if (key !=  null) {
            String key2 = (String) event.metadata.get("OperationName");
            if (key2 != null) {
                return key + keySep + key2;
            }
            return key;
        }
        key = (String) event.metadata.get("FileName");
        if (key != null) {
            return key;
        }
        key = (String) event.metadata.get("TopicName");
        if (key != null) {
            return key;
        }
        key = (String) event.metadata.get("ClientIPAddress");
        if (key != null) {
            return key;
        }
        return null;
    }

    /**
     * Same scheme, with Namespace as the only base key; no metadata or no Namespace gives null.
     */
    protected String getEventKey(JsonNodeEvent event) {
        if (event.metadata == null) {
            return null;
        }
        String key = (String) event.metadata.get("Namespace");
        if (key !=  null) {
            String key2 = (String) event.metadata.get("OperationName");
            if (key2 != null) {
                return key + keySep + key2;
            }
            return key;
        }
        return null;
    }

    /**
     * Keys monitor events by the name of their type, or null when the event has no type.
     */
    protected String getEventKey(MonitorEvent event) {
        MonitorEvent.Type<?> monType = event.getType();
        if (monType != null) {
            return monType.name();
        }
        return null;
    }
}
