/*
 * Validates the ReportingFI block of the first FATCA element in an unmarshalled FATCAOECD message,
 * writing one rejection record through the DiagnosticWriter for each failed rule and storing the
 * outcome in the shared Dataset. The checks run in a fixed order: residence country, the pair of
 * TINs (a codice fiscale first, a dotted identifier second), the organisation names, and last the
 * DocSpec metadata, which is delegated to ControllerDocSpec. One Errore object carries the file
 * name and is rewritten before each record, with line and column taken from the ReportingFI
 * element's locator. When runningOnIbm is true, the first failure stops the method and returns a
 * result map holding Esito "1". Otherwise every check runs, and Esito "1" is added to the DocSpec
 * result at the end.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.util.CheckCharSpec;
import it.zallavo.entrate.fatca.util.CodiceFiscale;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.util.ArrayList;

import oecd.ties.fatca.v1.DocSpecType;
import oecd.ties.fatca.v1.FATCAOECD;
import oecd.ties.stffatcatypes.v1.MessageSpecType;
import oecd.ties.stffatcatypes.v1.NameOrganisationType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

/**
* Classe che si occupa del controllo della validit&agrave; del tag FATCA/ReportingFI
*/
public class ControllerReportingFI {
	/**
	 * The logger category is ControllerFATCA, so messages from this class are filed under that
	 * name.
	 */
	private static Logger log = Logger.getLogger(ControllerFATCA.class);
	
	/**
	 * Exact length the first TIN must have before its codice fiscale check is attempted.
	 */
	private static int lunghezzaTotPrimoTin = 11;
	/**
	 * Expected lengths of the three variable segments of the second TIN, which start at offsets 0,
	 * 7 and 13.
	 */
	private static int lunghezzaSubStr6Alfa = 6;
	private static int lunghezzaSubStr5Num = 5;
	private static int lunghezzaSubStr2Alfa = 2;
	/**
	 * Exact length of the second TIN for the pattern XXXXXX.00000.XX.380: 6 + 1 + 5 + 1 + 2 + 1 +
	 * 3 = 19.
	 */
	private static int lunghezzaTotSecondoTin = 19;
	
	/**
	 * Block label handed to ControllerDocSpec.eseguiControlloDocSpec together with the ReportingFI
	 * DocSpec.
	 */
	private static String tipoBlocco = "FI";

/**
 * Questo metodo esegue il controllo sulla validit&agrave; del tag FATCA/ReportingFI
 */
public static Dataset eseguiControlloReportingFI(FATCAOECD fatcaOECD,DiagnosticWriter writer,Dataset dataset, boolean runningOnIbm,String nomeFile) throws WriterException, Exception{
		
		try{
			// A single Errore is reused for every rejection in this call. Each branch overwrites
			// the code, tag and parent block before writing, so any field a branch does not set
			// keeps the value an earlier branch stored.
			Errore errore= new Errore();
			errore.setNomeFile(nomeFile);
		
			// mSpec is kept for the SendingCompanyIN comparison and for the DocSpec check at the
			// end.
			MessageSpecType mSpec = fatcaOECD.getMessageSpec();
			// Only the first FATCA element is examined. Its ReportingFI locator supplies the line
			// and column for every error record, so all errors point at the ReportingFI element
			// rather than at the failing child tag.
			Locator loc=fatcaOECD.getFATCA().get(0).getReportingFI().locator;
			// Only the first ResCountryCode entry is read; any further entries are ignored.
			String strResCountryCode = fatcaOECD.getFATCA().get(0).getReportingFI().getResCountryCode().get(0).value();
			// Turns false on the first failed check. In the non-IBM path it decides the final
			// Esito flag, once CheckCharSpec has had its say.
			boolean esitoControlloReportingFI=true;
			
			//Controllo ResCountryCode
			if (strResCountryCode!=null && strResCountryCode.equals("IT")==false){  
				// The comparison is case-sensitive, so "it" is rejected with code 004, whereas the
				// first TIN's issuedBy check below ignores case.
				log.info("ResCountryCode errato");
				errore.setErrorCode("004");
				errore.setTag("ResCountryCode");
				errore.setBloccoPadre("ReportingFI");
				
				log.info("ResCountryCode");
				log.info("ReportingFI");
				
				// The position is copied only when a locator is present; otherwise the record is
				// written without row or column.
				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());
					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				
				errore.setValoreErrato(strResCountryCode);
				// writeScartoRecord may throw WriterException, which leaves the method through the
				// catch at the bottom.
				writer.writeScartoRecord(errore, dataset);
				esitoControlloReportingFI= false;
				// IBM mode is fail-fast: the ReportingFI result map is emptied, Esito is set to
				// "1", and the dataset is returned before any later check, DocSpec included, runs.
				// Without it, execution continues so that all errors are collected.
				if (runningOnIbm) {
					dataset.getReportingFIdocSpecResult().clear();
					dataset.getReportingFIdocSpecResult().put("Esito", "1");
					return dataset;
				}
			}
			
			//Controllo esistenza del TIN
			if (fatcaOECD.getFATCA().get(0).getReportingFI().getTIN()!= null){
				//Controllo molteplicità del campo TIN
				if (!fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().isEmpty() && (fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().size())%2==0){
					// A non-zero even count is required, but only the first two TINs are read: the
					// first as the codice fiscale and the second as the dotted identifier. When
					// getTIN() is null, this whole block is skipped without an error.
					String primoTin = fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(0).getValue();
					String secondoTin = fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(1).getValue();
					
					// Stored before validation, so the dataset keeps the first TIN even when it is
					// rejected below.
					dataset.setTinReportingFI(primoTin); //salvo il primo tin nel dataset
					//lunghezza primo tin
					if(primoTin.length()!=lunghezzaTotPrimoTin){
						// A wrong length gives 004, and the else-if then skips the format check;
						// for example, a 16-character value never reaches CodiceFiscale.isCF.
						log.info("lunghezza campo del primo TIN errata");
						errore.setErrorCode("004");
						errore.setTag("TIN");
						errore.setBloccoPadre("ReportingFI");
						
						log.info("TIN");	
						log.info("ReportingFI");
						
						if(loc!=null){
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						
						errore.setValoreErrato(primoTin);
						writer.writeScartoRecord(errore, dataset);
						esitoControlloReportingFI= false;
						if (runningOnIbm) {
							dataset.getReportingFIdocSpecResult().clear();
							dataset.getReportingFIdocSpecResult().put("Esito", "1");
							return dataset;
						}
					}
					else if (!CodiceFiscale.isCF(primoTin)){
						// Reached only with exactly 11 characters; a value that CodiceFiscale.isCF
						// refuses is reported with code 006.
						log.info("codice fiscale primo TIN formalmente errato");
						errore.setErrorCode("006");
						errore.setTag("TIN");
						errore.setBloccoPadre("ReportingFI");

						log.info("TIN");
						log.info("ReportingFI");
						
						if(loc!=null){
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						
						errore.setValoreErrato(primoTin);
						writer.writeScartoRecord(errore, dataset);
						esitoControlloReportingFI= false;
						if (runningOnIbm) {
							dataset.getReportingFIdocSpecResult().clear();
							dataset.getReportingFIdocSpecResult().put("Esito", "1");
							return dataset;
						}
					}
					
					//Controllo issuedBy primo campo Tin
					String issuedByPrimoTin = "";
					// The first TIN's issuedBy must be present (003 otherwise) and equal to IT
					// ignoring case (004 otherwise).
					if(fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(0).getIssuedBy()!= null){
						issuedByPrimoTin = fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(0).getIssuedBy().value();
						if(!issuedByPrimoTin.equalsIgnoreCase("IT")){
							log.info("l'attributo issuedBy del primo campo TIN è errato");
							errore.setErrorCode("004");
							errore.setTag("issuedBy");
							errore.setBloccoPadre("ReportingFI");

							log.info("issuedBy");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(issuedByPrimoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
					}
					else{
						// With no attribute to quote, the wrong value recorded is just the initial
						// value of issuedByPrimoTin.
						log.info("l'attributo issuedBy del primo campo TIN è assente");
						errore.setErrorCode("003");
						errore.setTag("issuedBy");
						errore.setBloccoPadre("ReportingFI");

						log.info("issuedBy");
						log.info("ReportingFI");
						
						if(loc!=null){
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						
						errore.setValoreErrato(issuedByPrimoTin);
						writer.writeScartoRecord(errore, dataset);
						esitoControlloReportingFI= false;
						if (runningOnIbm) {
							dataset.getReportingFIdocSpecResult().clear();
							dataset.getReportingFIdocSpecResult().put("Esito", "1");
							return dataset;
						}
					}
					
					// An issuedBy on the second TIN is accepted only when its value is empty, so
					// any text, even IT, gives code 008. An absent attribute passes.
					if(fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(1).getIssuedBy()!= null){
						String issuedBySecondoTin = fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(1).getIssuedBy().value();
						if(!issuedBySecondoTin.isEmpty()){
							log.info("l'attributo issuedBy del secondo campo TIN non è vuoto");
							errore.setErrorCode("008");
							errore.setTag("issuedBy");
							errore.setBloccoPadre("ReportingFI");

							log.info("issuedBy");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(issuedBySecondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
					}
					
					//Verifico che il giin del secondo campo TIN sia uguale a quello del SendingCompanyIN nel caso in
					//cui, all'interno del ReportingGroup, il campo Sponsor sia assente
					
					int reportingGroupSize = fatcaOECD.getFATCA().get(0).getReportingGroup().size();
					
					mSpec = fatcaOECD.getMessageSpec();
					// SendingCompanyIN is compared with the second TIN for each ReportingGroup
					// that has no Sponsor. A null SendingCompanyIN skips the comparison entirely.
					String sendingCompanyIN = mSpec.getSendingCompanyIN();
					
					// The comparison uses exact string equality. In non-IBM mode a mismatch is
					// written once per sponsorless group, so three such groups produce three 007
					// records for the same TIN; groups with a Sponsor are not compared.
					for (int i = 0; i<reportingGroupSize; i++){
						if(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getSponsor()==null){
							if(sendingCompanyIN!=null){
								if (!secondoTin.equals(sendingCompanyIN)){
									log.info("GIIN presente nel secondo campo TIN diverso da quello del campo SendingCompanyIN");
									errore.setErrorCode("007");
									errore.setTag("TIN");
									errore.setBloccoPadre("ReportingFI");

									log.info("TIN");
									log.info("ReportingFI");
									
									if(loc!=null){
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(secondoTin);
									writer.writeScartoRecord(errore, dataset);
									esitoControlloReportingFI= false;
									if (runningOnIbm) {
										dataset.getReportingFIdocSpecResult().clear();
										dataset.getReportingFIdocSpecResult().put("Esito", "1");
										return dataset;
									}
								}
								
							}
						}
					}
					//secondo Tin deve avere struttura "XXXXXX.00000.XX.380"
					//verifico lunghezza
					if(secondoTin.length()!=lunghezzaTotSecondoTin){
						// Length is checked first because the substring calls in the else branch
						// need at least 16 characters. With a wrong length, none of the segment or
						// character checks run.
						log.info("lunghezza campo del secondo TIN errata");
						errore.setErrorCode("004");
						errore.setTag("TIN");
						errore.setBloccoPadre("ReportingFI");

						log.info("TIN");
						log.info("ReportingFI");
						
						if(loc!=null){
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						
						errore.setValoreErrato(secondoTin);
						writer.writeScartoRecord(errore, dataset);
						esitoControlloReportingFI= false;
						if (runningOnIbm) {
							dataset.getReportingFIdocSpecResult().clear();
							dataset.getReportingFIdocSpecResult().put("Esito", "1");
							return dataset;
						}
					}
					else {
						//richiamo metodo controllo caratteri illeciti
						dataset = CheckCharSpec.controlloTag("TIN", "ReportingFI", secondoTin, errore, loc, dataset,runningOnIbm,writer,esitoControlloReportingFI);
						esitoControlloReportingFI = dataset.isControlloEsito();
						// Unlike the other early exits, this one does not clear the result map
						// before Esito is put.
						if(runningOnIbm && !esitoControlloReportingFI){
							dataset.getReportingFIdocSpecResult().put("Esito", "1");
							return dataset;
						}

						// Segments of "A1B2C3.12345.XY.380": subStr6Alfa is "A1B2C3" (0–5),
						// subStr5Num is "12345" (7–11), subStr2Alfa is "XY" (13–14) and
						// subStrFinale is "380" (16 to end), while offsets 6, 12 and 15 must hold
						// the dots.
						String subStr6Alfa = secondoTin.substring(0, 6);
						String subStr5Num = secondoTin.substring(7,12);
						String subStr2Alfa = secondoTin.substring(13, 15);
						String subStrFinale = secondoTin.substring(16);

						//verifica primo punto
						if(!secondoTin.substring(6,7).equals(".")){
							// The three separator checks are independent, so in non-IBM mode a
							// value with all three dots wrong yields three 004 records.
							log.info("primo \".\" errato del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");

							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
						//verifica secondo punto
						if(!secondoTin.substring(12,13).equals(".")){
							log.info("secondo \".\" errato del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");

							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
						//verifica terzo punto
						if(!secondoTin.substring(15,16).equals(".")){
							log.info("terzo \".\" errato del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");

							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
						//verifica lunghezza subStr6Alfa
						if (subStr6Alfa.length()!=lunghezzaSubStr6Alfa){
							log.info("lunghezza substring da 6 caratteri errata del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");

							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
						// Each character of the first segment must pass Character.isLetterOrDigit,
						// which accepts Unicode letters and digits, not only ASCII ones. In
						// non-IBM mode each offending character writes its own record; "AB-C_1"
						// gives two.
						for (int i = 0; i<subStr6Alfa.length();i++){
							if (!(Character.isLetterOrDigit(subStr6Alfa.charAt(i)))){
								log.info("controllo sui caratteri alfanumerici errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("ReportingFI");

								log.info("TIN");
								log.info("ReportingFI");
								
								if(loc!=null){
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								esitoControlloReportingFI= false;
								if (runningOnIbm) {
									dataset.getReportingFIdocSpecResult().clear();
									dataset.getReportingFIdocSpecResult().put("Esito", "1");
									return dataset;
								}
							}
						}
						//verifica lunghezza subStr5Num
						if (subStr5Num.length()!=lunghezzaSubStr5Num){
							log.info("lunghezza substring da 5 caratteri errata del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");

							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
						// Character.isDigit also accepts non-ASCII Unicode digits. Each non-digit
						// in the five-character segment writes a separate record.
						for (int i = 0; i<subStr5Num.length();i++){
							if (!Character.isDigit(subStr5Num.charAt(i))){
								log.info("controllo sui caratteri numerici errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("ReportingFI");

								log.info("TIN");
								log.info("ReportingFI");
								
								if(loc!=null){
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								esitoControlloReportingFI= false;
								if (runningOnIbm) {
									dataset.getReportingFIdocSpecResult().clear();
									dataset.getReportingFIdocSpecResult().put("Esito", "1");
									return dataset;
								}
							}
						}
						//verifica lunghezza subStr2Alfa
						if (subStr2Alfa.length()!=lunghezzaSubStr2Alfa){
							log.info("lunghezza substring da 2 caratteri alfanumerici errata del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");
							
							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
						// The same per-character letter-or-digit rule as the first segment,
						// applied to the two characters between the second and third dots.
						for (int i = 0; i<subStr2Alfa.length();i++){
							if (!(Character.isLetterOrDigit(subStr2Alfa.charAt(i)))){
								log.info("controllo sui caratteri alfanumerici errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("ReportingFI");
								
								log.info("TIN");
								log.info("ReportingFI");
								
								if(loc!=null){
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								esitoControlloReportingFI= false;
								if (runningOnIbm) {
									dataset.getReportingFIdocSpecResult().clear();
									dataset.getReportingFIdocSpecResult().put("Esito", "1");
									return dataset;
								}
							}
						}
						//verifica numero fisso
						if(!subStrFinale.equals("380")){
							// The tail after the third dot must be exactly "380"; with the total
							// length fixed at 19, it is always three characters long.
							log.info("numero fisso errato del secondo campo TIN");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("ReportingFI");
							
							log.info("TIN");
							log.info("ReportingFI");
							
							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloReportingFI= false;
							if (runningOnIbm) {
								dataset.getReportingFIdocSpecResult().clear();
								dataset.getReportingFIdocSpecResult().put("Esito", "1");
								return dataset;
							}
						}
					}
				}
				else{
					// No TIN, or an odd count such as a single TIN, is reported with 003 and no
					// wrong value.
					log.info("molteplicità errata del campo TIN");
					errore.setErrorCode("003");
					errore.setTag("TIN");
					errore.setBloccoPadre("ReportingFI");
					
					log.info("TIN");
					log.info("ReportingFI");					
					
					if(loc!=null){
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					
					errore.setValoreErrato(null);
					writer.writeScartoRecord(errore, dataset);
					esitoControlloReportingFI= false;
					if (runningOnIbm) {
						dataset.getReportingFIdocSpecResult().clear();
						dataset.getReportingFIdocSpecResult().put("Esito", "1");
						return dataset;
					}
				}
			}
			
			//Controllo Name
			ArrayList<NameOrganisationType> listNameOrganisation = (ArrayList<NameOrganisationType>) fatcaOECD.getFATCA().get(0).getReportingFI().getName();
			// Each Name is checked in list order. An empty value gives 003 and, in non-IBM mode,
			// still goes on to the character check.
			for (int x=0;x<listNameOrganisation.size();x++){
				NameOrganisationType nameOrganisationType = listNameOrganisation.get(x);
				//verifico che Name non sia vuoto
				if (nameOrganisationType.getValue().equals("")){
					log.info("il campo Name non deve essere vuoto");
					errore.setErrorCode("003");
					errore.setTag("Name");
					errore.setBloccoPadre("ReportingFI");
					
					log.info("Name");
					log.info("ReportingFI");
					
					if(loc!=null){
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(nameOrganisationType.getValue());
					writer.writeScartoRecord(errore, dataset);
					esitoControlloReportingFI= false;
					if (runningOnIbm) {
						dataset.getReportingFIdocSpecResult().clear();
						dataset.getReportingFIdocSpecResult().put("Esito", "1");
						return dataset;
					}
				}
				//richiamo metodo controllo caratteri illeciti
				dataset = CheckCharSpec.controlloTag("Name", "ReportingFI", nameOrganisationType.getValue(), errore, loc, dataset,runningOnIbm,writer,esitoControlloReportingFI);
				// After every Name the local flag is overwritten from dataset.isControlloEsito, so
				// the final Esito depends on what CheckCharSpec returns given the flag passed in.
				esitoControlloReportingFI = dataset.isControlloEsito();
				if(runningOnIbm && !esitoControlloReportingFI){
					dataset.getReportingFIdocSpecResult().put("Esito", "1");
					return dataset;
				}
			}
			
			//Controllo metadata relativo al ReportingFI
			DocSpecType docSpec = fatcaOECD.getFATCA().get(0).getReportingFI().getDocSpec();
			// The map returned by eseguiControlloDocSpec replaces the dataset's ReportingFI
			// result, so entries put there earlier are discarded. mSpec, loc and the "FI" label
			// are passed so its errors refer to the same element.
			dataset.setReportingFIdocSpecResult(ControllerDocSpec.eseguiControlloDocSpec(mSpec, docSpec, tipoBlocco, dataset, loc, writer,runningOnIbm, nomeFile));
			
			// Earlier failures take effect here in non-IBM mode: Esito "1" is added on top of the
			// DocSpec result. For example, a bad ResCountryCode with a valid DocSpec still ends
			// with Esito "1".
			if (!esitoControlloReportingFI){
				dataset.getReportingFIdocSpecResult().put("Esito", "1");
			}
			
			// Returns the dataset, possibly the instance returned by CheckCharSpec, carrying the
			// stored first TIN and the ReportingFI result map.
			return dataset;
		}
		catch (Exception e){
			// Any exception is logged and rethrown unchanged, and no dataset is returned. This
			// covers a WriterException from the writer as well as runtime errors from list or
			// substring access.
			log.error("Errore in eseguiControlloReportingFI");
			log.error(e);
			throw e;
		}
	}
}
