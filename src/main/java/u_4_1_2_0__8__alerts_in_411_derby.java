/*
 * Adds two web system alert rules in the admin namespace, one for application crash and one for
 * application halt status changes. A rule is added only if no rule of that name exists yet.
 * migrate calls createSystemAlertsIn411, which builds a Context from the security manager's token,
 * switches it to the admin namespace and calls createAlert once per rule. createAlert reads the
 * namespace back from that Context, so useNamespace must run before either call.
 */
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.Interval;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;
import com.alrivo.uuid.AuthToken;

public class u_4_1_2_0__8__alerts_in_411_derby extends Migrator{
	@Override
    public void migrate() throws Exception {
		createSystemAlertsIn411();
	}
	
	private void createSystemAlertsIn411() throws Exception
    {
        try
        {
            MetadataRepository mdr = getMetadataRepository();
            AuthToken token = WASecurityManager.get().getTOKEN();
            Context ctx = new Context(token);
            ctx.useNamespace("admin");
            //sys alert for crash of app
            createAlert(mdr, token, ctx, "Crash_Alert_For_Applications", ".*\\.APPLICATION\\..*", "STATUS_CHANGE", MetaInfo.SysAlertRule.COMPARATORTYPES.LIKE, "Current Status : CRASH", 
                MetaInfo.SysAlertRule.ALERT_TYPE.WEB, new com.alrivo.runtime.Interval(0L), null, null,true);
            //sys alert for halt of app
            createAlert(mdr, token, ctx, "Halt_Alert_For_Applications", ".*\\.APPLICATION\\..*", "STATUS_CHANGE", MetaInfo.SysAlertRule.COMPARATORTYPES.LIKE, "Current Status : HALT",
                MetaInfo.SysAlertRule.ALERT_TYPE.WEB, new com.alrivo.runtime.Interval(0L), null, null,true);
        }catch(Exception exp)
        {
            // Only the caught message is kept, appended straight after the fixed text with no
            // separator; the caught exception is not passed on as the cause.
            throw new Exception("failure in running migrationfile u_4_1_2_0__8__alerts_in_411" +exp.getMessage());
        }

    }
    private void createAlert(MetadataRepository mdr,AuthToken token, Context ctx, String name, String objName, String eventType, 
        MetaInfo.SysAlertRule.COMPARATORTYPES comparator, String alertValue, MetaInfo.SysAlertRule.ALERT_TYPE alertType,
         Interval alertInterval, String toAddress, String alertMesasge,Boolean isEnabled) throws MetaDataRepositoryException
    {
        MetaInfo.MetaObject existingAlert = mdr.getMetaObjectByName(EntityType.SYSALERTRULE, ctx.getCurNamespaceName(), name, null, token);
        // Rerunning the migration leaves an existing rule of this name as it is, even if its
        // settings differ from the values passed here.
        if(existingAlert == null){
            ctx.putSysAlertRule(token, true, name, objName, null, eventType, comparator, alertValue, alertType, alertInterval, toAddress, alertMesasge, isEnabled,false,null);
        }
    }

}
