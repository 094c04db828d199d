/*
 * Adds the DeltaLakeWriter row with id 403 to the adapter table through plain JDBC, skipping the
 * insert when that id is already present.
 */
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class v_4_2_0__6__add_DeltaLakeWriter_adapter_oracle extends Migrator {
    private static Logger logger = LogManager.getLogger(v_4_2_0__6__add_DeltaLakeWriter_adapter_oracle.class);

    @Override
    public void migrate() throws Exception {
        Connection jdbc = getJdbcConnection();
        try (Statement stmt = jdbc.createStatement()) {

            String qrySql = "select adapter_id from adapter where adapter_id = 403";
            if (stmt.executeQuery(qrySql).next() == false) {
                // With no column list, these seven values must match the adapter table's column
                // order exactly.
                String updSql = "insert into adapter values (403, 'DeltaLakeWriter', 'Adapter', 'S', 'T', 1, 0.00)";
                stmt.executeUpdate(updSql);
            }
            jdbc.commit();
        } catch (Exception e) {
            logger.error(e);
            // Any failure is logged, rolled back and then rethrown unchanged.
            jdbc.rollback();
            throw e;
        }
    }
}
