/*
 * Migration step that runs but performs no work at all.
 */
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

public class u_4_2_0__6__add_DeltaLakeWriter_adapter_oracle extends Migrator {

    @Override
    public void migrate() throws Exception{
    }    
    
}
