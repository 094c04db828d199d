/*
 * Carries the vault UUID and key that VaultContentsDBOperations.query requires; a missing value
 * makes that query return null.
 */
package com.alrivo.metaRepository;

import com.alrivo.uuid.UUID;

public class VaultContentsFilter {

    private UUID vaultUUID;
    private String vaultKey;

    public VaultContentsFilter(UUID vaultUUID, String vaultKey) {
        this.vaultUUID = vaultUUID;
        this.vaultKey = vaultKey;
    }

    public UUID getVaultUUID() {
        return vaultUUID;
    }

    public String getVaultKey() {
        return vaultKey;
    }
}
