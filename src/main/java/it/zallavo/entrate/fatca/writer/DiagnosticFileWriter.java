/*
 * Scrive il file diagnostico (.dgn) come testo, un record per riga nell'ordine di scrittura, con i
 * campi separati da '|':
 *   SCARTO|nome file|riga|colonna|blocco padre|tag|codice errore|valore errato
 *   ESITO|0 (successo) o 1 (fallimento)|MessageRefId|anno|TIN ReportingFI|TIN Sponsor|DocTypeIndic
 *   ESITO2|0|MessageRefId|anno|TIN ReportingFI|TIN Sponsor|DocTypeIndic  (secondo file)
 * Un campo assente resta vuoto.
 */
package it.zallavo.entrate.fatca.writer;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

/**
 * Every record method passes through scrivi, which needs the stream from open, so a call before
 * open or after close throws WriterException instead of writing.
 */
public class DiagnosticFileWriter implements DiagnosticWriter {

	private static Logger log = Logger.getLogger(DiagnosticFileWriter.class);

	private String diagFile;
	private PrintWriter out;

	public DiagnosticFileWriter(String diagFile) {
		this.diagFile = diagFile;
	}

	public void open() throws WriterException {
		try {
			// FileOutputStream truncates an existing file, so each open starts an empty
			// diagnostic, and every character is encoded as ISO-8859-1.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(diagFile), "ISO-8859-1"));
		} catch (IOException e) {
			throw new WriterException("Impossibile aprire il file diagnostico " + diagFile, e);
		}
	}

	public void close() throws WriterException {
		// The null check makes a repeated close, or a close without open, do nothing.
		if (out != null) {
			out.close();
			out = null;
		}
	}

	public void close(String nomeFile) throws WriterException {
		close();
		// The message is logged only after the stream has been closed.
		log.info("Diagnostico del file " + nomeFile + " scritto in " + diagFile);
	}

	public void handleStructuralError(Errore errore) throws WriterException {
		writeScartoRecord(errore, null);
	}

	public void writeScartoRecord(Errore errore, Dataset dataset) throws WriterException {
		scrivi("SCARTO", errore.getNomeFile(), errore.getNumeroRiga(), errore.getNumeroColonna(), errore.getBloccoPadre(),
				errore.getTag(), errore.getErrorCode(), errore.getValoreErrato());
	}

	public void success(Dataset dataset) throws WriterException {
		scriviEsito("ESITO", "0", dataset);
	}

	public void success2(Dataset dataset) throws WriterException {
		scriviEsito("ESITO2", "0", dataset);
	}

	public void fail(Dataset dataset) throws WriterException {
		scriviEsito("ESITO", "1", dataset);
	}

	private void scriviEsito(String tipo, String esito, Dataset dataset) throws WriterException {
		// A null dataset becomes a new Dataset, so fail(null) still writes all seven fields and
		// leaves empty each one the new Dataset returns as null.
		if (dataset == null) {
			dataset = new Dataset();
		}
		scrivi(tipo, esito, dataset.getMessageRefId(), dataset.getAnno(), dataset.getTinReportingFI(), dataset.getTinSponsor(),
				dataset.getDocTypeIndic());
	}

	private void scrivi(Object... campi) throws WriterException {
		if (out == null) {
			throw new WriterException("File diagnostico " + diagFile + " non aperto", null);
		}
		StringBuilder record = new StringBuilder();
		for (int i = 0; i < campi.length; i++) {
			// A separator goes before every field but the first, and a null field appends nothing,
			// so its slot stays empty: ("ESITO", "1", null, null, null, null, null) gives
			// ESITO|1|||||.
			if (i > 0) {
				record.append('|');
			}
			if (campi[i] != null) {
				record.append(campi[i]);
			}
		}
		out.println(record);
		// PrintWriter hides IOExceptions, so checkError is the only place a failed write shows up;
		// it also flushes, and it is checked after each record.
		if (out.checkError()) {
			throw new WriterException("Errore di scrittura nel file diagnostico " + diagFile, null);
		}
	}
}
