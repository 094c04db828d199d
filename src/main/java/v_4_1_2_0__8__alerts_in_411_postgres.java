/*
 * A migration step whose migrate body does no work at all.
 */
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class v_4_1_2_0__8__alerts_in_411_postgres extends Migrator {

    @Override
    public void migrate() throws Exception
    {
        // no migration steps
    }
}
