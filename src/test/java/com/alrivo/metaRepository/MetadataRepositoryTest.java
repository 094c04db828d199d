/*
 * Checks that the metadata repository and its stores keep what they are given in a real database.
 * Meta objects, load-balance settings and security info are written through MetadataRepository,
 * then restart builds a new Hazelcast member and a new EntityManagerFactory, and the asserts read
 * them back from the fresh repository. Other tests store, query and remove vault contents, CDC
 * meta tuples and a CDC metadata extension through their own operation classes. One database is
 * started for the whole class in start and stopped in stop, so all tests share it.
 */
package com.alrivo.metaRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.TupleInfo;
import com.alrivo.runtime.vault.VaultContents;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

/**
 * Runs against Derby's network server started here, or against the database named by
 * -Dmdr.test.db (postgres) with -Dmdr.test.location, -Dmdr.test.user and -Dmdr.test.password.
 */
class MetadataRepositoryTest {

	@BeforeAll
	static void start() throws Exception {
		// With mdr.test.db unset this is "derby" and an embedded network server is started; any
		// other value selects an external database named by the other mdr.test properties.
		String db = System.getProperty("mdr.test.db", "derby");
		if (db.equals("derby")) {
			TestMdr.start("mdr-test");
			return;
		}
		// For the external database the repository type, then the connection details, then a
		// cluster member on a free port are set up, and the provider details are applied last.
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", db);
		MetaDataDBOps.setDBDetails(System.getProperty("mdr.test.location"), null, System.getProperty("mdr.test.user"),
				System.getProperty("mdr.test.password"));
		TestMdr.member("mdr-test", String.valueOf(TestMdr.freePort()));
		BaseServer.setMetaDataDbProviderDetails();
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	/** A new Hazelcast member and a new EntityManagerFactory, as after a process restart. */
	private static void restart() throws Exception {
		// The old member is shut down and the DB operations reset before initialize runs, so the
		// reads after a restart come from a newly initialized repository.
		HazelcastSingleton.get().shutdown();
		MetaDataDBOps.reset();
		MetadataRepository.getINSTANCE().initialize();
	}

	@Test
	void metaObjectsLiveThroughRestart() throws Exception {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		mdr.initialize();
		MetaInfo.Role role = new MetaInfo.Role();
		role.construct(MetaInfo.GlobalNamespace, "operator");
		mdr.putMetaObject(role, null);
		Map<String, Object> props = new HashMap<>();
		props.put("url", "http://127.0.0.1:8200");
		MetaInfo.Vault vault = new MetaInfo.Vault();
		vault.construct("vault1", MetaInfo.GlobalNamespace, MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT, props);
		mdr.putMetaObject(vault, null);

		MetaInfo.Role again = new MetaInfo.Role();
		again.construct(MetaInfo.GlobalNamespace, "operator");
		// A second live role with the same namespace and name is rejected.
		assertThrows(MetaDataRepositoryException.class, () -> mdr.putMetaObject(again, null));
		// Lookups of an unknown name or of a newly generated UUID return null rather than
		// throwing.
		assertNull(mdr.getMetaObjectByName(EntityType.ROLE, "Global", "nobody", null, null));
		assertNull(mdr.getMetaObjectByUUID(UUID.genCurTimeUUID(), null));

		// The change is made on the in-memory vault and is stored only by the updateMetaObject
		// call that follows.
		vault.getProperties().put("url", "http://127.0.0.1:8201");
		mdr.updateMetaObject(vault, null);
		// Three salt bytes are stored, so after the restart the salt read back must have length 3.
		mdr.putSecurityInfo(vault.getUuid(), new byte[] { 1, 2, 3 }, null);
		// The exception map has one entry keyed by the role's UUID; after the restart
		// getExceptionAppIds is compared with that single key.
		com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo balance = new com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo(
				true, com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy.PolicyName.MIN_CPU_USAGE,
				new HashMap<>(Collections.singletonMap(role.getUuid(), "Global.app")));
		balance.setAppBounceProtectionSec(600L);
		// The schedule is given with leading zeros, "01:00-02:30", but its toString after the
		// restart is "1:00-2:30", which is the form the assert expects.
		balance.setAutoLoadBalanceSchedule("01:00-02:30");
		mdr.updateLoadBalanceInfo(balance, null);

		restart();
		balance = mdr.getLoadBalanceInfo(null);
		assertEquals(com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy.PolicyName.MIN_CPU_USAGE, balance.getClusterPolicyName());
		assertEquals(600L, balance.getAppBounceProtectionSec());
		assertEquals(Collections.singleton(role.getUuid()), balance.getExceptionAppIds());
		assertEquals("1:00-2:30", balance.getAutoLoadBalanceSchedule().toString());
		MetaInfo.Vault stored = (MetaInfo.Vault) mdr.getMetaObjectByName(EntityType.VAULT, "Global", "vault1", null, null);
		assertEquals(vault.getUuid(), stored.getUuid());
		assertEquals("http://127.0.0.1:8201", stored.getProperties().get("url"));
		assertEquals(MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT, stored.getImplementationType());
		assertEquals("operator", mdr.getMetaObjectByUUID(role.getUuid(), null).getName());
		assertTrue(mdr.getByEntityType(EntityType.ROLE, null).contains(role));
		assertEquals(3, mdr.getSecurityInfoByUUID(vault.getUuid(), null).getSalt().length);

		// Marking the role dropped and updating it hides it from the by-UUID and by-type lookups,
		// while the any-dropped-status lookup still returns it.
		role.getMetaInfoStatus().setDropped(true);
		mdr.updateMetaObject(role, null);
		assertNull(mdr.getMetaObjectByUUID(role.getUuid(), null));
		assertFalse(mdr.getByEntityType(EntityType.ROLE, null).contains(role));
		assertTrue(mdr.getMetaObjectsOfAnyDroppedStatusByEntityType(EntityType.ROLE, null).contains(role));
		// With the first role dropped, the same name can be put again; it is stored as version 2,
		// and a name lookup with -1 returns this new role.
		mdr.putMetaObject(again, null);
		assertEquals(2, again.version);
		assertEquals(again.getUuid(), mdr.getMetaObjectByName(EntityType.ROLE, "Global", "operator", -1, null).getUuid());

		// Removing the dropped role's UUID deletes it for good: after another restart neither the
		// repository nor a direct by-UUID get finds it, while version 2 under the same name
		// remains.
		mdr.removeListOfUUIDs(Collections.singletonList(role.getUuid()));
		restart();
		assertNull(mdr.getMetaObjectOfAnyDroppedStatusByUUID(role.getUuid(), null));
		assertNull(MetaDataDBOps.getInstance().get(null, role.getUuid(), null, null, null, MDConstants.typeOfGet.BY_UUID));
		assertNotNull(mdr.getMetaObjectByName(EntityType.ROLE, "Global", "operator", 2, null));
	}

	@Test
	void vaultContentsThroughMetaDataDBOpsManager() throws Exception {
		VaultContentsDBOperations ops = new VaultContentsDBOperations();
		UUID vaultUUID = UUID.genCurTimeUUID();
		ops.store(new VaultContents(vaultUUID, "password", "c2VjcmV0", VaultContents.VaultValueType.STRING));
		// A second store for the same vault and key replaces the first value, so the read returns
		// the later string and the query finds one row.
		ops.store(new VaultContents(vaultUUID, "password", "bmV3", VaultContents.VaultValueType.STRING));
		VaultContents read = ops.getVaultContentsByUUIDAndKey(vaultUUID, "password");
		assertEquals("bmV3", read.getEncryptedValue());
		assertEquals(VaultContents.VaultValueType.STRING, read.getValueType());
		Set<VaultContents> found = ops.query(new VaultContentsFilter(vaultUUID, "password"));
		assertEquals(1, found.size());
		assertNull(ops.getVaultContentsByUUIDAndKey(vaultUUID, "missing"));
		// Removal reports true, and since "password" was the vault's only key, the by-UUID lookup
		// afterwards is null.
		assertTrue(ops.removeVaultContentsByUUIDAndKey(vaultUUID, "password"));
		assertNull(ops.getVaultContentsByUUID(vaultUUID));
	}

	@Test
	void cdcMetaTuplesStoredQueriedAndDroppedBySource() throws Exception {
		// The tuple store is pointed at the same database details the repository uses.
		MetaTupleDBOperations.setDBDetails(MetaDataDBOps.DBLocation, MetaDataDBOps.DBName, MetaDataDBOps.DBUname,
				MetaDataDBOps.DBPassword);
		MetaTupleRepository tuples = MetaTupleRepository.getInstance();
		AuthToken token = new AuthToken(java.util.UUID.randomUUID().toString());
		TupleInfo.GenericCDCTuple tuple = new TupleInfo.GenericCDCTuple();
		UUID typeId = UUID.genCurTimeUUID();
		// The tuple is filed under source URI "ns.src" and table "T1", which the query below
		// matches.
		tuple.construct("ns.src.T1", "ns.src", typeId, "T1", "CREATE TABLE T1 (A INT)", null, "pos 5", new byte[] { 7 }, 1);
		tuples.putTupleObject(tuple, token);
		Set<TupleInfo.MetaTuple> found = tuples.queryMetaTupleBySourceURITableName(EntityType.GENERIC_CDC, "ns.src", "T1", token);
		assertEquals(1, found.size());
		TupleInfo.GenericCDCTuple read = (TupleInfo.GenericCDCTuple) found.iterator().next();
		assertEquals(typeId, read.getTableTypeUUID());
		assertEquals("CREATE TABLE T1 (A INT)", read.getDDLCommand());
		assertEquals("pos 5", read.getSourcePositionString());
		// Dropping by source URI removes every tuple of that source, leaving the query by URI
		// empty.
		assertTrue(tuples.dropTupleBySourceURI(EntityType.GENERIC_CDC, "ns.src", token));
		assertTrue(tuples.queryMetaTupleBySourceURI(EntityType.GENERIC_CDC, "ns.src", null, token).isEmpty());
	}

	@Test
	void cdcMetadataExtensionFoundByItsUuid() throws Exception {
		TestMdr.putStartUp(null);
		com.alrivo.runtime.meta.cdc.OracleCDCMetadataExtension ext = new com.alrivo.runtime.meta.cdc.OracleCDCMetadataExtension();
		ext.setParentComponent("ns.ora");
		ext.setTableName("HR.EMP");
		ext.setDictBeginOffset(10L);
		CDCMetadataExtensionRepository.getInstance().putCDCMetadataExtension(null, ext);
		assertEquals(ext.getUUID(), CDCMetadataExtensionRepository.getInstance().queryCDCMetadataExtension(null, ext.getUUID())
				.iterator().next().getUUID());
	}
}
