/*
 * Validates the ReportingGroup part of a parsed FATCA message, with one static entry point per
 * block kind: PoolReport, AccountReport, Intermediary and Sponsor, plus two private helpers for
 * optional person-name parts and birth details. Each entry point walks the ReportingGroup list of
 * the first FATCA element. Each failed rule writes a reject record through
 * DiagnosticWriter.writeScartoRecord, using one Errore object per call that is filled with an
 * error code, tag, parent block and, when a SAX Locator exists, the line and column. When
 * runningOnIbm is true the first failure ends the method: the block's result map in the Dataset is
 * replaced by one holding only esito ["1"]. Otherwise checking goes on and the failures are folded
 * into a final esito. The three Dataset-returning methods pass each block's DocSpec to
 * ControllerDocSpec and store the DocRefId, CorrMessageRefId, CorrDocRefId and DocTypeIndic values
 * it returns in the Dataset, one entry per block, while PoolReport yields an int.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.util.CheckCharSpec;
import it.zallavo.entrate.fatca.util.CodiceFiscale;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oecd.ties.fatca.v1.DocSpecType;
import oecd.ties.fatca.v1.FATCAOECD;
import oecd.ties.isofatcatypes.v1.CountryCodeType;
import oecd.ties.stffatcatypes.v1.MessageSpecType;
import oecd.ties.stffatcatypes.v1.NameOrganisationType;
import oecd.ties.stffatcatypes.v1.NamePersonType;
import oecd.ties.stffatcatypes.v1.PersonPartyType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

/**
 * Holds no per-call state: every method is static and gets the parsed FATCAOECD tree, the writer,
 * the Dataset and the runningOnIbm switch from its caller. The only class-level members are the
 * logger and the Sponsor TIN length constants.
 */
public class ControllerReportingGroup {

	/**
	 * Messages are logged under the ControllerFATCA logger category, so logging configuration for
	 * that class governs this output.
	 */
	private static Logger log = Logger.getLogger(ControllerFATCA.class);
	/**
	 * Expected shapes of the two Sponsor TINs. The first must be 11 characters long. The second
	 * must be 19 characters long, laid out as 6 alphanumerics, a dot, 5 digits, a dot, 2
	 * alphanumerics, a dot and a 3-character tail.
	 */
	private static int lunghezzaTotPrimoTin = 11, lunghezzaSubStr6Alfa = 6, lunghezzaSubStr5Num = 5, lunghezzaSubStr2Alfa = 2, lunghezzaTotSecondoTin = 19;

	//ReportingGroup - PoolReport
	public static int eseguiControlloReportingGroupPoolReport (FATCAOECD fatcaOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws WriterException, Exception {
		// Returns 1 if at least one ReportingGroup contains a PoolReport block, else 0. Any
		// PoolReport is rejected with code 008, tag PoolReport and parent ReportingGroup. The
		// Dataset is only passed to the writer, not modified here.
		try {

			Locator loc = null;
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			int esito = 0;
			// Only the first FATCA element is examined. An empty ReportingGroup list skips the
			// loop, and the method returns 0.
			int reportingGroupSize = fatcaOECD.getFATCA().get(0).getReportingGroup().size();
			for (int i = 0; i < reportingGroupSize; i++) {
				if (!(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getPoolReport().isEmpty())) {

					// The error position is taken from the group's first PoolReport, even when the
					// group holds several.
					loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getPoolReport().get(0).locator;

					log.info("Blocco PoolReport presente");

					errore.setErrorCode("008");
					errore.setTag("PoolReport");
					errore.setBloccoPadre("ReportingGroup");
					log.info("PoolReport");
					log.info("ReportingGroup");
					// Line and column are set only when the parsed element carries a locator.
					// Without one, this check leaves those fields of errore untouched.
					if (loc != null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					// Off IBM, one record is written for each offending group, and esito stays 1
					// once any group has failed.
					writer.writeScartoRecord(errore, dataset);
					esito = 1;

					// On the IBM path the method stops at the first offending group, so later
					// groups are not reported.
					if (runningOnIbm) {
						return esito;
					}
				}
			}
			return esito;
		} catch (Exception e) {
			// Any exception, including a WriterException from the writer, is logged and rethrown
			// unchanged, so the caller still sees the original type.
			log.error("Errore in eseguiControlloReportingGroupPoolReport");
			log.error(e);
			throw e;
		}
	}
	/**
	 * Validates every AccountReport in every ReportingGroup. Per report it checks the account
	 * number, the holder (Individual or non-Individual), the DocSpec, SubstantialOwners,
	 * AccountBalance and Payments. It then stores the folded esito and the DocSpec lists in the
	 * Dataset's AccountReport result map. The annotation silences the unchecked casts of JAXB
	 * lists to ArrayList further down.
	 */
	@SuppressWarnings("unchecked")
	//ReportingGroup - AccountReport
	public static Dataset eseguiControlloReportingGroupAccountReport (FATCAOECD fatcaOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws WriterException, Exception {
		try {
			Locator loc = null;
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);

			String  tipoBlocco = "AR";
			// controlliReportingGroupAccount starts true. Each failed rule here sets it to false,
			// and after each CheckCharSpec or helper call it is replaced by
			// dataset.isControlloEsito(). esisteAccountReport records whether any group had an
			// AccountReport, which picks the branch used when folding the final esito.
			boolean controlliReportingGroupAccount = true, esisteAccountReport = false;
			// The DocTypeIndic of ReportingFI decides, further down, whether a group without any
			// AccountReport counts as an error.
			String docTypeIndic = fatcaOECD.getFATCA().get(0).getReportingFI().getDocSpec().getDocTypeIndic().value();

			//MessageSpec
			MessageSpecType mSpec = fatcaOECD.getMessageSpec();
			// The reporting year drives the year-dependent rules. From 2017 on, holder and
			// SubstantialOwner TINs are mandatory and their first TIN must have no issuedBy. For
			// 2014, any Payment block is rejected.
			int annoReportingPeriod = mSpec.getReportingPeriod().getYear();

			int reportingGroupSize = fatcaOECD.getFATCA().get(0).getReportingGroup().size();

			// These five lists are filled in parallel, one entry per AccountReport whose DocSpec
			// was checked, so index i of each list refers to the same report. Example: two groups
			// with 2 and 1 reports give lists of length 3.
			ArrayList<String> corrMessageRefIDValues = new ArrayList<String>();
			ArrayList<String> corrDocRefIDValues = new ArrayList<String>();
			ArrayList<String> docTypeIndicValues = new ArrayList<String>();
			ArrayList<String> docRefIDValues = new ArrayList<String>();
			ArrayList<String> esitoAccountReportDocSpecValues = new ArrayList<String>();
			// Holds the map returned by ControllerDocSpec for the report being processed and is
			// reassigned for each report.
			HashMap<String, String> accountReportDocSpec = new HashMap<String, String>();

			for (int indic = 0; indic < reportingGroupSize; indic++) {

				// Reset for each group to the FATCA element's locator. It is the position reported
				// by the absent-AccountReport error, since in that case no AccountReport exists to
				// point at.
				loc = fatcaOECD.getFATCA().get(0).locator;

				//AccountReport
				if (!(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().isEmpty())) {

					esisteAccountReport = true;
					// Declared per group. It stays empty on the Individual path and gets the
					// AcctHolderType value only on the non-Individual path, so the
					// missing-SubstantialOwner rule (FATCA102 only) can fire only for
					// non-Individual holders.
					String accountHolderType = "";
					int accountReportSize = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().size();
					for (int indicAR = 0; indicAR < accountReportSize; indicAR++) {

						//Controllo AccountNumber
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountNumber() != null && !fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountNumber().equals("")) {
							// From here, errors about this report use the AccountReport's own
							// position until a later step moves loc.
							loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).locator;
							String accountNumber = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountNumber();

							//Controlli Caratteri Speciali
							dataset = CheckCharSpec.controlloTag("accountNumber", "AccountReport", accountNumber, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
							controlliReportingGroupAccount = dataset.isControlloEsito(); 

							// IBM short-circuit, repeated after every check in this method. The
							// AccountReport result map is cleared and replaced by a new one
							// holding only esito ["1"], which discards the DocSpec lists gathered
							// so far, and the method returns at once.
							if (runningOnIbm && controlliReportingGroupAccount == false) {
								dataset.getAccountReportDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setAccountReportDocSpecResult(hashMap);
								return dataset;
							}
						}

						//AccountHolder
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual() != null) {

							//Controlli TIN
							accountHolderType = "";
							// Errors raised in the Individual branch are located at the Individual
							// element.
							loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().locator;
							//Controllo TIN individual nullo
							if (annoReportingPeriod >= 2017) {
								if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().isEmpty() == false) {
									String primoIssuedFromIndividualTin = "";

									//Controllo issuedBy del TIN
									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().get(0).getIssuedBy() != null) {
										primoIssuedFromIndividualTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().get(0).getIssuedBy().value();
										if (primoIssuedFromIndividualTin.isEmpty() == false) {
											log.info("il campo issuedBy relativo al TIN del blocco Individual non è vuoto");

											errore.setErrorCode("004");
											errore.setTag("issuedBy");
											errore.setBloccoPadre("AccountHolder");
											log.info("issuedBy");
											log.info("AccountHolder");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(primoIssuedFromIndividualTin);
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}
									}
								} else {
									// The Individual has no TIN for a 2017+ year, so code 003 is
									// reported on tag TIN under AccountHolder.
									log.info("TIN del blocco Individual assente per anni maggiori o uguali a 2017");
									errore.setErrorCode("003");
									errore.setTag("TIN");
									errore.setBloccoPadre("AccountHolder");
									log.info("TIN");
									log.info("AccountHolder");
									if (loc != null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									writer.writeScartoRecord(errore, dataset);
									controlliReportingGroupAccount = false;

									if (runningOnIbm) {
										dataset.getAccountReportDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setAccountReportDocSpecResult(hashMap);
										return dataset;
									}
								}
							}
							// This loop runs for every reporting year. TINs from index 1 onward
							// are checked only when issuedBy is IT, ignoring case, and must then
							// pass CodiceFiscale.isCF, otherwise code 006. Example: TINs [X, Y
							// issued by IT, Z issued by US] gives a check of Y only.
							int individualTinSize = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().size();
							if (individualTinSize > 1) {

								for (int i = 1; i < individualTinSize; i++) {

									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().get(i).getIssuedBy() != null) {
										String issuedFromIndividualTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().get(i).getIssuedBy().value();
										if (issuedFromIndividualTin.isEmpty() == false && issuedFromIndividualTin.equalsIgnoreCase("IT")) {
											String valueIndividualTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getTIN().get(i).getValue();

											//Controllo CodiceFiscale formalmente errato nel TIN individual 
											if (CodiceFiscale.isCF(valueIndividualTin) == false) {
												log.info("il codice fiscale TIN del blocco Individual è formalmente errato");
												errore.setErrorCode("006");
												errore.setTag("TIN");
												errore.setBloccoPadre("AccountHolder");
												log.info("TIN");
												log.info("AccountHolder");
												if (loc != null) {
													errore.setNumeroRiga(loc.getLineNumber());
													errore.setNumeroColonna(loc.getColumnNumber());
													log.info(loc.getLineNumber());
													log.info(loc.getColumnNumber());
												}
												writer.writeScartoRecord(errore, dataset);
												controlliReportingGroupAccount = false;

												if (runningOnIbm) {
													dataset.getAccountReportDocSpecResult().clear();
													ArrayList<String> listHashMap = new ArrayList<String>();
													listHashMap.add("1");
													HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
													hashMap.put("esito", listHashMap);
													dataset.setAccountReportDocSpecResult(hashMap);
													return dataset;
												}
											}
										}
									}
								}
							}

							//Controlli NameType

							ArrayList<NamePersonType> listNamePersonType = (ArrayList<NamePersonType>) fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getName();
							for (int i = 0; i < listNamePersonType.size(); i++) {
								NamePersonType namePersonType  = listNamePersonType.get(i);

								//firstName
								if (namePersonType.getFirstName() == null || namePersonType.getFirstName().getValue().equals("") == false) { 
									String firstname = namePersonType.getFirstName().getValue();

									//Controlli Caratteri Speciali
									dataset = CheckCharSpec.controlloTag("FirstName", "AccountHolder", firstname, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
									controlliReportingGroupAccount = dataset.isControlloEsito(); 

									if (runningOnIbm && controlliReportingGroupAccount == false) {
										dataset.getAccountReportDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setAccountReportDocSpecResult(hashMap);
										return dataset;
									}
								} else {
									log.info("il campo FirstName non deve essere vuoto");

									errore.setErrorCode("008");
									errore.setTag("FirstName");
									errore.setBloccoPadre("AccountHolder");
									log.info("FirstName");
									log.info("AccountHolder");
									if (loc != null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									writer.writeScartoRecord(errore, dataset);
									controlliReportingGroupAccount = false;

									if (runningOnIbm) {
										dataset.getAccountReportDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setAccountReportDocSpecResult(hashMap);
										return dataset;
									}
								}

								//lastName
								if (namePersonType.getLastName() == null || namePersonType.getLastName().getValue().equals("") == false) { 
									String lastName = namePersonType.getLastName().getValue();

									//Controlli Caratteri Speciali
									dataset = CheckCharSpec.controlloTag("LastName", "AccountHolder", lastName, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
									controlliReportingGroupAccount = dataset.isControlloEsito(); 

									if (runningOnIbm && controlliReportingGroupAccount == false) {
										dataset.getAccountReportDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setAccountReportDocSpecResult(hashMap);
										return dataset;
									}
								} else {
									log.info("il campo LastName non deve essere vuoto");

									errore.setErrorCode("008");
									errore.setTag("LastName");
									errore.setBloccoPadre("AccountHolder");
									log.info("LastName");
									log.info("AccountHolder");
									if (loc != null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									writer.writeScartoRecord(errore, dataset);
									controlliReportingGroupAccount = false;

									if (runningOnIbm) {
										dataset.getAccountReportDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setAccountReportDocSpecResult(hashMap);
										return dataset;
									}
								}

								//Controlli namePersonType
								String tagPadre = "AccountHolder";
								// The helper works on its own copy of the flag. Its outcome comes
								// back only through dataset.isControlloEsito(), so it has to be
								// read here before the IBM test.
								dataset = controllaNamePersonType(tagPadre, namePersonType, dataset, errore, loc, runningOnIbm, writer, controlliReportingGroupAccount);
								controlliReportingGroupAccount = dataset.isControlloEsito();
								// On IBM failure the helper has already cleared the result map.
								// This step then installs the esito ["1"] map before returning.
								if (runningOnIbm && controlliReportingGroupAccount == false) {
									dataset.getAccountReportDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setAccountReportDocSpecResult(hashMap);
									return dataset;
								}
							}

							//Controlli birthInfo, resCountryCode, Nationality
							PersonPartyType.BirthInfo birthInfo = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getBirthInfo();
							List<CountryCodeType> listCountryCodeType = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getResCountryCode();
							List<CountryCodeType> listCountryCodeTypeNationality = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getIndividual().getNationality();
							String tagPadre = "AccountHolder";
							dataset = controllaTagOpzionali(tagPadre, birthInfo, listCountryCodeType, listCountryCodeTypeNationality, dataset, errore, loc, runningOnIbm, writer, controlliReportingGroupAccount);
							controlliReportingGroupAccount = dataset.isControlloEsito();
							if (runningOnIbm && controlliReportingGroupAccount == false) {
								dataset.getAccountReportDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setAccountReportDocSpecResult(hashMap);
								return dataset;
							}

						} else {
							// A non-Individual holder with an Organisation takes this branch. When
							// Organisation is null too, only the AcctHolderType check below runs
							// for this report.
							if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation() != null) {

								// For 2017+ the Organisation needs a TIN. Its first TIN must have
								// no issuedBy, which fails with code 008 here instead of the 004
								// used for Individuals, and a non-empty value goes through the
								// character check.
								if (annoReportingPeriod >= 2017) {

									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().isEmpty() == false) {
										// The Organisation's position is used only on this path.
										// On the pre-2017 path, and when the TIN list is empty,
										// loc keeps the position an earlier step left.
										loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().locator;
										String primoIssuedFromOrganisationTin = "";

										//Controllo issuedBy del TIN organisation
										if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(0).getIssuedBy() != null) {
											primoIssuedFromOrganisationTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(0).getIssuedBy().value();
										}
										if (primoIssuedFromOrganisationTin.isEmpty() == false) {
											log.info("il campo issuedBy relativo al TIN del blocco Organisation non è vuoto");
											errore.setErrorCode("008");
											errore.setTag("issuedBy");
											errore.setBloccoPadre("AccountHolder");
											log.info("issuedBy");
											log.info("AccountHolder");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(primoIssuedFromOrganisationTin);
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}
										// The character check on the first Organisation TIN runs
										// even when its issuedBy was just rejected, so off IBM one
										// TIN can produce two records.
										if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(0).getValue().equals("") == false) {
											String tin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(0).getValue();

											dataset = CheckCharSpec.controlloTag("Organisation", "AccountHolder", tin, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
											controlliReportingGroupAccount = dataset.isControlloEsito(); 

											if (runningOnIbm && controlliReportingGroupAccount == false) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}
									} else {
										// The Organisation has no TIN for a 2017+ year, so code
										// 003 is reported on tag Organisation.
										log.info("TIN del blocco Organisation assente per anni maggiori o uguale a 2017");
										errore.setErrorCode("003");
										errore.setTag("Organisation");
										errore.setBloccoPadre("AccountHolder");
										log.info("Organisation");
										log.info("AccountHolder");
										if (loc != null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										writer.writeScartoRecord(errore, dataset);
										controlliReportingGroupAccount = false;

										if (runningOnIbm) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}
								}

								//Controlli TIN
								else if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().isEmpty() == false) {
									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(0).getValue().equals("") == false) {
										String tin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(0).getValue();

										dataset = CheckCharSpec.controlloTag("Organisation", "AccountHolder", tin, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
										controlliReportingGroupAccount = dataset.isControlloEsito(); 

										if (runningOnIbm && controlliReportingGroupAccount == false) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}
								}
								// As for Individuals and for any year, TINs from index 1 issued by
								// IT must pass CodiceFiscale.isCF. A failure is code 006 on tag
								// Organisation.
								int organisationTinSize = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().size();
								String issuedFromOrganisationTin = "";
								if (organisationTinSize > 1) {
									for (int i = 1; i < organisationTinSize; i++) {
										if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(i).getIssuedBy() != null) {
											issuedFromOrganisationTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(i).getIssuedBy().value();
										}
										if (issuedFromOrganisationTin.equalsIgnoreCase("IT")) {
											String valueOrganisationTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getTIN().get(i).getValue();
											//Controllo CodiceFiscale formalmente errato nel TIN organisation 
											if (CodiceFiscale.isCF(valueOrganisationTin) == false) {
												log.info("il codice fiscale TIN del blocco Organisation è formalmente errato");
												errore.setErrorCode("006");
												errore.setTag("Organisation");
												errore.setBloccoPadre("AccountHolder");
												log.info("Organisation");
												log.info("AccountHolder");
												if (loc != null) {
													errore.setNumeroRiga(loc.getLineNumber());
													errore.setNumeroColonna(loc.getColumnNumber());
													log.info(loc.getLineNumber());
													log.info(loc.getColumnNumber());
												}
												writer.writeScartoRecord(errore, dataset);
												controlliReportingGroupAccount = false;

												if (runningOnIbm) {
													dataset.getAccountReportDocSpecResult().clear();
													ArrayList<String> listHashMap = new ArrayList<String>();
													listHashMap.add("1");
													HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
													hashMap.put("esito", listHashMap);
													dataset.setAccountReportDocSpecResult(hashMap);
													return dataset;
												}
											}
										}
									}
								}

								//Controlli OrganisationType
								ArrayList<NameOrganisationType> listNameOrganisation = (ArrayList<NameOrganisationType>) fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getOrganisation().getName();
								for (int i = 0; i < listNameOrganisation.size(); i++) {
									NameOrganisationType nameOrganisationType  = listNameOrganisation.get(i);

									if (nameOrganisationType.getValue().equals("")) {
										log.info("il campo Name non deve essere vuoto");
										errore.setErrorCode("003");
										errore.setTag("Organisation");
										errore.setBloccoPadre("AccountHolder");
										log.info("Organisation");
										log.info("AccountHolder");
										if (loc != null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										writer.writeScartoRecord(errore, dataset);
										controlliReportingGroupAccount = false;

										if (runningOnIbm) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									} else {
										String name = nameOrganisationType.getValue();

										//Controlli Caratteri Speciali
										dataset = CheckCharSpec.controlloTag("Organisation", "AccountHolder", name, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
										controlliReportingGroupAccount = dataset.isControlloEsito(); 

										if (runningOnIbm && controlliReportingGroupAccount == false) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}
								}
							}

							//Controllo del campo AcctHolderType (AccountHolder non Individual)
							accountHolderType = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().getAcctHolderType().value();

							// Only FATCA102, FATCA103 and FATCA104 are accepted, compared ignoring
							// case. Any other value is rejected with code 004, and the value is
							// recorded as the wrong one.
							if (accountHolderType.equalsIgnoreCase("FATCA102") == false && accountHolderType.equalsIgnoreCase("FATCA103") == false && accountHolderType.equalsIgnoreCase("FATCA104") == false) {
								// loc moves to the AccountHolder element only when the type is
								// rejected. Otherwise it keeps the earlier position.
								loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountHolder().locator;
								log.info("valore del campo AccountHolderType errato");
								errore.setErrorCode("004");
								errore.setTag("AccountHolderType");
								errore.setBloccoPadre("AccountHolder");
								log.info("AccountHolderType");
								log.info("AccountHolder");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(accountHolderType);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupAccount = false;

								if (runningOnIbm) {
									dataset.getAccountReportDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setAccountReportDocSpecResult(hashMap);
									return dataset;
								}
							}
						}

						//DocSpec
						loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).locator;
						DocSpecType docSpec = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getDocSpec();									
						// DocSpec validation is delegated to ControllerDocSpec with block type AR.
						// It returns a map keyed Esito, DocRefId, CorrMessageRefId, CorrDocRefId
						// and DocTypeIndic, which are read below.
						accountReportDocSpec = ControllerDocSpec.eseguiControlloDocSpec(mSpec, docSpec, tipoBlocco, dataset, loc, writer, runningOnIbm, nomeFile);

						// An Esito of "1" triggers the IBM short-circuit. Off IBM the failure does
						// not clear controlliReportingGroupAccount; it is kept only as "1" in the
						// Esito list used when folding the result.
						if (accountReportDocSpec.get("Esito").equals("1")) {
							if (runningOnIbm) {
								dataset.getAccountReportDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setAccountReportDocSpecResult(hashMap);
								return dataset;
							}
						}
						// The values are appended even when Esito is "1", so the five lists always
						// grow together, one entry per report.
						docRefIDValues.add(accountReportDocSpec.get("DocRefId"));
						corrMessageRefIDValues.add(accountReportDocSpec.get("CorrMessageRefId"));
						corrDocRefIDValues.add(accountReportDocSpec.get("CorrDocRefId"));
						docTypeIndicValues.add(accountReportDocSpec.get("DocTypeIndic"));
						esitoAccountReportDocSpecValues.add(accountReportDocSpec.get("Esito"));

						//SubstantialOwner
						int substantialOwnerSize = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().size();

						// loc is reset to the AccountReport, so that the missing-SubstantialOwner
						// error points at the report itself.
						loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).locator;
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().isEmpty() == false) {
							// Each SubstantialOwner gets its own position and the same TIN, name
							// and birth rules as an Individual holder, with SubstantialOwner as
							// the parent tag. Only the codes differ: issuedBy on the first TIN is
							// 008, and empty names are 003.
							for (int indicSO = 0; indicSO < substantialOwnerSize; indicSO++) {
								loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).locator;

								//Controlli TIN
								//Controllo TIN nullo
								if(annoReportingPeriod >= 2017) {
									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().isEmpty() == false){

										String issuedByTin = "";

										//Controllo issuedBy
										if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(0).getIssuedBy() != null) {
											issuedByTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(0).getIssuedBy().value();
										}
										if (issuedByTin.isEmpty() == false) {
											log.info("il campo issuedBy del TIN non è vuoto");
											errore.setErrorCode("008");
											errore.setTag("issuedBy");
											errore.setBloccoPadre("SubstantialOwner");
											log.info("issuedBy");
											log.info("SubstantialOwner");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(issuedByTin);
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}

										String tin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(0).getValue();

										dataset = CheckCharSpec.controlloTag("TIN", "SubstantialOwner", tin, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
										controlliReportingGroupAccount = dataset.isControlloEsito(); 

										if (runningOnIbm && controlliReportingGroupAccount == false) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									} else {
										log.info("TIN  assente");
										errore.setErrorCode("003");
										errore.setTag("TIN");
										errore.setBloccoPadre("SubstantialOwner");
										log.info("TIN");
										log.info("SubstantialOwner");
										if (loc != null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										writer.writeScartoRecord(errore, dataset);
										controlliReportingGroupAccount = false;

										if (runningOnIbm) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}
								} else if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().isEmpty() == false) {
									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(0).getValue().equals("") == false) {

										String tin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(0).getValue();

										dataset = CheckCharSpec.controlloTag("TIN", "SubstantialOwner", tin, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
										controlliReportingGroupAccount = dataset.isControlloEsito(); 

										if (runningOnIbm && controlliReportingGroupAccount == false) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}
								}
								// In any year, TINs from index 1 issued by IT must pass
								// CodiceFiscale.isCF. A failure is code 006, and the TIN value is
								// recorded as the wrong value.
								int tinSize =  fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().size();
								String issuedBy = "";
								if (tinSize > 1) {
									for (int i = 1; i < tinSize; i++) {

										if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(i).getIssuedBy() != null) {
											issuedBy = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(i).getIssuedBy().value();
										}
										if (issuedBy.equalsIgnoreCase("IT")) {
											String valueTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getTIN().get(i).getValue();

											//Controllo CodiceFiscale formalmente errato nel TIN 
											if (CodiceFiscale.isCF(valueTin) == false) {
												log.info("il codice fiscale TIN del blocco SubstantialOwner è formalmente errato");
												errore.setErrorCode("006");
												errore.setTag("TIN");
												errore.setBloccoPadre("SubstantialOwner");
												log.info("TIN");
												log.info("SubstantialOwner");
												if (loc != null) {
													errore.setNumeroRiga(loc.getLineNumber());
													errore.setNumeroColonna(loc.getColumnNumber());
													log.info(loc.getLineNumber());
													log.info(loc.getColumnNumber());
												}
												errore.setValoreErrato(valueTin);
												writer.writeScartoRecord(errore, dataset);
												controlliReportingGroupAccount = false;

												if (runningOnIbm) {
													dataset.getAccountReportDocSpecResult().clear();
													ArrayList<String> listHashMap = new ArrayList<String>();
													listHashMap.add("1");
													HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
													hashMap.put("esito", listHashMap);
													dataset.setAccountReportDocSpecResult(hashMap);
													return dataset;
												}
											}
										}
									}
								}

								//Controlli NameType

								ArrayList<NamePersonType> listNamePersonType = (ArrayList<NamePersonType>) fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getName();
								for (int i = 0; i < listNamePersonType.size(); i++) {
									NamePersonType namePersonType  = listNamePersonType.get(i);

									//firstName
									if (namePersonType.getFirstName() == null || namePersonType.getFirstName().getValue().equals("") == false) {
										String name = namePersonType.getFirstName().getValue();

										//Controlli Caratteri Speciali
										dataset = CheckCharSpec.controlloTag("firstName", "SubstantialOwner", name, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
										controlliReportingGroupAccount = dataset.isControlloEsito(); 

										if (runningOnIbm && controlliReportingGroupAccount == false) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									} else {
										log.info("il campo FirstName non deve essere vuoto");
										errore.setErrorCode("003");
										errore.setTag("firstName");
										errore.setBloccoPadre("SubstantialOwner");
										log.info("firstName");
										log.info("SubstantialOwner");
										if (loc != null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										writer.writeScartoRecord(errore, dataset);
										controlliReportingGroupAccount = false;

										if (runningOnIbm) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}

									//lastName
									if (namePersonType.getLastName() == null || namePersonType.getLastName().getValue().equals("") == false) {
										String lastname = namePersonType.getLastName().getValue();

										//Controlli Caratteri Speciali
										dataset = CheckCharSpec.controlloTag("lastName", "SubstantialOwner", lastname, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
										controlliReportingGroupAccount = dataset.isControlloEsito(); 

										if (runningOnIbm && controlliReportingGroupAccount == false) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									} else {
										log.info("il campo LastName non deve essere vuoto");
										errore.setErrorCode("003");
										errore.setTag("lastName");
										errore.setBloccoPadre("SubstantialOwner");
										log.info("lastName");
										log.info("SubstantialOwner");
										if (loc != null) {
											errore.setNumeroRiga(loc.getLineNumber());
											errore.setNumeroColonna(loc.getColumnNumber());
											log.info(loc.getLineNumber());
											log.info(loc.getColumnNumber());
										}
										writer.writeScartoRecord(errore, dataset);
										controlliReportingGroupAccount = false;

										if (runningOnIbm) {
											dataset.getAccountReportDocSpecResult().clear();
											ArrayList<String> listHashMap = new ArrayList<String>();
											listHashMap.add("1");
											HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
											hashMap.put("esito", listHashMap);
											dataset.setAccountReportDocSpecResult(hashMap);
											return dataset;
										}
									}

									//Controlli namePersonType
									String tagPadre = "SubstantialOwner";
									// Same helper as for AccountHolder, with SubstantialOwner as
									// the parent tag. The outcome is read back from the Dataset
									// before the IBM test.
									dataset = controllaNamePersonType(tagPadre, namePersonType, dataset, errore, loc, runningOnIbm, writer, controlliReportingGroupAccount);
									controlliReportingGroupAccount = dataset.isControlloEsito();
									if (runningOnIbm && controlliReportingGroupAccount == false) {
										dataset.getAccountReportDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setAccountReportDocSpecResult(hashMap);
										return dataset;
									}
								}

								//Controlli birthInfo, resCountryCode, Nationality
								PersonPartyType.BirthInfo birthInfo = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getBirthInfo();
								List<CountryCodeType> listCountryCodeType = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getResCountryCode();
								List<CountryCodeType> listCountryCodeTypeNationality = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getSubstantialOwner().get(indicSO).getNationality();
								String tagPadre = "SubstantialOwner";
								// Birth details of the SubstantialOwner are checked with the same
								// helper and the SubstantialOwner's position.
								dataset = controllaTagOpzionali(tagPadre, birthInfo, listCountryCodeType, listCountryCodeTypeNationality, dataset, errore, loc, runningOnIbm, writer, controlliReportingGroupAccount);
								controlliReportingGroupAccount = dataset.isControlloEsito();
								if (runningOnIbm && controlliReportingGroupAccount == false) {
									dataset.getAccountReportDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setAccountReportDocSpecResult(hashMap);
									return dataset;
								}
							}
						} else if (accountHolderType != null && accountHolderType.equals("") == false && accountHolderType.equalsIgnoreCase("FATCA102")) {
							log.info("blocco SubstantialOwner assente");
							errore.setErrorCode("003");
							errore.setTag("SubstantialOwner");
							errore.setBloccoPadre("AccountReport");
							log.info("SubstantialOwner");
							log.info("AccountReport");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupAccount = false;

							if (runningOnIbm) {
								dataset.getAccountReportDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setAccountReportDocSpecResult(hashMap);
								return dataset;
							}
						}

						//AccountBalance
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountBalance().getValue().doubleValue() < 0) {

							// loc is moved back to the AccountReport, because the SubstantialOwner
							// loop may have left it on the last owner.
							loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).locator;

							log.info("Valori per AccountBalance minori a 0");
							errore.setErrorCode("004");
							errore.setTag("AccountBalance");
							errore.setBloccoPadre("AccountReport");
							log.info("AccountBalance");
							log.info("AccountReport");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							errore.setValoreErrato(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getAccountBalance().getValue().toString());
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupAccount = false;

							if (runningOnIbm) {
								dataset.getAccountReportDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setAccountReportDocSpecResult(hashMap);
								return dataset;
							}
						}

						//Payment
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment() != null) {

							// An empty Payment list falls through both branches below without any
							// check.
							int sizePayment = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().size();

							// For reporting year 2014, any Payment block is rejected with code
							// 008. loc is whatever earlier steps left: usually the AccountReport
							// or the report's last SubstantialOwner.
							if(annoReportingPeriod == 2014 && sizePayment != 0) {
								log.info("Blocco Payment presente: il blocco Payment non deve essere presente per il 2014");

								errore.setErrorCode("008");
								errore.setTag("Payment");
								errore.setBloccoPadre("AccountReport");
								log.info("Payment");
								log.info("AccountReport");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupAccount = false;

								if (runningOnIbm) {
									dataset.getAccountReportDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setAccountReportDocSpecResult(hashMap);
									return dataset;
								}
							} else if(annoReportingPeriod != 2014 && sizePayment != 0) {
								// For other years, each Payment with a PaymentAmnt is checked.
								// Payments without an amount are skipped entirely.
								for (int indicP = 0; indicP < sizePayment; indicP++) {

									if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getPaymentAmnt() != null) {
										// The payment Type must be present and non-empty,
										// otherwise code 003 on tag Payment.
										if(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getType() == null || fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getType().value().equals("")) {
											log.info("Valore Type nullo");
											errore.setErrorCode("003");
											errore.setTag("Payment");
											errore.setBloccoPadre("AccountReport");
											log.info("Payment");
											log.info("AccountReport");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}
										if (Integer.getInteger(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getType().value()) != null) {
											log.info("Valore Type numerico errato");
											errore.setErrorCode("004");
											errore.setTag("Payment");
											errore.setBloccoPadre("AccountReport");
											log.info("Payment");
											log.info("AccountReport");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getType().value());
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}
										// The amount is compared as the text of its value, so the
										// number of decimal digits kept in that text decides the
										// next check.
										String paymentAmnt = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getPaymentAmnt().getValue().toString();

										// The amount text must contain a dot followed by exactly
										// two characters. Example: 100.50 gives .50, length 3, and
										// passes; 100.5 gives .5 and 100 has no dot, so both are
										// rejected with code 004.
										if (paymentAmnt.contains(".") == false || (paymentAmnt.substring(paymentAmnt.indexOf(".")) != null && paymentAmnt.substring(paymentAmnt.indexOf(".")).length() != 3)) {
											log.info("Valori per Payment non decimali");
											errore.setErrorCode("004");
											errore.setTag("Payment");
											errore.setBloccoPadre("AccountReport");
											log.info("Payment");
											log.info("AccountReport");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getPaymentAmnt().getValue().toString());
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}

										// A negative payment amount is rejected with code 004,
										// independently of the decimal-format check above. An
										// amount such as -1.5 therefore gets two records off IBM.
										if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getPaymentAmnt().getValue().doubleValue() < 0) {
											log.info("Valori per Payment minori a 0");
											errore.setErrorCode("004");
											errore.setTag("Payment");
											errore.setBloccoPadre("AccountReport");
											log.info("Payment");
											log.info("AccountReport");
											if (loc != null) {
												errore.setNumeroRiga(loc.getLineNumber());
												errore.setNumeroColonna(loc.getColumnNumber());
												log.info(loc.getLineNumber());
												log.info(loc.getColumnNumber());
											}
											errore.setValoreErrato(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getAccountReport().get(indicAR).getPayment().get(indicP).getPaymentAmnt().getValue().toString());
											writer.writeScartoRecord(errore, dataset);
											controlliReportingGroupAccount = false;

											if (runningOnIbm) {
												dataset.getAccountReportDocSpecResult().clear();
												ArrayList<String> listHashMap = new ArrayList<String>();
												listHashMap.add("1");
												HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
												hashMap.put("esito", listHashMap);
												dataset.setAccountReportDocSpecResult(hashMap);
												return dataset;
											}
										}
									}
								}
							}
						}
					}
					//AccountReport non presente
				} else if (docTypeIndic.equalsIgnoreCase("FATCA1") || docTypeIndic.equalsIgnoreCase("FATCA11")) {
					log.info("Blocco AccountReport assente");
					errore.setErrorCode("003");
					errore.setTag("AccountReport");
					errore.setBloccoPadre("ReportingGroup");
					log.info("AccountReport");
					log.info("ReportingGroup");
					if (loc != null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					writer.writeScartoRecord(errore, dataset);
					controlliReportingGroupAccount = false;

					if (runningOnIbm) {
						dataset.getAccountReportDocSpecResult().clear();
						ArrayList<String> listHashMap = new ArrayList<String>();
						listHashMap.add("1");
						HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
						hashMap.put("esito", listHashMap);
						dataset.setAccountReportDocSpecResult(hashMap);
						return dataset;
					}
				}
			}
			// Folding step, reached only when no IBM short-circuit returned early.
			HashMap<String, ArrayList<String>> accountReportDocSpecResult = new HashMap<String, ArrayList<String>>();
			ArrayList<String> esitoAccountReport = new ArrayList<String>();

			// With AccountReports present and no failed rule, esito is the list of per-report
			// DocSpec Esito values, for example ["0", "1", "0"]. When any rule failed it is just
			// ["1"]. If the flag is true but the list holds neither "0" nor "1", no esito key is
			// set.
			if (esisteAccountReport) {
				if (esitoAccountReportDocSpecValues.contains("0") && controlliReportingGroupAccount == true) {
					accountReportDocSpecResult.put("esito", esitoAccountReportDocSpecValues);
				} else if (esitoAccountReportDocSpecValues.contains("1") && controlliReportingGroupAccount == true) {
					accountReportDocSpecResult.put("esito", esitoAccountReportDocSpecValues);
				}

				esitoAccountReport.add("1");

				if (controlliReportingGroupAccount == false) {
					accountReportDocSpecResult.put("esito", esitoAccountReport);
				}
			} else {
				// Without any AccountReport, esito is ["1"] if a rule cleared the flag (such as
				// the absent-AccountReport rule off IBM), else ["0"].
				if (controlliReportingGroupAccount == false) {
					esitoAccountReport.add("1");
					accountReportDocSpecResult.put("esito", esitoAccountReport);
				} else {
					esitoAccountReport.add("0");
					accountReportDocSpecResult.put("esito", esitoAccountReport);
				}
			}
			// The DocSpec lists are stored whatever the outcome. setAccountReportDocSpecResult
			// installs this new map in the Dataset in place of the one set earlier.
			accountReportDocSpecResult.put("DocRefId", docRefIDValues);
			accountReportDocSpecResult.put("CorrMessageRefId", corrMessageRefIDValues);
			accountReportDocSpecResult.put("CorrDocRefId", corrDocRefIDValues);
			accountReportDocSpecResult.put("DocTypeIndic", docTypeIndicValues);
			dataset.setAccountReportDocSpecResult(accountReportDocSpecResult);
			return dataset;
		} catch (Exception e) {
			log.error("Errore in eseguiControlloReportingGroupAccountReport");
			log.error(e);
			throw e;
		}
	}

	//ReportingGroup - Intermediary
	public static Dataset eseguiControlloReportingGroupIntermediary (FATCAOECD fatcaOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws WriterException, Exception {
		// Validates the Intermediary of each ReportingGroup: its DocSpec through ControllerDocSpec
		// with type IN, its TIN count, issuedBy and value, and its names. After the loop it checks
		// that no two single-TIN Intermediaries share a TIN and how many groups have an
		// Intermediary. The outcome goes into the Dataset's Intermediary result map.
		try {
			Locator loc = null;
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);

			String tipoBlocco = "IN";
			// The flag starts true and is cleared by any failed rule or by a CheckCharSpec
			// outcome. esisteIntermediary picks the folding branch at the end.
			boolean controlliReportingGroupIntermediary = true, esisteIntermediary = false;
			//MessageSpec
			MessageSpecType mSpec = fatcaOECD.getMessageSpec();

			int sizeReportingGroup = fatcaOECD.getFATCA().get(0).getReportingGroup().size();
			// Counts the groups that have an Intermediary. It is compared with the group count
			// after the loop.
			int numOccorrenzeIntermediary = 0;

			ArrayList<String> corrMessageRefIDValues = new ArrayList<String>();
			ArrayList<String> corrDocRefIDValues = new ArrayList<String>();
			ArrayList<String> docRefIDValues = new ArrayList<String>();
			ArrayList<String> docTypeIndicValues = new ArrayList<String>();
			ArrayList<String> esitoIntermediaryDocSpecValues = new ArrayList<String>();
			HashMap<String, String> intermediaryDocSpec = new HashMap<String, String>();
			// Collects the TIN of each Intermediary that has exactly one, for the duplicate check
			// after the loop.
			ArrayList<String> listaTIN = new ArrayList<String>();
			for (int i = 0; i < sizeReportingGroup; i++) {
				if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary() != null) {
					esisteIntermediary = true;
					numOccorrenzeIntermediary = numOccorrenzeIntermediary + 1;

					DocSpecType docSpec = fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getDocSpec();									
					// Every Intermediary error in this loop is located at the Intermediary
					// element, including the name errors.
					loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().locator;
					intermediaryDocSpec = ControllerDocSpec.eseguiControlloDocSpec(mSpec, docSpec, tipoBlocco, dataset, loc, writer, runningOnIbm, nomeFile);

					// On IBM, a failed DocSpec ends the method with esito ["1"] in the
					// Intermediary result map. Off IBM the Esito is only recorded in the list.
					if (intermediaryDocSpec.get("Esito").equals("1")) {
						if (runningOnIbm) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setIntermediaryDocSpecResult(hashMap);
							return dataset;
						}
					}
					// Appended even on failure, so all five lists keep one entry per Intermediary.
					docRefIDValues.add(intermediaryDocSpec.get("DocRefId"));
					docTypeIndicValues.add(intermediaryDocSpec.get("DocTypeIndic"));
					corrMessageRefIDValues.add(intermediaryDocSpec.get("CorrMessageRefId"));
					corrDocRefIDValues.add(intermediaryDocSpec.get("CorrDocRefId"));
					esitoIntermediaryDocSpecValues.add(intermediaryDocSpec.get("Esito"));

					// An Intermediary with an empty TIN list is rejected with code 003 on tag TIN.
					if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN()!= null && fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().size()== 0) {
						loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().locator;
						log.info("campo TIN del blocco Intermediary assente");
						errore.setErrorCode("003");
						errore.setTag("TIN");
						errore.setBloccoPadre("Intermediary");
						log.info("TIN");
						log.info("Intermediary");
						if (loc != null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						writer.writeScartoRecord(errore, dataset);
						controlliReportingGroupIntermediary = false;

						if (runningOnIbm) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setIntermediaryDocSpecResult(hashMap);
							return dataset;
						}
					} else if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN()!= null) {
						// More than one TIN is code 005. The first TIN still goes through the
						// issuedBy and character checks below, but such an Intermediary is left
						// out of the duplicate list.
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().size()> 1) {
							log.info("campo TIN del blocco Intermediary presente con molteplicità > 1");
							errore.setErrorCode("005");
							errore.setTag("TIN");
							errore.setBloccoPadre("Intermediary");
							log.info("TIN");
							log.info("Intermediary");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupIntermediary = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setIntermediaryDocSpecResult(hashMap);
								return dataset;
							}
						}
						// The first TIN may not carry issuedBy (code 008). The rejected value is
						// recorded as issuedBy's toString.
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().get(0).getIssuedBy()!=null && fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().get(0).getIssuedBy().toString().equals("") == false) {

							log.info("L'issuedBy del campo TIN del blocco Intermediary non deve essere presente");
							errore.setErrorCode("008");
							errore.setTag("issuedBy");
							errore.setBloccoPadre("Intermediary");
							log.info("issuedBy");
							log.info("Intermediary");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							errore.setValoreErrato(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().get(0).getIssuedBy().toString());
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupIntermediary = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setIntermediaryDocSpecResult(hashMap);
								return dataset;
							}
						}
						String tin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().get(0).getValue();

						// The first TIN value goes through the character check with Intermediary
						// as the parent tag.
						dataset = CheckCharSpec.controlloTag("TIN", "Intermediary", tin, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupIntermediary);
						controlliReportingGroupIntermediary = dataset.isControlloEsito(); 

						if (runningOnIbm && controlliReportingGroupIntermediary == false) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setIntermediaryDocSpecResult(hashMap);
							return dataset;
						}
					}
					// Only Intermediaries with exactly one TIN are collected, so the duplicate
					// check compares one value per group.
					if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN() != null && fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().size() == 1) {
						listaTIN.add(fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getTIN().get(0).getValue());
					}

					//Controlli Name
					ArrayList<NameOrganisationType> listNameOrganisation = (ArrayList<NameOrganisationType>) fatcaOECD.getFATCA().get(0).getReportingGroup().get(i).getIntermediary().getName();
					for (int x = 0; x < listNameOrganisation.size(); x++) {
						NameOrganisationType nameOrganisationType  = listNameOrganisation.get(x);

						if (nameOrganisationType.getValue().equals("")) {
							log.info("il campo Name non deve essere vuoto");
							errore.setErrorCode("003");
							errore.setTag("Name");
							errore.setBloccoPadre("Intermediary");
							log.info("Name");
							log.info("Intermediary");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupIntermediary = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setIntermediaryDocSpecResult(hashMap);
								return dataset;
							}
						} else {
							String name = nameOrganisationType.getValue();

							//Controlli Caratteri Speciali
							dataset = CheckCharSpec.controlloTag("Name", "Intermediary", name, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupIntermediary);
							controlliReportingGroupIntermediary = dataset.isControlloEsito(); 

							if (runningOnIbm && controlliReportingGroupIntermediary == false) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setIntermediaryDocSpecResult(hashMap);
								return dataset;
							}
						}
					}
				}
			}

			//Controllo TIN duplicati tra i blocchi Intermediary
			boolean stopFor = false;
			// Compares every pair of collected TINs in both orders, skipping k == j. These
			// group-level records set no line or column of their own.
			for (int k = 0; k < listaTIN.size(); k++) {
				String elementoTIN = listaTIN.get(k);
				for (int j = 0; j < listaTIN.size(); j++) {
					String altroElementoTIN = listaTIN.get(j);

					// The inner loop finishes before stopFor breaks the outer one, so records are
					// written only for the first k that has a match. Example: [A, B, A] gives one
					// record at k=0, j=2; [A, A, A] gives two records at k=0.
					if (elementoTIN.equals(altroElementoTIN) && k != j) {
						log.info("TIN uguali nei blocchi Intermediary");
						errore.setErrorCode("004");
						errore.setTag("Intermediary");
						errore.setBloccoPadre("ReportingGroup");
						log.info("Intermediary");
						log.info("ReportingGroup");
						writer.writeScartoRecord(errore, dataset);
						controlliReportingGroupIntermediary = false;

						if (runningOnIbm) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setIntermediaryDocSpecResult(hashMap);
							return dataset;
						}
						stopFor = true;
					}
				}
				if (stopFor) {
					break;
				}				
			}
			//Controllo numero occorrenze Intermediary
			if (numOccorrenzeIntermediary < sizeReportingGroup - 1) {
				log.info("molteplicità errata del blocco Intermediary");
				errore.setErrorCode("003");
				errore.setTag("Intermediary");
				errore.setBloccoPadre("ReportingGroup");
				log.info("Intermediary");
				log.info("ReportingGroup");
				writer.writeScartoRecord(errore, dataset);
				controlliReportingGroupIntermediary = false;

				if (runningOnIbm) {
					dataset.getSponsorDocSpecResult().clear();
					ArrayList<String> listHashMap = new ArrayList<String>();
					listHashMap.add("1");
					HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
					hashMap.put("esito", listHashMap);
					dataset.setIntermediaryDocSpecResult(hashMap);
					return dataset;
				}				
			}

			HashMap<String, ArrayList<String>> intermediaryDocSpecResult = new HashMap<String, ArrayList<String>>();
			ArrayList<String> esitoIntermediary = new ArrayList<String>();

			// Folding works as for AccountReport. When Intermediaries exist, esito is the
			// per-block DocSpec Esito list if no rule failed and ["1"] if one did.
			if (esisteIntermediary) {
				if (esitoIntermediaryDocSpecValues.contains("0") && controlliReportingGroupIntermediary == true) {
					intermediaryDocSpecResult.put("esito", esitoIntermediaryDocSpecValues);
				} else if (esitoIntermediaryDocSpecValues.contains("1") && controlliReportingGroupIntermediary == true) {
					intermediaryDocSpecResult.put("esito", esitoIntermediaryDocSpecValues);
				}

				esitoIntermediary.add("1");

				if (controlliReportingGroupIntermediary == false) {
					intermediaryDocSpecResult.put("esito", esitoIntermediary);
				}
			} else {
				// Without any Intermediary, esito is ["0"] regardless of the flag.
				esitoIntermediary.add("0");
				intermediaryDocSpecResult.put("esito", esitoIntermediary);
			}
			// The DocSpec lists are stored together with esito, so the caller gets one entry per
			// Intermediary in group order.
			intermediaryDocSpecResult.put("DocRefId", docRefIDValues);
			intermediaryDocSpecResult.put("CorrMessageRefId", corrMessageRefIDValues);
			intermediaryDocSpecResult.put("CorrDocRefId", corrDocRefIDValues);
			intermediaryDocSpecResult.put("DocTypeIndic", docTypeIndicValues);
			dataset.setIntermediaryDocSpecResult(intermediaryDocSpecResult);
			return dataset;
		} catch (Exception e) {
			log.error("Errore in eseguiControlloReportingGroupIntermediary");
			log.error(e);
			throw e;
		}
	}

	//ReportingGroup - Sponsor
	public static Dataset eseguiControlloReportingGroupSponsor (FATCAOECD fatcaOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws WriterException, Exception {
		// Validates the Sponsor of each ReportingGroup: its DocSpec through ControllerDocSpec with
		// type SP, exactly two TINs with fixed formats, a second TIN equal to MessageSpec
		// SendingCompanyIN, identical TINs in every group, presence in every later group, and
		// non-empty names. The outcome goes into the Dataset's Sponsor result map.
		try {
			Locator loc = null;
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);

			// primoTinIniziale and secondoTinIniziale hold the Sponsor TINs of the first
			// ReportingGroup. They are the reference that every later Sponsor must match.
			String  tipoBlocco = "SP", primoTinIniziale = "", secondoTinIniziale = "";
			boolean controlliReportingGroupSponsor = true, esisteSponsor = false;
			ArrayList<String> corrMessageRefIDValues = new ArrayList<String>();
			ArrayList<String> corrDocRefIDValues = new ArrayList<String>();
			ArrayList<String> docRefIDValues = new ArrayList<String>();
			ArrayList<String> docTypeIndicValues = new ArrayList<String>();
			ArrayList<String> esitoSponsorDocSpec = new ArrayList<String>();
			HashMap<String, String> sponsorDocSpec = new HashMap<String, String>();

			//MessageSpec
			MessageSpecType mSpec = fatcaOECD.getMessageSpec();

			//Controlli Sponsor
			int occorrenzeReportingGroup = fatcaOECD.getFATCA().get(0).getReportingGroup().size();

			for(int indic = 0; indic < occorrenzeReportingGroup; indic++) {
				if(fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor() != null) {
					esisteSponsor = true;
					// Every Sponsor error in this loop is located at the Sponsor element, except
					// the SendingCompanyIN mismatch.
					loc = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().locator;

					DocSpecType docSpec = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getDocSpec();
					sponsorDocSpec = ControllerDocSpec.eseguiControlloDocSpec(mSpec, docSpec, tipoBlocco, dataset, loc, writer, runningOnIbm, nomeFile);

					// On IBM, a failed DocSpec ends the method with esito ["1"] in the Sponsor
					// result map. Off IBM the Esito is only recorded.
					if (sponsorDocSpec.get("Esito").equals("1")) {
						if (runningOnIbm) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap =new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setSponsorDocSpecResult(hashMap);
							return dataset;
						}
					}
					docRefIDValues.add(sponsorDocSpec.get("DocRefId"));
					corrMessageRefIDValues.add(sponsorDocSpec.get("CorrMessageRefId"));
					corrDocRefIDValues.add(sponsorDocSpec.get("CorrDocRefId"));
					docTypeIndicValues.add(sponsorDocSpec.get("DocTypeIndic"));
					esitoSponsorDocSpec.add(sponsorDocSpec.get("Esito"));

					//Controlli su TIN
					if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().size() != 2) {
						log.info("molteplicità errata del campo TIN");
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().size() > 2) {
							errore.setErrorCode("008");
						}
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().size() < 2) {
							errore.setErrorCode("003");
						}
						errore.setTag("TIN");
						errore.setBloccoPadre("Sponsor");
						log.info("TIN");
						log.info("Sponsor");
						if (loc != null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						writer.writeScartoRecord(errore, dataset);
						controlliReportingGroupSponsor = false;

						if (runningOnIbm) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setSponsorDocSpecResult(hashMap);
							return dataset;
						}
					} else {
						// The reference TINs are re-read from group 0 on each pass, and the first
						// one is stored in the Dataset as the sponsor TIN.
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(0).getSponsor() != null) {
							primoTinIniziale = fatcaOECD.getFATCA().get(0).getReportingGroup().get(0).getSponsor().getTIN().get(0).getValue();
							secondoTinIniziale = fatcaOECD.getFATCA().get(0).getReportingGroup().get(0).getSponsor().getTIN().get(1).getValue();
							dataset.setTinSponsor(primoTinIniziale);
						}
						String primoTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().get(0).getValue();
						String secondoTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().get(1).getValue();

						//Primo TIN
						if (primoTin.length() != lunghezzaTotPrimoTin) {
							log.info("lunghezza campo del primo TIN errata");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("Sponsor");
							log.info("TIN");
							log.info("Sponsor");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							errore.setValoreErrato(primoTin);
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupSponsor = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}
						} else if (CodiceFiscale.isCF(primoTin) == false) {
							log.info("codice fiscale primo TIN formalmente errato");
							errore.setErrorCode("006");
							errore.setTag("TIN");
							errore.setBloccoPadre("Sponsor");
							log.info("TIN");
							log.info("Sponsor");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							errore.setValoreErrato(primoTin);
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupSponsor = false;

							if (runningOnIbm) {	
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}
						}

						//IssuedBy primo TIN
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().get(0).getIssuedBy() != null ) {
							String issuedByPrimoTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().get(0).getIssuedBy().value();
							if (issuedByPrimoTin.equalsIgnoreCase("IT") == false) {
								log.info("l'attributo issuedBy del primo campo TIN è errato");
								errore.setErrorCode("004");
								errore.setTag("issuedBy");
								errore.setBloccoPadre("Sponsor");
								log.info("issuedBy");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(issuedByPrimoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}
						}
						//IssuedBy secondo TIN
						String issuedBySecondoTin = "";
						// The second TIN may not carry issuedBy. A non-empty value is rejected
						// with code 008.
						if (fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().get(1).getIssuedBy() != null ) {
							issuedBySecondoTin = fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getTIN().get(1).getIssuedBy().value();

						}
						if (issuedBySecondoTin.isEmpty() == false){
							log.info("l'attributo issuedBy del secondo campo TIN non è vuoto");
							errore.setErrorCode("008");
							errore.setTag("issuedBy");
							errore.setBloccoPadre("Sponsor");
							log.info("issuedBy");
							log.info("Sponsor");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							errore.setValoreErrato(issuedBySecondoTin);
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupSponsor = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}
						}

						// A second TIN of exactly 19 characters is character-checked, compared
						// with SendingCompanyIN and then checked by position. Any other length
						// skips all of that and is rejected with code 004 in the else branch.
						if (secondoTin.length() == lunghezzaTotSecondoTin) {

							//Controllo CaratteriSpeciali nel secondo TIN
							dataset = CheckCharSpec.controlloTag("TIN", "Sponsor", secondoTin, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupSponsor);
							controlliReportingGroupSponsor = dataset.isControlloEsito(); 

							if (runningOnIbm && controlliReportingGroupSponsor == false) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}

							//Controlli secondo TIN con il SendingCompanyIN
							String sendingCompanyIN = mSpec.getSendingCompanyIN();
							Locator locMessage = mSpec.locator;
							if (secondoTin.equals(sendingCompanyIN) == false) {
								log.info("GIIN presente nel secondo campo TIN diverso da quello del campo SendingCompanyIN");
								errore.setErrorCode("007");
								errore.setTag("SendingCompanyIN");
								errore.setBloccoPadre("MessageSpec");
								log.info("SendingCompanyIN");
								log.info("MessageSpec");
								if (loc != null) {
									errore.setNumeroRiga(locMessage.getLineNumber());
									errore.setNumeroColonna(locMessage.getColumnNumber());
									log.info(locMessage.getLineNumber());
									log.info(locMessage.getColumnNumber());
								}
								errore.setValoreErrato(sendingCompanyIN);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}

							//secondo TIN - suddiviso in pezzetti
							String subStr6Alfa = secondoTin.substring(0, 6);
							String subStr5Num = secondoTin.substring(7, 12);
							String subStr2Alfa = secondoTin.substring(13, 15);
							String subStrFinale = secondoTin.substring(16);

							//Controllo . del secondo TIN
							if ((secondoTin.substring(6, 7).equals(".") == false)) {
								log.info("primo \".\" errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}
							if ((secondoTin.substring(12, 13).equals(".") == false)) {
								log.info("secondo \".\" errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}
							if ((secondoTin.substring(15, 16).equals(".") == false)) {
								log.info("terzo \".\" errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}

							//Controllo lunghezza substring da 6 char del secondo TIN
							if (subStr6Alfa.length() != lunghezzaSubStr6Alfa) {
								log.info("lunghezza substring da 6 caratteri errata del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}

							//Controllo char alfanumerici della substring da 6 char del secondo TIN
							for (int i = 0; i < subStr6Alfa.length(); i++) {
								if (Character.isLetterOrDigit(subStr6Alfa.charAt(i)) == false) {
									log.info("controllo sui caratteri alfanumerici errato del secondo campo TIN");
									errore.setErrorCode("004");
									errore.setTag("TIN");
									errore.setBloccoPadre("Sponsor");
									log.info("TIN");
									log.info("Sponsor");
									if (loc != null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(secondoTin);
									writer.writeScartoRecord(errore, dataset);
									controlliReportingGroupSponsor = false;

									if (runningOnIbm) {
										dataset.getSponsorDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setSponsorDocSpecResult(hashMap);
										return dataset;
									}
								}
							}

							//Controllo lunghezza substring da 5 char del secondo TIN
							if (subStr5Num.length() != lunghezzaSubStr5Num) {
								log.info("lunghezza substring da 5 caratteri errata del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}

							//Controllo char numerici della substring da 5 char del secondo TIN 
							for (int i = 0; i < subStr5Num.length(); i++) {
								// Character.isDigit accepts any Unicode decimal digit. Off IBM,
								// each non-digit writes its own record.
								if (Character.isDigit(subStr5Num.charAt(i)) == false) {
									log.info("controllo sui caratteri numerici errato del secondo campo TIN");
									errore.setErrorCode("004");
									errore.setTag("TIN");
									errore.setBloccoPadre("Sponsor");
									log.info("TIN");
									log.info("Sponsor");
									if (loc != null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(secondoTin);
									writer.writeScartoRecord(errore, dataset);
									controlliReportingGroupSponsor = false;

									if (runningOnIbm) {
										dataset.getSponsorDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setSponsorDocSpecResult(hashMap);
										return dataset;
									}
								}
							}

							//Controllo lunghezza substring da 2 char del secondo TIN
							if (subStr2Alfa.length() != lunghezzaSubStr2Alfa) {
								log.info("lunghezza substring da 2 caratteri alfanumerici errata del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}

							//Controllo char alfanumerici della substring da 2 char del secondo TIN
							for (int i = 0; i < subStr2Alfa.length(); i++) {
								// Same Unicode letter-or-digit rule as the first slice, applied to
								// the two-character slice.
								if (Character.isLetterOrDigit(subStr2Alfa.charAt(i)) == false) {
									log.info("controllo sui caratteri alfanumerici errato del secondo campo TIN");
									errore.setErrorCode("004");
									errore.setTag("TIN");
									errore.setBloccoPadre("Sponsor");
									log.info("TIN");
									log.info("Sponsor");
									if (loc != null) {
										errore.setNumeroRiga(loc.getLineNumber());
										errore.setNumeroColonna(loc.getColumnNumber());
										log.info(loc.getLineNumber());
										log.info(loc.getColumnNumber());
									}
									errore.setValoreErrato(secondoTin);
									writer.writeScartoRecord(errore, dataset);
									controlliReportingGroupSponsor = false;

									if (runningOnIbm) {
										dataset.getSponsorDocSpecResult().clear();
										ArrayList<String> listHashMap = new ArrayList<String>();
										listHashMap.add("1");
										HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
										hashMap.put("esito", listHashMap);
										dataset.setSponsorDocSpecResult(hashMap);
										return dataset;
									}
								}
							}

							//Controllo substring finale del secondo TIN
							if ((subStrFinale.equals("380") == false)) {
								log.info("numero fisso errato del secondo campo TIN");
								errore.setErrorCode("004");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								errore.setValoreErrato(secondoTin);
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}
						} else {
							//Controllo lunghezza secondo TIN
							log.info("lunghezza campo del secondo TIN errata");
							errore.setErrorCode("004");
							errore.setTag("TIN");
							errore.setBloccoPadre("Sponsor");
							log.info("TIN");
							log.info("Sponsor");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							errore.setValoreErrato(secondoTin);
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupSponsor = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}
						}

						//Confronto TIN tra le varie ripetizioni Sponsor
						if (indic > 0) {
							if ((primoTinIniziale != null && primoTinIniziale != "" && primoTinIniziale.equalsIgnoreCase(primoTin) == false) || (secondoTinIniziale != null && secondoTinIniziale != "" && secondoTinIniziale.equalsIgnoreCase(secondoTin) == false)) {
								log.info("i campi tin degli altri sponsor ( relativi a più occorrenze ReportingGroup ) sono diversi");
								errore.setErrorCode("007");
								errore.setTag("TIN");
								errore.setBloccoPadre("Sponsor");
								log.info("TIN");
								log.info("Sponsor");
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}
								writer.writeScartoRecord(errore, dataset);
								controlliReportingGroupSponsor = false;

								if (runningOnIbm) {
									dataset.getSponsorDocSpecResult().clear();
									ArrayList<String> listHashMap = new ArrayList<String>();
									listHashMap.add("1");
									HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
									hashMap.put("esito", listHashMap);
									dataset.setSponsorDocSpecResult(hashMap);
									return dataset;
								}
							}
						}
					}
					//Controlli su NameType
					ArrayList<NameOrganisationType> listNameOrganisation = (ArrayList<NameOrganisationType>) fatcaOECD.getFATCA().get(0).getReportingGroup().get(indic).getSponsor().getName();
					for (int x = 0; x < listNameOrganisation.size(); x++) {
						NameOrganisationType nameOrganisationType  = listNameOrganisation.get(x);

						if (nameOrganisationType.getValue().equals("")) {
							log.info("il campo Name non deve essere vuoto");
							errore.setErrorCode("003");
							errore.setTag("Name");
							errore.setBloccoPadre("Sponsor");
							log.info("Name");
							log.info("Sponsor");
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}
							writer.writeScartoRecord(errore, dataset);
							controlliReportingGroupSponsor = false;

							if (runningOnIbm) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}
						} else {
							String name = nameOrganisationType.getValue();

							//Controlli Caratteri Speciali
							dataset = CheckCharSpec.controlloTag("Name", "Sponsor", name, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupSponsor);
							controlliReportingGroupSponsor = dataset.isControlloEsito();

							if (runningOnIbm && controlliReportingGroupSponsor == false) {
								dataset.getSponsorDocSpecResult().clear();
								ArrayList<String> listHashMap = new ArrayList<String>();
								listHashMap.add("1");
								HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
								hashMap.put("esito", listHashMap);
								dataset.setSponsorDocSpecResult(hashMap);
								return dataset;
							}
						}
					}
				} else {
					// A group without a Sponsor is an error (code 003) only after group 0, and
					// only once a reference first TIN has been read. That requires group 0 to have
					// a Sponsor and some earlier Sponsor to have had two TINs. The position is
					// that of the last Sponsor seen.
					if(indic>0 && !primoTinIniziale.equals("")) {
						log.info("Gli sponsor non sono ripetuti in tutti i ReportingGroup");
						errore.setErrorCode("003");
						errore.setTag("Sponsor");
						errore.setBloccoPadre("ReportingGroup");
						log.info("Sponsor");
						log.info("ReportingGroup");
						if (loc != null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						writer.writeScartoRecord(errore, dataset);
						controlliReportingGroupSponsor = false;

						if (runningOnIbm) {
							dataset.getSponsorDocSpecResult().clear();
							ArrayList<String> listHashMap = new ArrayList<String>();
							listHashMap.add("1");
							HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
							hashMap.put("esito", listHashMap);
							dataset.setSponsorDocSpecResult(hashMap);
							return dataset;
						}
					}
				}
			}

			// Folding works as for AccountReport. When Sponsors exist, esito is the per-block
			// DocSpec Esito list if no rule failed and ["1"] if one did. Without any Sponsor it is
			// ["1"] or ["0"] depending on the flag.
			HashMap<String, ArrayList<String>> sponsorDocSpecResult = new HashMap<String, ArrayList<String>>();
			ArrayList<String> esitoSponsor = new ArrayList<String>();

			if (esisteSponsor) {
				if (esitoSponsorDocSpec.contains("0") && controlliReportingGroupSponsor == true) {
					sponsorDocSpecResult.put("esito", esitoSponsorDocSpec);
				} else if (esitoSponsorDocSpec.contains("1") && controlliReportingGroupSponsor == true) {
					sponsorDocSpecResult.put("esito", esitoSponsorDocSpec);
				}
				esitoSponsor.add("1");

				if (controlliReportingGroupSponsor == false) {
					sponsorDocSpecResult.put("esito", esitoSponsor);
				}
			} else {
				if (controlliReportingGroupSponsor == false) {
					esitoSponsor.add("1");
					sponsorDocSpecResult.put("esito", esitoSponsor);
				} else {
					esitoSponsor.add("0");
					sponsorDocSpecResult.put("esito", esitoSponsor);
				}
			}
			// The DocSpec lists are stored together with esito, one entry per Sponsor in group
			// order.
			sponsorDocSpecResult.put("DocRefId", docRefIDValues);
			sponsorDocSpecResult.put("CorrMessageRefId", corrMessageRefIDValues);
			sponsorDocSpecResult.put("CorrDocRefId", corrDocRefIDValues);
			sponsorDocSpecResult.put("DocTypeIndic", docTypeIndicValues);
			dataset.setSponsorDocSpecResult(sponsorDocSpecResult);
			return dataset; 
		} catch (Exception e) {
			log.error("Errore in eseguiControlloReportingGroupSponsor");
			log.error(e);
			throw e;
		}
	}
	//Controlli sui campi opzionali di NamePersonType (AccountHolder, SubstantialOwner)
	private static Dataset controllaNamePersonType(String tagPadre, NamePersonType namePersonType, Dataset dataset, Errore errore, Locator loc, boolean runningOnIbm, DiagnosticWriter writer, boolean controlliReportingGroupAccount) throws WriterException {

		//precedingTitle
		if(namePersonType.getPrecedingTitle() != null && namePersonType.getPrecedingTitle().equals("") == false) {
			// Checks the optional name parts in a fixed order: precedingTitle, each title, each
			// middleName, namePrefix, each generationIdentifier, each suffix and generalSuffix.
			// Each non-empty value goes through CheckCharSpec under tagPadre. Off IBM every part
			// is checked and failures accumulate through the flag carried in the Dataset.
			String precedingTitle = namePersonType.getPrecedingTitle();
			//Controlli Caratteri Speciali
			dataset = CheckCharSpec.controlloTag("precedingTitle", tagPadre, precedingTitle, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
			controlliReportingGroupAccount = dataset.isControlloEsito(); 

			// On IBM the first failure clears the AccountReport result map, for both parent tags
			// used by the callers, and returns. The caller then installs the esito ["1"] map.
			if (runningOnIbm && controlliReportingGroupAccount == false) {
				if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
					dataset.getAccountReportDocSpecResult().clear();
				}
				return dataset;
			}
		}
		//title
		if(namePersonType.getTitle() != null) {
			// title is a list, and each non-empty entry is checked separately, so off IBM several
			// titles can give several records.
			ArrayList<String> listTitle = (ArrayList<String>) namePersonType.getTitle();
			for (int k = 0; k < listTitle.size(); k++) {
				String title = listTitle.get(k);
				if (title != null && title.equals("") == false) {
					//Controlli Caratteri Speciali
					dataset = CheckCharSpec.controlloTag("title", tagPadre, title, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
					controlliReportingGroupAccount = dataset.isControlloEsito(); 

					if (runningOnIbm && controlliReportingGroupAccount == false) {
						if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
							dataset.getAccountReportDocSpecResult().clear();
						}
						return dataset;
					}
				}
			}
		}
		//middleName
		if(namePersonType.getMiddleName() != null) {
			List<NamePersonType.MiddleName> listMiddleName = namePersonType.getMiddleName();
			for (int k = 0; k < listMiddleName.size(); k++) {
				NamePersonType.MiddleName middleName = listMiddleName.get(k);
				// For each middleName the text value is what is handed to the character check.
				String middleNameString = middleName.getValue();
				if (middleName != null && middleName.equals("") == false) {
					//Controlli Caratteri Speciali
					dataset = CheckCharSpec.controlloTag("middleName", tagPadre, middleNameString, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
					controlliReportingGroupAccount = dataset.isControlloEsito(); 

					if (runningOnIbm && controlliReportingGroupAccount == false) {
						if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
							dataset.getAccountReportDocSpecResult().clear();
						}
						return dataset;
					}
				}
			}
		}
		//namePrefix
		if(namePersonType.getNamePrefix() != null && namePersonType.getNamePrefix().getValue().equals("") == false) {
			// The prefix is handled through its value, both for the empty test and for the text
			// that is checked.
			String namePrefix = namePersonType.getNamePrefix().getValue();
			//Controlli Caratteri Speciali
			dataset = CheckCharSpec.controlloTag("namePrefix", tagPadre, namePrefix, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
			controlliReportingGroupAccount = dataset.isControlloEsito(); 

			if (runningOnIbm && controlliReportingGroupAccount == false) {
				if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
					dataset.getAccountReportDocSpecResult().clear();
				}
				return dataset;
			}
		}
		//generationIdentifier
		if(namePersonType.getGenerationIdentifier() != null) {
			// Each non-empty generationIdentifier entry is checked on its own, with the same IBM
			// early return.
			List<String> listGenerationIdentifier = namePersonType.getGenerationIdentifier();
			for (int k = 0; k < listGenerationIdentifier.size(); k++) {
				String generationIdentifier = listGenerationIdentifier.get(k);
				if (generationIdentifier != null && generationIdentifier.equals("") == false) {
					//Controlli Caratteri Speciali
					dataset = CheckCharSpec.controlloTag("generationIdentifier", tagPadre, generationIdentifier, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
					controlliReportingGroupAccount = dataset.isControlloEsito(); 

					if (runningOnIbm && controlliReportingGroupAccount == false) {
						if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
							dataset.getAccountReportDocSpecResult().clear();
						}
						return dataset;
					}
				}
			}
		}
		//suffix
		if(namePersonType.getSuffix() != null) {
			// Each non-empty suffix entry is checked on its own, with the same IBM early return.
			List<String> listSuffix = namePersonType.getSuffix();
			for (int k = 0; k < listSuffix.size(); k++) {
				String suffix = listSuffix.get(k);
				if (suffix != null && suffix.equals("") == false) {
					//Controlli Caratteri Speciali
					dataset = CheckCharSpec.controlloTag("suffix", tagPadre, suffix, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
					controlliReportingGroupAccount = dataset.isControlloEsito(); 

					if (runningOnIbm && controlliReportingGroupAccount == false) {
						if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
							dataset.getAccountReportDocSpecResult().clear();
						}
						return dataset;
					}
				}
			}
		}
		//generalSuffix
		if(namePersonType.getGeneralSuffix() != null && namePersonType.getGeneralSuffix().equals("") == false) {
			// generalSuffix is a single string, checked only when present and non-empty.
			String generalSuffix = namePersonType.getGeneralSuffix();
			//Controlli Caratteri Speciali
			dataset = CheckCharSpec.controlloTag("generalSuffix", tagPadre, generalSuffix, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
			controlliReportingGroupAccount = dataset.isControlloEsito(); 

			if (runningOnIbm && controlliReportingGroupAccount == false) {
				if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
					dataset.getAccountReportDocSpecResult().clear();
				}
				return dataset;
			}
		}
		// When no optional part is present, the Dataset comes back untouched. The caller then
		// reads the flag left by the last CheckCharSpec call made before this helper.
		return dataset;
	}

	//Controlli sui tag opzionali di BirthInfo (AccountHolder, SubstantialOwner)
	private static Dataset controllaTagOpzionali(String tagPadre, PersonPartyType.BirthInfo birthInfo, List<CountryCodeType> listCountryCodeType, List<CountryCodeType> listCountryCodeTypeNationality, Dataset dataset, Errore errore, Locator loc, boolean runningOnIbm, DiagnosticWriter writer, boolean controlliReportingGroupAccount) throws WriterException {

		//birthInfo
		if (birthInfo != null) {

			//city
			if(birthInfo.getCity() != null && birthInfo.getCity().equals("") == false) {
				// Checks the BirthInfo text fields city and citySubentity, and the
				// formerCountryName of CountryInfo, when each is present and non-empty. A null
				// BirthInfo returns the Dataset unchanged. The IBM early return works as in
				// controllaNamePersonType.
				String city = birthInfo.getCity();
				//Controlli Caratteri Speciali
				dataset = CheckCharSpec.controlloTag("city", tagPadre, city, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
				controlliReportingGroupAccount = dataset.isControlloEsito(); 

				if (runningOnIbm && controlliReportingGroupAccount == false) {
					if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
						dataset.getAccountReportDocSpecResult().clear();
					}
					return dataset;
				}
			}
			//citySubentity
			if(birthInfo.getCitySubentity() != null && birthInfo.getCitySubentity().equals("") == false) {
				// citySubentity gets the same treatment as city under tag citySubentity, at the
				// same locator.
				String citySubentity = birthInfo.getCitySubentity();
				//Controlli Caratteri Speciali
				dataset = CheckCharSpec.controlloTag("citySubentity", tagPadre, citySubentity, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
				controlliReportingGroupAccount = dataset.isControlloEsito(); 

				if (runningOnIbm && controlliReportingGroupAccount == false) {
					if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
						dataset.getAccountReportDocSpecResult().clear();
					}
					return dataset;
				}
			}
			//formerCountryName
			if (birthInfo.getCountryInfo() != null) { 

				// formerCountryName is read only when CountryInfo exists. An absent CountryInfo
				// skips this check without error.
				PersonPartyType.BirthInfo.CountryInfo countryInfo = birthInfo.getCountryInfo();

				if(countryInfo != null && countryInfo.getFormerCountryName() != null && countryInfo.getFormerCountryName().equals("") == false) {
					String formerCountryName = countryInfo.getFormerCountryName();
					//Controlli Caratteri Speciali
					dataset = CheckCharSpec.controlloTag("formerCountryName", tagPadre, formerCountryName, errore, loc, dataset, runningOnIbm, writer, controlliReportingGroupAccount);
					controlliReportingGroupAccount = dataset.isControlloEsito(); 

					if (runningOnIbm && controlliReportingGroupAccount == false) {
						if (tagPadre.equals("AccountHolder") || tagPadre.equals("SubstantialOwner")) {
							dataset.getAccountReportDocSpecResult().clear();
						}
						return dataset;
					}
				}
			}
		}
		// The result travels back only through the Dataset. Callers must read
		// dataset.isControlloEsito() to learn whether any of these checks failed.
		return dataset;
	}
}
