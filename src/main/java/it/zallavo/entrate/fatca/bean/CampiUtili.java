/*
 * Mutable holder that bundles the inputs of one run into a single object, the form in which
 * AbstractController.eseguiControllo takes them: a character string, the XML File and its name, a
 * BufferedReader, a StringBuffer, a system string and two DiagnosticWriter slots. Every accessor
 * only stores or returns its field, with no validation and no copying, so all holders share the
 * same reader, buffer and writers.
 */
package it.zallavo.entrate.fatca.bean;

import it.zallavo.entrate.fatca.writer.DiagnosticWriter;

import java.io.BufferedReader;
import java.io.File;

public class CampiUtili {

	private String caratSpecial;
	private File fileXML;
	private BufferedReader bufferReader;
	private StringBuffer stringbuff;
	private String sistema;
	/**
	 * writer and writer2 are independent slots; nothing here links them or chooses between them.
	 */
	private DiagnosticWriter writer;
	private DiagnosticWriter writer2;
	/**
	 * As a primitive this reads false until setCodificaIsoLatin1 is called, while the object
	 * fields start as null.
	 */
	private boolean codificaIsoLatin1;
	private String nomeFile;

	public void setCaratSpecial(String caratSpecial) {
		this.caratSpecial = caratSpecial;
	}

	public String getCaratSpecial() {
		return caratSpecial;
	}

	public void setFileXML(File fileXML) {
		this.fileXML = fileXML;
	}

	public File getFileXML() {
		return fileXML;

	}

	public void setBufferReader(BufferedReader bufferReader) {
		this.bufferReader = bufferReader;
	}

	public BufferedReader getBufferReader() {
		return bufferReader;

	}

	public void setStringbuff(StringBuffer stringbuff) {
		this.stringbuff = stringbuff;
	}

	public StringBuffer getStringbuff() {
		return stringbuff;

	}

	public void setSistema(String sistema) {
		this.sistema = sistema;
	}

	public String getSistema() {
		return sistema;

	}

	public void setWriter(DiagnosticWriter writer) {
		this.writer = writer;
	}

	public DiagnosticWriter getWriter() {
		return writer;

	}

	public void setCodificaIsoLatin1(boolean codificaIsoLatin1) {
		this.codificaIsoLatin1 = codificaIsoLatin1;
	}

	public boolean isCodificaIsoLatin1() {
		return codificaIsoLatin1;

	}

	public void setWriter2(DiagnosticWriter writer2) {
		this.writer2 = writer2;
	}

	public DiagnosticWriter getWriter2() {
		return writer2;

	}

	public void setNomeFile(String nomeFile) {
		this.nomeFile = nomeFile;
	}

	public String getNomeFile() {
		return nomeFile;

	}
}
