/*
 * Deletes the MonitoringSourceApp and MonitoringProcessApp flows under "Global" from the metadata
 * store. Each flow is looked up by name and removed only if found, one after the other.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class u_4_1_2_0__5__dropMonitorApp_oracle extends Migrator {

    @Override
    public void migrate() throws Exception {
        dropMonitorApp();
    }

    private void dropMonitorApp() throws Exception {
        try{
            MetaDataDBOps metaDataDBOps = getMetadataDBOps();
            MetaInfo.Flow monitorSourceApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null, "Global",
                    "MonitoringSourceApp", null,
                    MDConstants.typeOfGet.BY_NAME);
            // When this flow is absent, the remove call is skipped and the method goes on to the
            // second flow.
            if(monitorSourceApp != null){
                metaDataDBOps.remove(EntityType.FLOW, null, "Global",
                        "MonitoringSourceApp", null,
                        MDConstants.typeOfRemove.BY_NAME);
            }
            // The second lookup does not depend on the first, so each flow is dropped on its own
            // even when the other no longer exists.
            MetaInfo.Flow monitorProcessApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null, "Global",
                    "MonitoringProcessApp", null,
                    MDConstants.typeOfGet.BY_NAME);
            if(monitorProcessApp != null){
                metaDataDBOps.remove(EntityType.FLOW, null, "Global",
                        "MonitoringProcessApp", null,
                        MDConstants.typeOfRemove.BY_NAME);
            }
        }
        catch (Exception exp)
        {
            // Any failure, including one on the second flow after the first was removed, is
            // rethrown with this text prefixed to the original message.
            throw new Exception("failure in running migrationfile u_4_1_2__5__dropMonitorApp" + exp.getMessage());
        }
    }
}
