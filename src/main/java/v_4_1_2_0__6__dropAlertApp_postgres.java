/*
 * Removes the AlertingApp flow from the System$Alerts namespace, checking by name first so that an
 * absent flow leaves the store unchanged.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class v_4_1_2_0__6__dropAlertApp_postgres extends Migrator
{
    public void migrate() throws Exception
    {
        dropAlertingApp();
    }

    private void dropAlertingApp() throws Exception
    {
        try
        {
            MetaDataDBOps metaDataDBOps = getMetadataDBOps();
            MetaInfo.Flow alertingApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null,"System$Alerts", "AlertingApp", null, MDConstants.typeOfGet.BY_NAME);
            if (alertingApp != null)
            {
                metaDataDBOps.remove(EntityType.FLOW, null, "System$Alerts", "AlertingApp", null, MDConstants.typeOfRemove.BY_NAME);
            }
        }
        catch (Exception exp)
        {
            // The rethrown Exception keeps the original message text but not the original
            // exception or its stack trace.
            throw new Exception("failure in running migrationfile v_4_1_2__6__dropAlertApp" + exp.getMessage());
        }
    }
}
