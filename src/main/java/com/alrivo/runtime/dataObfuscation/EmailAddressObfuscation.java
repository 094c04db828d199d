/*
 * Masks email addresses with 'x': only before the '@', throughout, or by an explicit same-length
 * pattern.
 */
package com.alrivo.runtime.dataObfuscation;

public class EmailAddressObfuscation {

	public static String maskEmailAddressExcludingDomain(String str)
	{
		return str.replaceAll("(?<=).(?=.*@)","x");
	}
	
	public static String maskEmailAddressIncludingDomain(String str)
	{
		StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < sb.length(); i++)
            sb.setCharAt(i, 'x');
        return sb.toString();
	}
	
	public static String maskEmailAddressBasedOnPattern(String str,String mask)
	{
		return NumericDataObfuscation.maskNumber(str, mask);
	}
	
	public static void main(String[] args) {
		System.out.println(maskEmailAddressExcludingDomain("jsmith@corp.example"));
		System.out.println(maskEmailAddressIncludingDomain("jsmith@corp.example"));
		System.out.println(maskEmailAddressBasedOnPattern("jsmith0690@mail.example", "xxxxxxx###@mail.example"));
	}

}
