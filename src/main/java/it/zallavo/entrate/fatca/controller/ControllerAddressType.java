/*
 * Checks every postal address in a parsed FATCA message and reports each failure through a
 * DiagnosticWriter. eseguiControlloAddressType walks the tree: the ReportingFI first, then for
 * each ReportingGroup its Sponsor, its Intermediary and, per account report, the holder's
 * Individual and Organisation and each SubstantialOwner. Each address list goes with a
 * parent-block label to controlloAddressType. That method requires LegalAddressType to be absent,
 * an AddressFix to have its required fields and an AddressFree not to be empty, and it sends text
 * fields to CheckCharSpec.controlloTag. State flows through the shared Dataset: a failure sets
 * esitoAddressType to 1, and with runningOnIbm true both methods return at the first failure,
 * otherwise they keep going and report all of them.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.util.CheckCharSpec;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBElement;

import oecd.ties.fatca.v1.CorrectableAccountReportType;
import oecd.ties.fatca.v1.FATCAOECD;
import oecd.ties.fatca.v1.FatcaType;
import oecd.ties.stf.v4.OECDLegalAddressTypeEnumType;
import oecd.ties.stffatcatypes.v1.AddressFixType;
import oecd.ties.stffatcatypes.v1.AddressType;
import oecd.ties.stffatcatypes.v1.PersonPartyType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerAddressType {
	/**
	 * Entries from this class are logged under the ControllerFATCA class's logger category.
	 */
	private static Logger log = Logger
			.getLogger(ControllerFATCA.class);

	/**
	 * Returns the Dataset it was given, and callers read the outcome from its esitoAddressType.
	 * Only the first FATCA element is checked; if there is none, get(0) throws
	 * IndexOutOfBoundsException, which the catch below logs and rethrows.
	 */
	public static Dataset eseguiControlloAddressType(FATCAOECD fatcaOECD,
			DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm,
			String nomeFile) throws WriterException, Exception {
		try {
			// Names the block the current address belongs to; it is reassigned before each check
			// so every error report carries the right label.
			String bloccoPadre = "";
			ArrayList<AddressType> listAddressType;
			FatcaType fatcaType = fatcaOECD.getFATCA().get(0);
			listAddressType = (ArrayList<AddressType>) fatcaType
					.getReportingFI().getAddress();
			bloccoPadre = "ReportingFI";
			// CONTROLLO SUL REPORTING FI
			controlloAddressType(listAddressType, writer, dataset, bloccoPadre,
					runningOnIbm, nomeFile);
			// se l'esito è negativo e siamo in ibm termino il programma altrimenti proseguo con i controlli
			if (dataset.getEsitoAddressType() == 1 && runningOnIbm) {

				// return con segnalazione di errore
				 return dataset;
			}

			else {
				// Reached in non-IBM mode even after a ReportingFI failure, because outside IBM
				// mode the flag alone never stops the walk.
				ArrayList<FatcaType.ReportingGroup> listReportingGroup = (ArrayList<FatcaType.ReportingGroup>) fatcaType
						.getReportingGroup();
				// SCORRO I REPORTINGGROUP
				Iterator<FatcaType.ReportingGroup> itReportingGroup = listReportingGroup
						.iterator();
				// Groups are checked in document order; in IBM mode the first failing address
				// anywhere ends the walk, so later groups are neither checked nor reported.
				while (itReportingGroup.hasNext()) {

					FatcaType.ReportingGroup reportingGroup = itReportingGroup.next();

					// CONTROLLI SU SPONSOR
					if (reportingGroup.getSponsor() != null) {
						// VALORIZZO LA LISTA SU SPONSOR SE PRESENTE
						listAddressType = (ArrayList<AddressType>) reportingGroup
								.getSponsor().getAddress();
						//IMPOSTO LA STRINGA DEL BLOCCO PADRE DA MANDARE IN CASO DI ERRORE PER I CONTROLLI SU SPONSOR
						bloccoPadre = "Sponsor";
						// CONTROLLO SUL SPONSOR
						controlloAddressType(listAddressType, writer, dataset,
								bloccoPadre, runningOnIbm, nomeFile);
						// se l'esito è negativo e siamo in ibm termino il
						// programma altrimenti proseguo con i controlli
						if (dataset.getEsitoAddressType() == 1
								&& runningOnIbm) {

							// return con segnalazione di errore
					      return dataset;
						}
					}

					// CONTROLLI SU INTERMEDIARY
					if (reportingGroup.getIntermediary() != null) {
						// VALORIZZO LA LISTA SU INTERMEDIARY
						listAddressType = (ArrayList<AddressType>) reportingGroup
								.getIntermediary().getAddress();
						//IMPOSTO LA STRINGA DEL BLOCCO PADRE DA MANDARE IN CASO DI ERRORE PER I CONTROLLI SU INTERMEDIARY
						bloccoPadre = "Intermediary";
						/// CONTROLLO SULL INTERMEDIARY
						controlloAddressType(listAddressType, writer, dataset,
								bloccoPadre, runningOnIbm, nomeFile);
						// se l'esito è negativo e siamo in ibm termino il
						// programma altrimenti proseguo con i controlli
						if (dataset.getEsitoAddressType() == 1
								&& runningOnIbm) {

							// return con segnalazione di errore
							return dataset;
						}
					}

					// CONTROLLI SUGLI ACCOUNT REPORT
					ArrayList<CorrectableAccountReportType> listAccountReport = (ArrayList<CorrectableAccountReportType>) reportingGroup
							.getAccountReport();
					// DOBBIAMO FARE I CONTROLLI SU TUTTI I BLOCCHI (SUI VARI
					// REPORT ACCOUNT)
					for (CorrectableAccountReportType correctableAccountReportType : listAccountReport) {
						// getAccountHolder() is dereferenced without a null test, so an account
						// report with no holder throws NullPointerException, which is caught and
						// rethrown below. Individual and Organisation are tested separately, so if
						// both were present both would be checked.
						if (correctableAccountReportType.getAccountHolder()
								.getIndividual() != null) {
							// VALORIZZO LA LISTA
							// CON L'INDIVIDUAL DELL'ACCOUNT HOLDER
							ArrayList<AddressType> listAddressTypeIndividual = (ArrayList<AddressType>) correctableAccountReportType
									.getAccountHolder().getIndividual()
									.getAddress();
							// stringa di supporto per il report
							bloccoPadre = "Individual";
							// Nothing here resets esitoAddressType to 0, so each test after a
							// check sees any failure so far, including one already in the Dataset
							// when this method was called; in IBM mode that ends the walk at the
							// next test.
							controlloAddressType(listAddressTypeIndividual,
									writer, dataset, bloccoPadre,
									runningOnIbm, nomeFile);
							// se l'esito è negativo e siamo in ibm termino
							// il programma altrimenti proseguo con i controlli
							if (dataset.getEsitoAddressType() == 1
									&& runningOnIbm) {

								// return con segnalaz. di errore
								return dataset;
							}

						}

						if (correctableAccountReportType.getAccountHolder()
								.getOrganisation() != null) {
							ArrayList<AddressType> listAddressTypeOrganisation = (ArrayList<AddressType>) correctableAccountReportType
									.getAccountHolder().getOrganisation()
									.getAddress();
							// stringa di supporto per il report
							bloccoPadre = "Organisation";
							controlloAddressType(listAddressTypeOrganisation,
									writer, dataset, bloccoPadre,
									runningOnIbm, nomeFile);
							// se l'esito è negativo e siamo in ibm termino
							// il programma altrimenti proseguo con i controlli
							if (dataset.getEsitoAddressType() == 1
									&& runningOnIbm) {

								// return con segnalazione di errore
								return dataset;
							}

						}
						// SE L'INSIEME DEI SUBSTANTIAL OWNER IN UN
						// ACCOUNT REPORT
						// NON è NULLO
						if (correctableAccountReportType.getSubstantialOwner() != null) {
							// Every owner's addresses go out under the same "SubstantialOwner"
							// label, so reports from different owners differ only in row and
							// column.
							ArrayList<PersonPartyType> listSubstantialOwner = (ArrayList<PersonPartyType>) correctableAccountReportType
									.getSubstantialOwner();
							// Lista dei SubstantialOwner
							// Per ogni ElementoSubstantialOwner nella lista
							// SubstantialOwner
							for (Iterator iterator = listSubstantialOwner
									.iterator(); iterator.hasNext();) {
								PersonPartyType personPartyType = (PersonPartyType) iterator
										.next();
								ArrayList<AddressType> listaAddressTypeElementoSubstantialOwner = (ArrayList<AddressType>) personPartyType
										.getAddress();
								// stringa di supporto per il report
								bloccoPadre = "SubstantialOwner";
								controlloAddressType(listaAddressTypeElementoSubstantialOwner,
										writer, dataset, bloccoPadre,
										runningOnIbm, nomeFile);

								// se l'esito è negativo e siamo in ibm termino
								// il programma altrimenti proseguo con i
								// controlli
								if (dataset.getEsitoAddressType() == 1
										&& runningOnIbm) {
									// return con segnalazione di errore
									return dataset;

								}
							}
						}

					}

				}
			}

			// In non-IBM mode every early return above is skipped, so this is the only normal
			// exit, and the flag tells the caller whether any address failed.
			return dataset;
		}

		catch (Exception e) {
			// An exception raised in controlloAddressType is logged there and again here with the
			// same text; it is rethrown unchanged, so callers see the original cause.
			log.error("Errore in eseguiControlloAddressType");
			log.error(e);
			throw e;
		}
	}

	/**
	 * Checks one list of addresses and records failures on the shared Dataset and through the
	 * writer. eseguiControlloAddressType discards the returned Dataset and reads the flag from the
	 * object it passed in. In IBM mode, an address with LegalAddressType set is reported with code
	 * 008 and the method returns before that address's content is examined.
	 */
	private static Dataset controlloAddressType(ArrayList<AddressType> listAddressType,
			DiagnosticWriter writer, Dataset dataset, String bloccoPadre,
			boolean runningOnIbm, String nomeFile) throws Exception {

		try {
			// A single Errore instance serves every report made in this call; each report sets the
			// code, tag and parent block afresh before it is written.
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			// Per ogni elemento nella lista AddressType
			for (Iterator iterator = listAddressType.iterator(); iterator
					.hasNext();) {
				AddressType addressType = (AddressType) iterator.next();
				OECDLegalAddressTypeEnumType legalAddressType = addressType
						.getLegalAddressType();
				// The locator is read straight from the field; when it is null the error is
				// written without row and column being set.
				Locator loc = addressType.locator;
				// IL CAMPO LEGALADDRESSTYPE NON DEVE ESSERE PRESENTE
				if (legalAddressType != null) {

					log.info("L'attributo LegalAddressType non deve essere presente");
					errore.setErrorCode("008");
					errore.setTag("LegalAddressType");
					errore.setBloccoPadre(bloccoPadre);
					log.info("LegalAddressType");
					log.info(bloccoPadre);
					if (loc != null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
						log.info(loc.getLineNumber());
						log.info(loc.getColumnNumber());
					}
					// value() gives the enum's XML string, which becomes the reported wrong value.
					errore.setValoreErrato(legalAddressType
							.value());
					// return con segnalazione di errore
					dataset.setEsitoAddressType(1);
					// The record is written before the IBM test, so the failure is reported in
					// both modes; outside IBM mode the content checks below still run for this
					// address.
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;

				}

				// Content holds the address's child elements, each told apart by its element local
				// name. An AddressFix is examined only at index 1 and gets no check at any other
				// index, while AddressFree is matched at any index.
				for (int i = 0; i < addressType.getContent().size(); i++) {

					// SE il campo è AddressFix
					if (i == 1
							&& addressType.getContent().get(i).getName()
									.getLocalPart().equals("AddressFix")) {

						// The content entry is a JAXBElement whose value is the AddressFixType.
						AddressFixType addressFixType = ((JAXBElement<AddressFixType>) addressType
								.getContent().get(i)).getValue();
						if (addressFixType != null) {

							// PostCode, City and CountrySubentity must all be non-null and
							// non-empty. For example, PostCode "00100", City "" and
							// CountrySubentity "X" fail this test, and one 003 error is written
							// for AddressFix. In non-IBM mode the checks below then still send
							// PostCode and CountrySubentity to controlloTag, while City, being
							// empty, is skipped.
							if ((addressFixType.getPostCode() == null || addressFixType
									.getPostCode().equals(""))
									|| (addressFixType.getCity() == null || addressFixType
											.getCity().equals(""))
									|| (addressFixType.getCountrySubentity() == null || addressFixType
											.getCountrySubentity().equals(""))) {

								log.info("PostCode, City  e CountrySubentity sono obbligatori");
								errore.setErrorCode("003");
								errore.setTag("AddressFixType");
								errore.setBloccoPadre(bloccoPadre);
								log.info("AddressFixType");
								log.info(bloccoPadre);
								if (loc != null) {
									errore.setNumeroRiga(loc.getLineNumber());
									errore.setNumeroColonna(loc
											.getColumnNumber());
									log.info(loc.getLineNumber());
									log.info(loc.getColumnNumber());
								}

								// return con segnalazone di errore
								errore.setValoreErrato(null);
								dataset.setEsitoAddressType(1);
								writer.writeScartoRecord(errore, dataset);
								if (runningOnIbm)
									return dataset;

							}

							// Each non-empty field goes to CheckCharSpec.controlloTag under its
							// own tag name; a missing required field was already reported by the
							// test above and is not checked again here.
							if (addressFixType.getPostCode() != null
									&& !addressFixType.getPostCode().equals("")) {

								String postCode = addressFixType
										.getPostCode();
								dataset = CheckCharSpec.controlloTag(
										"postCode", bloccoPadre, postCode,
										errore, loc, dataset, runningOnIbm,
										writer, true);
								// The Dataset returned by controlloTag is used from here on, and
								// the flag it carries decides the early exit in IBM mode.
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getCity() != null
									&& !addressFixType.getCity().equals("")) {

								String city = addressFixType.getCity();
								dataset = CheckCharSpec.controlloTag("city",
										bloccoPadre, city, errore, loc,
										dataset, runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getCountrySubentity() != null
									&& !addressFixType.getCountrySubentity()
											.equals("")) {

								String countrySubentity = addressFixType
										.getCountrySubentity();
								dataset = CheckCharSpec.controlloTag(
										"countrySubentity", bloccoPadre,
										countrySubentity, errore, loc, dataset,
										runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							// Street, building, suite, floor, district and POB are optional: each
							// is checked in the same way, and only when present and non-empty.
							if (addressFixType.getStreet() != null
									&& !addressFixType.getStreet().equals("")) {
								String street = addressFixType.getStreet();
								dataset = CheckCharSpec.controlloTag("street",
										bloccoPadre, street, errore, loc,
										dataset, runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getBuildingIdentifier() != null
									&& !addressFixType.getBuildingIdentifier()
											.equals("")) {
								String buildingIdentifier = addressFixType
										.getBuildingIdentifier();
								dataset = CheckCharSpec.controlloTag(
										"buildingIdentifier", bloccoPadre,
										buildingIdentifier, errore, loc,
										dataset, runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getSuiteIdentifier() != null
									&& !addressFixType.getSuiteIdentifier()
											.equals("")) {
								String suiteIdentifier = addressFixType
										.getSuiteIdentifier();
								dataset = CheckCharSpec.controlloTag(
										"suiteIdentifier", bloccoPadre,
										suiteIdentifier, errore, loc, dataset,
										runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getFloorIdentifier() != null
									&& !addressFixType.getFloorIdentifier()
											.equals("")) {
								String floorIdentifier = addressFixType
										.getFloorIdentifier();
								dataset = CheckCharSpec.controlloTag(
										"floorIdentifier", bloccoPadre,
										floorIdentifier, errore, loc, dataset,
										runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getDistrictName() != null
									&& !addressFixType.getDistrictName().equals(
											"")) {
								String districtName = addressFixType
										.getDistrictName();
								dataset = CheckCharSpec.controlloTag(
										"districtName", bloccoPadre,
										districtName, errore, loc, dataset,
										runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

							if (addressFixType.getPOB() != null
									&& !addressFixType.getPOB().equals("")) {
								String pob = addressFixType.getPOB();
								dataset = CheckCharSpec.controlloTag("pob",
										bloccoPadre, pob, errore, loc, dataset,
										runningOnIbm, writer, true);
								if (runningOnIbm
										&& dataset.getEsitoAddressType() == 1)
									return dataset;
							}

						}

					}

					// SE il campo è AddressFree
					if (addressType.getContent().get(i).getName()
							.getLocalPart().equals("AddressFree")) {
						// The comparison with "" runs only on a non-null value, so an empty
						// AddressFree is reported with code 003 while a null value passes both
						// tests without a report.
						if (addressType.getContent().get(i).getValue() != null
								&& addressType.getContent().get(i).getValue()
										.equals("")) {

							log.info("I campi AddressFree devono essere valorizzati");
							errore.setErrorCode("003");
							errore.setTag("AddressFree");
							errore.setBloccoPadre(bloccoPadre);
							log.info("AddressFree");
							log.info(bloccoPadre);
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc
										.getColumnNumber());
								log.info(loc.getLineNumber());
								log.info(loc.getColumnNumber());
							}

							// return con segnalazione di errore
							errore.setValoreErrato("");
							dataset.setEsitoAddressType(1);
							writer.writeScartoRecord(errore, dataset);
							if (runningOnIbm)
								return dataset;
						}
						if (addressType.getContent().get(i).getValue() != null
								&& !addressType.getContent().get(i).getValue()
										.equals("")) {
							// Only non-empty text reaches this point and is sent to the character
							// check under the addressFree tag.
							String addressFree = (String) addressType.getContent()
									.get(i).getValue();
							dataset = CheckCharSpec.controlloTag(
									"addressFree", bloccoPadre, addressFree,
									errore, loc, dataset, runningOnIbm,
									writer, true);
							if (runningOnIbm
									&& dataset.getEsitoAddressType() == 1)
								return dataset;
						}

					}

				}

			}

			// Every address in the list has been visited; the flag holds 1 if this list or any
			// earlier check failed.
			return dataset;
		}

		catch (Exception e) {
			log.error("Errore in eseguiControlloAddressType");
			log.error(e);
			throw e;
		}

	}

}
