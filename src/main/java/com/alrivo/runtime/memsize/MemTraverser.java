/*
 * Estimates the memory footprint of an object graph by walking fields and array elements through
 * reflection with explicit stacks, adding header, reference and primitive sizes from MemUtils.
 * sizeOf calls initTraversal to fix the root, its entity kind and the excluded classes, then
 * traverse builds a MemTree whose nodes at the depth limit are summed flat by traverseLight.
 * sizeUnder instead uses rake to find instances of one class and size each. The visited and
 * skipped identity sets are shared by every walk and persist until resetVisited and resetSkipped
 * clear them, so already counted objects are not counted again.
 */
package com.alrivo.runtime.memsize;

import com.alrivo.analytics.utilities.tuples.Triple;
import com.alrivo.event.Event;
import com.alrivo.event.WactionConvertible;
import com.alrivo.historicalcache.BaseCacheEntity;
import com.alrivo.historicalcache.CacheInfo;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.events.JsonNodeEvent;
import com.alrivo.proc.events.WAEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.channels.DistributedChannel;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.monitor.MonitorBatchEvent;
import com.alrivo.runtime.monitor.MonitorEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemTraverser
{
	
/*==========================================================================================
	 	
	 MemTraverser class is a utility for traversing Java objects and account for their 
	 memory usage.
	 Utility methods in MemUtils class is required by this class. 

=========================================================================================*/

	private static final Logger logger = LogManager.getLogger(MemTraverser.class);
	
	/**
	 * Root of the current walk; doNotFollow compares owning components, or their flows, against it
	 * by identity.
	 */
	private Object rootObject;
	/**
	 * Entity kind chosen in initTraversal; SERVER and UNKNOWN turn off the ownership checks in
	 * doNotFollow.
	 */
	private EntityType rootEntity;
	/**
	 * Labels the root node and is part of every size-estimate key, so estimates are kept
	 * separately per root name.
	 */
	private String rootName;
	/**
	 * Depth at which traverse stops creating child nodes and sums the rest flat; a negative value
	 * means no limit.
	 */
	private int maxDepth;
	private Set<Class<?>> classExcludes = new HashSet<>();
	/**
	 * Identity-based, so distinct objects that are equal() are each counted; an object in this set
	 * is never followed again.
	 */
	private Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Objects refused by doNotFollow for exclusion or foreign ownership, kept for the retry
	 * methods.
	 */
	private Set<Object> skipped = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Keyed by event class, root name and event key; the value holds the warm-up count, the sample
	 * count and the summed sampled bytes.
	 */
	private Map<Triple<Class<?>, String, String>, Triple<Integer, Integer, Long>> sizeEstimates = new HashMap<>();
	private MemUtils memUtils = new MemUtils();

	/**
	 * Returns true for null, an already visited object, an instance of an excluded class, or an
	 * object owned by a component outside the root's application, flow or component; excluded and
	 * foreign objects are also recorded in skipped. Objects for which no owning component is found
	 * are followed.
	 */
	private boolean doNotFollow(Object obj)
	{
		//cannot go through same object again...
		if(obj != null && ! visited.contains(obj))
		{
			//exclusion defined for this entity?
			for(Class<?> excludeClass : classExcludes)
			{
				//check if object is ignored...
				if(excludeClass.isInstance(obj))
				{
					skipped.add(obj);
					logger.debug("Class: {} ({}) is excluded from Entity: {}.", obj.getClass().getName(), excludeClass.getName(), rootEntity.name());
					return true;
				}
			}
		}
		else
		{
			return true;
		}
				
		//follow current path at complex structures...
		if(rootEntity == EntityType.SERVER || rootEntity == EntityType.UNKNOWN)
		{
			// A server or unknown root owns everything reachable, so no ownership test applies.
			return false;
		}
		else
		{
			// The owner is the object itself, a process's component, the component of a cache's
			// adapter, or a channel's owner; the prefix only labels the log line.
			FlowComponent compone = null;
			String prefix = ".";
			if(obj instanceof FlowComponent)
			{
			        compone = (FlowComponent) obj;
				prefix = "Component";
			}
			else if(obj instanceof BaseProcess)
			{
				compone = ((BaseProcess) obj).getFlowComponent();
				prefix = "Adapter";
			}
			else if(obj instanceof BaseCacheEntity)
			{
			        CacheInfo cacheinfo = ((BaseCacheEntity) obj).getCacheInfo();
				if(cacheinfo != null)
				{
				        BaseProcess proce = cacheinfo.getAdapter();
					if(proce != null)
					{
						compone = proce.getFlowComponent();
						prefix = "Cache";
					}
				}
			}
			else if(obj instanceof DistributedChannel)
			{
				compone = ((DistributedChannel) obj).getOwner();
				prefix = "Channel";
			}
			if(compone == null)
			{
				//not associated to this component...
				return false;
			}
			
			//different logic based on depth underneath...
			if(rootEntity == EntityType.APPLICATION)
			{
				// For an application root, the owning component belongs only when its top-level
				// flow is the root object itself.
				if(rootObject != compone.getTopLevelFlow())
				{
					skipped.add(obj);
					logger.debug("{}: {} in component: {} is from wrong application.", prefix, obj.getClass().getName(), compone.getMetaFullName());
					return true;
				}
				else
				{
					return false;
				}
			}
			else if(rootEntity == EntityType.FLOW)
			{
				if(rootObject != compone.getFlow())
				{
					skipped.add(obj);
					logger.debug("{}: {} in component: {} is from wrong flow.", prefix, obj.getClass().getName(), compone.getMetaFullName());
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Any other entity kind requires the owning component to be the root itself.
				if(rootObject != compone)
				{
					skipped.add(obj);
					logger.debug("{}: {} in component: {} is from wrong component.", prefix, obj.getClass().getName(), compone.getMetaFullName());
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}
	
	/**
	 * Number of first calls per estimate key that are measured but not sampled.
	 */
	private final int skipSize = 10;
	/**
	 * Samples gathered per key before the running average replaces traversal.
	 */
	private final int sampleSize = 1000;
	
	/**
	 * Returns a byte size for events whose type yields a key, or -1 so the caller sizes the object
	 * field by field. Trace for one key: call 1 traverses and stores (1,0,0); calls 2 to 10 raise
	 * the first count to 10; calls 11 to 1010 traverse and add each size to the sum, logging the
	 * average when the sample count reaches 1000; from call 1011 on, sum/1000 is returned without
	 * traversal.
	 */
	private long estimateSize(Object obj)
	{
		//only Event types are estimated...
		if(obj instanceof Event)
		{
		        Event evnt = (Event) obj;
			String evntKey = null;
			if(evnt instanceof WAEvent)
			{
				evntKey = memUtils.getEventKey((WAEvent) evnt);
			}
			else if(evnt instanceof JsonNodeEvent)
			{
				evntKey = memUtils.getEventKey((JsonNodeEvent) evnt);
			}
			else if(evnt instanceof MonitorBatchEvent)
			{
				//batch events get no key...
			}
			else if((Object) evnt instanceof MonitorEvent)
			{
				evntKey = memUtils.getEventKey((MonitorEvent) (Object) evnt);
			}
			else if(evnt instanceof WactionConvertible)
			{
				evntKey = "typed";
			}
			// Events without a key, batch events included, get -1 and are walked field by field.
			if(evntKey == null)
			{
				return -1;
			}
			
			Triple<Class<?>, String, String> typeKey = new Triple<>(evnt.getClass(), rootName, evntKey);
			Triple<Integer, Integer, Long> pair = sizeEstimates.get(typeKey);
			if(pair != null)
			{
				if(pair.second >= sampleSize)
				{
					// Integer average of the sampled sizes; no traversal happens on this path.
					return pair.third / pair.second;
				}
			}
			// Measured with estimation off, so events nested inside this one are walked rather
			// than estimated; the walk also adds the event's reachable objects to visited.
			long evntSize = traverseLight(evnt, false);
			if(pair == null)
			{
				sizeEstimates.put(typeKey, new Triple<Integer, Integer, Long>(1, 0, 0L));
			}
			else if(pair.first < skipSize)
			{
				pair.first++;
			}
			else
			{
				pair.second++;
				pair.third += evntSize;
				if(pair.second >= sampleSize)
				{
					logger.info("Type key: {} estimated size is: {} bytes.", typeKey, (pair.third / pair.second));
				}
			}
			return evntSize;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Sums the shallow sizes of everything reachable from root that doNotFollow allows, building
	 * no tree nodes. With estimation on, any popped object that estimateSize can price contributes
	 * that figure instead and its fields are not walked. Pop order is irrelevant because only the
	 * total is returned.
	 */
	private long traverseLight(Object root, boolean estimation)
	{
		//stack based...
		long totalSize = 0;
		Deque<Object> stack = new LinkedList<>();
		
		//cascading...
		stack.push(root);
		while(! stack.isEmpty())
		{
			root = stack.pop();
			// Children are marked visited when they are pushed, so an object reached twice is
			// counted once.
			visited.add(root);
		        Class<?> clazz = root.getClass();
			
			//any use of size estimation?
			long estiSize = -1;
			if(estimation)
			{
				estiSize = estimateSize(root);
			}
			if(estiSize >= 0)
			{
				totalSize += estiSize;
			}
			else
			{
				//array?
				if(clazz.isArray())
				{
					//array header...
					totalSize += memUtils.ARRAY_HEADER_SIZE;
					
					//array elements are primitive?
					int alen = Array.getLength(root);
				        Class<?> elementType = clazz.getComponentType();
					if(elementType.isPrimitive())
					{
						// Primitive arrays hold no references, so nothing is pushed; e.g. a
						// 10-element int array adds the array header plus ten times the int width.
						totalSize += alen * memUtils.getPrimitiveSize(elementType);
						continue;
					}
					else
					{
						//hmm... add refs size of current element...
						totalSize += alen * memUtils.OBJECT_REF_SIZE;
					}
					
					//push each element in...
					for(int i = alen; i-- > 0;)
					{
					        Object value = Array.get(root, i);
						if(doNotFollow(value))
						{
							continue;
						}
						visited.add(value);
						stack.push(value);
					}
				}
				else
				{
					//object header size...
					totalSize += memUtils.OBJECT_HEADER_SIZE;
					
					//object fields...
					List<Field> fields = memUtils.getClassFields(clazz);
					for(int i = fields.size(); i-- > 0;)
					{
					        Field field = fields.get(i);
						// Needed to read private fields; a read failure below is rethrown
						// unchecked and ends the whole size computation.
						field.setAccessible(true);
						Class<?> fieldType = field.getType();
					        Object fieldValue;
					        try
					        {
						        fieldValue = field.get(root);
					        }
						catch(IllegalArgumentException | IllegalAccessException e)
						{
							throw new RuntimeException(e);
						}
					        
					        //primitive field?
						if(fieldType.isPrimitive())
						{
							// A primitive value is stored inline, so only its width counts and
							// there is nothing to follow.
							totalSize += memUtils.getPrimitiveSize(fieldType);
							continue;
						}
						else
						{
							//hmm... add refs size of current field...
							totalSize += memUtils.OBJECT_REF_SIZE;
						}
						
						//push each field in...
						if(doNotFollow(fieldValue))
						{
							continue;
						}
						visited.add(fieldValue);
						stack.push(fieldValue);
					}	
				}
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Builds the MemTree under node with a two-pass stack whose entries hold (object, its tree
	 * node, depth), the parent node and a first-visit flag. On the first pop the object's shallow
	 * size goes into its node and each followable child gets a new node pushed above it. On the
	 * second pop, reached only after all those children are finished, the completed node is
	 * attached to its parent, carrying its full size up.
	 */
	private void traverse(Object root, MemTree node, int depth)
	{
		//stack based...
	        Triple<Object, MemTree, Integer> ojNode = new Triple<>(root, node, depth);
	        Triple<Triple<Object, MemTree, Integer>, MemTree, Boolean> ojStat = new Triple<>(ojNode, null, true);
	        Deque<Triple<Triple<Object, MemTree, Integer>, MemTree, Boolean>> stack = new LinkedList<>();
		
		//cascading...
		stack.push(ojStat);
		while(! stack.isEmpty())
		{
		        ojStat = stack.pop();
		        ojNode = ojStat.first;
			root = ojNode.first;
			node = ojNode.second;
			depth = ojNode.third;
		        MemTree parent = ojStat.second;
			boolean first = ojStat.third;
			
			if(first)
			{
				//first time in...
				visited.add(root);
				
				//toggle trigger state and then push back...
				ojStat.third = false;
				// Re-pushed beneath the children pushed next, so it pops again only after every
				// child subtree is done.
				stack.push(ojStat);
				
			        Class<?> clazz = root.getClass();
				long totalSize = 0;

				//cut-off?
				if(maxDepth >= 0 && depth >= maxDepth)
				{
					// At or beyond maxDepth the rest of the subtree is summed flat, with event
					// estimates, and gets no child nodes; e.g. with maxDepth 2 a node at depth 2
					// stays a leaf holding its whole subtree's size.
					totalSize += traverseLight(root, true);
				}
				else
				{
					//array?
					if(clazz.isArray())
					{
						//array header...
						totalSize += memUtils.ARRAY_HEADER_SIZE;
						
						//array elements are primitive?
						int alen = Array.getLength(root);
						Class<?> elementType = clazz.getComponentType();
						if(elementType.isPrimitive())
						{
							totalSize += alen * memUtils.getPrimitiveSize(elementType);
						}
						else
						{
							//hmm... add refs size of current element...
							totalSize += alen * memUtils.OBJECT_REF_SIZE;
							
							//push each element in...
							for(int i = alen; i-- > 0;)
							{
							        Object index = Array.get(root, i);
								if(doNotFollow(index))
								{
									continue;
								}
								else
								{
									//new node in tree...
									clazz = index.getClass();	
									// Array children are labelled by index, e.g. [3], and typed by
									// their runtime class.
									MemTree newTree = new MemTree("[" + i + "]", clazz.getName(), 0);
									visited.add(index);
									ojNode = new Triple<>(index, newTree, depth + 1);
									ojStat = new Triple<>(ojNode, node, true);
									stack.push(ojStat);
								}
							}
						}
					}
					else
					{
						//object header size...
						totalSize += memUtils.OBJECT_HEADER_SIZE;
						
						//object fields...
						List<Field> fields = memUtils.getClassFields(clazz);
						for(int i = fields.size(); i-- > 0;)
						{
						        Field field = fields.get(i);
							field.setAccessible(true);
							Class<?> fieldType = field.getType();
						        Object fieldValue;
						        try
						        {
							        fieldValue = field.get(root);
						        }
							catch(IllegalArgumentException | IllegalAccessException e)
							{
								throw new RuntimeException(e);
							}
							if(fieldType.isPrimitive())
							{
								totalSize += memUtils.getPrimitiveSize(fieldType);
							}
							else
							{
								//hmm... add refs size of current elements...
								totalSize += memUtils.OBJECT_REF_SIZE;

								//push each field in...
								if(doNotFollow(fieldValue))
								{
									continue;
								}
								else
								{
									//new node in tree...
									clazz = fieldValue.getClass();	
								        MemTree newTree = new MemTree(field.getName(), clazz.getName(), 0);
									visited.add(fieldValue);
									ojNode = new Triple<>(fieldValue, newTree, depth + 1);
									ojStat = new Triple<>(ojNode, node, true);
									stack.push(ojStat);
								}
							}
						}	
					}
				}
				// Shallow size only; the children's sizes arrive later, when their second passes
				// call addBranch on this node.
				node.addSize(totalSize);
			}
			else
			{
				if(parent != null)
				{
					// The parent is one level up, hence depth - 1; addBranch keeps the node as a
					// branch unless that depth reached maxDepth, and drops nodes of size zero. The
					// root entry has no parent and gains its size through its children.
					parent.addBranch(node, maxDepth, depth - 1);
				}
			}
		}
	}	
	
	/**
	 * Walks the graph from root only to find instances of clazz, counting nothing for the objects
	 * it passes over. Each match reached through a followable field or element is sized by its own
	 * traverse at depth + 1, attached to node at depth, and not searched further by rake. The root
	 * itself is not tested against clazz, and primitive fields and arrays are passed over.
	 */
	private void rake(Object root, Class<?> clazz, MemTree node, int depth)
	{
		//stack based...
		Deque<Object> stack = new LinkedList<>();	
		
		//cascading...
		stack.push(root);
		while(! stack.isEmpty())
		{
			root = stack.pop();
			visited.add(root);
			
		        Class<?> objectType = root.getClass();

			//array?
			if(objectType.isArray())
			{
				//array elements are primitive?
				int alen = Array.getLength(root);
				Class<?> elementType = objectType.getComponentType();
				if(elementType.isPrimitive())
				{
					continue;
				}
				
				//push each element in...
				for(int i = 0; i < alen; i++)
				{
				        Object value = Array.get(root, i);
					
					if(!doNotFollow(value))
					{
					        elementType = value.getClass();
						if(clazz.isInstance(value))
						{
						        // Each match is labelled with the searched class name and typed
						        // with its own runtime class.
						        MemTree newTree = new MemTree(clazz.getName(), elementType.getName(), 0);
							traverse(value, newTree, depth + 1);
							node.addBranch(newTree, maxDepth, depth);
						}
						else
						{
							stack.push(value);
						}
					}
				}
			}
			
			else
			{
				//object fields
				List<Field> fields = memUtils.getClassFields(objectType);
				for(Field field : fields)
				{
					field.setAccessible(true);
					Class<?> fieldType = field.getType();  
				        Object fieldValue;
					try
					{
						fieldValue = field.get(root);
					}
					catch(IllegalArgumentException | IllegalAccessException e)
					{
						throw new RuntimeException(e);
					}
					if(fieldType.isPrimitive())
					{
						continue;
					}
					else if(!doNotFollow(fieldValue))
					{
						fieldType = fieldValue.getClass();
						if(clazz.isInstance(fieldValue))
						{
						        MemTree newTree = new MemTree(clazz.getName(), fieldType.getName(), 0);
							traverse(fieldValue, newTree, depth + 1);
							node.addBranch(newTree, maxDepth, depth);
						}
						else
						{
							stack.push(fieldValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the root, depth limit, entity kind, name and exclusions for a new walk; visited,
	 * skipped and the size estimates are left untouched.
	 */
	private void initTraversal(Object root, int maxDepth)
	{
		rootObject = root;
		this.maxDepth = maxDepth;
		if(root instanceof BaseServer)
		{
			BaseServer server = (BaseServer) root;
			rootEntity = EntityType.SERVER;
			// A server root is named by the static server name, which then also keys its size
			// estimates.
			rootName = BaseServer.getServerName();
		}
		else if(root instanceof FlowComponent)
		{
			FlowComponent compone = (FlowComponent) root;
		        // The component's entity kind decides which ownership test doNotFollow applies.
		        EntityType entity = compone.getMetaInfo().getType();
			rootEntity = entity;
			rootName = compone.getMetaFullName();
		}
		else
		{
			rootEntity = EntityType.UNKNOWN;
			rootName = "Object";
		}
		// Replaces the exclusions of any earlier walk; they depend only on the entity kind.
		classExcludes = memUtils.getClassExcludes(rootEntity);
	}
	
	protected void resetVisited()
	{
		logger.debug("Total objects visited: {}", visited.size());
		// After clearing, a later walk counts the same objects again.
		visited.clear();
	}
	
	protected void resetSkipped()
	{
		logger.debug("Total objects skipped: {}", skipped.size());
		skipped.clear();
	}
	
	/**
	 * Sizes every object skipped so far that no walk has since visited: each becomes a [detached]
	 * node traversed at depth + 2 and attached at depth + 1 to one [skipped] node, which joins
	 * tree at depth. It reuses the root, exclusions and sets left by the previous walk, so it must
	 * run before resetVisited or resetSkipped.
	 */
	protected void retrySkippedSizeOf(MemTree tree, int depth)
	{
		if(tree == null)
		{
			return;
		}
		MemTree opaqueTree = new MemTree("[skipped]", skipped.getClass().getName(), 0);
		// Iterates a copy because traverse can add to skipped while this loop runs.
		for(Object obj : skipped.toArray())
		{
			MemTree newTree = new MemTree("[detached]", obj.getClass().getName(), 0);
			// An object already reached by an earlier traversal in this loop is not sized again.
			if(visited.contains(obj))
			{
				continue;
			}
			else
			{
				traverse(obj, newTree, depth + 2);
				opaqueTree.addBranch(newTree, maxDepth, depth + 1);
			}
		}
		tree.addBranch(opaqueTree, maxDepth, depth);
	}
	
	/**
	 * Like retrySkippedSizeOf, but rakes each unvisited skipped object for instances of clazz,
	 * placing the matches directly under one [skipped] node.
	 */
	protected void retrySkippedSizeUnder(Class<?> clazz, MemTree tree, int depth)
	{
		if(tree == null)
		{
			return;
		}
		MemTree opaqueTree = new MemTree("[skipped]", "[detached]", 0);
		for(Object obj : skipped.toArray())
		{
			if(visited.contains(obj))
			{
				continue;
			}
			else
			{
				rake(obj, clazz, opaqueTree, depth + 2);
			}
		}
		tree.addBranch(opaqueTree, maxDepth, depth);
	}
	
	/**
	 * Returns null for a null root; otherwise the root node carries the total bytes, and
	 * startDepth sets the root's depth against maxDepth, e.g. startDepth 0 with maxDepth 3 gives
	 * nodes at depths 0 to 3, those at depth 3 being flat sums.
	 */
	protected MemTree sizeOf(Object root, int maxDepth, int startDepth)
	{
		//pre-processing...
		if(root == null)
		{
			return null;
		}
		initTraversal(root, maxDepth);
		logger.debug("Memory traversal root: {} ({}), entity: {}.", rootName, root.getClass().getName(), rootEntity);
		
		//traverse...
		MemTree tree = new MemTree(rootName, root.getClass().getName(), 0);
		traverse(root, tree, startDepth);
		
		//final outcome...
		logger.debug("Memory size of {} is {} bytes.", rootName, tree.getSize());
		return tree;
	}

	/**
	 * Returns null when root or clazz is null; otherwise the root node's size is the sum of all
	 * matched instances, since rake adds nothing for the objects it passes through.
	 */
	protected MemTree sizeUnder(Object root, Class<?> clazz, int maxDepth, int startDepth)
	{
		//pre-processing...
		if(root == null || clazz == null)
		{
			return null;
		}
		initTraversal(root, maxDepth);
		logger.debug("Memory traversal root - name: {}, type: {}, entity: {}. Searching for type: {}.", rootName, root.getClass().getName(), rootEntity, clazz.getName());
		
		//rake...
		MemTree tree = new MemTree(rootName, clazz.getName(), 0);
		rake(root, clazz, tree, startDepth);
		
		//final outcome...
		logger.debug("Memory size of all {} under {} is {} bytes.", clazz.getName(), rootName, tree.getSize());
		return tree;
	}
	
}
