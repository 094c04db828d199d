/*
 * Adds any missing global resource limits to the metadata store during upgrade, each with its enum
 * default value and disabled. migrate only delegates to upgradeResourceLimit, which returns at
 * once when the stored count matches the number of ResourceLimitName values, and otherwise creates
 * just the names it cannot find, leaving existing limits unchanged.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.ResourceLimit;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

import java.util.Set;

public class v_4_2_0__7__derby_set_ResourcesLimit_upgrade_default_value extends Migrator
{
    @Override
    public void migrate() throws Exception
    {
        upgradeResourceLimit();
    }

    private void upgradeResourceLimit() throws Exception
    {
        MetaDataDBOps metaDataDBOps = getMetadataDBOps();
        Set<ResourceLimit> resourceLimitSet = (Set<ResourceLimit>) metaDataDBOps.get(EntityType.RESOURCELIMIT, null, null, null, null, MDConstants.typeOfGet.BY_ENTITY_TYPE);
        // A null result falls through to the loop, so every name is looked up. Only the count is
        // compared: with three names and two stored limits, the loop runs and creates just the
        // third.
        if ((resourceLimitSet != null) && (resourceLimitSet.size() == ResourceLimit.ResourceLimitName.values().length))
        {
            return;
        }
        else
        {
            boolean enableRL = false;
            for (ResourceLimit.ResourceLimitName resourceLimitName : ResourceLimit.ResourceLimitName.values())
            {
                ResourceLimit resourceLimit = (ResourceLimit) metaDataDBOps.get(EntityType.RESOURCELIMIT, null, "Global", resourceLimitName.name(), null, MDConstants.typeOfGet.BY_NAME);
                if (resourceLimit == null)
                {
                    resourceLimit = new ResourceLimit();
                    resourceLimit.construct(resourceLimitName.name(), MetaInfo.GlobalNamespace, resourceLimitName.getValue(), enableRL);
                    // The URI is built from the object after construct has filled it in, and it is
                    // set before store so the stored record carries it.
                    String nvUri = MDConstants.makeUriWithoutVersion(resourceLimit);
                    resourceLimit.setUri(nvUri);
                    // Stores the ResourceLimit into the metadataDB
                    metaDataDBOps.store(resourceLimit);
                }
            }
        }
    }
}
