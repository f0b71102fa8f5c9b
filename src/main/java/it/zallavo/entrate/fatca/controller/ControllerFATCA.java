/*
 * Validates a FATCA XML file and runs its content checks, writing every problem found through a
 * DiagnosticWriter. eseguiControllo first unmarshals the input with JAXB against four bundled XSD
 * schemas. Only if that yields a FATCAOECD object does it run, in order, the version check, the
 * FatcaType count check, the MessageSpec checks, the ReportingFI/ReportingGroup/AddressType checks
 * and a cross-block DocSpec check. A Dataset passed along these steps carries their results, and
 * later steps read them back. When CampiUtili reports the system "IBM", a stage runs only while no
 * earlier stage has failed; otherwise every stage runs and all errors are written.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.CampiUtili;
import it.zallavo.entrate.fatca.bean.Dataset;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.util.SettanomeListener;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oecd.ties.fatca.v1.FATCAOECD;
import oecd.ties.fatca.v1.FatcaType;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

/**
 * The listener filled while unmarshalling is read again by the later checks to name the parent
 * block in their error records.
 */
public class ControllerFATCA extends AbstractController{

	/**
	 * Main diagnostic output: opened at the start of eseguiControllo, then given success or
	 * failure and closed in its finally block.
	 */
	private DiagnosticWriter writer;
	/**
	 * Second output, used only when campiUtili.getWriter2() is not null; it is opened and written
	 * only on success.
	 */
	private DiagnosticWriter writer2;
	/**
	 * Unmarshal listener registered in validazione; its getNome and getNomePadre values, as left
	 * after unmarshalling, supply the tag and parent block of error records.
	 */
	private SettanomeListener listener = new SettanomeListener();
	
	private static Logger log = Logger.getLogger(ControllerFATCA.class);
	
	/**
	 * Both writers are kept as given; writer2 is touched only when the CampiUtili passed to
	 * eseguiControllo returns a non-null getWriter2().
	 */
	public ControllerFATCA(DiagnosticWriter writer, DiagnosticWriter writer2 ){
		this.writer = writer;
		this.writer2 = writer2;
	}

	/**
	 * Returns 0 when every check passed and 1 otherwise, including when the file could not be read
	 * into a FATCAOECD object. Writer output and closing sit in the finally block, so they also
	 * run when a check throws.
	 */
	@Override
	public int eseguiControllo(CampiUtili campiUtili) throws Exception{
		
		
		// Starts at 1 so that a null result from validazione, or an exception before the final
		// evaluation, ends as a failure.
		int esito = 1;
		int esitoFatcaOECD = 0;
		int esitoFatca = 0;
		int esitoControlloDocSpecTotali = 0;
		Dataset dataset = new Dataset();
		
		boolean runningOnIbm = false;
		boolean almenoUnErrore = false;
		
		try{
			// Opened inside the try, so the finally block still writes the outcome and closes it
			// if validation throws.
			writer.open();
			/*Validazione del file se corretto 
			 * altrimenti tutto sbagliato*/
			FATCAOECD fatcaOECD = validazione(campiUtili, writer);
			
			log.info("Inizio controlli");
			
			// Null means unmarshalling failed; the structural errors are already written by
			// validazione and no content check runs.
			if(fatcaOECD != null){
				
				// equals is called on getSistema(), so CampiUtili must return a non-null system
				// name.
				if( campiUtili.getSistema().equals("IBM") ){
					runningOnIbm = true;
				}
				
				
				// esitoFatcaOECD is passed into the FatcaType check, which only ever raises it to
				// 1, so a failed version check stays recorded even if the FatcaType check passes.
				esitoFatcaOECD = controlloVersione(fatcaOECD, writer, esitoFatcaOECD, runningOnIbm, campiUtili.getNomeFile());
				almenoUnErrore = esitoFatcaOECD == 1 || almenoUnErrore;
				
				// On IBM each stage runs only while almenoUnErrore is false; elsewhere every stage
				// runs so all errors get reported. For example, on IBM a version "1.0" sets
				// almenoUnErrore and skips every later stage.
				if(!(runningOnIbm) || (runningOnIbm && !almenoUnErrore)){
					esitoFatcaOECD = controlloFatcaType(fatcaOECD, writer, esitoFatcaOECD, runningOnIbm, campiUtili.getNomeFile());
					almenoUnErrore = esitoFatcaOECD == 1 || almenoUnErrore;
				}
				
				if(!(runningOnIbm)|| (runningOnIbm && !almenoUnErrore)){
					// The MessageSpec controller returns the Dataset used from here on; its esito
					// feeds the final decision and the object is handed to every later stage.
					dataset = ControllerMessageSpec.eseguiControlloMessageSpec(fatcaOECD, writer, dataset, runningOnIbm, campiUtili.getNomeFile());
					almenoUnErrore = dataset.getEsitoMessageSpec() == 1 ||almenoUnErrore;
				}
				
				if(!(runningOnIbm)|| (runningOnIbm && !almenoUnErrore)){
					// controlloDocSpecTotali reads DocSpec maps from this same dataset, so it must
					// come after this step.
					esitoFatca = esitoFatca(fatcaOECD, writer, dataset, runningOnIbm, campiUtili.getNomeFile());
					almenoUnErrore = esitoFatca == 1||almenoUnErrore;
				}
				
				if(!(runningOnIbm)||(runningOnIbm && !almenoUnErrore)){
					// Runs last because it compares DocSpec values collected in dataset by the
					// earlier steps with the MessageSpec.
					esitoControlloDocSpecTotali = controlloDocSpecTotali(fatcaOECD, writer, dataset, runningOnIbm, campiUtili.getNomeFile());
				}
				
				// Any single stage equal to 1 fails the file; stages skipped on IBM keep their
				// initial 0, while the failing stage already carries its 1.
				if (esitoFatcaOECD==1 || dataset.getEsitoMessageSpec()==1 || esitoFatca==1 || esitoControlloDocSpecTotali==1){
					esito=1;
				}else{
					esito=0;
				}
			}
		}catch(Exception e){
				// esito is still 1 at this point, so the finally block records a failure before
				// the exception leaves the method.
				log.error(e);
				throw e;
		}finally{
			// On success writer2, when configured, receives its own success2 output built from the
			// same dataset.
			if(esito==0){
				
				writer.success(dataset);
				
				if (campiUtili.getWriter2() != null){
					writer2.open();
					writer2.success2(dataset);
				}
				log.info("  ");
			}else{
			
				writer.fail(dataset);
			}
			
			// The non-IBM close receives the file name; the IBM close takes no argument.
			if(!campiUtili.getSistema().equals("IBM")){
				writer.close(campiUtili.getNomeFile());
			}else{
				writer.close();
			}
			
			if (campiUtili.getWriter2() != null){
				writer2.close();
			}
			
		}
		// Reached only when no exception escaped the try.
		log.info("Fine controlli");
			
		return esito;
	}

	/**
	 * Effettua la validazione dello schema in input
	 * @param campiUtili : dati del tracciato XML oggetto del controllo
	 * @param writer: oggetto per la scrittura degli errori
	 * @return l'oggetto FATCAOECD letto, null se la lettura non riesce
	 * @throws WriterException in caso il writer abbia riscontrato errori
	 */
	private FATCAOECD validazione(CampiUtili campiUtili, DiagnosticWriter writer) throws WriterException, Exception {
	
		FATCAOECD fatcaOECD = null;
		ValidationEventCollector vec = null;
		try { 
			
            // The four sources are combined into one Schema loaded from the classpath, with the
            // FATCA schema after the three type schemas.
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            log.info("Apertura file xsd");
            Schema schema = sf.newSchema(new Source[] {
            		
            		new StreamSource(ControllerFATCA.class.getClassLoader().
            				   getResourceAsStream("it/zallavo/entrate/fatca/isofatcatypes_v1.0.xsd")),
					new StreamSource(ControllerFATCA.class.getClassLoader().
				               getResourceAsStream("it/zallavo/entrate/fatca/oecdtypes_v4.1.xsd")),
				    new StreamSource(ControllerFATCA.class.getClassLoader().
				               getResourceAsStream("it/zallavo/entrate/fatca/stffatcatypes_v1.1.xsd")),
										            
				    new StreamSource(ControllerFATCA.class.getClassLoader().
				               getResourceAsStream("it/zallavo/entrate/fatca/FatcaXML_v1.1.xsd"))});
            
            // Because the schema is set on the unmarshaller, validation happens while reading, and
            // validation events go to the collector vec, which keeps them for the finally block.
            JAXBContext jaxbContext = JAXBContext.newInstance(FATCAOECD.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            jaxbUnmarshaller.setSchema(schema);
            // The listener observes unmarshalling so that the element names it records can be
            // attached to structural errors.
            jaxbUnmarshaller.setListener(listener);
            vec = new ValidationEventCollector();
            jaxbUnmarshaller.setEventHandler(vec);
            Object obj = null;
            
            // parser senza risoluzione di entita' esterne
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness lets JAXB bind the namespaced FATCA elements; the three features
            // stop the parser from loading external entities and external DTDs.
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            
            // The IBM path reads the whole content from the string buffer, other systems read from
            // the buffered reader; both go through the same configured XMLReader.
            if (campiUtili.getSistema().equals("IBM")){
            	obj = jaxbUnmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(new StringReader(campiUtili.getStringbuff().toString()))));
            }else{
            	obj = jaxbUnmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(campiUtili.getBufferReader())));
            }
            
            
            fatcaOECD = (FATCAOECD)obj;
           
        } catch (Exception e) {
        	
        	// Any failure that aborts unmarshalling is logged and not rethrown, so the method
        	// returns null and the caller skips all content checks.
        	log.error("Errore in validazione");
        	log.error(e);
        } finally{
        	// Runs whether or not unmarshalling succeeded, so collected events are reported even
        	// when an object was produced.
        	if (vec != null && vec.hasEvents()) {
        		
        		// One Errore with code 002 is reused for all events; tag and parent block come
        		// from the listener's state at the end of unmarshalling, so every event in the run
        		// carries the same pair while line and column change per event.
        		Errore errore = new Errore();
        		errore.setNomeFile(campiUtili.getNomeFile());
        		
        		log.info("Errore di validazione");
        		
        		errore.setErrorCode("002");
    			errore.setTag(listener.getNome());
    			// A null parent name is written as an empty string.
    			if (listener.getNomePadre() != null){
    				errore.setBloccoPadre(listener.getNomePadre());
    			} else {
    				errore.setBloccoPadre("");
    			}
    			log.info(listener.getNome());
    			log.info(listener.getNomePadre());
    			
                // For example, two events at 12:5 and 40:9 give two handleStructuralError calls on
                // the same Errore, holding 12/5 at the first call and 40/9 at the second.
                for (ValidationEvent ve : vec.getEvents()) {
                   
                	
                	String msg = ve.getMessage();
                	 ValidationEventLocator vel = ve.getLocator();
                     int line = vel.getLineNumber();
                     int column = vel.getColumnNumber();

                      errore.setNumeroRiga(line);
                      errore.setNumeroColonna(column);
                      log.info(vel.getLineNumber());
                      log.info(vel.getColumnNumber());
                      log.info(msg);
                      
                      writer.handleStructuralError(errore);
                }
            }
        }
		
		return fatcaOECD;		
	}
		
	/**
	 * Controlla che il valore di version sia corretto
	 * @param fatcaOECD : oggetto correlato al blocco
	 * @param writer: oggetto per la scrittura degli errori
	 * @param esito: variabile che vale 1 se ci sono errori, aggiornando il report sullo scarto
	 * @param runningOnIbm: indica se fermare i controlli al primo errore
	 * @throws WriterException in caso il writer abbia riscontrato errori
	 */
	private int controlloVersione(FATCAOECD fatcaOECD, DiagnosticWriter writer, int esito, boolean runningOnIbm, String nomeFile) throws WriterException{
		// The locator of the FATCAOECD root, when present, gives the line and column of either
		// error.
		Locator loc = fatcaOECD.locator;
		Errore errore = new Errore();
		errore.setNomeFile(nomeFile);
		
		// Code 003 when the version is missing, 004 with the value found when it is anything but
		// exactly "1.1"; "1.10" or " 1.1" also fail because equals is exact. Returns 1 on error,
		// otherwise the esito passed in.
		if(fatcaOECD.getVersion() == null){
			log.info("Versione del file inesistente");
			errore.setErrorCode("003");
			errore.setTag("FATCAOECD versione");
			errore.setBloccoPadre(listener.getNomePadre());
			log.info("FATCAOECD");
			log.info(listener.getNomePadre());
			if (loc!=null){
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());
				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}
			
			writer.writeScartoRecord(errore, null);
			esito = 1;
			if (runningOnIbm)
				return esito;
		}else{
			if(!fatcaOECD.getVersion().equals("1.1")){
				log.info("Versione del file non corretta");
				errore.setErrorCode("004");
				errore.setTag("FATCAOECD versione");
				errore.setBloccoPadre(listener.getNomePadre());
				log.info("FATCAOECD");
				log.info(listener.getNomePadre());
				if (loc!=null)
				{
					errore.setNumeroRiga(loc.getLineNumber());
					errore.setNumeroColonna(loc.getColumnNumber());
					log.info(loc.getLineNumber());
					log.info(loc.getColumnNumber());
				}
				
				errore.setValoreErrato(fatcaOECD.getVersion());
				writer.writeScartoRecord(errore, null);
				esito = 1;
				if (runningOnIbm)
					return esito;
			}
		}
		return esito;
	}
	
	/**
	 * Controlla che esista un unico blocco FatcaType
	 * @param fatcaOECD : oggetto correlato al blocco
	 * @param writer: oggetto per la scrittura degli errori
	 * @param esito: variabile che vale 1 se ci sono errori, aggiornando il report sullo scarto
	 * @throws WriterException in caso il writer abbia riscontrato errori
	 */

	private int controlloFatcaType(FATCAOECD fatcaOECD, DiagnosticWriter writer, int esito, boolean runningOnIbm, String nomeFile) throws WriterException{
		Locator loc = fatcaOECD.locator;
		Errore errore = new Errore();
		errore.setNomeFile(nomeFile);
		
		
		// The cast requires getFATCA() to return an ArrayList. Code 003 if the list is null, 005
		// if it holds anything other than exactly one FatcaType.
		ArrayList<FatcaType> listaFatca = (ArrayList<FatcaType>) fatcaOECD.getFATCA();
		if(listaFatca == null){
			log.info("Blocco FatcaType inesistente");
			errore.setErrorCode("003");
			errore.setTag("FatcaType");
			errore.setBloccoPadre(listener.getNomePadre());
			log.info(listener.getNome());
			log.info(listener.getNomePadre());
			if (loc!=null)
			{
				errore.setNumeroRiga(loc.getLineNumber());
				errore.setNumeroColonna(loc.getColumnNumber());
				log.info(loc.getLineNumber());
				log.info(loc.getColumnNumber());
			}
				
			writer.writeScartoRecord(errore, null);
			esito = 1;
			if (runningOnIbm)
				return esito;
		}else{
			if(listaFatca.size() != 1){
				log.info("Blocco FatcaType non univoco");
				errore.setErrorCode("005");
				errore.setTag("FatcaType");
				errore.setBloccoPadre(listener.getNomePadre());
				log.info(listener.getNome());
				log.info(listener.getNomePadre());
				// One record is written per FatcaType block, the shared Errore taking that block's
				// own position; three blocks give three 005 records at three positions.
				for(FatcaType ft: fatcaOECD.getFATCA()){
					Locator loc2 = ft.locator;
					if (loc!=null)
					{
						errore.setNumeroRiga(loc2.getLineNumber());
						errore.setNumeroColonna(loc2.getColumnNumber());
						log.info(loc2.getLineNumber());
						log.info(loc2.getColumnNumber());
					}
					writer.writeScartoRecord(errore, null);
					esito = 1;
				}
				if (runningOnIbm)
					return esito;
			}
		}
		return esito;
	}
	
	/**
	 * Esegue i controlli sui blocchi ReportingFI, ReportingGroup e AddressType
	 * @param fatcaOECD: oggetto correlato al file
	 * @param writer: oggetto per la scrittura degli errori
	 * @param dataset: raccolta dei risultati dei controlli
	 * @return 1 se almeno un controllo e' fallito, 0 altrimenti
	 * @throws WriterException in caso il writer abbia riscontrato errori
	 */
	private int esitoFatca(FATCAOECD fatcaOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws WriterException, Exception{

		boolean esitoSponsor = false;
		boolean esitoIntermediary = false;
		boolean esitoAccountReport = false;
		int esitoPoolReport = 0;
		int esitoAddressType = 0;
		int esitoFatca;
		
		boolean esitoReportingFIdocSpec = false;
		boolean almenoUnErrore = false;
		
		
		// ReportingFI signals failure with the string "1" under the key "Esito"; the
		// ReportingGroup steps below look for "1" in the list under lowercase "esito", so each key
		// must match what its controller fills.
		esitoReportingFIdocSpec = ((ControllerReportingFI.eseguiControlloReportingFI(fatcaOECD, writer, dataset, runningOnIbm, nomeFile))
				.getReportingFIdocSpecResult().get("Esito")).equals("1");
		almenoUnErrore = esitoReportingFIdocSpec || almenoUnErrore;
		
		// As in eseguiControllo, on IBM each step runs only while no earlier step failed;
		// elsewhere all six run.
		if(!(runningOnIbm) || (runningOnIbm && !almenoUnErrore)){
			esitoSponsor = ControllerReportingGroup.eseguiControlloReportingGroupSponsor(fatcaOECD, writer, dataset, runningOnIbm, nomeFile)
					.getSponsorDocSpecResult().get("esito").contains("1");
			almenoUnErrore  = esitoSponsor || almenoUnErrore;
		}
		
		if(!(runningOnIbm) || (runningOnIbm && !almenoUnErrore)){
			esitoIntermediary = ControllerReportingGroup.eseguiControlloReportingGroupIntermediary(fatcaOECD, writer, dataset, runningOnIbm, nomeFile)
					.getIntermediaryDocSpecResult().get("esito").contains("1");
			almenoUnErrore  = esitoIntermediary || almenoUnErrore;
		}
		
		if(!(runningOnIbm) || (runningOnIbm && !almenoUnErrore)){
			esitoAccountReport = ControllerReportingGroup.eseguiControlloReportingGroupAccountReport(fatcaOECD, writer, dataset, runningOnIbm, nomeFile)
					.getAccountReportDocSpecResult().get("esito").contains("1");
			almenoUnErrore  = esitoAccountReport || almenoUnErrore;
		}
		
		if(!(runningOnIbm) || (runningOnIbm && !almenoUnErrore)){
			// PoolReport returns its outcome directly as an int; AddressType returns it through
			// getEsitoAddressType on the returned object.
			esitoPoolReport = ControllerReportingGroup.eseguiControlloReportingGroupPoolReport(fatcaOECD, writer, dataset, runningOnIbm, nomeFile);
			almenoUnErrore  = esitoPoolReport == 1 || almenoUnErrore;
		}
		
		if(!(runningOnIbm) || (runningOnIbm && !almenoUnErrore)){
			esitoAddressType = (ControllerAddressType.eseguiControlloAddressType(fatcaOECD, writer, dataset, runningOnIbm, nomeFile)).getEsitoAddressType();
			almenoUnErrore = esitoAddressType == 1 || almenoUnErrore;
		}
		
		// Returns 1 if any step that ran failed; steps are skipped only on IBM and only after a
		// failure, so skipping never hides a pass.
		if (!(almenoUnErrore)){
			esitoFatca = 0;
		}else{
			esitoFatca = 1;
		}
		return esitoFatca;
	}
	
	
	/**
	 * Raccoglie i DocSpec dei blocchi e ne verifica la coerenza complessiva
	 */
	private int controlloDocSpecTotali(FATCAOECD fatcaOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws WriterException, Exception{	
		
		// One Errore is shared by every verificaUguaglianza call below; fields such as
		// valoreErrato or line and column set by one call stay on the object for later records
		// unless overwritten.
		Errore errore = new Errore();
		errore.setNomeFile(nomeFile);

		int esitoControlloDocSpecTotali = 0;
		
		// DocTypeIndic and CorrMessageRefId values from all blocks are pooled here for the
		// file-wide checks, while DocRefId and CorrDocRefId are checked only within each block's
		// own list.
		ArrayList<String> listaDocTypeIndic = new ArrayList<String>(); 
		ArrayList<String> listaCorMessageRefId = new ArrayList<String>();
		
		// The ReportingFI map holds single strings and is read without a null check, so the
		// dataset must contain it; missing keys are simply skipped.
		HashMap<String, String> mapDocSpecReportingFi = dataset.getReportingFIdocSpecResult();
		if(mapDocSpecReportingFi.get("DocTypeIndic") != null){
			listaDocTypeIndic.add((mapDocSpecReportingFi.get("DocTypeIndic")));
		}
		if(mapDocSpecReportingFi.get("CorrMessageRefId") != null){
			listaCorMessageRefId.add((mapDocSpecReportingFi.get("CorrMessageRefId")));
		}
		
		HashMap <String, ArrayList<String>> mapDocSpecSponsor = dataset.getSponsorDocSpecResult();
		// Each ReportingGroup map is used only when present and non-empty; its lists are keyed
		// "DocRefId", "DocTypeIndic", "CorrDocRefId" and "CorrMessageRefId".
		if(mapDocSpecSponsor != null && !mapDocSpecSponsor.isEmpty()){
			ArrayList<String> arrayDocRefID = mapDocSpecSponsor.get("DocRefId");
			List<String> arrayDocTypeIndic = mapDocSpecSponsor.get("DocTypeIndic");
			ArrayList<String> arrayCorrDocRefID = mapDocSpecSponsor.get("CorrDocRefId");
			ArrayList<String> arrayCorrMessageRefID = mapDocSpecSponsor.get("CorrMessageRefId");
			
			if(arrayDocTypeIndic != null){
				listaDocTypeIndic.addAll(arrayDocTypeIndic);
			}
			if(arrayCorrMessageRefID != null){
				listaCorMessageRefId.addAll(arrayCorrMessageRefID);
			}
			
			// The tag selects the branch in verificaUguaglianza: any tag other than "DocTypeIndic"
			// or "CorrMessageRefId" means the duplicate check, so "CorrDocRefID" is only a label
			// here. That branch calls isEmpty on the list, so it must not be null.
			esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, arrayDocRefID, null, null, errore, runningOnIbm, "DocRefId", "Sponsor", dataset, writer);
			esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, arrayCorrDocRefID, null, null, errore, runningOnIbm, "CorrDocRefID", "Sponsor", dataset, writer);
		}	
		
		HashMap <String, ArrayList<String>> mapDocSpecAccountReport = dataset.getAccountReportDocSpecResult();
		if(mapDocSpecAccountReport != null && !mapDocSpecAccountReport.isEmpty()){
			ArrayList<String> arrayDocRefID = mapDocSpecAccountReport.get("DocRefId");
			List<String> arrayDocTypeIndic = mapDocSpecAccountReport.get("DocTypeIndic");
			ArrayList<String> arrayCorrDocRefID = mapDocSpecAccountReport.get("CorrDocRefId");
			ArrayList<String> arrayCorrMessageRefID = mapDocSpecAccountReport.get("CorrMessageRefId");
			
			if(arrayDocTypeIndic != null){
				listaDocTypeIndic.addAll(arrayDocTypeIndic);
			}
			if(arrayCorrMessageRefID != null){
				listaCorMessageRefId.addAll(arrayCorrMessageRefID);
			}
			
			// Same per-block checks as for Sponsor: a DocRefId that appears once in AccountReport
			// and once in Sponsor is not reported, only repeats within one block's list.
			esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, arrayDocRefID, null, null, errore, runningOnIbm, "DocRefId", "AccountReport", dataset, writer);
			esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, arrayCorrDocRefID, null, null, errore, runningOnIbm, "CorrDocRefID", "AccountReport", dataset, writer);
		}	
		
		
		HashMap <String, ArrayList<String>> mapDocSpecIntermediary = dataset.getIntermediaryDocSpecResult();
		if(mapDocSpecIntermediary != null && !mapDocSpecIntermediary.isEmpty()){
			ArrayList<String> arrayDocRefID = mapDocSpecIntermediary.get("DocRefId");
			List<String> arrayDocTypeIndic = mapDocSpecIntermediary.get("DocTypeIndic");
			ArrayList<String> arrayCorrDocRefID = mapDocSpecIntermediary.get("CorrDocRefId");
			ArrayList<String> arrayCorrMessageRefID = mapDocSpecIntermediary.get("CorrMessageRefId");
			
			if(arrayDocTypeIndic != null){
				listaDocTypeIndic.addAll(arrayDocTypeIndic);
			}
			if(arrayCorrMessageRefID != null){
				listaCorMessageRefId.addAll(arrayCorrMessageRefID);
			}
			
			esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, arrayDocRefID, null, null, errore, runningOnIbm, "DocRefId", "Intermediary", dataset, writer);
			esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, arrayCorrDocRefID, null, null, errore, runningOnIbm, "CorrDocRefID", "Intermediary", dataset, writer);
		}		
		

		// All pooled DocTypeIndic values, ReportingFI included, must be equal.
		esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, listaDocTypeIndic, null, null, errore, runningOnIbm, "DocTypeIndic", "", dataset, writer);

		
		/*MESSAGESPEC*/
		ArrayList<String> listaCMesRefIdMSpec = (ArrayList<String>) fatcaOECD.getMessageSpec().getCorrMessageRefId();
		Locator loc = fatcaOECD.getMessageSpec().locator;
		esitoControlloDocSpecTotali = verificaUguaglianza(esitoControlloDocSpecTotali, listaCorMessageRefId, listaCMesRefIdMSpec, loc,  errore, runningOnIbm, "CorrMessageRefId", "MessageSpec", dataset, writer);
	
		
		return esitoControlloDocSpecTotali;
		
		
	}
	
	/**
	 * Verifica valori duplicati (DocRefId, CorrDocRefID), DocTypeIndic diversi nel file
	 * e CorrMessageRefId del MessageSpec assenti nei DocSpec
	 */
	private int verificaUguaglianza(int esitoControlloDocSpecTotali, ArrayList<String> lista, ArrayList<String> lista2, Locator loc, Errore errore, boolean runningOnIbm, String tag, String bloccoPadre, Dataset dataset, DiagnosticWriter writer) throws WriterException{
		
		
		// Returns 1 when it writes any record, otherwise the esito passed in, so callers can chain
		// results. stopFor ends the outer loop after the first index that produced records; on IBM
		// the method returns right after the first record.
		boolean stopFor = false;
		
		// Duplicate branch. With ["A","B","A"], k=0 matches j=2, one 009 record for "A" is written
		// and the loop stops, so k=2 does not report the pair again. With ["A","A","A"], k=0
		// matches j=1 and j=2, writing two records. Null entries are never compared.
		if(!tag.equals("DocTypeIndic") && !tag.equals("CorrMessageRefId")
				&& !lista.isEmpty()){
			for(int k = 0; k<lista.size(); k++){
				String elemento = lista.get(k);
				for(int j = 0; j < lista.size(); j++){
					String altroElemento = lista.get(j);
					if(elemento != null && altroElemento != null){
						if((elemento.equals(altroElemento) && k != j)){
							log.info(tag + " uguali negli " + bloccoPadre);
							
							errore.setErrorCode("009");
				    		errore.setTag(tag);
				    		errore.setBloccoPadre(bloccoPadre);
				    		log.info(tag);
				    		log.info(bloccoPadre);
				    		errore.setValoreErrato(elemento);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloDocSpecTotali = 1;
							if (runningOnIbm)
								return esitoControlloDocSpecTotali;
							stopFor = true;
						}
					}
				}
				if(stopFor){
					break;
				}
			}
		}
		else if(tag.equals("DocTypeIndic")){
			// The first non-null value is compared with all others: for ["X","X","Y","Z"], k=0
			// reports "Y" and "Z" as two 004 records, then stops. An empty or all-equal list
			// writes nothing.
			for(int k = 0; k<lista.size(); k++){
				String elemento = lista.get(k);
				for(int j = 0; j < lista.size(); j++){
					String altroElemento = lista.get(j);
					if(elemento != null && altroElemento != null){
						if(!elemento.equals(altroElemento)){
							/*DocTypeIndic differenti nel file*/
							log.info(tag + " diversi nel file");
							errore.setErrorCode("004");
				    		errore.setTag(tag);
				    		errore.setBloccoPadre(bloccoPadre);
				    		log.info(tag);
				    		log.info(bloccoPadre);
							errore.setValoreErrato(altroElemento);
							writer.writeScartoRecord(errore, dataset);
							esitoControlloDocSpecTotali = 1;
							if (runningOnIbm)
								return esitoControlloDocSpecTotali;
							stopFor = true;
						}
					}
				}
				if(stopFor){
					break;
				}
			}
		}
		else if(tag.equals("CorrMessageRefId") && !lista.isEmpty() && !lista2.isEmpty()){
			// Runs only when both lists are non-empty. Each MessageSpec CorrMessageRefId must
			// appear among the pooled values; with MessageSpec ["M1","M2"] and pooled ["M1"], "M2"
			// is missing and gives one 007 record, after which the loop ends.
			for(int k = 0; k<lista2.size(); k++){
				String elemento = lista2.get(k);
				if (elemento!=null)
				{
					if(!lista.contains(elemento)){
						/*CorrMessageRefID del blocco MessageSpec  non presente nei CorrMessageRefID dei DocSpec*/
						log.info("CorrMessageRefId del blocco MessageSpec  non presente nei CorrMessageRefId dei DocSpec");
						errore.setErrorCode("007");
						errore.setTag(tag);
						errore.setBloccoPadre(bloccoPadre);
						log.info(tag);
						log.info(bloccoPadre);
						if (loc!=null)
						{
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
							log.info(loc.getLineNumber());
							log.info(loc.getColumnNumber());
						}
						errore.setValoreErrato(elemento);
						writer.writeScartoRecord(errore, dataset);
						esitoControlloDocSpecTotali = 1;
						if (runningOnIbm)
							return esitoControlloDocSpecTotali;
						stopFor = true;
					}
				}
				if(stopFor){
					break;
				}
			}
		}
		return esitoControlloDocSpecTotali;
	}
	
}
