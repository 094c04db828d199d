/*
 * Holds one serializable vault entry: the owning vault UUID, the key, the encrypted value, and a
 * type that says whether the value came from a string or a file.
 */
package com.alrivo.runtime.vault;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class VaultContents implements Serializable {
    /**
     * Each constant carries a fixed integer code, used by getValue and forObject.
     */
    public enum VaultValueType {
        UNKNOWN(0), STRING(1), FILE(2);

        private final int val;

        VaultValueType(int v) {
            val = v;
        }

        public int getValue() { return val; }

        /**
         * An Integer is matched against the integer codes and a String against the constant names,
         * ignoring case. For example, 2 and "file" give FILE. Null, any other object, an unknown
         * code such as 5, or the String "2" all give UNKNOWN.
         */
        public static VaultValueType forObject(Object obj)
        {
            if (obj != null)
            {
                if (obj instanceof Integer)
                {
                    int v = (Integer)obj;
                    for (VaultValueType vt : VaultValueType.values())
                    {
                        if (vt.val == v)
                            return vt;
                    }
                }
                else if (obj instanceof String)
                {
                    String key = obj.toString();
                    for (VaultValueType vt : VaultValueType.values())
                    {
                        if (vt.name().equalsIgnoreCase(key))
                            return vt;
                    }
                }
                else
                {
                    return UNKNOWN;
                }
            }
            return UNKNOWN;
        }
    }
    /**
     * The public no-argument constructor and the setters let the fields be filled one at a time
     * after construction.
     */
    private UUID vaultUUID;
    private String vaultKey;
    private String encryptedValue;
    private VaultValueType valueType;

    public VaultContents(){}

    public VaultContents(UUID vaultUUID, String vaultKey, String encryptedValue, VaultValueType valueType){
        this.vaultUUID = vaultUUID;
        this.vaultKey = vaultKey;
        this.encryptedValue = encryptedValue;
        this.valueType = valueType;
    }

    public UUID getVaultUUID() {
        return vaultUUID;
    }

    public void setVaultUUID(UUID vaultUUID) {
        this.vaultUUID = vaultUUID;
    }

    public String getVaultKey() {
        return vaultKey;
    }

    public void setVaultKey(String vaultKey) {
        this.vaultKey = vaultKey;
    }

    public String getEncryptedValue() {
        return encryptedValue;
    }

    public void setEncryptedValue(String encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    public VaultValueType getValueType() {
        return valueType;
    }

    public void setValueType(VaultValueType valueType) {
        this.valueType = valueType;
    }
}
