/*
 * Plain record of one reported validation error: its position (row, column, parent block, tag),
 * its error code, the offending value and the file name. ControllerAddressType fills an instance
 * and passes it to DiagnosticWriter.writeScartoRecord.
 */
package it.zallavo.entrate.fatca.bean;

public class Errore {
	/**
	 * Row and column stay 0 unless set; ControllerAddressType sets them only when the address
	 * carries a SAX Locator.
	 */
	private int numeroRiga;
	private int numeroColonna;
	private String bloccoPadre;
	private String tag;
	private String errorCode;
	private String valoreErrato;
	private String nomeFile;

	public int getNumeroRiga() {
		return numeroRiga;
	}

	public void setNumeroRiga(int numeroRiga) {
		this.numeroRiga = numeroRiga;

	}

	public int getNumeroColonna() {
		return numeroColonna;
	}

	public void setNumeroColonna(int numeroColonna) {
		this.numeroColonna = numeroColonna;

	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;

	}


	public void setBloccoPadre(String bloccoPadre) {
		this.bloccoPadre = bloccoPadre;

	}

	public String getBloccoPadre() {
		return bloccoPadre;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;

	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setValoreErrato(String valoreErrato) {
		this.valoreErrato = valoreErrato;

	}

	public String getValoreErrato() {
		return valoreErrato;
	}

	public void setNomeFile(String nomeFile) {
		this.nomeFile = nomeFile;
	}

	public String getNomeFile() {
		return nomeFile;
	}

}
