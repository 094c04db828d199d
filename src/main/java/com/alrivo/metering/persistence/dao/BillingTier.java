/*
 * Pairs a license product tier with a weight; toString needs tier to be non-null.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.license.LicenseManager;

import java.io.Serializable;

public class BillingTier implements Serializable {

    private static final long serialVersionUID = 5314682806846127220L;

    public LicenseManager.ProductTier tier;

    public double weight;

    @Override
    public String toString() {
        return "{ tier: " + tier.toString() + ", weight: " + weight + " }";
    }

}
