/*
 * Drops two flows in the Global namespace, MonitoringSourceApp and then MonitoringProcessApp. Each
 * is removed only after a lookup by name confirms it exists, so running the step again does
 * nothing.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class v_4_1_2_0__5__dropMonitorApp_postgres extends Migrator
{
    public void migrate() throws Exception
    {
        dropMonitorApp();
    }

    private void dropMonitorApp() throws Exception
    {
        try
        {
            MetaDataDBOps metaDataDBOps = getMetadataDBOps();
            MetaInfo.Flow monitorSourceApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null,"Global", "MonitoringSourceApp", null, MDConstants.typeOfGet.BY_NAME);
            if (monitorSourceApp != null)
            {
                metaDataDBOps.remove(EntityType.FLOW, null, "Global", "MonitoringSourceApp", null, MDConstants.typeOfRemove.BY_NAME);
            }
            // This lookup runs regardless of the first lookup's outcome. An exception while
            // removing the first flow skips it.
            MetaInfo.Flow monitorProcessApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null,"Global", "MonitoringProcessApp", null, MDConstants.typeOfGet.BY_NAME);
            if (monitorProcessApp != null)
            {
                metaDataDBOps.remove(EntityType.FLOW, null, "Global", "MonitoringProcessApp", null, MDConstants.typeOfRemove.BY_NAME);
            }
        }
        catch (Exception exp)
        {
            // Failures become a new Exception with the original message appended and no cause
            // attached.
            throw new Exception("failure in running migrationfile v_4_1_2__5__dropMonitorApp" + exp.getMessage());
        }
    }

}
