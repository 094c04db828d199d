package com.alrivo.runtime.dataObfuscation;

public class NumericDataObfuscation {

	public static String maskNumber(String number,String mask)
	{
		// Lengths must match exactly; a null number or mask throws NullPointerException.
		if(number.length() != mask.length())
		{
			throw new RuntimeException("Please check the pattern provided. It is not matching the string to be masked.");
		}
		else
		{
			int index = 0;
			StringBuilder maskedNumber = new StringBuilder();
			for(int i=0;i<mask.length();i++)
			{
				char c = mask.charAt(i);
				if( c == '#')
				{
					maskedNumber.append(number.charAt(index));
				}
				else if(c == 'x')
				{
					maskedNumber.append(c);
				}
				else
				{
					maskedNumber.append(c);
				}
				index++;
			}
			return maskedNumber.toString();
		}
	}
	
	public static String maskNumberPartially(String number)
	{
		StringBuilder mask = new StringBuilder();
		if(number == null)
		{
			return null;
		}
		else
		{
			for(int i=0;i<number.length();i++)
			{
				// Unlike the card variant, the input is not trimmed, so surrounding spaces count
				// among the masked positions.
				if(i<number.length()-4)
				{
					mask.append('x');
				}
				else
				{
					mask.append('#');
				}
			}	
			return maskNumber(number, mask.toString());
		}
	}
	
	public static String maskNumberCompletely(String number)
	{
		StringBuilder mask = new StringBuilder();
		if(number == null)
		{
			return null;
		}
		else
		{
			for(int i=0;i<number.length();i++)
			{
				mask.append('x');
			}
			return maskNumber(number, mask.toString());
		}
	}
	

	public static void main(String[] args) {
		System.out.println(maskNumberPartially("123412asasa1234s45"));
		System.out.println(maskNumberCompletely("1234123412344a456"));
		// The '1's in this mask are literal characters, so the output is "xxxx1xxx1" whatever the
		// input.
		System.out.println(maskNumber("123412341", "xxxx1xxx1"));
	}
}
