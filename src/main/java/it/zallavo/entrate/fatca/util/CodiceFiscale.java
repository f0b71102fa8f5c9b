/*
 * Controllo formale del codice fiscale italiano: numerico di 11 cifre (con la cifra di controllo
 * finale) o alfanumerico di 16 caratteri delle persone fisiche (con il carattere di controllo
 * finale).
 */
package it.zallavo.entrate.fatca.util;

public class CodiceFiscale {

	/**
	 * Valori dei caratteri in posizione dispari (prima, terza, ...) del codice di 16 caratteri,
	 * per le cifre 0-9 e per le lettere A-Z; in posizione pari valgono 0-9 e 0-25.
	 */
	private static final int[] DISPARI_CIFRE = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21};
	private static final int[] DISPARI_LETTERE = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

	private static final String FORMATO_16 = "[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-EHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]";

	public static boolean isCF(String cf) {
		if (cf == null) {
			return false;
		}
		if (cf.matches("[0-9]{11}")) {
			int somma = 0;
			for (int i = 0; i < 10; i++) {
				int cifra = cf.charAt(i) - '0';
				if (i % 2 == 1) {
					cifra = cifra * 2 > 9 ? cifra * 2 - 9 : cifra * 2;
				}
				somma += cifra;
			}
			return (10 - somma % 10) % 10 == cf.charAt(10) - '0';
		}
		if (cf.matches(FORMATO_16)) {
			int somma = 0;
			for (int i = 0; i < 15; i++) {
				char c = cf.charAt(i);
				boolean cifra = Character.isDigit(c);
				if (i % 2 == 0) {
					somma += cifra ? DISPARI_CIFRE[c - '0'] : DISPARI_LETTERE[c - 'A'];
				} else {
					somma += cifra ? c - '0' : c - 'A';
				}
			}
			return cf.charAt(15) == 'A' + somma % 26;
		}
		return false;
	}
}
