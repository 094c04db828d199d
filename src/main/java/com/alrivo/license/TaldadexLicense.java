/*
 * Encodes and decodes license keys. Fields are packed big-endian into a byte buffer that ends in a
 * CRC8 byte, then XORed with a byte pad from a seeded java.util.Random. The five-argument
 * constructor fills the fields from a product key for issuing a license, the setters adjust app
 * name, options and tier, and key() serializes the result. The three-argument constructor decodes
 * an existing license key. It first tries the fixed internal cluster and product key, then falls
 * back to the given cluster and product key.
 */
package com.alrivo.license;

import java.nio.ByteBuffer;
import java.util.Random;

public class TaldadexLicense extends License
{
    private static String internalCluster = "Internal";
    /**
     * Built once at class load from a fixed cluster name and creation time; its key is the first
     * candidate tried when decoding any license.
     */
    private static TaldadexProductKey internalProduct = new TaldadexProductKey("Example Vendor", internalCluster, 1379545434000L);
    private static Key internalProductKey = internalProduct.key();
    /**
     * String-form hash of the product key. It is written as the first int of the license key and
     * compared on decode to bind a license to its product key.
     */
    private int productKeyHash;

    public TaldadexLicense(String clusterName, Key pKey, long expiryDate, int clusterSize, int numberOfNodes)
    {
        super(clusterName, new TaldadexProductKey(clusterName, pKey), expiryDate, clusterSize, numberOfNodes);
        // Must be computed exactly as checkLicenseKey recomputes it (toString().hashCode()), or
        // the decoded key fails its product-key check.
        this.productKeyHash = pKey.toString().hashCode();
    }

    public TaldadexLicense(String clusterName, Key productKey, Key licenseKey)
    {
        try
        {
            // Any RuntimeException here, including a rejected product key, triggers the second
            // attempt with the caller's cluster and key; a failure there propagates out of the
            // constructor.
            checkLicenseKey(internalCluster, internalProductKey, licenseKey);
        }
        catch (RuntimeException e)
        {
            checkLicenseKey(clusterName, productKey, licenseKey);
        }
    }

    private void checkLicenseKey(String clusterName, Key pKey, Key licenseKey)
    {
        this.productKey = new TaldadexProductKey(clusterName, pKey);

        byte[] bytes = licenseKey.getBytes();
        int licenseLength = bytes.length;
        //Decrypt LicenseKey using the ProductKey hashCode as seed for Random function.
        Random r = new Random(pKey.hashCode());
        byte[] xoredBytes = new byte[licenseLength];
        r.nextBytes(xoredBytes);

        for (int i = 0; i < licenseLength; ++i)
            // also xor, should get back the original bytes
            xoredBytes[i] = (byte) (bytes[i] ^ xoredBytes[i]);

        ByteBuffer b = ByteBuffer.wrap(xoredBytes);
        // Read order must match key(): product key hash, expiry, cluster size, app name hash, then
        // options, node count and tier.
        this.productKeyHash = b.getInt();
        this.expires = b.getInt();
        this.clusterSize = b.getInt();
        this.appNameHash = b.getInt();

        //Older TALDADEXLicenseKeys have integer value assigned for Option field. To be backward compatible, checking for license-key length
        if (licenseLength > 29)
            this.options = b.getLong();
        else
            this.options = b.getInt();

        //Older TALDADEXLicenseKeys  do not have an assigned value for numberOfNodes field. To be backward compatible, using -1 as default value.
        this.numberOfNodes = -1;
        // For a 33-byte key from key(), the offsets are: ints at 0 to 15, the long options at 16
        // to 23, nodes at 24, tier at 28 and the checksum at 32.
        if (licenseLength > 21)
            this.numberOfNodes = b.getInt();

        // Default product tier for keys that carry no product tier field
        this.productTier = 4;

        if (licenseLength > 25)
            this.productTier = b.getInt();

        // The checksum byte is read from the position right after the last parsed field, which is
        // the final byte for a full-length key.
        byte checksumCheck = b.get();
        byte checksum = LicenseManager.CRC8.calcCRC8(xoredBytes, 0, licenseLength - 2);
        // All three must hold: the CRC matches, the decoded product key hash equals the supplied
        // key's string hash, and the cluster hash inside the decoded product key equals the given
        // cluster name's hash.
        if ((checksum != checksumCheck) || (productKeyHash != pKey.toString().hashCode()) || (((TaldadexProductKey) this.productKey).getClusterNameHash() != clusterName.hashCode()))
            throw new RuntimeException("License Key is invalid");
    }

    public void setAppName(String appName)
    {
        // A null app name is stored as hash 0.
        this.appNameHash = appName == null ? 0 : appName.hashCode();
    }

    public void addOption(LicenseManager.Option opt)
    {
        this.options |= opt.value;
    }

    public void addProductTier(LicenseManager.ProductTier tier)
    {
        // Replaces the tier rather than combining it, unlike addOption.
        this.productTier = tier.getValue();
    }

    public Key key()
    {
        // 4 ints + long + 2 ints + 1 byte = 33 bytes, the newest layout, so a decoder takes the
        // long-options, node-count and tier branches.
        int length = Integer.BYTES + Integer.BYTES + Integer.BYTES + Integer.BYTES + Long.BYTES + Integer.BYTES + Integer.BYTES + Byte.BYTES;
        ByteBuffer b = ByteBuffer.allocate(length);
        b.putInt(productKeyHash);
        b.putInt(expires);
        b.putInt(clusterSize);
        b.putInt(appNameHash);
        b.putLong(options);
        b.putInt(numberOfNodes);
        b.putInt(productTier);

        byte[] bytes = b.array();

        // The puts fill 32 of the 33 bytes; the last byte, still zero, receives the CRC.
        byte checkSum = LicenseManager.CRC8.calcCRC8(bytes, 0, length - 2);
        bytes[length - 1] = checkSum;

        int seed = productKeyHash;

        // The pad depends only on productKeyHash, so identical license fields always produce an
        // identical key.
        Random r = new Random(seed);
        byte[] xoredBytes = new byte[bytes.length];
        r.nextBytes(xoredBytes);

        for (int i = 0; i < bytes.length; ++i)
        	xoredBytes[i] = (byte) (bytes[i] ^ xoredBytes[i]); // also xor, should get back bytes
        
        final Key key = new Key(xoredBytes);
        return key;
    }
}
