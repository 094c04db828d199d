/*
 * Deletes the AlertingApp flow under "System$Alerts" from the metadata store, looking it up by
 * name first.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class u_4_1_2_0__6__dropAlertApp_postgres extends Migrator {

    @Override
    public void migrate() throws Exception {
        dropAlertingApp();
    }

    private void dropAlertingApp() throws Exception {
        try{
            MetaDataDBOps metaDataDBOps = getMetadataDBOps();
            MetaInfo.Flow alertingApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null, "System$Alerts",
                    "AlertingApp", null,
                    MDConstants.typeOfGet.BY_NAME);
            // A null lookup result skips the removal, so the migration also succeeds when the flow
            // is already gone.
            if(alertingApp != null){
                metaDataDBOps.remove(EntityType.FLOW, null, "System$Alerts",
                        "AlertingApp", null,
                        MDConstants.typeOfRemove.BY_NAME);
            }
        }
        catch (Exception exp)
        {
            // Errors from either metadata call are rethrown as a new Exception carrying this text
            // and the original message.
            throw new Exception("failure in running migrationfile v_4_1_2__6__dropAlertApp" + exp.getMessage());
        }
    }
}
