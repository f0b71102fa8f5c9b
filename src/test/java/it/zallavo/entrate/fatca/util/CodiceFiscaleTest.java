/*
 * These tests check CodiceFiscale.isCF on both forms: valid codes, wrong check characters, a wrong
 * length or character class, and null.
 */
package it.zallavo.entrate.fatca.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodiceFiscaleTest {

	@Test
	public void codiceNumericoDiUndiciCifre() {
		// In 00743110157 the even positions sum to 12 and the doubled odd positions to 11, giving
		// 23, so the check digit is 7.
		assertTrue(CodiceFiscale.isCF("00743110157"));
		assertTrue(CodiceFiscale.isCF("12345678903"));
		assertFalse(CodiceFiscale.isCF("00743110158"));
		assertFalse(CodiceFiscale.isCF("0074311015A"));
		assertFalse(CodiceFiscale.isCF("007431101570"));
	}

	@Test
	public void codiceDiSediciCaratteri() {
		assertTrue(CodiceFiscale.isCF("RSSMRA85T10A562S"));
		assertFalse(CodiceFiscale.isCF("RSSMRA85T10A562T"));
		assertFalse(CodiceFiscale.isCF("RSSMRA85Z10A562S"));
		assertFalse(CodiceFiscale.isCF(null));
	}
}
