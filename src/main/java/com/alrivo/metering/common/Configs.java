package com.alrivo.metering.common;

import com.alrivo.license.LicenseManager.ProductTier;
import com.alrivo.license.RemoteLicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metering.tasks.TaskSchedule;
import com.alrivo.runtime.DistributedExecutionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A static-only class that provides access to configuration information
 * for metering. These are the same and unique for a given cluster.
 */
public class Configs {
    private static final Logger logger = LogManager.getLogger(Configs.class);

    /**
     * Each flag is null until first asked for, then cached for the life of the JVM; the
     * check-then-set is not synchronized, so two threads may both compute it.
     */
    private static Boolean meteringDisabled = null;
    private static Boolean smsProduct = null;
    private static Boolean saasDeployment = null;
    private static ProductTier productTier = null;

    /**
     * Is Usage-Based Metering is disabled on this cluster?
     * @return True or false.
     */
    public static boolean isMeteringDisabled() {
        if (meteringDisabled == null) {
            // Client members cannot read the cluster parameters, so the value is computed on
            // another member and sent back.
            if (HazelcastSingleton.isClientMember()) {
                // Remote execution.
                meteringDisabled = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new RemoteIsMeteringDisabled());
            }
            else {
                // Local execution.
                meteringDisabled = isMeteringDisabledLocal();
            }
        }
        // Once cached, later changes to the system property are not seen.
        return meteringDisabled.booleanValue();
    }

    // This must be always run on SCS (the caller is responsible for ensuring that).
    private static Boolean isMeteringDisabledLocal() {
        // A missing property defaults to ".", which matches none of the special values, so
        // metering stays enabled on normal cycles.
        final String paramValue = System.getProperty(Constants.ParamName_MeteringMode, ".");
        final boolean isDisabled = paramValue.equalsIgnoreCase(Constants.ParamValue_Metering_Disabled);
        if (isDisabled) {
            logger.warn("***** WARNING >>>>> Usage-Based Metering is disabled. <<<<< WARNING *****");
        }
        else if (paramValue.equalsIgnoreCase(Constants.ParamValue_Metering_Demo)) {
            // Reduced-schedule demo in effect.
            Constants.Schedule_MeteringCycle = TaskSchedule.Every5thMinute;
            // The demo mode shortens the shared static schedules as a side effect, so this must
            // run before the schedules are read to take effect.
            Constants.Schedule_BillingCycle = TaskSchedule.Every15thMinute;
            logger.warn("***** WARNING >>>>> Usage-Based Metering is running on short demo cycles. <<<<< WARNING *****");
        }
        else {
            logger.debug("Setting up Usage-Based Metering.");
        }
        return isDisabled;
    }

    /**
     * Sent over the cluster, so it keeps a public no-argument constructor and holds no state.
     */
    private static class RemoteIsMeteringDisabled implements RemoteCall<Boolean> {
        public RemoteIsMeteringDisabled() { }
        public Boolean call() {
            return isMeteringDisabledLocal();
        }
    }

    /**
     * Is this product StreamShift, as opposed to Taldadex?
     * @return True or false.
     */
    public static boolean isSmsProduct() {
        if (smsProduct == null) {
            if (HazelcastSingleton.isClientMember()){
                // Remote execution.
                smsProduct = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new RemoteIsSmsProduct());
            }
            else {
                // Local execution.
                smsProduct = isSmsProductLocal();
            }
        }
        return smsProduct.booleanValue();
    }

    // This must be always run on SCS (the caller is responsible for ensuring that).
    private static Boolean isSmsProductLocal() {
        // A missing property defaults to ".", which means the Taldadex product.
        final String paramValue = System.getProperty(Constants.ParamName_SmsUi, ".");
        final boolean isSms = paramValue.equalsIgnoreCase(Constants.ParamValue_SmsUi_Enabled);
        if (isSms) {
            logger.debug("Metering for StreamShift product.");
        }
        else {
            logger.debug("Metering for Taldadex product.");
        }
        return isSms;
    }

    private static class RemoteIsSmsProduct implements RemoteCall<Boolean> {
        public RemoteIsSmsProduct() { }
        public Boolean call() {
            return isSmsProductLocal();
        }
    }

    /**
     * Is the product running a SaaS(Cloud) deployment?
     * @return True or false.
     */
    public static boolean isSaasDeployment() {
        if (saasDeployment == null) {
            if (HazelcastSingleton.isClientMember()) {
                // Remote execution.
                saasDeployment = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new RemoteIsSaasDeployment());
            }
            else {
                // Local execution.
                saasDeployment = isSaasDeploymentLocal();
            }
        }
        return saasDeployment.booleanValue();
    }

    // This must be always run on SCS (the caller is responsible for ensuring that).
    private static Boolean isSaasDeploymentLocal() {
        final String paramValue = System.getProperty(Constants.ParamName_SaasDeployment, ".");
        final boolean isSaas = paramValue.equalsIgnoreCase(Constants.ParamValue_True);
        // The tier is looked up here only to log a warning when license tier and deployment type
        // disagree; it does not change the result.
        final ProductTier tier = getProductTier();
        if (isSaas) {
            if (tier == ProductTier.NONSEGMENTED) {
                // A SaaS deployment is expected to carry a segmented license, hence the warning
                // here.
                logger.warn("License type is {} while deployment type is SaaS.", tier.toString());
            }
            else {
                logger.debug("License type is {} and deployment type is SaaS.", tier.toString());
            }
        }
        else {
            if (tier == ProductTier.NONSEGMENTED) {
                logger.debug("License type is {} and deployment type is non-SaaS.", tier.toString());
            }
            else {
                // A non-SaaS deployment is expected to carry a NONSEGMENTED license, hence the
                // warning here.
                logger.warn("License type is {} while deployment type is non-SaaS.", tier.toString());
            }
        }
        return isSaas;
    }

    private static class RemoteIsSaasDeployment implements RemoteCall<Boolean> {
        public RemoteIsSaasDeployment() { }
        public Boolean call() {
            return isSaasDeploymentLocal();
        }
    }

    /**
     * Get the product tier.
     * @return the product tier.
     */
    public static ProductTier getProductTier() {
        // cache the productTier for faster access
        if (productTier == null) {
            // Cached after the first lookup, so a license change is not picked up until restart.
            String tier = RemoteLicenseManager.getRemoteLicenseManagerInstance().getProductTier();
            productTier = ProductTier.forObject(tier);
        }
        return productTier;
    }

    public static boolean isLicenseSegmented() {
        // Any tier other than NONSEGMENTED, including whatever forObject returns for an
        // unrecognized value, counts as segmented.
        return getProductTier() != ProductTier.NONSEGMENTED;
    }
}
