/*
 * Represents a product key as three ints: company name hash, cluster name hash and creation time
 * in seconds. key() serializes them into 13 bytes, sets a CRC8 byte at the end, and XORs the
 * result with a Random pad seeded by the cluster name hash. The Key-taking constructor reverses
 * that using the cluster name the caller supplies. Decoding succeeds only when that name's hash
 * matches the embedded one and the checksum agrees.
 */
package com.alrivo.license;

import java.nio.ByteBuffer;
import java.util.Random;

public class TaldadexProductKey implements ProductKey
{
    private final int companyNameHash;
    private final int clusterNameHash;
    private final int createDate;

    public TaldadexProductKey(String companyName, String clusterName)
    {
        // Uses the current time as the creation date.
        this(companyName, clusterName, System.currentTimeMillis());
    }

    public TaldadexProductKey(String companyName, String clusterName, long createDate)
    {
        this.companyNameHash = companyName.hashCode();
        this.clusterNameHash = clusterName.hashCode();
        // Milliseconds become whole seconds, truncated, then cast to int; for example 1500 ms
        // becomes 1.
        this.createDate = (int) (createDate / 1000);
    }

    @Override
    public Key key()
    {
        // 4 + 4 + 4 + 1 = 13 bytes; the puts leave the last byte zero until the checksum is stored
        // there.
        final int length = Integer.BYTES + Integer.BYTES + Integer.BYTES + Byte.BYTES;
        ByteBuffer b = ByteBuffer.allocate(length);
        b.putInt(companyNameHash);
        b.putInt(clusterNameHash);
        b.putInt(createDate);
        byte[] bytes = b.array();
        byte checksum = LicenseManager.CRC8.calcCRC8(bytes, 0, length - 2);
        bytes[length - 1] = checksum;

        // The pad is seeded by the cluster name hash, so only a caller that knows the cluster name
        // can regenerate it and recover the fields.
        Random r = new Random(clusterNameHash);
        byte[] xor = new byte[bytes.length];
        r.nextBytes(xor);
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] ^= xor[i]; // also xor, should get back bytes

        final Key key = new Key(bytes);
        return key;
    }

    public TaldadexProductKey(String clusterName, Key key)
    {
        int inClusterNameHash = clusterName.hashCode();

        //Decrypt ProductKey using the ClusterName hashCode as the seed for Random.
        Random r = new Random(inClusterNameHash);
        byte[] bytes = key.getBytes();
        byte[] xoredBytes = new byte[bytes.length];
        r.nextBytes(xoredBytes);
        for (int i = 0; i < bytes.length; ++i)
            // also xor, should get back the original bytes
            xoredBytes[i] = (byte) (bytes[i] ^ xoredBytes[i]);
        ByteBuffer b = ByteBuffer.wrap(xoredBytes);

        this.companyNameHash = b.getInt();
        this.clusterNameHash = b.getInt();
        this.createDate = b.getInt();
        byte checksumCheck = b.get();
        // Integer.BYTES * 3 - 1 = 11, which equals length - 2 in key(), so verification checks the
        // same range that encoding covered.
        byte checksum = LicenseManager.CRC8.calcCRC8(xoredBytes, 0, Integer.BYTES + Integer.BYTES + Integer.BYTES - 1);
        // A wrong cluster name produces a different pad, which almost always garbles both the
        // checksum and the embedded cluster hash.
        if (checksum != checksumCheck || clusterNameHash != clusterName.hashCode())
            throw new RuntimeException("Product Key is invalid -> Check if ClusterName provided in startUp.properties matches ClusterName provided to licenseGen.sh when generating LicenseKey.");
    }

    public int getCreateDate()
    {
        return createDate;
    }

    public int getClusterNameHash()
    {
        return clusterNameHash;
    }
}
