/*
 * Uscita diagnostica di un controllo: un record di scarto per ogni errore trovato e un record
 * finale di esito, di successo o di fallimento.
 */
package it.zallavo.entrate.fatca.writer;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;

public interface DiagnosticWriter {

	/**
	 * Apre il file diagnostico, vuoto.
	 */
	public void open() throws WriterException;

	public void close() throws WriterException;

	/**
	 * Chiude il diagnostico del file di input nomeFile.
	 */
	public void close(String nomeFile) throws WriterException;

	/**
	 * Scrive un errore di struttura del file (codifica, schema, lettura).
	 */
	public void handleStructuralError(Errore errore) throws WriterException;

	/**
	 * Scrive il record di scarto di un errore; il dataset puo' essere null.
	 */
	public void writeScartoRecord(Errore errore, Dataset dataset) throws WriterException;

	public void success(Dataset dataset) throws WriterException;

	/**
	 * Esito positivo del secondo file diagnostico.
	 */
	public void success2(Dataset dataset) throws WriterException;

	/**
	 * Esito negativo; il dataset puo' essere null.
	 */
	public void fail(Dataset dataset) throws WriterException;
}
