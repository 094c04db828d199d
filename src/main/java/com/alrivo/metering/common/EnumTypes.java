/*
 * Defines the metering enums and pairs each constant with a compact code: a char, or an int for
 * adapter tiers. Each enum has lookups back from that code or from text. On null or unmatched
 * input these lookups return Unknown, or NonTiered for tiers, instead of throwing. Text lookups
 * first trim the input. They then accept the display string or the constant name, ignoring case,
 * or the exact code as a string, so stored codes and display labels resolve to the same constant.
 */
package com.alrivo.metering.common;

/**
 * Enum types used by metering.
 */
public class EnumTypes {
    /**
     * Metering App types.
     */
    public enum AppType {
        TaldadexApp('S'),         // A regular Taldadex application.
        SmsMigration('M'),      // A StreamShift migration application.
        SmsReplication('R'),    // A StreamShift replication application.
        Project('P'),           // An item belonging to the default project, i.e. no app.
        Unknown('U'),           // An accidental classification, should not actually occur.
        ;
        /**
         * The letters are distinct, so fromChar can match at most one constant.
         */
        private final char value;
        AppType(char value) {
            this.value = value;
        }
        public Character toChar() { return value; }

        /**
         * Character.equals is case-sensitive, so 's' yields Unknown rather than TaldadexApp.
         */
        static public AppType fromChar(Character value) {
            if (value == null) {
                return Unknown;
            }
            for (AppType type : AppType.values()) {
                if (value.equals(type.toChar())) {
                    return type;
                }
            }
            return Unknown; // Should never happen.
        }

        static public AppType fromStr(String value) {
            if (value == null) {
                return Unknown;
            }
            // Trimming lets " P " resolve to Project.
            final String svalue = value.trim();
            for (AppType type : AppType.values()) {
                // AppType doesn't override toString, so the first two tests coincide. The code
                // test is case-sensitive, so "S" gives TaldadexApp but "s" gives Unknown.
                if (svalue.equalsIgnoreCase(type.toString()) ||
                        svalue.equalsIgnoreCase(type.name()) ||
                        svalue.equals(String.valueOf(type.toChar()))) {
                    return type;
                }
            }
            return Unknown; // Should never happen.
        }
    }

    /**
     * Metering Consumption Item types.
     */
    public enum ItemType {
        Source('S'),
        Target('T'),
        PersistentStream('P'),
        WactionStore('W'),
        Feature('F'),
        Unknown('U')
        ;
        private final char value;
        ItemType(char value) {
            this.value = value;
        }
        public Character toChar() { return value; }

        static public ItemType fromChar(Character value) {
            if (value == null) {
                return Unknown;
            }
            for (ItemType type : ItemType.values()) {
                if (value.equals(type.toChar())) {
                    return type;
                }
            }
            return Unknown; // Should never happen.
        }

        static public ItemType fromStr(String value) {
            if (value == null) {
                return Unknown;
            }
            final String svalue = value.trim();
            for (ItemType type : ItemType.values()) {
                // Because toString is overridden below, "Persistent Stream", "persistentstream"
                // and "P" all resolve to PersistentStream.
                if (svalue.equalsIgnoreCase(type.toString()) ||
                        svalue.equalsIgnoreCase(type.name()) ||
                        svalue.equals(String.valueOf(type.toChar()))) {
                    return type;
                }
            }
            return Unknown; // Should never happen.
        }

        /**
         * Only the two compound constants get spaced display names; the others print their
         * declared names. fromStr also accepts these strings.
         */
        @Override
        public String toString() {
            switch(this) {
                case PersistentStream:
                    return "Persistent Stream";
                case WactionStore:
                    return "WAction Store";
                default:
                    return super.toString();
            }
        }

        /**
         * Only Feature reports no consumption; every other type, Unknown included, returns true.
         */
        public boolean hasConsumption() {
            switch(this) {
                case Feature:
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * The known consumption units.
     */
    public enum ConsumptionUnit {
        Events('E'),
        Storage('S'),
        License('L'),
        Unknown('U')       // Shouldn't occur.
        ;
        private final char value;
        ConsumptionUnit(char value) {
            this.value = value;
        }
        public Character toChar() { return value; }

        static public ConsumptionUnit fromChar(Character value) {
            if (value == null) {
                return Unknown;
            }
            for (ConsumptionUnit unit : ConsumptionUnit.values()) {
                if (value.equals(unit.toChar())) {
                    return unit;
                }
            }
            return Unknown; // Should never happen.
        }

        static public ConsumptionUnit fromStr(String value) {
            if (value == null) {
                return Unknown;
            }
            final String svalue = value.trim();
            for (ConsumptionUnit unit : ConsumptionUnit.values()) {
                // toString returns the scaled label, so "Million-Events", "events" and "E" give
                // Events. The raw label "Storage Bytes" matches none of the tests and yields
                // Unknown.
                if (svalue.equalsIgnoreCase(unit.toString()) ||
                        svalue.equalsIgnoreCase(unit.name()) ||
                        svalue.equals(String.valueOf(unit.toChar()))) {
                    return unit;
                }
            }
            return Unknown; // Should never happen.
        }

        /**
         * Label for unscaled amounts. Enum's own toString returns the constant name, so only
         * Storage differs from its name.
         */
        public String rawUnit() {
            switch(this) {
                case Storage:
                    return "Storage Bytes";
                default:
                    return super.toString();
            }
        }

        /**
         * Label for scaled amounts; License and Unknown fall back to their constant names.
         */
        public String scaledUnit() {
            switch(this) {
                case Storage:
                    return "GiB-Hour";
                case Events:
                    return "Million-Events";
                default:
                    return super.toString();
            }
        }

        /**
         * Printing a unit shows its scaled label, for example Events prints as Million-Events.
         */
        @Override
        public String toString() {
            return scaledUnit();
        }
    }

    /**
     * Metering Adapter Tiers are only defined for adapters based on Taldadex SDK.
     */
    public enum AdapterTier {
        /**
         * The integer codes 1, 3 and 9 are what fromVal matches and what fromStr accepts as a
         * numeric spelling.
         */
        Tier0(1),
        Tier100(3),
        NonTiered(9);   // A Sentinel value to refer to an adapter for which a Tier has not yet been defined.

        private final int value;
        AdapterTier(int value) {
            this.value = value;
        }
        public Integer toVal() { return value; }

        static public AdapterTier fromVal(Number value) {
            if (value == null) {
                return NonTiered;
            }
            // intValue truncates, so 3.7 resolves to Tier100, and any value whose integer part
            // isn't 1, 3 or 9 resolves to NonTiered.
            final int ivalue = value.intValue();
            for (AdapterTier tier : AdapterTier.values()) {
                if (ivalue == tier.toVal()) {
                    return tier;
                }
            }
            return NonTiered; // Should never happen.
        }

        static public AdapterTier fromStr(String value) {
            if (value == null) {
                return NonTiered;
            }
            final String svalue = value.trim();
            for (AdapterTier tier : AdapterTier.values()) {
                // "Tier-100", "tier100" and "3" all resolve to Tier100.
                if (svalue.equalsIgnoreCase(tier.toString()) ||
                        svalue.equalsIgnoreCase(tier.name()) ||
                        svalue.equals(String.valueOf(tier.toVal()))) {
                    return tier;
                }
            }
            return NonTiered; // Should never happen.
        }

        /**
         * The hyphenated display names, which fromStr also accepts.
         */
        @Override
        public String toString() {
            switch(this) {
                case Tier0:
                    return "Tier-0";
                case Tier100:
                    return "Tier-100";
                case NonTiered:
                    return "Non-Tiered";
                default:
                    return super.toString();
            }
        }
    }
}
