/*
 * Mutable carrier for the results of one validation run: outcome codes, identifiers taken from the
 * message, a control flag and four maps of per-block document results. ControllerAddressType sets
 * esitoAddressType to 1 when an address check fails and tests for 1 to stop early. The same object
 * is passed to DiagnosticWriter.writeScartoRecord and CheckCharSpec.controlloTag. Getters return
 * the live maps and setters replace the references, so a change made through either is seen by
 * every holder of this Dataset.
 */
package it.zallavo.entrate.fatca.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class Dataset {
	/**
	 * Both outcome codes default to 0; the only value the shown code assigns is 1, to
	 * esitoAddressType, and nothing here sets it back to 0.
	 */
	private int esitoMessageSpec;
	private int esitoAddressType;
	private String anno;
	private String messageRefId;
	/**
	 * Created empty, so the getter never returns null unless a setter stores null; each key holds
	 * one String.
	 */
	private HashMap<String, String> reportingFIdocSpecResult = new HashMap<String, String>();
	/**
	 * Each key holds a list, so several results can sit under one key; the intermediary and
	 * sponsor maps below share this shape.
	 */
	private HashMap<String, ArrayList<String>> accountReportDocSpecResult = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> intermediaryDocSpecResult = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> sponsorDocSpecResult = new HashMap<String, ArrayList<String>>();

	private String tinSponsor;
	private String tinReportingFI;
	private String docTypeIndic;
	
	/**
	 * Defaults to false until setControlloEsito is called.
	 */
	private boolean controlloEsito;

	public String getAnno() {
		return anno;
	}

	public void setAnno(String anno) {
		this.anno = anno;
	}

	public String getMessageRefId() {
		return messageRefId;
	}

	public void setMessageRefId(String messageRefId) {
		this.messageRefId = messageRefId;
	}

	public void setEsitoMessageSpec(int esitoMessageSpec) {

		this.esitoMessageSpec = esitoMessageSpec;
	}

	public int getEsitoMessageSpec() {

		return esitoMessageSpec;
	}

	public HashMap<String, String> getReportingFIdocSpecResult() {
		return reportingFIdocSpecResult;
	}

	public void setReportingFIdocSpecResult(HashMap<String, String> reportingFIdocSpecResult) {
		this.reportingFIdocSpecResult = reportingFIdocSpecResult;
	}

	public HashMap<String, ArrayList<String>> getAccountReportDocSpecResult() {
		return accountReportDocSpecResult;
	}

	public void setAccountReportDocSpecResult(HashMap<String, ArrayList<String>> accountReportDocSpecResult) {
		this.accountReportDocSpecResult = accountReportDocSpecResult;
	}

	public HashMap<String, ArrayList<String>> getIntermediaryDocSpecResult() {
		return intermediaryDocSpecResult;
	}

	public void setIntermediaryDocSpecResult(HashMap<String, ArrayList<String>> intermediaryDocSpecResult) {
		this.intermediaryDocSpecResult = intermediaryDocSpecResult;
	}

	public HashMap<String, ArrayList<String>> getSponsorDocSpecResult() {
		return sponsorDocSpecResult;
	}

	public void setSponsorDocSpecResult(HashMap<String, ArrayList<String>> sponsorDocSpecResult) {
		this.sponsorDocSpecResult = sponsorDocSpecResult;
	}

	public String getTinSponsor() {
		return tinSponsor;
	}

	public void setTinSponsor(String tinSponsor) {
		this.tinSponsor = tinSponsor;
	}

	public String getTinReportingFI() {
		return tinReportingFI;
	}

	public void setTinReportingFI(String tinReportingFI) {
		this.tinReportingFI = tinReportingFI;
	}

	public String getDocTypeIndic() {
		return docTypeIndic;
	}

	public void setDocTypeIndic(String docTypeIndic) {
		this.docTypeIndic = docTypeIndic;
	}

	public void setEsitoAddressType(int esitoAddressType) {
		this.esitoAddressType = esitoAddressType;
	}

	public int getEsitoAddressType() {
		return esitoAddressType;
	}

	public boolean isControlloEsito() {
		return controlloEsito;
	}

	public void setControlloEsito(boolean controlloEsito) {
		this.controlloEsito = controlloEsito;
	}

}
