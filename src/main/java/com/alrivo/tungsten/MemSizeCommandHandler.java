/*
 * Runs the memory-size command for either a whole node or one named component, measuring either
 * all memory or only memory held under events. Servers return their trees directly through exec,
 * while managed agents get a RemoteGetMemTree carrying a process ID and put their trees into the
 * shared "#agentMemsize" multimap, which the handler polls until every agent has answered. Trees
 * with a negative size stand for nodes without the component and are dropped. The rest go back as
 * JSON to API callers, are printed as a table, or are exported to a file as text or JSON.
 */
package com.alrivo.tungsten;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.MultiMap;
import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.event.Event;
import com.alrivo.exception.CompilationException;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepositoryUtils;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.compiler.stmts.ShowMemSizeStmt;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.memsize.MemSizer;
import com.alrivo.runtime.memsize.MemTree;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.TableUtility;
import com.alrivo.uuid.UUID;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class MemSizeCommandHandler {
	private static final Logger logger = LogManager.getLogger(MemSizeCommandHandler.class);
	
	/**
	 * Groups thousands and drops decimals, so 1234567 prints as "1,234,567".
	 */
	private static final NumberFormat formatter = new DecimalFormat("#,##0");
	/**
	 * Resolved when the class loads in each JVM, so on a node running RemoteGetMemTree it is that
	 * node's server, used both as the root for node sizing and to look up open components.
	 */
	private static final BaseServer taldadexServer = BaseServer.getBaseServer();
	/**
	 * Passed to sizeUnder for the two event operations.
	 */
	private static final Class<?> eventClass = Event.class;
	/**
	 * Together with WAIT_INTERVAL this gives agents about 30 × 1000 ms = 30 seconds to answer
	 * before the command fails.
	 */
	private static final int WAIT_COUNTER = 30;
	private static final int WAIT_INTERVAL = 1000;		// in milliseconds

	@SuppressWarnings("resource")
	public static Object showMemSize(ShowMemSizeStmt stmt, Context ctx) throws JSONException, IOException, InterruptedException {
		String compName = null;
		MetaInfo.MetaObject metaObj = null;
		
		/* Validate the arguments. */
		switch (stmt.opType) {
		case ShowMemSizeStmt.NODE_MEM:
		case ShowMemSizeStmt.NODE_EVENT:
			compName = "NODE";
			break;
			
		case ShowMemSizeStmt.COMP_MEM:
		case ShowMemSizeStmt.COMP_EVENT:
			compName = stmt.compName;
			if (compName == null)
				throw new CompilationException("Component name not provided.");
			
			// Remote nodes find the component through this metadata object's UUID, so a name that
			// does not resolve is rejected before any remote work.
			metaObj = MetadataRepositoryUtils.getAppComponentMetadata(compName, ctx);
			if (metaObj == null)
				throw new CompilationException("Component " + compName + " doesn't exist.");

			break;
			
		default:
			throw new CompilationException("Command not recognized.");
		}
		
		boolean returnJson = (ctx.getCaller() == Context.Caller.API);
		// For console callers the output file is created or truncated first, so a path that cannot
		// be written fails here before anything is sent to the cluster.
		if (!returnJson && stmt.fileName != null) {
			try (FileWriter writer = new FileWriter(stmt.fileName)) {
				writer.write("\n");
			}
		}
		
		/* Execute the remote call on the managed agents and on all servers. */
		HazelcastInstance hz = HazelcastSingleton.get();
   		Set<UUID> managedAgents = HazelcastSingleton.get().getSet("#AppManagerManagedAgents");
   		// Keys this run's agent results in the multimap.
   		UUID processID = new UUID(System.currentTimeMillis());
   		
   		// Agents must get the process ID because they report through the multimap; callImpl throws
   		// on a non-server node without one.
   		RemoteCall<MemTree> agentAction = new RemoteGetMemTree(stmt.opType, metaObj, stmt.depth, processID);
		DistributedExecutionManager.sendMessage(hz, managedAgents, agentAction);
		
		Collection<MemTree> allResults = new ArrayList<MemTree>();
		Set<Member> srvs = DistributedExecutionManager.getAllServers(hz);
   		// No process ID here: servers hand their trees straight back through exec.
   		RemoteCall<MemTree> serverAction = new RemoteGetMemTree(stmt.opType, metaObj, stmt.depth);
   		// Agent trees are appended to this collection later, so the collection exec returns must
   		// accept add.
   		allResults = DistributedExecutionManager.exec(hz, serverAction, srvs);

   		/* Agents put their results into this map under the process ID. */
   		MultiMap<UUID,MemTree> agentMemsize = hz.getMultiMap("#agentMemsize");
	    // Polls once per second, up to 30 times, until the number of trees stored under the
	    // process ID equals the number of managed agents.
	    for (int count=0; count < WAIT_COUNTER && (managedAgents.size() != agentMemsize.get(processID).size()); count++) {
	       	Thread.sleep(WAIT_INTERVAL);
	    }
	    // On timeout the partial entries are deleted so they do not stay in the shared multimap,
	    // and then the command fails.
	    if (managedAgents.size() != agentMemsize.get(processID).size()) {
	       	agentMemsize.delete(processID);
	       	throw new RuntimeException("Couldn't get the results from Agents.");
	    }
	    
	    for(MemTree agentResult : agentMemsize.get(processID)) {
	       	allResults.add(agentResult);
   		}
	    
	    /* Summarize the results coming from individual nodes. */
	    List<MemTree> validResults = new ArrayList<MemTree>();
		for (MemTree result : allResults) {
			// callImpl returns size -1 where the component is not open, so only sizes of zero or
			// more count.
			if (result.getSize() >= 0)
				validResults.add(result);
		}
				
		if (validResults.isEmpty()) {
			throw new CompilationException("Component " + compName + " isn't deployed or running.");
		}
		// Removed only after the agent trees have been copied into allResults.
		agentMemsize.delete(processID);

		
		if (returnJson) {
			// One result goes back as a single JSON object, and several go back as an array with
			// one element per node.
			switch (validResults.size()) {
			case 1:
				return validResults.get(0).toJson();
			default:
				/* In this case, we are always dealing with a component. */
				JSONArray jsonArray = new JSONArray();
				
				for (MemTree result : validResults) {
					jsonArray.put(result.toJson());
				}
				
				return jsonArray;
			}
		}
		
		String subject;
		switch (stmt.opType) {
		case ShowMemSizeStmt.NODE_MEM:
		case ShowMemSizeStmt.COMP_MEM:
			// Locale.ROOT keeps the upper-casing the same whatever the default locale is.
			subject = "Memory Size for " + compName.toUpperCase(Locale.ROOT);
			break;
		case ShowMemSizeStmt.NODE_EVENT:
		case ShowMemSizeStmt.COMP_EVENT:
			subject = "Memory Used by All Events in " + compName.toUpperCase(Locale.ROOT);
			break;
		default:
			throw new CompilationException("Command not recognized.");
		}
		
		// Without a file name the results are printed as a table, one row per node.
		if (stmt.fileName == null) {
			String memDataTable = MemSizeCommandHandler.render(validResults, subject);
			CommandLineProcessor.printf(memDataTable, ctx.getRenderer());
			CommandLineProcessor.printfln("\n", ctx.getRenderer());
			return null;
		}
		
		/* Export the memory tree into specified file. */
		MemTree tree;
		
		// A single tree is exported as is, while several are hung as branches under a new root
		// whose getSize gives the combined figure.
		if (validResults.size() == 1) {
			tree = validResults.get(0);
			
			String text = subject + " is " + formatter.format(tree.getSize()) + " bytes.";
			CommandLineProcessor.printfln(text, ctx.getRenderer());
		}
		else {
			/* Compute the total memory. */
			tree = new MemTree("(Cluster) " + compName, validResults.get(0).getType(), 0);
			for (MemTree result : validResults) {
				tree.addBranch(result);
			}
			
			String text = "Combined " + subject + " from All Nodes is " + formatter.format(tree.getSize()) + " bytes.";
			CommandLineProcessor.printfln(text, ctx.getRenderer());
		}
		
		// The extension is checked case-insensitively, so "mem.JSON" gets JSON output and
		// "mem.txt" gets text.
		boolean json = stmt.fileName.toLowerCase().endsWith(".json");
		Iterator<String> textItr = tree.getToTextIterator(1000, json);
		
		// Reopening the file replaces the newline written earlier with the tree text, which is
		// written piece by piece as the iterator yields it.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(stmt.fileName))) {
			while (textItr.hasNext()) {
				writer.write(textItr.next());
			}
		}
		
		CommandLineProcessor.printfln("Exported memory tree to file: " + stmt.fileName, ctx.getRenderer());
		return null;
	}
		
	/**
	 * Runs on each node it is sent to. It finds the component among that node's open objects,
	 * sizes it or the whole server, and on agents also stores the tree in the multimap.
	 */
	public static class RemoteGetMemTree implements RemoteCall<MemTree> {
		private int opType;
		private MetaInfo.MetaObject metaObj;
		private int maxDepth;
		/**
		 * Stays null for server calls built with the three-argument constructor.
		 */
		private UUID processID;
		
		public RemoteGetMemTree(int opType, MetaInfo.MetaObject metaObj, int maxDepth) {
			super();
			this.opType = opType;
			this.metaObj = metaObj;
			this.maxDepth = maxDepth;
		}
		
		public RemoteGetMemTree(int opType, MetaInfo.MetaObject metaObj, int maxDepth, UUID processID) {
			super();
			this.opType = opType;
			this.metaObj = metaObj;
			this.maxDepth = maxDepth;
			this.processID = processID;
		}

		/**
		 * Logs the failure on the node where it happened before rethrowing it to the caller.
		 */
		@Override
		public MemTree call() throws Exception {
			try {
				return callImpl();
			}
			catch (Throwable e) {
				logger.error("", e);
				throw e;
			}
		}

		private MemTree callImpl() throws Exception {
			FlowComponent component = null;
			if (metaObj != null) {
				component = taldadexServer.getOpenObject(metaObj.getUuid());
				
				/* A stream may only be reachable through the flows of its application. */
				if (component == null && metaObj.getType() == EntityType.STREAM) {
					MetaInfo.MetaObject metaApp = null;
					try {
						// A failure here is ignored and metaApp stays null, so the stream counts
						// as not present on this node.
						metaApp = metaObj.getCurrentApp();
					}
					catch (MetaDataRepositoryException e) {
					}
					
					if (metaApp != null) {
						Flow app = (Flow)taldadexServer.getOpenObject(metaApp.getUuid());
						if (app != null) {
							// The first flow whose used streams contain the stream's UUID supplies
							// the component.
							for (Object flowObj : app.getAllFlows()) {
								Flow flow = (Flow) flowObj;
								component = (FlowComponent) flow.getUsedStreams().get(metaObj.getUuid());
								if (component != null)
									break;
							}
						}
					}
				}
			}

			MemSizer sizer = new MemSizer();
			MemTree tree = null;

			switch (opType) {
				case ShowMemSizeStmt.NODE_MEM:
					tree = sizer.sizeOf(MemSizeCommandHandler.taldadexServer, maxDepth);
					break;
				
				case ShowMemSizeStmt.COMP_MEM:
					if (component == null) {
						// A -1 placeholder lets the caller drop this node instead of failing the
						// whole command.
						tree = new MemTree("", "", -1);
						break;
					}
					
					tree = sizer.sizeOf(component, maxDepth);
					// The server-name prefix, as in "(<server>) <name>", tells apart rows for the
					// same component on different nodes.
					tree.setName("(" + BaseServer.getServerName() + ") " + tree.getName());
					break;
					
				case ShowMemSizeStmt.NODE_EVENT:
					tree = sizer.sizeUnder(MemSizeCommandHandler.taldadexServer, MemSizeCommandHandler.eventClass, maxDepth);
					break;
					
				case ShowMemSizeStmt.COMP_EVENT:
					if (component == null) {
						tree = new MemTree("", "", -1);
						break;
					}
		
					tree = sizer.sizeUnder(component, MemSizeCommandHandler.eventClass, maxDepth);
					tree.setName("(" + BaseServer.getServerName() + ") " + tree.getName());
					break;
					
				default:
					throw new CompilationException("Command not recognized.");
			}
			
			// Agents store the tree under the process ID that the handler counts, and still return
			// it.
			if(!MemSizeCommandHandler.taldadexServer.isServer()) {
				if(processID == null) {
					throw new Exception("There isn't any processID to add the memorysize result of agent to it");
				}
				MultiMap<UUID,MemTree> map = HazelcastSingleton.get().getMultiMap("#agentMemsize");
				map.put(processID, tree);				
			}
			
			return tree;
		}

	}

	/**
	 * Returns an empty string for null or empty input; otherwise one row per tree with name, type
	 * and formatted size.
	 */
	public static String render(List<MemTree> validResults, String title) {
		if (validResults == null || validResults.isEmpty()) {
			return "";
		}
		
		TableUtility.Column[] columns = { 
				new TableUtility.Column("Name", 20),
				new TableUtility.Column("Type", 30),
				new TableUtility.Column("Memory Size (Bytes)", 20)
				};

		TableUtility.Table table = new TableUtility.Table(title, true, columns, true, true);
		
		for (MemTree memTree : validResults) {
			table.addRow(memTree.getName(), memTree.getType(), MemSizeCommandHandler.formatter.format(memTree.getSize()));
		}
		
		return table.toString();
	}
}
