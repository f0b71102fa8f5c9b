/*
 * Scans a tag's text for characters listed in the comma-separated charSpec setting, which comes
 * from ControllerFactory, so createController must have run first. Any listed character found is a
 * violation, except a dash, which counts only when directly followed by another dash. Each
 * violation fills the shared Errore with code 004, tag, parent block, position and value, updates
 * the Dataset flags and writes a reject record. On IBM the scan stops at the first violation;
 * otherwise it goes on, writing one record per violation.
 */
package it.zallavo.entrate.fatca.util;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.controller.ControllerFATCA;
import it.zallavo.entrate.fatca.controller.ControllerFactory;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class CheckCharSpec {
	
	/**
	 * Logs under the ControllerFATCA name, so these messages appear in that logger's output.
	 */
	private static Logger log = Logger.getLogger(ControllerFATCA.class);
	
	private DiagnosticWriter writer;
	
	/**
	 * Returns the dataset it was given. On a full scan, controlloEsito is set at the end to false
	 * if any violation took a final else branch, and to the incoming value otherwise. Example with
	 * charSpec "-,#": "a--b" gives one double-dash record at the first dash, because the second
	 * dash is followed by b. "a---b" gives two records, and "a#b" gives one special-character
	 * record.
	 */
	public static Dataset controlloTag(String tag,String tagPadre,String valueTag,Errore errore,Locator loc,
			Dataset dataset,boolean runningOnIbm,DiagnosticWriter writer,boolean controlloEsito) throws WriterException{
		

		
		String charSpecTot = ControllerFactory.getProperty("charSpec");
		String[] charSpec = charSpecTot.split("\\,");
		
		if(charSpec.length > 0){
			// A token longer than one character never matches, since each token is compared with a
			// single character of the value.
			for(int i=0; i<valueTag.length(); i++){
				for(int j=0; j<charSpec.length; j++){
				
					if(i+1<=valueTag.length() && charSpec[j].equals(valueTag.substring(i,i+1))){
						
						// A lone dash matches the token but fails both branches, so it is allowed.
						if(i+2<=valueTag.length() && charSpec[j].equals("-") && charSpec[j].equals(valueTag.substring(i+1,i+2) )) {
						
							log.info("doppio trattino (Double Dash) non ammesso nel tag");
							errore.setErrorCode("004");
							errore.setTag(tag);
							errore.setBloccoPadre(tagPadre);
							log.info(tag);
							log.info(tagPadre);
		
							if(loc != null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							} 
							
							errore.setValoreErrato(valueTag);
							
							// This test stands alone, so a MessageSpecType parent also reaches the
							// else below and sets controlloEsito to false.
							if(tagPadre.equals("MessageSpecType")){
								dataset.setEsitoMessageSpec(1);
							}
							
							// A violation under ReportingFI marks the address outcome instead of
							// the overall one.
							if(tagPadre.equals("ReportingFI")){
								dataset.setEsitoAddressType(1);
							}else{
								controlloEsito = false;
								dataset.setControlloEsito(controlloEsito);
							}
							
							writer.writeScartoRecord(errore,dataset);
										
							// On IBM the DocSpec result map of the parent's block is emptied, and
							// the scan ends at this first violation.
							if(runningOnIbm){
								if(tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")){
									dataset.getAccountReportDocSpecResult().clear();
								}
								if(tagPadre.equals("Intermediary")){
									dataset.getIntermediaryDocSpecResult().clear();
								}
								if(tagPadre.equals("Sponsor")){
									dataset.getSponsorDocSpecResult().clear();
								}
								if(tagPadre.equals("ReportingFI")){
									dataset.getReportingFIdocSpecResult().clear();
								}
								return dataset;
							}
							
						}else if(!charSpec[j].equals("-")){
							
							log.info("carattere speciale non ammesso nel tag");
							errore.setErrorCode("004");
							errore.setTag(tag);
							errore.setBloccoPadre(tagPadre);
							log.info(tag);
							log.info(tagPadre);
		
							if(loc != null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							} 
							
							errore.setValoreErrato(valueTag);
							
							if(tagPadre.equals("MessageSpecType")){
								dataset.setEsitoMessageSpec(1);
							}
							// Here a violation under ReportingFI, or in one of the listed address
							// tags, marks only the address outcome. Any other tag, including one
							// under MessageSpecType, clears controlloEsito.
							if(tagPadre.equals("ReportingFI")){
								dataset.setEsitoAddressType(1);
							}else if(tag.equals("postCode") || tag.equals("city") || tag.equals("countrySubentity") || tag.equals("addressFree")){
								dataset.setEsitoAddressType(1);
							}else{
								controlloEsito = false;
								dataset.setControlloEsito(controlloEsito);
							}
							
							writer.writeScartoRecord(errore,dataset);
											
							if(runningOnIbm){
								if(tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")){
									dataset.getAccountReportDocSpecResult().clear();
								}
								if(tagPadre.equals("Intermediary")){
									dataset.getIntermediaryDocSpecResult().clear();
								}
								if(tagPadre.equals("Sponsor")){
									dataset.getSponsorDocSpecResult().clear();
								}
								if(tagPadre.equals("ReportingFI")){
									dataset.getReportingFIdocSpecResult().clear();
								}
								return dataset;
							}
						}
					}
				}
			}
		}
		
		// Reached only when no IBM return happened.
		dataset.setControlloEsito(controlloEsito);
		
		return dataset;
	}
	
	/**
	 * Runs the same scan as controlloTag, but returns docSpecResult unchanged and records the
	 * outcome only in the dataset flags. ReportingFI gets no special case here, and on IBM nothing
	 * is cleared before the early return.
	 */
	public static HashMap<String,String> controlloTagPerDocSpec(String tag,String tagPadre,String valueTag,Errore errore,Locator loc,
			Dataset dataset,boolean runningOnIbm,DiagnosticWriter writer,boolean controlloEsito,HashMap<String,String> docSpecResult) throws WriterException{
		

		
		String charSpecTot = ControllerFactory.getProperty("charSpec");
		String[] charSpec = charSpecTot.split("\\,");
		
		if(charSpec.length > 0){
			for(int i=0; i<valueTag.length(); i++){
				for(int j=0; j<charSpec.length; j++){
				
					if(i+1<=valueTag.length() && charSpec[j].equals(valueTag.substring(i,i+1))){
						
						if(i+2<=valueTag.length() && charSpec[j].equals("-") && charSpec[j].equals(valueTag.substring(i+1,i+2) )) {
						
							log.info("doppio trattino (Double Dash) non ammesso nel tag");
							errore.setErrorCode("004");
							errore.setTag(tag);
							errore.setBloccoPadre(tagPadre);
							log.info(tag);
							log.info(tagPadre);
		
							if(loc != null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							} 
							
							errore.setValoreErrato(valueTag);
							
							
							// Unlike controlloTag, this is an else-if chain, so a MessageSpecType
							// parent sets only esitoMessageSpec and leaves controlloEsito
							// unchanged.
							if(tagPadre.equals("MessageSpecType")){
								dataset.setEsitoMessageSpec(1);
							}
							else if(tag.equals("postCode") || tag.equals("city") || tag.equals("countrySubentity") || tag.equals("addressFree")){
								dataset.setEsitoAddressType(1);
							}else{
								controlloEsito = false;
								dataset.setControlloEsito(controlloEsito);
							}
							
							writer.writeScartoRecord(errore,dataset);
										
							if(runningOnIbm){
								return docSpecResult;
							}
							
						}else if(!charSpec[j].equals("-")){
							
							log.info("carattere speciale non ammesso nel tag");
							errore.setErrorCode("004");
							errore.setTag(tag);
							errore.setBloccoPadre(tagPadre);
							log.info(tag);
							log.info(tagPadre);
		
							if(loc != null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							} 
							
							errore.setValoreErrato(valueTag);
							
							
							if(tagPadre.equals("MessageSpecType")){
								dataset.setEsitoMessageSpec(1);
							}
							else if(tag.equals("postCode") || tag.equals("city") || tag.equals("countrySubentity") || tag.equals("addressFree")){
								dataset.setEsitoAddressType(1);
							}else{
								controlloEsito = false;
								dataset.setControlloEsito(controlloEsito);
							}
							
							writer.writeScartoRecord(errore,dataset);
										
							if(runningOnIbm){
								return docSpecResult;
							}
						}
					}
				}
			}
		}
		
		dataset.setControlloEsito(controlloEsito);
		return docSpecResult;
	}
}
