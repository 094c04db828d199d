/*
 * Looks up the flow NotificationSourceApp in the System$Notification namespace by name and removes
 * it only when it is present. When the flow is absent, nothing changes.
 */
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class v_4_1_2_0__4__dropNotificationApp_oracle extends Migrator
{
    public void migrate() throws Exception
    {
        dropNotificationApp();
    }

    private void dropNotificationApp() throws Exception
    {
        try
        {
            MetaDataDBOps metaDataDBOps = getMetadataDBOps();
            MetaInfo.Flow notificationApp = (MetaInfo.Flow) metaDataDBOps.get(EntityType.FLOW, null,"System$Notification", "NotificationSourceApp", null, MDConstants.typeOfGet.BY_NAME);
            if (notificationApp != null)
            {
                metaDataDBOps.remove(EntityType.FLOW, null, "System$Notification", "NotificationSourceApp", null, MDConstants.typeOfRemove.BY_NAME);
            }
        }
        catch (Exception exp)
        {
            // Any exception is replaced by a plain Exception holding only the original message
            // text, so the original stack trace is lost.
            throw new Exception("failure in running migrationfile v_4_1_2__4__dropNotificationApp" + exp.getMessage());
        }
    }
}
