/*
 * Holds a tree of named, typed byte counts in which each node's size includes the branches
 * attached to it, and renders it as a JSON object, as JSON-style text or as a box-drawn listing.
 * Sizes grow through addSize and addBranch; the depth-limited addBranch folds a child's bytes into
 * its parent instead of keeping the child once the limit is reached. Text comes from a
 * stack-driven iterator that can emit the tree in chunks of a set number of nodes.
 */
package com.alrivo.runtime.memsize;

import com.alrivo.analytics.utilities.tuples.Pair;
import com.alrivo.analytics.utilities.tuples.Triple;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MemTree implements Serializable
{
	
/*==========================================================================================
	 
	 MemTree class implements a tree structure containing memsize outcome of Java objects 
	 (e.g. servers and flows). It is also Jettison and Serializable friendly. 
	 The class is designed to work with MemTraverser.

=========================================================================================*/
	
	private static final long serialVersionUID = -4548318221386365767L;

	/**
	 * Groups thousands with the locale's separator, e.g. 1234567 prints as 1,234,567.
	 */
	private static final NumberFormat formatter = new DecimalFormat("#,##0");
	private static final String EMP = "";
	private static final String SEP = " : ";
	private static final String NLN = "\n";
	/**
	 * TOP and BOT precede a node's line; BAR and SPC extend the indent its children build on.
	 */
	private static final String TOP = "├─ ";
	private static final String BAR = "│  ";
	private static final String BOT = "└─ ";
	private static final String SPC = "   ";
	private static final String OBS = NLN + "{";
	private static final String OBE = NLN + "}";
	private static final String ARS = NLN + "[";
	private static final String ARE = NLN + "]";
	private static final String LST = ", ";
	/**
	 * Flags on a JSON stack entry: YES for the visit that opens a node, NOT for the one that
	 * closes it.
	 */
	private static final String YES = "yes";
	private static final String NOT = "not";
	
	private String name;
	private String type;
	private long size;
	/**
	 * Null until the first child with a non-zero size is kept.
	 */
	private List<MemTree> branches;
		
	public MemTree(String name, String type, long size)
	{
		this.name = name;
		this.type = type;
		this.size = size;
		this.branches = null;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public void addSize(long moreSize)
	{
		// Zero and negative amounts are ignored, so a size can only grow here.
		if(moreSize>0)
		{
			this.size += moreSize;
		}
	}

	public List<MemTree> getBranches()
	{
		return branches;
	}

	/**
	 * Children of size zero are dropped; a kept child's size is added once, when attached, so its
	 * later growth does not reach this node.
	 */
	public void addBranch(MemTree childNode)
	{
		if(childNode==null)
		{
			return;
		}
		if(childNode.size>0)
		{
			if(this.branches==null)
			{
				this.branches = new ArrayList<>();
			}
			this.branches.add(childNode);
			this.size += childNode.size;
		}
	}

	/**
	 * A negative maxDepth means no limit; otherwise once curDepth reaches maxDepth the child's
	 * bytes are added and the child itself is discarded, e.g. maxDepth 2 with curDepth 2 folds it.
	 */
	public void addBranch(MemTree childNode, int maxDepth, int curDepth)
	{
		if(childNode==null)
		{
			return;
		}
		if(maxDepth >= 0 && curDepth >= maxDepth)
		{
			addSize(childNode.getSize());
		}
		else
		{
			addBranch(childNode);
		}
	}
	
	/**
	 * Counts levels with this node as 1, so a node without branches returns 1 and one with only
	 * leaf children returns 2.
	 */
	public int getDepth()
	{
		//just like anything else, pair up a proc item with depth...
		int treeDepth = 0;
		Pair<MemTree, Integer> tnItem = new Pair<>(this, 1);
		Deque<Pair<MemTree, Integer>> stack = new LinkedList<>();
		
		//stacked removal loop...
		stack.push(tnItem);
		while(! stack.isEmpty())
		{
			tnItem = stack.pop();
			MemTree curNode = tnItem.first;
			int curDepth = tnItem.second;
			treeDepth = Math.max(treeDepth, curDepth);

			//go thru branches for multi-depth...
			List<MemTree> branches = curNode.getBranches();
			if(branches != null)
			{
				for(MemTree node : branches)
				{
					tnItem = new Pair<>(node, curDepth + 1);
					stack.push(tnItem);
				}
			}
		}
		
		return treeDepth;
	}
	
	@Override
	public String toString()
	{
		return name + SEP + type + SEP + formatter.format(size);
	}
	
	/**
	 * Recursive, so call depth grows with tree depth; the branches key appears only on nodes with
	 * kept children.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name", name);
		jsonObj.put("type", type);
		jsonObj.put("size", size);
		
		//optionally all branches...
		if(branches!=null)
		{
			JSONArray jsonArr = new JSONArray();
			JSONObject subNode = null;
			for(MemTree node : branches)
			{
				subNode = node.toJson();
				jsonArr.put(subNode);
			}
			jsonObj.put("branches", jsonArr);
		}

		return jsonObj;
	}
	
	/**
	 * Box-drawn form; this also sorts each node's branch list in place by size.
	 */
	public String toText()
	{
		//a single unlimited iteration yields the whole text...
		Iterator<String> textItr = getToTextIterator(Integer.MAX_VALUE, false);
		return textItr.next();
	}
	
	public Iterator<String> getToTextIterator(int itemsPerIteration, boolean isJson)
	{
		return new ToTextIterator(this, itemsPerIteration, isJson);
	}
	
        /**
         * Each next call pops entries until itemsPerIteration nodes have been emitted, and the
         * remaining stack resumes in the following call; hasNext stays true while entries remain.
         */
        private static class ToTextIterator implements Iterator<String>
        {
        	
        	private int itemsPerIteration;
        	private boolean json;
        	private Deque<Triple<MemTree, String, String>> stack;
        	
        	public ToTextIterator(MemTree root, int itemsPerIteration, boolean isJson)
        	{
        		//stack based text generation...
        		this.itemsPerIteration = itemsPerIteration;
        		this.json = isJson;
        		stack = new LinkedList<>();
        	        Triple<MemTree, String, String> stackItem;
        		if(isJson)
        		{
        		        // For JSON the entry's second value is the text written when the node
        		        // closes; the root closes with a bare brace.
        		        stackItem = new Triple<>(root, OBE, YES);
        		}
        		else
        		{
        		        stackItem = new Triple<>(root, EMP, EMP);
        		}
        		stack.push(stackItem);
        	}
        	
        	@Override
        	public boolean hasNext()
        	{
        		return !stack.isEmpty();
        	}
        	
        	@Override
        	public String next()
        	{
        		if(json)
        		{
        			return jsonedNext();
        		}
        		else
        		{
        			return boxedNext();
        		}
        	}
        	
        	private String quote(String label)
        	{
        		return "\"" + label + "\"";
        	}
        	
        	/**
        	 * Each node is popped twice: first it writes an opening brace and its memsize line,
        	 * re-pushes itself flagged NOT and pushes its children; after the children it writes
        	 * its postfix. Children sorted ascending are pushed in that order, so the largest is
        	 * written first, and the smallest, popped last, closes the breakdown array. Only
        	 * opening visits count toward the limit.
        	 */
        	public String jsonedNext()
        	{
        		//stack based text generation at JSON format...
        	        MemTree child;
        	        int lineCounter = 0;
        	        StringBuilder textBold = new StringBuilder();
        	        Triple<MemTree, String, String> stackItem;
        		while(! stack.isEmpty())
        		{
        		        stackItem = stack.pop();
        		        MemTree node = stackItem.first;
					String postFix = stackItem.second;
					boolean opened = stackItem.third == YES;
					if(opened)
					{
					        List<MemTree> branches;
					        stackItem.third = NOT;
					        stack.push(stackItem);
					        textBold.append(OBS).append(NLN);
						textBold.append(quote("memsize")).append(SEP).append(quote(node.toString()));
							++lineCounter;
						branches = node.getBranches();
						if(branches != null)
						{
							// Sorts the node's own list in place, so the tree keeps this order
							// afterwards.
							branches.sort((o1, o2)->Long.signum(o1.getSize()-o2.getSize()));
							textBold.append(LST).append(NLN).append(quote("breakdown")).append(SEP).append(ARS);
							for(int i = 0; i < branches.size(); i++)
							{
								child = branches.get(i);
								if(i == 0)
								{
									stackItem = new Triple<>(child, OBE + ARE, YES);
								}
								else
								{
									stackItem = new Triple<>(child, OBE + LST, YES);
								}
								stack.push(stackItem);	
							}
						}
					}
					else
					{
						textBold.append(postFix);
					}
					if(lineCounter >= itemsPerIteration)
					{
						break;
					}
				}
        		
        		return textBold.toString();
        	}
        	
        	/**
        	 * Each entry holds the prefix written before the node's line and the indent its
        	 * children build on; a last child continues with spaces, the others with a bar, so the
        	 * bar runs down only while siblings remain. E.g. a root of 300 with children 200 and
        	 * 100 prints the root, then 200 after the top corner, then 100 after the bottom
        	 * corner.
        	 */
        	public String boxedNext()
        	{
                	//stack based text generation in box-drawing format...
			MemTree child;
			int lineCounter = 0;
			StringBuilder textBold = new StringBuilder();
			Triple<MemTree, String, String> stackItem;
			while(! stack.isEmpty())
			{
			        stackItem = stack.pop();
			        MemTree node = stackItem.first;
				String branch = stackItem.second;
				String indent = stackItem.third;
				textBold.append(branch);
				textBold.append(node.toString()).append(NLN);
	                        ++lineCounter;
				
				//children sorted by size; the smallest is pushed first, printed last with the bottom corner...
			        List<MemTree> branches = node.getBranches();
				if(branches != null)
				{
					branches.sort((o1, o2)->Long.signum(o1.getSize()-o2.getSize()));
					for(int i = 0; i < branches.size(); i++)
				        {
							child = branches.get(i);
							if(i == 0)
							{
								stackItem = new Triple<>(child, indent + BOT, indent + SPC);
							}
							else
							{
								stackItem = new Triple<>(child, indent + TOP, indent + BAR);
							}
							stack.push(stackItem);
					}
				}
				// The limit is checked after the node's children are pushed, so the next call
				// resumes at the next node.
				if(lineCounter >= itemsPerIteration)
				{
					break;
				}
			}
			
			return textBold.toString();
        	}
        	
	}
	
	
}
