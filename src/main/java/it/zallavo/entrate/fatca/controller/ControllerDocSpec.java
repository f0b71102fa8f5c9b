/*
 * Validates the DocSpec block of a FATCA record. It checks the DocRefId layout and its link to the
 * MessageSpec's MessageRefId, the DocTypeIndic value, and the presence, layout and consistency of
 * CorrDocRefId and CorrMessageRefId. Each failed check fills one shared Errore with a code, tag,
 * parent block and, when a SAX Locator is given, a line and column, then passes it to
 * DiagnosticWriter.writeScartoRecord. With runningOnIbm set, the first failure returns a map
 * holding only Esito "1". Otherwise every check runs, three flags collect the outcome, and the map
 * returns Esito plus the values read. The private GIIN helper is called from the CorrMessageRefId
 * branch and shares the same Errore, writer and result map.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.util.CheckCharSpec;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.util.HashMap;
import java.util.List;

import oecd.ties.fatca.v1.DocSpecType;
import oecd.ties.stffatcatypes.v1.MessageSpecType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

/**
 * Holds only static members and is used without an instance; the length constants below fix the
 * substring offsets that both methods rely on.
 */
public class ControllerDocSpec {
	
	 /**
	  * The logger is obtained for ControllerFATCA, so every message from this class is filed under
	  * that category.
	  */
	 private static Logger log = Logger.getLogger(ControllerFATCA.class);
	 
	 /**
	  * Expected length of a CorrMessageRefId; this is also the length of the message-reference
	  * prefix inside a DocRefId or CorrDocRefId.
	  */
	 private static int lunghezzaCorrMessageRefIDTotale=41;
	 /**
	  * Expected length of DocRefId and CorrDocRefId: 41 characters of message reference at indices
	  * 0-40, 2 of block type at 41-42, then 10 of progressive at 43-52.
	  */
	 private static int lunghezzaDocRefID=53;
	 /**
	  * Expected total length of a GIIN in controlloGIIN: 6 + 1 + 5 + 1 + 2 + 1 + 3 = 19.
	  */
	 private static int lunghezzaTot=19;
	 /**
	  * Lengths of the 6-alphanumeric, 5-digit and 2-alphanumeric GIIN segments, compared against
	  * their substrings in controlloGIIN.
	  */
	 private static int lunghezzaSubStr6Alfa=6;
	 private static int lunghezzaSubStr5Num=5;
	 private static int lunghezzaSubStr2Alfa=2;
	 
	 /**
	  * Returns a map whose "Esito" is "0" only when the DocRefId, CorrDocRefId and
	  * CorrMessageRefId flags all stay true, else "1". tipoBlocco is the two-character block type
	  * expected at DocRefId positions 41-42. mSpec supplies the MessageRefId and the list of
	  * CorrMessageRefId values. Every rejected check is written through writer before the method
	  * moves on or returns.
	  */
	 public static HashMap<String, String> eseguiControlloDocSpec(MessageSpecType mSpec, 
			 DocSpecType docSpec, String tipoBlocco, Dataset dataset , Locator loc, DiagnosticWriter writer, boolean runningOnIbm, String nomeFile ) throws WriterException, Exception{
		try {
			// One Errore is reused for every reported failure: each report overwrites code, tag
			// and parent, while line and column are set only when loc is non-null.
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			HashMap<String,String> docSpecResult = new HashMap<String, String>();
			// The three flags start true and are only cleared or replaced by
			// dataset.isControlloEsito(); together they decide the final Esito.
			boolean controlliCorrDocRefId=true;
			boolean controlliCorrMessageRefID = true;
			boolean controlliDocRefId=true;
			String docRefId = docSpec.getDocRefId();

			// A DocRefId of any length other than 53 skips all positional checks and goes to the
			// 004 branch, so the substring calls below never see a shorter value. A null DocRefId
			// throws a NullPointerException here, which the catch logs and rethrows.
			if(docRefId.length()==lunghezzaDocRefID) {
				// controllo dei caratteri del docRefId
				docSpecResult = CheckCharSpec.controlloTagPerDocSpec("docRefId", "DocSpecType", docRefId, errore, loc, dataset, runningOnIbm, writer, controlliDocRefId, docSpecResult);
				// CheckCharSpec.controlloTagPerDocSpec reports its outcome through the dataset, so
				// the flag is read back with isControlloEsito() right after the call. The same
				// call is made later for other tags and replaces that value.
				controlliDocRefId = dataset.isControlloEsito();
				// With runningOnIbm the method stops at the first failure and returns only Esito
				// "1", without the DocRefId and related entries added at the end.
				if(runningOnIbm && !controlliDocRefId) {
					docSpecResult.put("Esito", "1");
					return docSpecResult;
				}

				// controllo che i valori di messageRefID contenuti all'interno del docRefId siano congruenti con l'effettivo value di messageRefID
				String messageRefID = mSpec.getMessageRefId();
				// The first 41 characters of DocRefId must repeat the MessageSpec's MessageRefId;
				// the remaining 12 hold the block type and progressive.
				String subStrMessageRefID = docRefId.substring(0, 41);
				// The comparison ignores case, so a lower-case copy of MessageRefId inside
				// DocRefId is accepted; a mismatch is code 007.
				if(!messageRefID.equalsIgnoreCase(subStrMessageRefID)) {
					log.info("i valori del MessageRefID contenuti nel docRefId non sono congruenti");
					errore.setErrorCode("007");
					errore.setTag("DocRefId");
					errore.setBloccoPadre("DocSpecType");
					log.info("DocRefId");
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(docRefId);
					writer.writeScartoRecord(errore, dataset);
					controlliDocRefId = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}

				// controllo che il tipo di messaggio dal docRefId sia congruente con il tipo di blocco
				String subStrTipoBlocco=docRefId.substring(41, 43);
				// Characters 41 and 42 of DocRefId must equal tipoBlocco, again ignoring case; a
				// mismatch is code 007.
				if(!subStrTipoBlocco.equalsIgnoreCase(tipoBlocco)) {
					log.info("DocRefId con valore diverso dal tipo blocco a cui appartiene");
					errore.setErrorCode("007");
					errore.setTag("DocRefId");
					errore.setBloccoPadre("DocSpecType");
					log.info("DocRefId");
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(docRefId);
					writer.writeScartoRecord(errore, dataset);
					controlliDocRefId = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}

				// controllo i carattere alfanumerici nel progessivo del docRefID
				String subStrProgressivo=docRefId.substring(43, 53);
				// Each of the 10 progressive characters (43-52) must pass
				// Character.isLetterOrDigit, which also accepts non-ASCII letters. Without
				// runningOnIbm every bad character writes its own 004 record, so "AB-C.12345"
				// gives two records.
				for (int i=0; i<subStrProgressivo.length();i++) {
					if(!(Character.isLetterOrDigit((subStrProgressivo.charAt(i))))) {
						log.info("controllo sui caratteri alfanumerici errato nel progressivo del DocRefId");
						errore.setErrorCode("004");
						errore.setTag("DocRefId");
						errore.setBloccoPadre("DocSpecType");
						log.info("DocRefId");
						log.info("DocSpecType");
						if(loc!=null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(docRefId);
						writer.writeScartoRecord(errore, dataset);
						controlliDocRefId = false;
						if(runningOnIbm) {
							docSpecResult.put("Esito", "1");
							return docSpecResult;
						}
					}
				}

			} else {
				// A wrong DocRefId length is code 004 and leaves controlliDocRefId false; the
				// DocTypeIndic and corr checks still run afterwards.
				log.info("lunghezza campo del DocRefId errata");
				errore.setErrorCode("004");
				errore.setTag("DocRefId");
				errore.setBloccoPadre("DocSpecType");
				log.info("DocRefId");
				log.info("DocSpecType");
				if(loc!=null) {
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());
					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				errore.setValoreErrato(docRefId);
				writer.writeScartoRecord(errore, dataset);
				controlliDocRefId = false;
				if(runningOnIbm) {
					docSpecResult.put("Esito", "1");
					return docSpecResult;
				}
			}

			// subStrCorrDocRefId stays empty unless a 53-character CorrDocRefId is parsed, and it
			// is later compared with corrMessageRefId.
			String corrDocRefId = "";
			String corrMessageRefId = "";
			String subStrCorrDocRefId = "";

			// Either corr value may be null or empty; the checks below treat both cases as absent.
			corrDocRefId = docSpec.getCorrDocRefId();

			corrMessageRefId = docSpec.getCorrMessageRefId();

			// controllo congruenza tra docTypeIndic e presenza o meno di corrDocRefId/corrMessageRefID
			String docTypeIndic = docSpec.getDocTypeIndic().value();
			// Stored on the dataset before any DocTypeIndic check, so it is there even after an
			// early return. A null DocTypeIndic makes value() throw, which the catch logs and
			// rethrows.
			dataset.setDocTypeIndic(docTypeIndic);
			// Eight values are accepted, compared ignoring case. In FATCA1 and FATCA11 both corr
			// fields must be absent; in FATCA2-4 and FATCA12-14 both must be present. Anything
			// else is reported as 004 in the final else.
			if ((docTypeIndic.equalsIgnoreCase("FATCA1")) || (docTypeIndic.equalsIgnoreCase("FATCA2")) || (docTypeIndic.equalsIgnoreCase("FATCA3")) 
					|| (docTypeIndic.equalsIgnoreCase("FATCA4")) || (docTypeIndic.equalsIgnoreCase("FATCA11")) || (docTypeIndic.equalsIgnoreCase("FATCA12")) 
					|| (docTypeIndic.equalsIgnoreCase("FATCA13")) || (docTypeIndic.equalsIgnoreCase("FATCA14"))) {

				if ((docTypeIndic.equalsIgnoreCase("FATCA1")) || (docTypeIndic.equalsIgnoreCase("FATCA11"))) {
					// controllo che non sia presente il corrDocRefId/corrMessageRefId
					if((corrDocRefId!=null) && (!corrDocRefId.equals(""))) {
						// A non-empty CorrDocRefId under FATCA1 or FATCA11 is code 008; an empty
						// string counts as absent.
						log.info("il campo corrDocRefId non deve essere presente");
						errore.setErrorCode("008");
						errore.setTag("CorrDocRefId");
						errore.setBloccoPadre("DocSpecType");
						log.info("CorrDocRefId");
						log.info("DocSpecType");
						if(loc!=null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(corrDocRefId);
						writer.writeScartoRecord(errore, dataset);
						controlliCorrDocRefId = false;
						if(runningOnIbm) {
							docSpecResult.put("Esito", "1");
							return docSpecResult;
						}
					}
					// The same rule applies to CorrMessageRefId, also as code 008; both fields can
					// be reported for one record when runningOnIbm is false.
					if((corrMessageRefId!=null) && (!corrMessageRefId.equals(""))) {
						log.info("il campo corrMessageRefId non deve essere presente");
						errore.setErrorCode("008");
						errore.setTag("CorrMessageRefId");
						errore.setBloccoPadre("DocSpecType");
						log.info("CorrMessageRefId");
						log.info("DocSpecType");
						if(loc!=null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(corrMessageRefId);
						writer.writeScartoRecord(errore, dataset);
						controlliCorrMessageRefID = false;
						if(runningOnIbm) {
							docSpecResult.put("Esito", "1");
							return docSpecResult;
						}
					}
				} else {
					// This test repeats the remaining six values of the outer condition, so it
					// holds whenever control reaches here.
					if ((docTypeIndic.equalsIgnoreCase("FATCA2")) || (docTypeIndic.equalsIgnoreCase("FATCA3")) || 
							(docTypeIndic.equalsIgnoreCase("FATCA4")) || (docTypeIndic.equalsIgnoreCase("FATCA12")) || 
							(docTypeIndic.equalsIgnoreCase("FATCA13")) || (docTypeIndic.equalsIgnoreCase("FATCA14"))) {

						// controllo che il corrDocRefId sia presente e sia congruente con il tipo messaggio
						if((corrDocRefId==null) || (corrDocRefId.equals(""))) {
							// A missing required CorrDocRefId is code 003; the CorrMessageRefId
							// check after this block still runs.
							log.info("il campo corrDocRefId deve essere presente");
							errore.setErrorCode("003");
							errore.setTag("CorrDocRefId");
							errore.setBloccoPadre("DocSpecType");
							log.info("CorrDocRefId");
							log.info("DocSpecType");
							if(loc!=null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							writer.writeScartoRecord(errore, dataset);
							controlliCorrDocRefId = false;
							if(runningOnIbm) {
								docSpecResult.put("Esito", "1");
								return docSpecResult;
							}
						} else {
							// A present CorrDocRefId follows the DocRefId layout: 53 characters, a
							// block type at 41-42 matching tipoBlocco, and an alphanumeric
							// progressive at 43-52. Its first 41 characters are kept for the
							// CorrMessageRefId comparison.
							if(corrDocRefId.length()==lunghezzaDocRefID) {
								// controllo dei caratteri del corrDocRefId
								docSpecResult = CheckCharSpec.controlloTagPerDocSpec("corrDocRefId", "DocSpecType", corrDocRefId, errore, loc, dataset, runningOnIbm, writer, controlliCorrDocRefId, docSpecResult);
								// This reads the dataset flag back the same way as for DocRefId,
								// replacing the earlier isControlloEsito value.
								controlliCorrDocRefId = dataset.isControlloEsito();
								if(runningOnIbm && !controlliCorrDocRefId) {
									docSpecResult.put("Esito", "1");
									return docSpecResult;
								}

								// Saved in a variable declared outside this block so the
								// CorrMessageRefId comparison further down can use it; it is only
								// set once the length check has passed.
								subStrCorrDocRefId = corrDocRefId.substring(0, 41);
								String subStrTipoBloccoCorrDocRefId=corrDocRefId.substring(41, 43);

								// controllo che il tipo di messaggio dal corrDocRefId sia congruente con il tipo di blocco
								if(!subStrTipoBloccoCorrDocRefId.equalsIgnoreCase(tipoBlocco)) {
									log.info("corrDocRefId con valore diverso dal tipo blocco a cui appartiene");
									errore.setErrorCode("007");
									errore.setTag("CorrDocRefId");
									errore.setBloccoPadre("DocSpecType");
									log.info("CorrDocRefId");
									log.info("DocSpecType");
									if(loc!=null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(corrDocRefId);
									writer.writeScartoRecord(errore, dataset);
									controlliCorrDocRefId = false;
									if(runningOnIbm) {
										docSpecResult.put("Esito", "1");
										return docSpecResult;
									}
								}

								// controllo i carattere alfanumerici nel progessivo del corrDocRefID
								String subStrProgressivo=corrDocRefId.substring(43, 53);
								// Each of the 10 progressive characters must be a letter or digit;
								// a failure is code 004 and clears controlliDocRefId, which also
								// makes the final Esito "1".
								for (int i=0; i<subStrProgressivo.length();i++) {
									if(!(Character.isLetterOrDigit((subStrProgressivo.charAt(i))))) {
										log.info("controllo sui caratteri alfanumerici errato nel progressivo del corrDocRefId");
										errore.setErrorCode("004");
										errore.setTag("corrDocRefId");
										errore.setBloccoPadre("DocSpecType");
										log.info("corrDocRefId");
										log.info("DocSpecType");
										if(loc!=null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										errore.setValoreErrato(corrDocRefId);
										writer.writeScartoRecord(errore, dataset);
										controlliDocRefId = false;
										if(runningOnIbm) {
											docSpecResult.put("Esito", "1");
											return docSpecResult;
										}
									}
								}

							} else {
								// A wrong CorrDocRefId length is code 004; subStrCorrDocRefId then
								// stays empty.
								log.info("lunghezza campo del CorrDocRefId errata");
								errore.setErrorCode("004");
								errore.setTag("CorrDocRefId");
								errore.setBloccoPadre("DocSpecType");
								log.info("CorrDocRefId");
								log.info("DocSpecType");
								if(loc!=null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(corrDocRefId);
								writer.writeScartoRecord(errore, dataset);
								controlliCorrDocRefId = false;
								if(runningOnIbm) {
									docSpecResult.put("Esito", "1");
									return docSpecResult;
								}
							}
						}
						// A missing required CorrMessageRefId is code 003. It skips all the format
						// checks and the MessageSpec list check, which sit in the else branch.
						if((corrMessageRefId==null) || (corrMessageRefId.equals(""))) {
							log.info("il campo CorrMessageRefId deve essere presente");
							errore.setErrorCode("003");
							errore.setTag("CorrMessageRefId");
							errore.setBloccoPadre("DocSpecType");
							log.info("CorrMessageRefId");
							log.info("DocSpecType");
							if(loc!=null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							writer.writeScartoRecord(errore, dataset);
							controlliCorrMessageRefID = false;
							if(runningOnIbm) {
								docSpecResult.put("Esito", "1");
								return docSpecResult;
							}
						} else {
							// controllo lunghezza e caratteri del corrMessageRefId
							if((corrMessageRefId==null) || (corrMessageRefId.length() == lunghezzaCorrMessageRefIDTotale)) {
								
								// Only a 41-character value reaches the character and layout
								// checks; the result is again read from
								// dataset.isControlloEsito().
								docSpecResult = CheckCharSpec.controlloTagPerDocSpec("corrMessageRefId", "DocSpecType", corrMessageRefId, errore, loc, dataset, runningOnIbm, writer, controlliCorrMessageRefID, docSpecResult);
								controlliCorrMessageRefID = dataset.isControlloEsito();
								if(runningOnIbm && !controlliCorrMessageRefID) {
									docSpecResult.put("Esito", "1");
									return docSpecResult;
								}

								// Layout of a 41-character CorrMessageRefId: 19 characters at
								// 0-18, a dot at 19, 11 digits at 20-30 and 10 alphanumerics at
								// 31-40.
								String numCorrMessageRefID = corrMessageRefId.substring(20,31);
								String alfaCorrMessageRefID = corrMessageRefId.substring(31,41);

								// The 10-character tail is checked for spaces first, and only a
								// tail without spaces is then checked character by character. A
								// tail with spaces therefore gets one space report, not one per
								// space.
								if(alfaCorrMessageRefID.contains(" ")) {
									log.info("controllo sui caratteri alfanumerici errato CorrMessageRefID: la stringa contiene spazi");
									errore.setErrorCode("004");
									errore.setTag("CorrMessageRefId");
									errore.setBloccoPadre("DocSpecType");
									log.info("CorrMessageRefId");
									log.info("DocSpecType");
									if(loc!=null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(corrMessageRefId);
									writer.writeScartoRecord(errore, dataset);
									controlliCorrMessageRefID = false;
									if(runningOnIbm) {
										docSpecResult.put("Esito", "1");
										return docSpecResult;
									}
								}

								if(!alfaCorrMessageRefID.contains(" ")) {
									for (int i=0; i<alfaCorrMessageRefID.length();i++) {
										if(!(Character.isLetterOrDigit((alfaCorrMessageRefID.charAt(i))))) {
											log.info("controllo sui caratteri alfanumerici errato CorrMessageRefId");
											errore.setErrorCode("004");
											errore.setTag("CorrMessageRefId");
											errore.setBloccoPadre("DocSpecType");
											log.info("CorrMessageRefId");
											log.info("DocSpecType");
											if(loc!=null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(corrMessageRefId);
											writer.writeScartoRecord(errore, dataset);
											controlliCorrMessageRefID = false;
											if(runningOnIbm) {
												docSpecResult.put("Esito", "1");
												return docSpecResult;
											}
										}
									}
								}

								// controllo corrMessageRefID che sia un GIIN
								docSpecResult = controlloGIIN("corrMessageRefId", corrMessageRefId, errore, loc, dataset, runningOnIbm, 
										writer, docSpecResult, controlliCorrMessageRefID);
								// This test reads the local flag as left by the checks above.
								// controlloGIIN receives it as a boolean argument and records its
								// own outcome only as written records and, under runningOnIbm, as
								// Esito in the map.
								if(runningOnIbm && !controlliCorrMessageRefID) {
									docSpecResult.put("Esito", "1");
									return docSpecResult;
								}
								// controllo corrMessageRefId: il ventesimo carattere deve essere un punto
								String puntoMessageRefId = corrMessageRefId.substring(19, 20);
								// Index 19, the twentieth character, must be a dot; any other
								// character is code 004.
								if(!puntoMessageRefId.equals(".")) {
									log.info("controllo errato del CorrMessageRefId: la stringa non contiene il . nel ventesimo carattere");
									errore.setErrorCode("004");
									errore.setTag("CorrMessageRefId");
									errore.setBloccoPadre("DocSpecType");
									log.info("CorrMessageRefId");
									log.info("DocSpecType");
									if(loc!=null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(corrMessageRefId);
									writer.writeScartoRecord(errore, dataset);
									controlliCorrMessageRefID = false;
									if(runningOnIbm) {
										docSpecResult.put("Esito", "1");
										return docSpecResult;
									}
								}
								// controllo corrMessageRefId: dopo il punto segue una parte numerica
								for (int i=0; i<numCorrMessageRefID.length();i++) {
									// Characters 20-30 must pass Character.isDigit; each non-digit
									// adds its own 004 record unless runningOnIbm stops at the
									// first.
									if(!(Character.isDigit((numCorrMessageRefID.charAt(i))))) {
										log.info("controllo sui caratteri numerici errato CorrMessageRefId");
										errore.setErrorCode("004");
										errore.setTag("CorrMessageRefId");
										errore.setBloccoPadre("DocSpecType");
										log.info("CorrMessageRefId");
										log.info("DocSpecType");
										if(loc!=null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										errore.setValoreErrato(corrMessageRefId);
										writer.writeScartoRecord(errore, dataset);
										controlliCorrMessageRefID = false;
										if(runningOnIbm) {
											docSpecResult.put("Esito", "1");
											return docSpecResult;
										}
									}
								}

								// controllo che il corrMessageRefId sia congruente con il corrDocRefId
								if(!(corrMessageRefId.equalsIgnoreCase(subStrCorrDocRefId))) {
									// The whole CorrMessageRefId must equal, ignoring case, the
									// first 41 characters of CorrDocRefId. A mismatch is code 007
									// reported under the CorrDocRefId tag with its value, and it
									// clears controlliCorrMessageRefID.
									log.info("il valore del CorrDocRefId non è congruente con il CorrMessageRefId");
									errore.setErrorCode("007");
									errore.setTag("CorrDocRefId");
									errore.setBloccoPadre("DocSpecType");
									log.info("CorrDocRefId");
									log.info("DocSpecType");
									if(loc!=null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(corrDocRefId);
									writer.writeScartoRecord(errore, dataset);
									controlliCorrMessageRefID = false;
									if(runningOnIbm) {
										docSpecResult.put("Esito", "1");
										return docSpecResult;
									}
								}

							} else {
								// Any length other than 41 is code 004; the MessageSpec list check
								// below runs in either case.
								log.info("lunghezza CorrMessageRefId errata");
								errore.setErrorCode("004");
								errore.setTag("CorrMessageRefId");
								errore.setBloccoPadre("DocSpecType");
								log.info("CorrMessageRefId");
								log.info("DocSpecType");
								if(loc!=null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(corrMessageRefId);
								writer.writeScartoRecord(errore, dataset);
								controlliCorrMessageRefID = false;
								if(runningOnIbm) {
									docSpecResult.put("Esito", "1");
									return docSpecResult;
								}
							}

							// controllo che il corrMessageRefId sia presente nella lista di tutti i corrMessageRefId nel messageSpec
							List<String> listCorrMessageRefId = mSpec.getCorrMessageRefId();
							// An empty CorrMessageRefId list in MessageSpec skips this check.
							// Otherwise the value must be in the list; List.contains compares
							// case-sensitively, unlike the comparisons above, and absence is code
							// 007.
							if(!listCorrMessageRefId.isEmpty()) {
								if(!listCorrMessageRefId.contains(corrMessageRefId)) {
									log.info("gli identificativi presenti in CorrMessageRefId non sono riportati nel campo CorrMessageRefId del blocco MessageSpec");
									errore.setErrorCode("007");
									errore.setTag("CorrMessageRefId");
									errore.setBloccoPadre("DocSpecType");
									log.info("CorrMessageRefId");
									log.info("DocSpecType");
									if(loc!=null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(corrMessageRefId);
									writer.writeScartoRecord(errore, dataset);
									controlliCorrMessageRefID = false;
									if(runningOnIbm) {
										docSpecResult.put("Esito", "1");
										return docSpecResult;
									}
								}
							}
						}
					}
				}

			} else {
				// A DocTypeIndic outside the eight accepted values is code 004 with parent block
				// "DocSpec"; it clears controlliCorrDocRefId, so Esito becomes "1".
				log.info("valori non ammessi per il campo docTypeIndic");
				errore.setErrorCode("004");
				errore.setTag("DocTypeIndic");
				errore.setBloccoPadre("DocSpec");
				log.info("DocTypeIndic");
				log.info("DocSpec");
				if(loc!=null) {
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());
					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				errore.setValoreErrato(docTypeIndic);
				writer.writeScartoRecord(errore, dataset);
				controlliCorrDocRefId = false;
				if(runningOnIbm) {
					docSpecResult.put("Esito", "1");
					return docSpecResult;
				}
			}

			dataset.setDocTypeIndic(docTypeIndic);
			// With all three flags true, Esito is "0". A single failed check anywhere above gives
			// "1", even though the remaining checks still ran and were written.
			if(controlliCorrDocRefId && controlliDocRefId && controlliCorrMessageRefID) {
				docSpecResult.put("Esito", "0");
			} else {
				docSpecResult.put("Esito", "1");
			}
			// These entries are added only on a full run, since early returns under runningOnIbm
			// carry only Esito; absent corr values may be stored as null here.
			docSpecResult.put("DocRefId", docRefId);
			docSpecResult.put("DocTypeIndic", docTypeIndic);
			docSpecResult.put("CorrDocRefId", corrDocRefId);
			docSpecResult.put("CorrMessageRefId", corrMessageRefId);

			return docSpecResult;
		} catch (Exception e) {
			// Any exception, including WriterException from the writer or a runtime exception from
			// null input, is logged and rethrown unchanged.
			log.error("Errore in eseguiControlloDocSpec");
			log.error(e);
			throw e;
		}

	}
	
	// Metodo per controllare che corrMessageRefId sia un GIIN
		// i GIIN sono formati da 6 caratteri alfanumerici, seguiti da un punto, 5 numeri, un punto, 2 caratteri alfanumerici, un punto e di seguito il numero 380
		private static HashMap<String, String> controlloGIIN(String tag, String valueTag, Errore errore, Locator loc, Dataset dataset,
				boolean runningOnIbm, DiagnosticWriter writer, HashMap<String, String> docSpecResult, boolean isGIIN) throws WriterException{
			// length di un GIIN
			if((valueTag!=null) && (valueTag.length()>=lunghezzaTot)) { 

				// Checks run only when valueTag is non-null and at least 19 characters long, so a
				// 41-character CorrMessageRefId has its leading GIIN checked; a shorter value
				// returns docSpecResult unchanged with no record written. For
				// "ABC123.12345.XY.380" the slices are "ABC123", "12345", "XY" and "380", with
				// dots at 6, 12 and 15.
				String subStr6Alfa = valueTag.substring(0,6);
				String subStr5Num=valueTag.substring(7,12);
				String subStr2Alfa=valueTag.substring(13,15);
				String subStrFinale=valueTag.substring(16,19);
				String subStrPunto=valueTag.substring(6,7);

				// Each dot, segment and the final constant is checked separately, so one bad value
				// can write several 004 records under tag; with runningOnIbm the first failure
				// puts Esito "1" and returns.
				if(!subStrPunto.equals(".")) {
					log.info("primo \".\" errato");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}

				// The second dot must sit at index 12, between the five digits and the
				// two-character segment.
				subStrPunto=valueTag.substring(12,13);
				if(!subStrPunto.equals(".")) {
					log.info("secondo \".\" errato");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}

				// The third dot must sit at index 15, just before the three-character constant.
				subStrPunto=valueTag.substring(15,16);
				if(!subStrPunto.equals(".")) {
					log.info("terzo \".\" errato");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}

				// 	primi 6 caratteri Alfanumerici
				if(!(subStr6Alfa.length()==lunghezzaSubStr6Alfa)) {
					log.info("lunghezza substring da 6 caratteri errata");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}
				// Each of the first six characters must pass Character.isLetterOrDigit, one 004
				// record per bad character.
				for (int i=0; i<subStr6Alfa.length();i++) {
					if(!(Character.isLetterOrDigit((subStr6Alfa.charAt(i))))) {
						log.info("controllo sui caratteri alfanumerici errato");
						errore.setErrorCode("004");
						errore.setTag(tag);
						errore.setBloccoPadre("DocSpecType");
						log.info(tag);
						log.info("DocSpecType");
						if(loc!=null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(valueTag);
						writer.writeScartoRecord(errore, dataset);
						isGIIN = false;
						if(runningOnIbm) {
							docSpecResult.put("Esito", "1");
							return docSpecResult;
						}
					}
				}

				//caratteri 7-11 numerici
				if(!(subStr5Num.length()==lunghezzaSubStr5Num)) {
					log.info("lunghezza substring da 5 caratteri errata");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}
				// Characters 7-11 must all be digits; for example "12A45" writes one record.
				for (int i=0; i<subStr5Num.length();i++) {
					if(!(Character.isDigit((subStr5Num.charAt(i))))) {
						log.info("controllo sui caratteri numerici errato");
						errore.setErrorCode("004");
						errore.setTag(tag);
						errore.setBloccoPadre("DocSpecType");
						log.info(tag);
						log.info("DocSpecType");
						if(loc!=null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(valueTag);
						writer.writeScartoRecord(errore, dataset);
						isGIIN = false;
						if(runningOnIbm) {
							docSpecResult.put("Esito", "1");
							return docSpecResult;
						}
					}
				}

				// caratteri alfanumerici dalla posizion 14 alla 15
				if(!(subStr2Alfa.length()==lunghezzaSubStr2Alfa)) {
					log.info("lunghezza substring da 2 caratteri alfanumerici errata");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}
				// Characters 13-14 must be letters or digits.
				for (int i=0; i<subStr2Alfa.length();i++) {
					if(!(Character.isLetterOrDigit((subStr2Alfa.charAt(i))))) {
						log.info("controllo sui caratteri alfanumerici errato");
						errore.setErrorCode("004");
						errore.setTag(tag);
						errore.setBloccoPadre("DocSpecType");
						log.info(tag);
						log.info("DocSpecType");
						if(loc!=null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(valueTag);
						writer.writeScartoRecord(errore, dataset);
						isGIIN = false;
						if(runningOnIbm) {
							docSpecResult.put("Esito", "1");
							return docSpecResult;
						}
					}
				}

				// finale deve essere costante e corrispondere al numero 380
				if(!subStrFinale.equals("380")) {
					// The last three characters are compared as an exact string with "380", so a
					// value like "038" fails.
					log.info("numero fisso errato");
					errore.setErrorCode("004");
					errore.setTag(tag);
					errore.setBloccoPadre("DocSpecType");
					log.info(tag);
					log.info("DocSpecType");
					if(loc!=null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					errore.setValoreErrato(valueTag);
					writer.writeScartoRecord(errore, dataset);
					isGIIN = false;
					if(runningOnIbm) {
						docSpecResult.put("Esito", "1");
						return docSpecResult;
					}
				}

			}
			// Without runningOnIbm the map is returned as received; failures show only as written
			// records and in isGIIN, which is a local parameter.
			return docSpecResult;	
		}

}
