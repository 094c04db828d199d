/*
 * Deletes the NotificationSourceApp flow under "System$Notification" from the metadata store,
 * looking it up by name first.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class u_4_1_2_0__4__dropNotificationApp_oracle extends Migrator {

    @Override
    public void migrate() throws Exception {
        dropNotificationApp();
    }

    private void dropNotificationApp() throws Exception {
        try{
            MetaDataDBOps metaDataDBOps = getMetadataDBOps();
            MetaInfo.Flow notificationApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null, "System$Notification",
                    "NotificationSourceApp", null,
                    MDConstants.typeOfGet.BY_NAME);
            // Removal runs only when the lookup found the flow, so a store that no longer has it
            // lets the migration finish without a remove call.
            if(notificationApp != null){
                metaDataDBOps.remove(EntityType.FLOW, null, "System$Notification",
                        "NotificationSourceApp", null,
                        MDConstants.typeOfRemove.BY_NAME);
            }
        }
        catch (Exception exp)
        {
            // A failure in either the lookup or the removal surfaces as a new Exception whose
            // message is this text followed by the original message.
            throw new Exception("failure in running migrationfile u_4_1_2__4__dropNotificationApp" + exp.getMessage());
        }
    }
}
