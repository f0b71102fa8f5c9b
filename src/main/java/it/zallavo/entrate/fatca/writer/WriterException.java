/*
 * Errore nella scrittura del file diagnostico.
 */
package it.zallavo.entrate.fatca.writer;

public class WriterException extends Exception {

	private static final long serialVersionUID = 1L;

	public WriterException(String message, Throwable cause) {
		super(message, cause);
	}
}
