/*
 * Builds a cloud license from a comma-separated list of offer IDs on top of the base License
 * fields, always with product tier 4 and an option bitmask. If any of the three platform offers
 * appears anywhere in the string, the mask is 0. Otherwise each listed offer must name an Option
 * constant, and its bit value is ORed into the mask.
 */
package com.alrivo.license;

public class TaldadexCloudLicense extends License
{
    public TaldadexCloudLicense(String clusterName, ProductKey productKey, long expires, int clusterSize, int numberOfNodes, String offerIds)
    {
        super(clusterName, productKey, expires, clusterSize, numberOfNodes);
        // A null or empty offer list falls through to the else branch and is rejected with
        // IllegalArgumentException.
        if (offerIds != null && !offerIds.isEmpty())
        {
            this.productTier = 4;
            if (offerIds.contains(LicenseManager.Option.AzureTaldadexPlatform.toString()) || offerIds.contains(LicenseManager.Option.AWSTaldadexPlatform.toString()) || offerIds.contains(LicenseManager.Option.GCPTaldadexPlatform.toString()))
                this.options = 0;
            else
            {
                // Entries are not trimmed, so "A, B" yields " B", which valueOf rejects and which
                // then surfaces as "No such offer  B".
                String[] offers = offerIds.split(",");
                for (String offer : offers)
                {
                    try
                    {
                        LicenseManager.Option o = LicenseManager.Option.valueOf(offer);
                        this.addOption(o);
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new IllegalArgumentException("No such offer " + offer);
                    }
                }
            }

        }
        else
            throw new IllegalArgumentException("No offerId provided in case of cloud License");
    }

    public void addOption(LicenseManager.Option opt)
    {
        // ORing keeps earlier bits, so adding the same option twice leaves the mask unchanged.
        this.options |= opt.value;
    }
}
