package com.alrivo.runtime.dataObfuscation;

public class CreditCardObfuscation {

	public static String maskCreditCardNumberBasedOnPattern(String cardNumber, String mask)
	{
		return NumericDataObfuscation.maskNumber(cardNumber,mask);
		
	}
	
	public static String maskCreditCardNumberPartially(String creditCardNumber)
	{
		StringBuilder mask = new StringBuilder();
		if(creditCardNumber == null)
		{
			return null;
		}
		else
		{
			creditCardNumber = creditCardNumber.trim();
			for(int i=0;i<creditCardNumber.length();i++)
			{
				// All but the last four characters become 'x', separators included. For example,
				// "123-1234-12-3445" (16 characters) becomes "xxxxxxxxxxxx3445". Input of four or
				// fewer characters comes back unchanged.
				if(i<creditCardNumber.length()-4)
				{
					mask.append('x');
				}
				else
				{
					mask.append('#');
				}
			}	
			return maskCreditCardNumberBasedOnPattern(creditCardNumber,mask.toString());
		}
	}
	
	public static String maskCreditCardNumberCompletely(String creditCardNumber)
	{
		StringBuilder mask = new StringBuilder();
		if(creditCardNumber == null)
		{
			return null;
		}
		else
		{
			creditCardNumber = creditCardNumber.trim();
			for(int i=0;i<creditCardNumber.length();i++)
			{
				mask.append('x');
			}
			return maskCreditCardNumberBasedOnPattern(creditCardNumber,mask.toString());
		}
	}
	
	public static void main(String[] args) {
		System.out.println(maskCreditCardNumberPartially("123-1234-12-3445"));
		System.out.println(maskCreditCardNumberCompletely("12341234123445456"));
		System.out.println(maskCreditCardNumberBasedOnPattern("567856785678", "xxxxabcdxxxx"));
	}
}
