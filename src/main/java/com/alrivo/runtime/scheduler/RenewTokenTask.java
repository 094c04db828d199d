/*
 * Renews the tokens of vaults listed in the metadata repository, once per timer run. Each run
 * fetches the set of vault objects and re-reads each one's latest copy, retrying once: from the
 * client cache by name when this node is a Hazelcast client member, otherwise from the metadata
 * database by UUID. It then asks a VaultHelper built for the vault to renew its token against a
 * threshold in seconds. The threshold is derived from the period and recomputed by both setters.
 * The scheduler reads getPeriod and getDelay to place the task on a Timer.
 */
package com.alrivo.runtime.scheduler;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MDClientOps;
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.vault.VaultHelper;
import com.alrivo.runtime.vault.VaultHelperFactory;
import com.alrivo.security.WASecurityManager;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RenewTokenTask extends TaldadexTimerTask {
    private static final Logger logger = LogManager.getLogger(RenewTokenTask.class);
    /**
     * 12 h × 60 × 60 × 1000 = 43,200,000 ms, so the default task runs twice a day.
     */
    public static final long RENEW_TOKEN_DEFAULT_PERIOD_IN_MS = 43200000L;
    private static final double MS_TO_S_CONVERSION_FACTOR = 0.001;
    private static final double RENEW_THRESHOLD_FACTOR = 2.0;
    public long period;
    public long delay;
    /**
     * Twice the period, converted to seconds; with the default period, 2.0 × 43,200,000 × 0.001 =
     * 86,400 s.
     */
    private long renewThreshold; // in seconds

    public RenewTokenTask() {
        period = RENEW_TOKEN_DEFAULT_PERIOD_IN_MS;
        delay = 0L;
        renewThreshold = (long)(RENEW_THRESHOLD_FACTOR * period * MS_TO_S_CONVERSION_FACTOR);
    }

    public RenewTokenTask(long period, long delay) {
        this.period = period;
        this.delay = delay;
        renewThreshold = (long)(RENEW_THRESHOLD_FACTOR * this.period * MS_TO_S_CONVERSION_FACTOR);
        logger.warn("period {} and delay {} renewThreshold {}", period,delay,renewThreshold);
    }

    @Override
    public void run() {
        try {
            // The unchecked cast relies on the repository returning vault objects for
            // EntityType.VAULT.
            Set<MetaInfo.Vault> vaults = (Set<MetaInfo.Vault>) (MetadataRepository.getINSTANCE().getByEntityType(EntityType.VAULT, WASecurityManager.get().getTOKEN()));
            // A null set ends the whole run: the exception thrown here is caught by the outer
            // handler and only logged.
            if (vaults == null){
                throw new MetaDataRepositoryException("Unable to retrieve vault information from MDR.");
            }
            for (MetaInfo.Vault vault : vaults) {
                MetaInfo.Vault v = null;
                // Client members read the cached copy by namespace and name, while other nodes
                // read the stored copy by UUID.
                if (HazelcastSingleton.isClientMember())
                {
                    try {//get the latest copy from cache
                        v = (MetaInfo.Vault) MDClientOps.getINSTANCE().getMetaObjectByName(EntityType.VAULT, vault.getNsName(), vault.getName(), (Long) null, WASecurityManager.get().getTOKEN());
                    } catch (MetaDataRepositoryException e) {
                        //dont throw exception here, we will try one more time
                        try {
                            // This is the single retry; if it also fails, only this vault is
                            // skipped and the loop moves on.
                            v = (MetaInfo.Vault) MDClientOps.getINSTANCE().getMetaObjectByName(EntityType.VAULT, vault.getNsName(), vault.getName(), (Long) null, WASecurityManager.get().getTOKEN());
                        } catch (MetaDataRepositoryException m) {
                            logger.debug("Issue in fetching vault from MDR! Unable to renew! {}", vault.getName());
                            continue;
                        }
                    }
                }
                else {
                    try {//get the latest copy from the metadata DB
                        v = (MetaInfo.Vault) MetaDataDBOps.getInstance().get(EntityType.VAULT, vault.getUuid(), vault.getNsName(), vault.getName(), (Long) null, MDConstants.typeOfGet.BY_UUID);
                    } catch (MetaDataRepositoryException e) {
                        //dont throw exception here, we will try one more time
                        try {
                            // This is the single retry against the database; a second failure
                            // skips only this vault.
                            v = (MetaInfo.Vault) MetaDataDBOps.getInstance().get(EntityType.VAULT, vault.getUuid(), vault.getNsName(), vault.getName(), (Long) null, MDConstants.typeOfGet.BY_UUID);
                        } catch (MetaDataRepositoryException m) {
                            logger.debug("Issue in fetching vault from MDR! Unable to renew! {}", vault.getName());
                            continue;
                        }
                    }
                }

                // A null result means the vault listed earlier no longer exists, so it is logged
                // at debug and not renewed.
                if(v!=null){
                    boolean isTokenRenewed = false;
                    try {
                        VaultHelper vaultHelper = VaultHelperFactory.getVaultHelper(vault);
                        // renewToken reports whether a renewal happened, and a false result is not
                        // logged.
                        isTokenRenewed = vaultHelper.renewToken(renewThreshold);
                    }
                    catch (MetaDataRepositoryException m)
                    {
                        logger.warn("Could not find Meta object details in MDR for vault: {}",vault.getFullName());
                        // Both catch blocks skip to the next vault, so one vault's failure never
                        // stops the renewal of the others.
                        continue;
                    }
                    catch (Exception e)
                    {
                        String vaultName = vault.getFullName();
                        logger.warn("Token renewal failed for vault: {} with error: ",vaultName, e);
                        continue;
                    }
                    if (isTokenRenewed)
                    {
                        String vaultName = vault.getFullName();
                        logger.info("Token renewed for vault: {}", vaultName);
                    }
                }
                else
                {
                    logger.debug("Vault in cache is not present in MDR! Unable to renew!");
                }
            }
        } catch (Exception e) {
            // Catching here keeps the exception from leaving run, which under java.util.Timer
            // would cancel the Timer and stop all later runs.
            logger.error(e);
        }
    }

    @Override
    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
        // The threshold is recomputed so it keeps tracking the new period, e.g. a period of
        // 3,600,000 ms gives 7,200 s.
        renewThreshold = (long)(RENEW_THRESHOLD_FACTOR * this.period * MS_TO_S_CONVERSION_FACTOR);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
        renewThreshold = (long)(RENEW_THRESHOLD_FACTOR * this.period * MS_TO_S_CONVERSION_FACTOR);

    }

    /* Converts a time duration string to milliseconds.
    *  Returns the time duration as an integral value in milliseconds
    *  timeWithUnitsAppended string must be an integral value with the unit suffix specified as
    *  one of ms, s, m, h, d when the integral part is immediately followed by one of the above
    *  suffixes
    *
    *  If timeWithUnitsAppended does not have any suffix specified, ms is used by default
    *  (that is, the integral value part is treated as ms)
    * */
    public static long getTimeInMilliseconds(String timeWithUnitsAppended)
    {
        // The string is split at each point where a digit is followed by a non-digit. For example,
        // "90s" gives ["90","s"], while "1500" stays whole and is read as milliseconds. A string
        // that does not begin with digits makes parseLong throw NumberFormatException.
        String[] timeAndUnits = timeWithUnitsAppended.split("(?<=\\d)(?=\\D)");
        long time = Long.parseLong(timeAndUnits[0]);
        if (timeAndUnits.length > 1) {
            String units = timeAndUnits[1];
            // For example, "2h" gives 2 × 1000 × 60 × 60 = 7,200,000 ms. The multiplications are
            // not overflow-checked, so very large counts wrap around.
            switch (units) {
                case "ms":
                case "": // default is milliseconds
                    break;
                case "s":
                    time *= 1000;
                    break;
                case "m":
                    time = time * 1000 * 60;
                    break;
                case "h":
                    time = time * 1000 * 60 * 60;
                    break;
                case "d":
                    time = time * 1000 * 60 * 60 * 24;
                    break;
                default:
                    // Any other suffix, such as "5min", is rejected here rather than defaulting to
                    // milliseconds.
                    throw new IllegalArgumentException("The " + units
                            + " suffix is not a valid suffix. Use 'ms' for milliseconds, 's' for seconds, 'm' for minutes, 'h' for hours, or 'd' for days.");
            }
        }

        return time;
    }
}
