/*
 * Validates the MessageSpec header of a parsed FATCA OECD document field by field and reports each
 * rule it breaks as a reject record through DiagnosticWriter. eseguiControlloMessageSpec runs its
 * checks in a fixed order: Warning, Contact, SendingCompanyIN, the fixed country and message-type
 * values, MessageRefID and its cross-checks against the first FATCA body's ReportingFI,
 * CorrMessageRefId for corrective submissions, then ReportingPeriod. It hands character checks to
 * CheckCharSpec and the 19-character GIIN layout to controlloGIIN. All checks share one Errore and
 * the Dataset: a failure fills the Errore, sets the dataset's MessageSpec outcome to 1 and writes
 * a record. With runningOnIbm true the method returns at the first failure; otherwise it goes on
 * and one file can produce many records.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.util.CheckCharSpec;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.util.ArrayList;

import oecd.ties.fatca.v1.FATCAOECD;
import oecd.ties.stffatcatypes.v1.MessageSpecType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerMessageSpec {
	
	//logger
	private static Logger log = Logger.getLogger(ControllerFATCA.class);
	
	private DiagnosticWriter writer;
	
	/**
	 * Length of a GIIN in the layout controlloGIIN checks: 6 + '.' + 5 + '.' + 2 + '.' + 3 = 19.
	 * SendingCompanyIN must be exactly this long, and MessageRefID and CorrMessageRefId start with
	 * a value of this length.
	 */
	private static int lunghezzaTot = 19;
	/**
	 * Widths of the first three GIIN segments, which controlloGIIN reads from offsets 0, 7 and 13.
	 */
	private static int lunghezzaSubStr6Alfa = 6;
	private static int lunghezzaSubStr5Num = 5;
	private static int lunghezzaSubStr2Alfa = 2;
	/**
	 * Length required of MessageRefID and of each CorrMessageRefId: a 19-character GIIN, '.' at
	 * index 19, 11 characters at 20–30 and 10 characters at 31–40, so 19 + 1 + 11 + 10 = 41.
	 */
	private static int lunghezzaMessageRefIDTotale = 41;
	
	/**
	 * Returns the Dataset it was given, or the one CheckCharSpec or controlloGIIN hand back, with
	 * the MessageSpec outcome set to 1 if any check failed. Callers test that outcome rather than
	 * an exception for validation failures. Exceptions mean input the checks cannot index, such as
	 * a string too short for a substring or a missing list entry.
	 */
	public static Dataset eseguiControlloMessageSpec(FATCAOECD fatcaOECD,DiagnosticWriter writer,Dataset dataset,boolean runningOnIbm,String nomeFile) throws WriterException, Exception{

		try {

		MessageSpecType mSpec = fatcaOECD.getMessageSpec();
		
		// One position, the MessageSpec element's locator, is reported for every error in this
		// method. The error therefore points at the header element rather than at the child field.
		// Each use checks for null and leaves row and column unset when there is no locator.
		Locator loc = fatcaOECD.getMessageSpec().locator;
		
		// A single Errore is reused by every check, so each failure overwrites code, tag and
		// parent block. A field that a check does not set, such as the wrong value on the "003"
		// checks, keeps whatever an earlier failure put there.
		Errore errore = new Errore();
		
		errore.setNomeFile(nomeFile);
		
		//verifico la validita' caratteri
		
		//Warning
		
		String warning = mSpec.getWarning();
		
		// Optional text fields are character-checked only when present and non-empty; an absent or
		// empty Warning produces no record.
		if(warning != null && !warning.equals("")){
			dataset = CheckCharSpec.controlloTag("Warning", "MessageSpecType", warning, errore, loc, dataset,runningOnIbm,writer,true);
			// The outcome can only be 1 here on IBM if this call set it, because any earlier
			// failure on IBM has already returned.
			if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
				return dataset;
			}
		}
		
		//Contact
		
		String contact = mSpec.getContact();
		
		if(contact != null && !contact.equals("")){
			dataset = CheckCharSpec.controlloTag("Contact", "MessageSpecType", contact, errore, loc, dataset,runningOnIbm,writer,true);
			if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
				return dataset;
			}
		}
		
		//SendingCompanyIN
		
		String sendingCompanyIN = mSpec.getSendingCompanyIN(); 
		
		// Code "003" is used where a required element is absent, here and for a missing
		// CorrMessageRefId. "004" marks a present value that fails a check.
		if(sendingCompanyIN==null){
			log.info("campo SendingCompanyIN inesistente");
			errore.setErrorCode("003");
			errore.setTag("SendingCompanyIN");
			errore.setBloccoPadre("MessageSpecType");
			
			log.info("SendingCompanyIN");
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());
				
				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}
			
			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}

		}
		
		// The three SendingCompanyIN branches cover null, wrong length and right length. Only a
		// 19-character value goes on to the character and GIIN checks, because controlloGIIN
		// indexes up to position 18 and would throw on a shorter string.
		if(sendingCompanyIN!=null && sendingCompanyIN.length()!=lunghezzaTot){
			log.info("lunghezza campo SendingCompanyIN errata");
			errore.setErrorCode("004");
			errore.setTag("SendingCompanyIN");
			errore.setBloccoPadre("MessageSpecType");
			
			log.info("sendingCompanyIN");
			log.info("SessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());
				
				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(sendingCompanyIN);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}

		}
		
		if(sendingCompanyIN!=null && sendingCompanyIN.length() == lunghezzaTot){
			
			dataset = CheckCharSpec.controlloTag("SendingCompanyIN", "MessageSpecType", sendingCompanyIN, errore, loc, dataset,runningOnIbm,writer,true);
			if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
				return dataset;
			}

			// Example: "A1B2C3.12345.AB.380" passes the GIIN layout. "A1B2C3-12345.AB.380" fails
			// on the first dot.
			dataset = controlloGIIN("SendingCompanyIN",sendingCompanyIN,errore,loc,dataset,runningOnIbm,writer);
			
			if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
				return dataset;
			}

		}
		

		//TransmittingCountry
		String transmittingCountry = mSpec.getTransmittingCountry().value();
		
		// The country and message-type checks compare the enum's value() case-insensitively, so
		// "it" and "IT" both pass. Each mismatch writes one "004" record with the received value.
		if(!transmittingCountry.equalsIgnoreCase("IT")){
			log.info("TransmittingCountry errato");
			errore.setErrorCode("004");
			errore.setTag("TransmittingCountry");
			errore.setBloccoPadre("MessageSpecType");
			
			log.info("TransmittingCountry");
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(transmittingCountry);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}

		}
		
		//ReceivingCountry
		String receivingCountry = mSpec.getReceivingCountry().value();
		
		if(!receivingCountry.equalsIgnoreCase("US")){
			log.info("ReceivingCountry errato");
			errore.setErrorCode("004");
			errore.setTag("ReceivingCountry");
			errore.setBloccoPadre("MessageSpecType");
			
			log.info("ReceivingCountry");
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(receivingCountry);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}

		}
		
		
		//MessageType
		String messageType = mSpec.getMessageType().value();
		
		if(!messageType.equalsIgnoreCase("FATCA")){
			log.info("MessageType errato");
			errore.setErrorCode("004");
			errore.setTag("MessageType");
			errore.setBloccoPadre("MessageSpecType");
			
			log.info("MessageType");
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(messageType);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}

		}
		
		//MessageRefID
		String messageRefID = mSpec.getMessageRefId();
		// Stays true only if no MessageRefID format or cross-check below fails. The CheckCharSpec
		// and controlloGIIN results do not clear it.
		boolean flagMesRefID = true;
		
		// A null MessageRefID does not take this branch; it goes to the else branch, which slices
		// the string.
		if(messageRefID!=null && messageRefID.length()!=lunghezzaMessageRefIDTotale){
			log.info("lunghezza mMessageRefID errata");
			errore.setErrorCode("004");
			errore.setTag("MessageRefID");
			errore.setBloccoPadre("MessageSpecType");
			
			log.info("MessageRefID");
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(messageRefID);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			flagMesRefID = false;
			if(runningOnIbm){
				return dataset;
			}
		}else{

			dataset = CheckCharSpec.controlloTag("MessageRefID", "MessageSpecType", messageRefID, errore, loc, dataset,runningOnIbm,writer,true);
			if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
				return dataset;
			}

			// The fixed 41-character layout is split by position: GIIN at 0–18, the '.' separator
			// at 19, the part matched against the ReportingFI TIN at 20–30, and a 10-character
			// alphanumeric suffix at 31–40.
			String giinMessageRefID = messageRefID.substring(0, 19);
			String numMessageRefID = messageRefID.substring(20,31);
			String alfaMessageRefID = messageRefID.substring(31,41);

			// A suffix with a space gets one record here. The per-character loop below is skipped
			// for it, so a space is never reported twice.
			if(alfaMessageRefID.contains(" ")){
				log.info("controllo sui caratteri alfanumerici errato MessageRefID: la stringa contiene spazi");
				errore.setErrorCode("004");
				errore.setTag("MessageRefID");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("MessageRefID");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(messageRefID);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				flagMesRefID = false;
				if(runningOnIbm){
					return dataset;
				}

			}

			if(!alfaMessageRefID.contains(" ")){
				// Off IBM every non-alphanumeric character writes its own record. A suffix with
				// three bad characters yields three records.
				for(int i = 0;  i < alfaMessageRefID.length(); i++){
					if(!Character.isLetterOrDigit(alfaMessageRefID.charAt(i))){
						log.info("controllo sui caratteri alfanumerici errato MessageRefID");
						errore.setErrorCode("004");
						errore.setTag("MessageRefID");
						errore.setBloccoPadre("MessageSpecType");
						
						log.info("MessageRefID");
						log.info("MessageSpecType");

						if(loc!=null){
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());

							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}

						errore.setValoreErrato(messageRefID);

						dataset.setEsitoMessageSpec(1);
						
						writer.writeScartoRecord(errore, dataset);
						flagMesRefID = false;
						if(runningOnIbm){
							return dataset;
						}
					}
				}
			}

			String puntoMessageRefId = messageRefID.substring(19, 20);
			
			// Index 19 must be the dot between the GIIN and the TIN part, as in "<19-char
			// GIIN>.<11 chars><10 chars>".
			if(!puntoMessageRefId.equals(".")){
				log.info("controllo errato del MessageRefID: la stringa non contiene il . nel ventesimo carattere");
				errore.setErrorCode("004");
				errore.setTag("MessageRefID");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("MessageRefID");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(messageRefID);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				flagMesRefID = false;
				if(runningOnIbm){
					return dataset;
				}
			}
			
			if(giinMessageRefID!=null && giinMessageRefID.length() == lunghezzaTot){

				// The whole 41-character ID is passed, but controlloGIIN reads only indexes 0–18,
				// so it checks the GIIN prefix while reporting the full ID as the wrong value.
				dataset = controlloGIIN("MessageRefID",messageRefID,errore,loc,dataset,runningOnIbm,writer);	
				if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
					return dataset;
				}

			}
			
			// The cross-checks use only the first FATCA body's ReportingFI. The 11-character TIN
			// part must equal the value of its first TIN, and the GIIN prefix must equal the value
			// of its second TIN. With fewer than two TIN entries both cross-checks are skipped; the
			// ReportingFI check reports the TIN count.
			if(fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().size()>1){
				
				String tinReportingFI = fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(0).getValue();
				
				// The comparison is exact and case-sensitive. A TIN of any length other than 11
				// can never match the 11-character slice.
				if(!numMessageRefID.equals(tinReportingFI)){
					log.info("controllo tra MessageRefID e primo tin del reportingFI errato");
					errore.setErrorCode("004");
					errore.setTag("MessageRefID");
					errore.setBloccoPadre("MessageSpecType");
					
					log.info("MessageRefID");
					log.info("MessageSpecType");

					if(loc!=null){
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());

						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}

					errore.setValoreErrato(messageRefID);

					dataset.setEsitoMessageSpec(1);
					
					writer.writeScartoRecord(errore, dataset);
					flagMesRefID = false;
					if(runningOnIbm){
						return dataset;
					}
				}
				
				String giinReportingFI = fatcaOECD.getFATCA().get(0).getReportingFI().getTIN().get(1).getValue();
				if(!giinMessageRefID.equals(giinReportingFI)){
					log.info("controllo tra MessageRefID e GIIN del ReportingFI errato");
					errore.setErrorCode("004");
					errore.setTag("MessageRefID");
					errore.setBloccoPadre("MessageSpecType");
					
					log.info("MessageRefID");
					log.info("MessageSpecType");

					if(loc!=null){
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());

						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}

					errore.setValoreErrato(messageRefID);

					dataset.setEsitoMessageSpec(1);
					
					writer.writeScartoRecord(errore, dataset);
					flagMesRefID = false;
					if(runningOnIbm){
						return dataset;
					}
				}
				
			}

		}
		
		// The dataset keeps the MessageRefID only when every format and cross-check above passed;
		// otherwise it gets an empty string.
		if(flagMesRefID)dataset.setMessageRefId(messageRefID); else dataset.setMessageRefId("");
		
		//CorrMessageRefID
		String docTypeIndicReportingFI = fatcaOECD.getFATCA().get(0).getReportingFI().getDocSpec().getDocTypeIndic().value();
		// Collects the DocTypeIndic of every DocSpec in the first FATCA body. These are the
		// Intermediary and Sponsor of each ReportingGroup when present, every AccountReport, and
		// finally the ReportingFI.
		int sizeReportingGroup = fatcaOECD.getFATCA().get(0).getReportingGroup().size();
		ArrayList<String> docTypeIndic = new ArrayList<String>();
		for(int i=0;i<sizeReportingGroup;i++){
			if(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary()!=null){
				docTypeIndic.add(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getDocSpec().getDocTypeIndic().value());
			}
			if(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getSponsor()!=null){
				docTypeIndic.add(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getSponsor().getDocSpec().getDocTypeIndic().value());
			}
			int accountReportSize = fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getAccountReport().size();
			for(int indicAR=0;indicAR<accountReportSize;indicAR++){
				docTypeIndic.add(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getAccountReport().get(indicAR).getDocSpec().getDocTypeIndic().value());
			}
		}
		
		// Order in the list does not matter: the loop below only asks whether any entry matches.
		docTypeIndic.add(docTypeIndicReportingFI);	
		
		int sizeCorrMessageRefId = mSpec.getCorrMessageRefId().size();
		int sizeDocType = docTypeIndic.size();
		boolean isCorrettiva = false;
		
		// A single corrective indicator anywhere makes the whole message corrective. For example,
		// one AccountReport with "FATCA12" among otherwise new records is enough. The loop does
		// not stop at the first match, but the result is the same.
		for(int indicDT=0;indicDT<sizeDocType;indicDT++){
			//controllo se correttiva
			if(	docTypeIndic.get(indicDT).equalsIgnoreCase("FATCA2") || docTypeIndic.get(indicDT).equalsIgnoreCase("FATCA3") ||
				docTypeIndic.get(indicDT).equalsIgnoreCase("FATCA4") || docTypeIndic.get(indicDT).equalsIgnoreCase("FATCA12") ||
				docTypeIndic.get(indicDT).equalsIgnoreCase("FATCA13") || docTypeIndic.get(indicDT).equalsIgnoreCase("FATCA14")){
				isCorrettiva = true;
			}
			
		}
			// When the message is not corrective, CorrMessageRefId entries are not inspected at
			// all, even if some are present.
			if(isCorrettiva){
				if(sizeCorrMessageRefId == 0){
					log.info("campo CorrMessageRefId inesistente");
					errore.setErrorCode("003");
					errore.setTag("CorrMessageRefId");
					errore.setBloccoPadre("MessageSpecType");
					
					log.info("CorrMessageRefId");
					log.info("MessageSpecType");

					if(loc!=null){
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());

						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}

					errore.setValoreErrato(null);
					dataset.setEsitoMessageSpec(1);
					
					writer.writeScartoRecord(errore, dataset);
					if(runningOnIbm){
						return dataset;
					}
					
				}
				
				// Each CorrMessageRefId gets the same 41-character layout checks as MessageRefID.
				// The 11-character part must be all digits here instead of being compared with the
				// ReportingFI TIN.
				for(int indic=0;indic<sizeCorrMessageRefId;indic++){
					
					String corrMessageRefId = mSpec.getCorrMessageRefId().get(indic); 
					
					if(corrMessageRefId.length() != lunghezzaMessageRefIDTotale){
						log.info("lunghezza CorrMessageRefId errata");
						errore.setErrorCode("004");
						errore.setTag("CorrMessageRefId");
						errore.setBloccoPadre("MessageSpecType");
						
						log.info("CorrMessageRefId");
						log.info("MessageSpecType");

						if(loc!=null){
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());

							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}

						errore.setValoreErrato(corrMessageRefId);

						dataset.setEsitoMessageSpec(1);
						
						writer.writeScartoRecord(errore, dataset);
						if(runningOnIbm){
							return dataset;
						}
					}
					
					// A value of the wrong length gets only the length record above; the
					// positional checks run only on exactly 41 characters, since they slice up to
					// index 40.
					if(corrMessageRefId.length() == lunghezzaMessageRefIDTotale){
						dataset = CheckCharSpec.controlloTag("CorrMessageRefId", "MessageSpecType", corrMessageRefId, errore, loc, dataset,runningOnIbm,writer,true);
						if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
							return dataset;
						}
						String numCorrMessageRefId = corrMessageRefId.substring(20,31);
						String alfaCorrMessageRefId = corrMessageRefId.substring(31,41);
						
						// Unlike the MessageRefID suffix there is no separate space check, so a
						// space is reported here as a non-alphanumeric character, one record per
						// bad character.
						for(int i = 0;  i < alfaCorrMessageRefId.length(); i++){
							if(!Character.isLetterOrDigit(alfaCorrMessageRefId.charAt(i))){
								
								log.info("controllo sui caratteri alfanumerici errato CorrMessageRefId");
								errore.setErrorCode("004");
								errore.setTag("CorrMessageRefId");
								errore.setBloccoPadre("MessageSpecType");
								
								log.info("CorrMessageRefId");
								log.info("MessageSpecType");

								if(loc!=null){
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());

									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}

								errore.setValoreErrato(corrMessageRefId);

								dataset.setEsitoMessageSpec(1);
								
								writer.writeScartoRecord(errore, dataset);
								if(runningOnIbm){
									return dataset;
								}
							}
						}
						
						// As with MessageRefID, the full value is passed and only its first 19
						// characters are examined.
						dataset = controlloGIIN("CorrMessageRefId",corrMessageRefId,errore,loc,dataset,runningOnIbm,writer);
						
						if(runningOnIbm && dataset.getEsitoMessageSpec()==1){
							return dataset;
						}

						String puntoMessageRefId = corrMessageRefId.substring(19, 20);
						
						if(!puntoMessageRefId.equals(".")){
							log.info("controllo errato del MessageRefID: la stringa non contiene il . nel ventesimo carattere");
							errore.setErrorCode("004");
							errore.setTag("CorrMessageRefId");
							errore.setBloccoPadre("MessageSpecType");
							
							log.info("CorrMessageRefId");
							log.info("MessageSpecType");

							if(loc!=null){
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());

								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}

							errore.setValoreErrato(corrMessageRefId);

							dataset.setEsitoMessageSpec(1);
							
							writer.writeScartoRecord(errore, dataset);
							flagMesRefID = false;
							if(runningOnIbm){
								return dataset;
							}
						}
						
						// Example: "00123456789" passes, while "0012345678X" writes one record for
						// the 'X'.
						for(int i = 0;  i < numCorrMessageRefId.length(); i++){
							if(!Character.isDigit(numCorrMessageRefId.charAt(i))){
								
								log.info("controllo sui caratteri numerici errato CorrMessageRefId");
								errore.setErrorCode("004");
								errore.setTag("CorrMessageRefId");
								errore.setBloccoPadre("MessageSpecType");
								
								log.info("CorrMessageRefId");
								log.info("MessageSpecType");

								if(loc!=null){
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
	
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								
								errore.setValoreErrato(corrMessageRefId);
	
								dataset.setEsitoMessageSpec(1);
								
								writer.writeScartoRecord(errore, dataset);
								if(runningOnIbm){
									return dataset;
								}
							}
						}

					}
					
				}
				
			}
			
			//ReportingPeriod
			
			if(mSpec.getReportingPeriod().getYear()< 2014 ){
				// Reached when the reporting year is before 2014; the year alone is reported as
				// the wrong value.
				log.info("controllo errato sull'anno del ReportingPeriod");
				errore.setErrorCode("004");
				errore.setTag("ReportingPeriod");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("ReportingPeriod");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(Integer.toString(mSpec.getReportingPeriod().getYear()));

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
			}
			
			// The positional checks below expect the string form to be laid out as YYYY-MM-DD. A
			// string shorter than 10 characters makes a substring call throw, and that goes to the
			// outer catch.
			String strReportingPeriod = mSpec.getReportingPeriod().toString();
			
			// Both separators are tested together, so a wrong character at index 4, index 7 or
			// both gives a single record.
			if(!strReportingPeriod.substring(4, 5).equals("-") || !strReportingPeriod.substring(7, 8).equals("-")){
				log.info("controllo errato sul formato data del ReportingPeriod");
				errore.setErrorCode("004");
				errore.setTag("ReportingPeriod");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("ReportingPeriod");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(strReportingPeriod);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
					
			}
			
			// The year from the date object is stored in the dataset before the textual checks
			// below, so it is set even when those checks fail.
			Integer itgAnno = new Integer(mSpec.getReportingPeriod().getYear());
			String anno = itgAnno.toString();
			
			dataset.setAnno(anno);
			
			// Cross-checks the text against the parsed year. For example, a year of 10000 gives
			// anno "10000", which cannot equal the first four characters.
			if(!strReportingPeriod.substring(0, 4).equals(anno)){
				log.info("controllo errato sul formato data (anno) del ReportingPeriod");
				errore.setErrorCode("004");
				errore.setTag("ReportingPeriod");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("ReportingPeriod");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				
				errore.setValoreErrato(strReportingPeriod);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
					
			}
			
			// The period must end on 31 December. "2015-06-30" fails both this month check and the
			// day check below, writing two records when not on IBM.
			if(!strReportingPeriod.substring(5, 7).equals("12")){
				log.info("controllo errato sul formato data (mese) del ReportingPeriod");
				errore.setErrorCode("004");
				errore.setTag("ReportingPeriod");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("ReportingPeriod");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				
				errore.setValoreErrato(strReportingPeriod);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
				
			}
			
			if(!strReportingPeriod.substring(8, 10).equals("31")){
				log.info("controllo errato sul formato data (giorno) del ReportingPeriod");
				errore.setErrorCode("004");
				errore.setTag("ReportingPeriod");
				errore.setBloccoPadre("MessageSpecType");
				
				log.info("ReportingPeriod");
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				
				errore.setValoreErrato(strReportingPeriod);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
				
			}
		
		}catch(Exception e){
			// Logged and rethrown unchanged, so the caller sees the original exception. Records
			// already written for this file stay written.
			log.error("Errore in eseguiControlloMessageSpec");
			log.error(e);
			throw e;
		}
		
		return dataset;
	}
	
/**
 * Checks the GIIN layout in the first 19 characters of valueTag: six letters or digits, '.', five
 * digits, '.', two letters or digits, '.', then the fixed "380". valueTag must be at least 19
 * characters, or the substring calls here throw. It uses the same Errore, Dataset and
 * return-on-first-failure rule on IBM as its caller, and every record it writes names the caller's
 * tag with parent block MessageSpecType.
 */
private static Dataset controlloGIIN(String tag, String valueTag, Errore errore,Locator loc,Dataset dataset, boolean runningOnIbm, DiagnosticWriter writer) throws WriterException{
		
		//verifico che la substring iniziale sia alfanumerica per 6 caratteri
		String subStr6Alfa = valueTag.substring(0, 6);
		//verifico che la seconda substring sia numerica per 5 caratteri
		String subStr5Num = valueTag.substring(7, 12);
		//verifico che la terza substring sia alfanumerica per 2 caratteri
		String subStr2Alfa = valueTag.substring(13, 15);
		//verifico che la substring finale sia il numero 380
		String subStrFinale = valueTag.substring(16,19);
		
		// The three separators are at indexes 6, 12 and 15; each missing one writes its own
		// record.
		if(!valueTag.substring(6, 7).equals(".")){
			log.info("primo \".\" errato");
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}
		
		if(!valueTag.substring(12, 13).equals(".")){
			log.info("secondo \".\" errato");
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}

		if(!valueTag.substring(15, 16).equals(".")){
			
			log.info("terzo \".\" errato");
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}

		if(subStr6Alfa.length() != lunghezzaSubStr6Alfa){
			log.info("lunghezza substring da 6 caratteri errata");
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}

		// Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, so
		// accented letters pass this check.
		for(int i = 0;  i < subStr6Alfa.length(); i++){
			if(!Character.isLetterOrDigit(subStr6Alfa.charAt(i))){
				
				log.info("controllo sui caratteri alfanumerici errato");
				errore.setErrorCode("004");
				errore.setTag(tag);
				errore.setBloccoPadre("MessageSpecType");
				
				log.info(tag);
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(valueTag);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
			}
		}

		if(subStr5Num.length() != lunghezzaSubStr5Num){
			log.info("lunghezza substring da 5 caratteri errata");
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}

		// Each non-digit among indexes 7–11 writes its own record off IBM; "12a4b" writes two.
		for(int i = 0;  i < subStr5Num.length(); i++){
			if(!Character.isDigit(subStr5Num.charAt(i))){
				
				log.info("controllo sui caratteri numerici errato");
				errore.setErrorCode("004");
				errore.setTag(tag);
				errore.setBloccoPadre("MessageSpecType");
				
				log.info(tag);
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(valueTag);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
			}
		}

		if(subStr2Alfa.length() != lunghezzaSubStr2Alfa){
			log.info("lunghezza substring da 2 caratteri alfanumerici errata");
			
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}

		for(int i = 0;  i < subStr2Alfa.length(); i++){
			if(!Character.isLetterOrDigit(subStr2Alfa.charAt(i))){
				
				log.info("controllo sui caratteri alfanumerici errato");
				errore.setErrorCode("004");
				errore.setTag(tag);
				errore.setBloccoPadre("MessageSpecType");
				
				log.info(tag);
				log.info("MessageSpecType");

				if(loc!=null){
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());

					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}

				errore.setValoreErrato(valueTag);

				dataset.setEsitoMessageSpec(1);
				
				writer.writeScartoRecord(errore, dataset);
				if(runningOnIbm){
					return dataset;
				}
			}
		}
		
		// Indexes 16–18 must read exactly "380"; any other three characters give one record.
		if(!subStrFinale.equals("380")){
			
			log.info("numero fisso errato");
			errore.setErrorCode("004");
			errore.setTag(tag);
			errore.setBloccoPadre("MessageSpecType");
			
			log.info(tag);
			log.info("MessageSpecType");

			if(loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());

				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}

			errore.setValoreErrato(valueTag);

			dataset.setEsitoMessageSpec(1);
			
			writer.writeScartoRecord(errore, dataset);
			if(runningOnIbm){
				return dataset;
			}
		}
		
		
		// On success the dataset is returned untouched; the caller detects failure only through
		// the MessageSpec outcome, which this method sets to 1 and never resets.
		return dataset;
	}



}
