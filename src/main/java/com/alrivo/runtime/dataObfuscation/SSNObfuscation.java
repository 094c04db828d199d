/*
 * Masks strings that start with the ddd-dd-dddd shape using anchored replacement. The partial form
 * hides the first five digits and the complete form hides all nine. Input not starting with the
 * shape is returned unchanged.
 */
package com.alrivo.runtime.dataObfuscation;

public class SSNObfuscation {

	public static String maskSSNPartially(String str)
	{
		return str.replaceAll("^[0-9][0-9][0-9]-[0-9][0-9]", "xxx-xx");
	}
	
	public static String maskSSNCompletely(String str)
	{
		return str.replaceAll("^[0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9][0-9][0-9]", "xxx-xx-xxxx");
	}
	
	public static String maskSSNBasedOnPattern(String str, String mask)
	{
		return NumericDataObfuscation.maskNumber(str, mask);
	}
	
	public static void main(String[] args) {
		
		System.out.println(maskSSNPartially("123-45-6789"));
		System.out.println(maskSSNCompletely("123-45-6789"));
		System.out.println(maskSSNBasedOnPattern("123-45-6789", "xxx#xx#####"));
	}
}
