/*
 * Tests the recovery checkpoint classes against a metadata repository started once for the class.
 * AppCheckpointBuilder merges per-node checkpoints into one ApplicationCheckpoint, and Renderer
 * turns that into human text and JSON. start stores an application, two servers, a source and a
 * target under fixed UUIDs so that rendered output can show their names. The tests also cover
 * partitioned positions, which stemmas are refused, and a persisted checkpoint shown by SHOW
 * statements and Utility.describeRestartPosition. storedCheckpointShownByShowAndDescribe expects
 * no checkpoint for app1 at first, and it is the one test here that persists one.
 */
package com.alrivo.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class AppCheckpointTest {

	/**
	 * The simplest SourcePosition, a single long. It orders against another Offset by that long
	 * and ranks above any other kind of position.
	 */
	static class Offset extends SourcePosition {
		private static final long serialVersionUID = 1L;
		private long offset;

		Offset(long offset) {
			this.offset = offset;
		}

		@Override
		public int compareTo(SourcePosition other) {
			// Example: Offset(7) against Offset(10) gives -1, and against any non-Offset position
			// it gives 1 whatever the values.
			return other instanceof Offset ? Long.compare(offset, ((Offset) other).offset) : 1;
		}
	}

	/**
	 * Fixed, distinct ids, so every test can refer to the objects that start stores.
	 */
	private static final UUID app = new UUID(1000L), node1 = new UUID(1001L), node2 = new UUID(1002L),
			src = new UUID(1003L), tgt = new UUID(1004L);

	@BeforeAll
	static void start() throws Exception {
		// The repository is started and initialized before any put below stores into it.
		TestMdr.start("rec-test");
		MetadataRepository.getINSTANCE().initialize();
		MetaInfo.Flow flow = new MetaInfo.Flow();
		// The application flow lists src among its SOURCE objects and is stored under app by the
		// next line.
		flow.objects.put(EntityType.SOURCE, new java.util.LinkedHashSet<>(List.of(src)));
		put(flow, app, EntityType.APPLICATION, "app1");
		put(new MetaInfo.Server(), node1, EntityType.SERVER, "node1");
		put(new MetaInfo.Server(), node2, EntityType.SERVER, "node2");
		put(new MetaInfo.Source(), src, EntityType.SOURCE, "src1");
		put(new MetaInfo.Target(), tgt, EntityType.TARGET, "tgt1");
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	/**
	 * Stamps id, type, name and the global namespace on the object, then stores it with no auth
	 * token.
	 */
	private static void put(MetaInfo.MetaObject o, UUID uuid, EntityType type, String name) throws Exception {
		o.uuid = uuid;
		o.type = type;
		o.name = name;
		o.nsName = MetaInfo.GLOBAL_NAMESPACE_NAME;
		MetadataRepository.getINSTANCE().putMetaObject(o, null);
	}

	/** A target checkpoint whose stemma depends on the given source stemma. */
	private static ComponentCheckpoint targetCheckpoint(ImmutableStemma sourceStemma) {
		// The target stemma has no partition or positions of its own. Merging the source stemma
		// into its parents makes the target depend on that source position.
		MutableStemma target = new MutableStemma(tgt, null, null, null, "@");
		Stemma.recursiveLowMergeStemmas(sourceStemma, target.parents);
		return new ComponentCheckpoint(50L, tgt, ImmutableStemma.from(List.of(target)));
	}

	/**
	 * Builds a checkpoint at 50 from two nodes that each report src and tgt. node1 has src at low
	 * 10, high 20, "^", and node2 has low 7, high 25, "@". The test below expects the merge to
	 * give low 7, high 20 and "@", which is the smaller low and the smaller high.
	 */
	private static ApplicationCheckpoint twoNodeCheckpoint() {
		ImmutableStemma s1 = ImmutableStemma.from(src, null, new Offset(10), new Offset(20), "^");
		ImmutableStemma s2 = ImmutableStemma.from(src, null, new Offset(7), new Offset(25), "@");
		NodeCheckpoint n1 = new NodeCheckpoint(app, 50L, node1, Collections.emptyMap(),
				Arrays.asList(new ComponentCheckpoint(50L, src, Collections.singleton(s1)), targetCheckpoint(s1)), "t1");
		NodeCheckpoint n2 = new NodeCheckpoint(app, 50L, node2, Collections.emptyMap(),
				Arrays.asList(new ComponentCheckpoint(50L, src, Collections.singleton(s2)), targetCheckpoint(s2)), "t2");

		AppCheckpointBuilder builder = new AppCheckpointBuilder();
		// init comes before any add. Each add supplies one node's checkpoint for the same app and
		// checkpoint number.
		builder.init(app, 50L);
		builder.add(n1);
		builder.add(n2);
		return builder.render();
	}

	@Test
	void twoNodesMergeLowAndRender() throws Exception {
		ApplicationCheckpoint cp = twoNodeCheckpoint();
		// One deployment-plan entry per node added.
		assertEquals(2, cp.getDeploymentPlan().size());
		// Stemmas are keyed by partition, and an unpartitioned stemma sits under null.
		ImmutableStemma merged = cp.getComponentCheckpoints().get(src).getCheckpointStemmas().get(null);
		assertEquals(0, merged.getLowSourcePosition().compareTo(new Offset(7)));
		assertEquals(0, merged.getHighSourcePosition().compareTo(new Offset(20)));
		assertTrue(merged.isAt());
		ImmutableStemma target = cp.getComponentCheckpoints().get(tgt).getCheckpointStemmas().get(null);
		// The target's parent is the merged source stemma, not either node's own copy.
		assertEquals(Collections.singleton(merged), target.getImmutableParents());

		String human = Renderer.renderAppCheckpointHuman(cp);
		assertTrue(human.contains("Application: app1"), human);
		assertTrue(human.contains("SERVER node1: DEPLOYED"), human);
		// Each dependency is indented one step deeper, and a position is printed as its class name
		// followed by its fields as JSON.
		assertTrue(human.contains("- TARGET: tgt1\n - Position:\n   > TARGET tgt1\n    > SOURCE src1 @ Offset{\"offset\":7}"), human);

		JsonNode raw = new ObjectMapper().readTree(Renderer.renderAppCheckpointJsonRaw(cp));
		// In raw JSON, the null partition key appears as "*".
		JsonNode rawStemma = raw.path("componentCheckpoints").path(src.toString()).path("checkpointStemmas").path("*");
		assertEquals(7, rawStemma.path("lowSourcePosition").path("offset").asInt());
		assertEquals("@", rawStemma.path("atOrAfter").asText());
		// Abridged JSON keys component checkpoints by name, src1, and not by uuid.
		assertTrue(new ObjectMapper().readTree(Renderer.renderAppCheckpointJsonAbridged(cp)).path("componentCheckpoints").has("src1"));
		assertEquals(app.toString(), new ObjectMapper().readTree(cp.toJson()).path("appUuid").asText());

		// An id taken from the current time matches none of the objects stored in start, so it
		// stands for a server the repository no longer knows.
		UUID gone = new UUID(System.currentTimeMillis());
		AppCheckpointBuilder builder = new AppCheckpointBuilder();
		builder.init(app, 60L);
		builder.add(new NodeCheckpoint(app, 60L, gone, Collections.emptyMap(), Collections.emptyList(), null));
		assertTrue(Renderer.renderAppCheckpointHuman(builder.render()).contains("- Unknown node"), "a server gone since the checkpoint");
	}

	@Test
	void staleNodeCheckpointIsDiscarded() {
		AppCheckpointBuilder builder = new AppCheckpointBuilder();
		// The builder is set for checkpoint 80, so node2's checkpoint numbered 79 is left out.
		// Only node1 stays in the plan, and the source low remains 10 rather than node2's 3.
		builder.init(app, 80L);
		builder.add(new NodeCheckpoint(app, 80L, node1, Collections.emptyMap(), List.of(new ComponentCheckpoint(80L, src,
				Collections.singleton(ImmutableStemma.from(src, null, new Offset(10), new Offset(20), "@")))), null));
		builder.add(new NodeCheckpoint(app, 79L, node2, Collections.emptyMap(), List.of(new ComponentCheckpoint(79L, src,
				Collections.singleton(ImmutableStemma.from(src, null, new Offset(3), new Offset(4), "@")))), null));
		ApplicationCheckpoint cp = builder.render();
		assertEquals(Collections.singleton(node1), cp.getDeploymentPlan().keySet());
		assertEquals(0, cp.getComponentCheckpoints().get(src).getCheckpointStemmas().get(null).getLowSourcePosition().compareTo(new Offset(10)));
	}

	@Test
	void componentGoneSinceCheckpointIsRendered() throws Exception {
		// A component the repository does not know: its position renders as UNKNOWN, and the
		// abridged JSON falls back to its uuid string.
		UUID gone = new UUID(System.currentTimeMillis());
		AppCheckpointBuilder builder = new AppCheckpointBuilder();
		builder.init(app, 90L);
		builder.add(new NodeCheckpoint(app, 90L, node1, Collections.emptyMap(), List.of(new ComponentCheckpoint(90L, gone,
				Collections.singleton(ImmutableStemma.from(gone, null, new Offset(1), new Offset(2), "@")))), null));
		ApplicationCheckpoint cp = builder.render();
		assertTrue(Renderer.renderAppCheckpointHuman(cp).contains("- Position: UNKNOWN"));
		assertTrue(Renderer.renderAppCheckpointJsonAbridged(cp).contains(gone.toString()));
	}

	@Test
	void partitionedPositionsCompareAndReject() {
		Map<String, SourcePosition> last = new HashMap<>();
		last.put("p1", new Offset(3));
		last.put("p2", new Offset(7));
		PartitionedSourcePosition lastPos = new PartitionedSourcePosition(last);
		// The last position has p1 at 3 and p2 at 7. p1 at 5 is past 3, so the result is greater.
		// p1 at 2 is behind 3, so it is less. p3 is absent from the last position and counts as
		// greater.
		assertTrue(new PartitionedSourcePosition(Map.of("p1", new Offset(5))).compareTo(lastPos) > 0);
		assertTrue(new PartitionedSourcePosition(Map.of("p1", new Offset(2))).compareTo(lastPos) < 0);
		assertTrue(new PartitionedSourcePosition(Map.of("p3", new Offset(1))).compareTo(lastPos) > 0);

		ComponentCheckpoint cp = new ComponentCheckpoint(1L, src, new HashSet<>(Arrays.asList(
				ImmutableStemma.from(src, "p1", new Offset(4), new Offset(9), "@"),
				ImmutableStemma.from(src, "p2", new Offset(8), new Offset(9), "@"))));
		// Takes the lowest position per partition, which is p1's low of 4 here.
		PartitionedSourcePosition lowest = cp.getLowestPartitionedSourcePosition(src);
		assertEquals(0, lowest.get("p1").compareTo(new Offset(4)));
		// The high positions per partition give p2 its high of 9.
		assertEquals(0, SourcePositionUtil.getHighPartitionedSourcePosition(src, cp.getCheckpointStemmas()).get("p2").compareTo(new Offset(9)));

		// The marker string "at" is refused. The tests here accept only "@" and "^".
		assertThrows(IllegalArgumentException.class, () -> ImmutableStemma.from(src, null, new Offset(1), new Offset(1), "at"));
		// A checkpoint for src that also holds a stemma of tgt, both on partition p1, is refused.
		assertThrows(IllegalArgumentException.class, () -> new ComponentCheckpoint(1L, src, new HashSet<>(Arrays.asList(
				ImmutableStemma.from(src, "p1", null, null, "@"), ImmutableStemma.from(tgt, "p1", null, null, "@")))));
	}

	@Test
	void storedCheckpointShownByShowAndDescribe() throws Exception {
		// Creates an admin user with the admin role so the console context can authenticate.
		TestMdr.user("admin", TestMdr.role("admin"));
		Context console = new Context(WASecurityManager.get().authenticate("admin", "adminPw"));
		StringBuilder printed = new StringBuilder();
		// Console output is appended to printed in statement order, so later checks also see
		// earlier output.
		console.setRenderer(printed::append);
		Compiler.compile("SHOW Global.app1 CHECKPOINT;", console, (stmt, c) -> c.compileStmt(stmt));
		assertTrue(printed.toString().contains("No checkpoint for Global.app1"), printed.toString());
		assertTrue(Utility.describeRestartPosition(src).endsWith("no checkpoint recorded"));

		// Stores a fresh two-node checkpoint for app1 with the labels "t" and "normal". The
		// HISTORY listing is expected to show "normal".
		assertTrue(StatusDataStore.getInstance().persistApplicationCheckpoint(twoNodeCheckpoint(), "t", "normal"));
		Compiler.compile("SHOW Global.app1 CHECKPOINT; SHOW Global.app1 CHECKPOINT HISTORY;", console,
				(stmt, c) -> c.compileStmt(stmt));
		assertTrue(printed.toString().contains("SOURCE src1 @ Offset{\"offset\":7}"), printed.toString());
		assertTrue(printed.toString().contains("normal"), printed.toString());
		// The restart position names the source by its full name, with the merged low position of
		// 7.
		assertTrue(Utility.describeRestartPosition(src).contains("Global.src1 AT Offset{\"offset\":7}"),
				Utility.describeRestartPosition(src));

		// A context built from the same token but marked as an API caller gets a JSONArray back
		// instead of printed text.
		Context api = new Context(console.getAuthToken());
		api.setCaller(Context.Caller.API);
		List<Object> results = new java.util.ArrayList<>();
		Compiler.compile("SHOW Global.app1 CHECKPOINT;", api, (stmt, c) -> results.add(c.compileStmt(stmt)));
		assertTrue(results.get(0) instanceof org.codehaus.jettison.json.JSONArray && results.get(0).toString().contains("src1"),
				results.toString());
		// A name with no application behind it fails compilation.
		assertThrows(CompilationException.class, () -> Compiler.compile("SHOW Global.nothing CHECKPOINT;", console,
				(stmt, c) -> c.compileStmt(stmt)));
	}
}
