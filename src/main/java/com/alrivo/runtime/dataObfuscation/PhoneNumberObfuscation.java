package com.alrivo.runtime.dataObfuscation;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberObfuscation {
	
	public static boolean checkIfItsPhoneNumber(String str)
	{
		// Three whole-string shapes are accepted. One is an optional + country code of one to
		// three digits with an optional dash, then ten digits. Another is the same prefix, two
		// three-digit groups each optionally in parentheses and followed by a dash, then four
		// digits. The last is (ddd)ddd-dddd with the dash optional.
		String regex = "(?:\\+\\d{1,3}-{0,1}){0,1}\\d{10}|(?:\\+\\d{1,3}-{0,1}){0,1}(?:\\({0,1}\\d{3}\\){0,1}-{0,1}){2}\\d{4}|\\(\\d{3}\\)\\d{3}-?\\d{4}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		if(m.matches())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static String maskPhoneNumberComplete(String str)
	{
		String regex =".";
		// '.' matches every character except line terminators, so "+1-202-555-0146" becomes
		// fifteen x's.
		return str.replaceAll(regex, "x");
	}
	
	public static String maskPhoneNumberPartially(String str)
	{
		// A digit is replaced when at least four more digits follow it, so only the last four
		// digits survive and separators stay: "+1-202-555-0146" becomes "+x-xxx-xxx-0146".
		String regex =  "\\d(?=(?:\\D*\\d){4})";
		return str.replaceAll(regex, "x");
	}
	
	public static String maskPhoneNumberBasedOnRegex(String phoneNumber,String regex, int groupNumber)
	{
		Pattern p = Pattern .compile(regex);
		Matcher m = p.matcher(phoneNumber);
		if(m.find())
		{
			StringBuilder sb = new StringBuilder();
			int totalGroups = m.groupCount();
			// A groupNumber of zero or below passes this check and leaves every group masked.
			if(groupNumber> totalGroups)
			{
				throw new RuntimeException("The group number specified is more than the total groups specified in the regex");
			}
			else
			{
				// the chosen group is kept visible, all other groups are masked
				for(int i=1;i<=totalGroups;i++)
				{
					// The mask comes only from the groups, so together they must cover every
					// non-whitespace input character, or maskNumber's length check throws. For
					// example, "(312) 45 5676" with group 1 gives groups "(312)", "45" and "5676".
					// That makes the mask "#####xxxxxx" against "(312)455676" and the result
					// "(312)xxxxxx". A group that took no part in the match is null here and
					// throws NullPointerException.
					String match = m.group(i).replaceAll("\\s+","");
					if(i==groupNumber)
					{
						sb.append(match.replaceAll(".","#"));
					}
					else
					{
						sb.append(match.replaceAll(".","x"));
					}	
				}
				return maskPhoneNumberBasedOnPattern(phoneNumber.replaceAll("\\s+",""),sb.toString());
			}
		}
		else
		{
			throw new RuntimeException("The regex expression specified did not match the data. Make sure the ''s provided are escaped properly");
		}	
	}
	
	public static String maskPhoneNumberBasedOnRegex(String phoneNumber,String regex, Object... groupNumbers)
	{
		Pattern p = Pattern .compile(regex);
		Matcher m = p.matcher(phoneNumber);
		if(m.find())
		{
			StringBuilder sb = new StringBuilder();
			int totalGroups = m.groupCount();
			for(int k=0;k<groupNumbers.length;k++)
			{
				// Each group number must be an Integer; other boxed types throw
				// ClassCastException.
				int groupNumber =(Integer) groupNumbers[k];
				if(groupNumber> totalGroups)
				{
					throw new RuntimeException("The group number specified is more than the total groups specified in the regex");
				}
			}
			for(int i=1;i<=totalGroups;i++)
			{
				String match = m.group(i).replaceAll("\\s+","");
				// contains compares the autoboxed i with equals, so only Integer entries can
				// match.
				if(Arrays.asList(groupNumbers).contains(i))
				{
					sb.append(match.replaceAll(".","#"));
				}
				else
				{
					sb.append(match.replaceAll(".","x"));
				}	
			}
			return maskPhoneNumberBasedOnPattern(phoneNumber.replaceAll("\\s+",""),sb.toString());
		}
		else
		{
			throw new RuntimeException("The regex expression specified did not match the data. Make sure the ''s provided are escaped properly");
		}	
	}
	
	public static String maskPhoneNumberBasedOnPattern(String str,String mask)
	{
		return NumericDataObfuscation.maskNumber(str,mask);
	}
	
	
	public static void main(String[] args)
	{
		String str = "+1-202-555-0146";
		String str1 = "+12025550146";
		String str2 = "+1(202)555-0146";
		String str3 = "(202)-555-0146";
		String str4 = "+1(202)5550146";
		String str5 = "2025550146";
		String str6 = "202-555-0146";
		String str7 = "(0117) 496 0444";
		
		
		System.out.println(maskPhoneNumberPartially(str));
		System.out.println(maskPhoneNumberPartially(str1));
		System.out.println(maskPhoneNumberPartially(str2));
		System.out.println(maskPhoneNumberPartially(str3));
		System.out.println(maskPhoneNumberPartially(str4));
		System.out.println(maskPhoneNumberPartially(str5));
		System.out.println(maskPhoneNumberPartially(str6));
		System.out.println(maskPhoneNumberPartially(str7));
		System.out.println();
		System.out.println(maskPhoneNumberComplete(str));
		System.out.println(maskPhoneNumberComplete(str1));
		System.out.println(maskPhoneNumberComplete(str2));
		System.out.println(maskPhoneNumberComplete(str3));
		System.out.println(maskPhoneNumberComplete(str4));
		System.out.println(maskPhoneNumberComplete(str5));
		System.out.println(maskPhoneNumberComplete(str6));
		System.out.println(maskPhoneNumberComplete(str7));

		System.out.println();
		System.out.println(maskPhoneNumberBasedOnPattern(str6, "####xxx-xxxx"));
		System.out.println(maskPhoneNumberBasedOnRegex("(312) 45 5676","(\\(\\d{0,6}\\))(\\s{0,2}\\d{0,4})(\\s{0,2}\\d{0,4})", 1));
		System.out.println(maskPhoneNumberBasedOnRegex("(3123) 2345 5676","(\\(\\d{0,6}\\))(\\s{0,2}\\d{0,4})(\\s{0,2}\\d{0,4})", 2));
		System.out.println(maskPhoneNumberBasedOnRegex("(3124) 2345 567","(\\(\\d{0,6}\\))(\\s{0,2}\\d{0,4})(\\s{0,2}\\d{0,4})", 3));
		
	}
}
