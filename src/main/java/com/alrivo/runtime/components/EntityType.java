/*
 * Kinds of metadata objects, each with an integer code, a global flag and a flag for kinds an
 * application can hold; forObject turns an enum, number or string into a kind.
 */
package com.alrivo.runtime.components;

public enum EntityType {
    UNKNOWN(0, false, false),
    APPLICATION(1, false, false),
    FLOW(2, false, true),
    SOURCE(3, false, true),
    TARGET(4, false, true),
    STREAM(5, false, true),
    WINDOW(6, false, true),
    CQ(7, false, true),
    TYPE(8, false, true),
    CACHE(9, false, true),
    EXTERNALCACHE(10, false, true),
    WACTIONSTORE(11, false, true),
    ROUTER(12, false, true),
    SORTER(13, false, true),
    OPENPROCESSOR(14, false, true),
    PROPERTYSET(15, false, false),
    PROPERTYVARIABLE(16, false, false),
    PROPERTYTEMPLATE(17, true, false),
    NAMESPACE(18, true, false),
    USER(19, true, false),
    ROLE(20, false, false),
    SERVER(21, true, false),
    AGENT(22, true, false),
    DG(23, true, false),
    INITIALIZER(24, true, false),
    LICENSE(25, true, false),
    RESOURCELIMIT(26, true, false),
    SYSALERTRULE(27, false, false),
    VAULT(28, false, false),
    CONNECTIONPROFILE(29, false, false),
    DATAPIPELINE(30, false, false),
    DASHBOARD(31, false, false),
    PAGE(32, false, false),
    QUERYVISUALIZATION(33, false, false),
    QUERY(34, false, false),
    GROUP(35, false, false),
    GENERIC_CDC(36, false, false),
    TEST_CDC(37, false, false);

    /**
     * Monitorable kinds in a fixed order, sources first and targets last.
     */
    public static final EntityType[] orderOfMonitorableTypes = { SOURCE, OPENPROCESSOR, STREAM, WINDOW, CQ, ROUTER,
            SORTER, CACHE, EXTERNALCACHE, WACTIONSTORE, TARGET };

    /**
     * The code that forObject matches; for every constant listed it equals the ordinal, from
     * UNKNOWN at 0 to TEST_CDC at 37.
     */
    private final int value;
    private final boolean global;
    private final boolean partOfApp;

    EntityType(int value, boolean global, boolean partOfApp) {
        this.value = value;
        this.global = global;
        this.partOfApp = partOfApp;
    }

    public int getValue() {
        return value;
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean canBePartOfApp() {
        return partOfApp;
    }

    public static EntityType forObject(Object obj) {
        if (obj instanceof EntityType) {
            return (EntityType) obj;
        }
        // Numbers are truncated to int before matching, so 7.9 gives CQ; an unknown code gives
        // UNKNOWN.
        if (obj instanceof Number) {
            int v = ((Number) obj).intValue();
            for (EntityType type : values()) {
                if (type.value == v) {
                    return type;
                }
            }
            return UNKNOWN;
        }
        // Strings are trimmed, matched by name ignoring case, then read as a decimal code: " cq "
        // and "7" both give CQ, "x" gives UNKNOWN.
        if (obj instanceof String) {
            String s = ((String) obj).trim();
            for (EntityType type : values()) {
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            try {
                return forObject(Integer.valueOf(s));
            } catch (NumberFormatException e) {
                return UNKNOWN;
            }
        }
        // Null and any other type give UNKNOWN.
        return UNKNOWN;
    }
}
