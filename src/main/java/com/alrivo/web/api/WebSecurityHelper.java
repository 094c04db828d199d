/*
 * Strips script-like markup from the top-level string fields of a Jackson object in place; fields
 * of other types, including nested objects and arrays, are left as they are.
 */
package com.alrivo.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

public class WebSecurityHelper {

	public static ObjectNode cleanXSS(ObjectNode data){

		if(data==null)
			return null;

		Iterator<String> itr = data.fieldNames();
		String currKey=null;
		JsonNode currNode=null;
		while (itr.hasNext()){
			currKey = itr.next();
			currNode=data.get(currKey);
			//only STRING fields are valid candidates for removing xss 
			if(currNode.getNodeType().equals(JsonNodeType.STRING))
				data.put(currKey, removeXSSFromString(data.get(currKey).asText()));

		}

		return data;
	}


	private static String removeXSSFromString(String str) {
		String xssString = str;
		String prevString;
		// Repeats until a pass changes nothing, so nested text is caught: "<<scriptscript>"
		// becomes "<script>" on the first pass, ">" on the second, and stops on the third.
		do {
			prevString = xssString;
			xssString = xssString.replaceAll("(?i)<[ /]*script[ ]*", "");
			xssString = xssString.replaceAll("(?i)<[ /]*javascript[ ]*>", "");
			xssString = xssString.replaceAll("(?i)javascript:", "");
			// The greedy ".*" removes from a "<" up to the last "on" word followed by "=" in the
			// string.
			xssString = xssString.replaceAll("(?i)<.*on[a-zA-Z]*=", "");
		} while (!xssString.equals(prevString));
		return xssString;
	}

}
