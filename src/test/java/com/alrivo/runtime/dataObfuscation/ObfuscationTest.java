/*
 * Feeds fixed inputs to the masking helpers for card numbers, email addresses, numbers, phone
 * numbers and SSNs. It checks the masked output, the inputs left untouched and the inputs that
 * throw, then what each helper gives for empty and null input.
 */
package com.alrivo.runtime.dataObfuscation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ObfuscationTest {
	@Test
	void masks() {
		// The surrounding spaces are gone and only the last four digits stay.
		assertEquals("xxxxxxxxxxxx3445", CreditCardObfuscation.maskCreditCardNumberPartially(" 4111222233333445 "));
		assertEquals("xxxx", CreditCardObfuscation.maskCreditCardNumberCompletely("4111"));
		assertEquals("xxxxxx@corp.example", EmailAddressObfuscation.maskEmailAddressExcludingDomain("jsmith@corp.example"));
		assertEquals("xxxxx", EmailAddressObfuscation.maskEmailAddressIncludingDomain("a@b.c"));
		assertEquals("xxxx1xxx1", NumericDataObfuscation.maskNumber("123412341", "xxxx1xxx1"));
		assertEquals("xx2345", NumericDataObfuscation.maskNumberPartially("012345"));
		assertEquals("xxx-xxx-0146", PhoneNumberObfuscation.maskPhoneNumberPartially("202-555-0146"));
		assertEquals("xxxxxxxxxxxx", PhoneNumberObfuscation.maskPhoneNumberComplete("202-555-0146"));
		assertTrue(PhoneNumberObfuscation.checkIfItsPhoneNumber("+1(202)555-0146"));
		assertFalse(PhoneNumberObfuscation.checkIfItsPhoneNumber("555-0146"));
		String re = "(\\(\\d{0,6}\\))(\\s{0,2}\\d{0,4})(\\s{0,2}\\d{0,4})";
		// The regex splits the text into three groups; group 2 stays, the others become x's, and
		// the spaces between groups are dropped, so 16 characters come out as 14.
		assertEquals("xxxxxx2345xxxx", PhoneNumberObfuscation.maskPhoneNumberBasedOnRegex("(3123) 2345 5676", re, 2));
		assertEquals("(312)xx5676", PhoneNumberObfuscation.maskPhoneNumberBasedOnRegex("(312) 45 5676", re, (Object) 1, 3));
		assertEquals("xxx-xx-6789", SSNObfuscation.maskSSNPartially("123-45-6789"));
		assertEquals("xxx-xx-xxxx", SSNObfuscation.maskSSNCompletely("123-45-6789"));
		// A value one digit short of the SSN form is returned unchanged.
		assertEquals("123-45-678", SSNObfuscation.maskSSNCompletely("123-45-678"));
		// Each # keeps the input character at that place, so both dashes and the last four digits
		// survive.
		assertEquals("xxx-xx-6789", SSNObfuscation.maskSSNBasedOnPattern("123-45-6789", "xxx#xx#####"));
		assertThrows(RuntimeException.class, () -> NumericDataObfuscation.maskNumber("123", "xx"));
		// The regex has only three groups.
		assertThrows(RuntimeException.class, () -> PhoneNumberObfuscation.maskPhoneNumberBasedOnRegex("(312) 45 5676", re, 4));
		assertThrows(RuntimeException.class, () -> PhoneNumberObfuscation.maskPhoneNumberBasedOnRegex("abc", re + "z", 1));
	}

	@Test
	void emptyAndNull() {
		assertEquals("", CreditCardObfuscation.maskCreditCardNumberPartially(""));
		assertEquals("", EmailAddressObfuscation.maskEmailAddressExcludingDomain(""));
		assertEquals("", NumericDataObfuscation.maskNumberCompletely(""));
		assertEquals("", PhoneNumberObfuscation.maskPhoneNumberPartially(""));
		assertEquals("", SSNObfuscation.maskSSNPartially(""));
		assertNull(CreditCardObfuscation.maskCreditCardNumberCompletely(null));
		assertNull(NumericDataObfuscation.maskNumberPartially(null));
		// Unlike the card and number helpers, the SSN helper throws on null.
		assertThrows(NullPointerException.class, () -> SSNObfuscation.maskSSNPartially(null));
	}
}
