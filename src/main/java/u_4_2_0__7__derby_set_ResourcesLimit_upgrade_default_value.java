/*
 * Migration step whose migrate does nothing except write one info-level line through the class's
 * static Log4j logger, so running it changes no stored data.
 */
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class u_4_2_0__7__derby_set_ResourcesLimit_upgrade_default_value extends Migrator {
    
    private static Logger logger = LogManager.getLogger(u_4_2_0__7__derby_set_ResourcesLimit_upgrade_default_value.class);

    @Override
    public void migrate() throws Exception{
        // Nothing to do for backwards migration
        logger.info("Nothing to do for backwards migration during upgrade process.");
    }    
    
}
