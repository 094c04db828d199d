/*
 * Checks that names escaped by FullyQualifiedNameHelper resolve, under Derby's identifier rules,
 * to the exact names an in-memory Derby database reports for its tables. It then checks how a
 * source-to-target table property is parsed and matched; that second half needs no database.
 */
package com.alrivo.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrivo.common.constants.Constant;
import com.alrivo.utility.DBMetaDataUtility;
import com.taldadex.Identifier.MetadataBuilder;
import com.taldadex.Identifier.NormalIdentifier;
import com.taldadex.Identifier.StringParser;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class FullyQualifiedNameHelperTest {

	@Test
	void escapedNamesReadBackAsTheNamesDerbyStores() throws Exception {
		Set<String> stored = new HashSet<>();
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:fqn;create=true");
				Statement st = c.createStatement()) {
			st.execute("CREATE SCHEMA hr");
			st.execute("CREATE TABLE hr.emp (id INT)");
			st.execute("CREATE TABLE hr.\"Emp Data\" (id INT)");
			// Derby folds the unquoted hr and emp to HR and EMP, but the quoted "Emp Data" keeps
			// its case, so the set holds APP.HR.EMP and APP.HR.Emp Data.
			try (ResultSet rs = c.getMetaData().getTables(null, "HR", "%", null)) {
				while (rs.next()) {
					stored.add("APP." + rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
				}
			}
		}
		// Only the part with a space gets quoted, because EMP is already in Derby's stored case; a
		// null entry comes back null.
		String[] escaped = FullyQualifiedNameHelper.getEscapedNames(new String[] { "APP.HR.Emp Data", "APP.HR.EMP", null });
		assertEquals("APP.HR.\"Emp Data\"", escaped[0]);
		assertEquals("APP.HR.EMP", escaped[1]);
		assertEquals(null, escaped[2]);
		// The lowercase app.hr.emp must fold to APP.HR.EMP, as Derby does for unquoted names.
		for (String tql : new String[] { escaped[0], escaped[1], "app.hr.emp" }) {
			assertTrue(stored.contains(new NormalIdentifier(tql, MetadataBuilder.build("derby")).getName()), tql);
		}

		Map<String, Object> target = new HashMap<>();
		target.put(Constant.TABLES_PROPETY, "hr.emp,public.\"Emp\" COLUMNMAP(id=ID);hr.%,public.%");
		Map<String, String> srcTar = DBMetaDataUtility.initializeSrcTarMap(target, "derby", "postgresql");
		// The source key is folded for Derby, so hr.emp becomes HR.EMP, while the target loses its
		// quotes and its COLUMNMAP clause but keeps its case.
		assertEquals("public.Emp", srcTar.get("HR.EMP"));
		assertEquals("public.%", srcTar.get("HR.%"));
		assertTrue(StringParser.matchParts("APP.HR.EMP", "HR.EMP"));
		assertTrue(StringParser.matchParts("APP.HR.Emp Data", "HR.%"));
		assertTrue(!StringParser.matchParts("APP.HR.EMP", "SALES.EMP"));
		// A % inside a name part, rather than standing as the whole part, must be refused.
		assertThrows(UnsupportedOperationException.class, () -> DBMetaDataUtility.cleanseSrcTables("HR.E%P", "derby"));
	}
}
