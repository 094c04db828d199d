/*
 * Pairs a decrypted vault value with its value type.
 */
package com.alrivo.runtime.vault;

public class VaultValue {
    public String value;
    public VaultContents.VaultValueType valueType;

    public VaultValue(String value, VaultContents.VaultValueType valueType) {
        this.value = value;
        this.valueType = valueType;
    }
}
