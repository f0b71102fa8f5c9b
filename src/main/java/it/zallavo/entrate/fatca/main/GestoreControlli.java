/*
 * Command-line entry point. It builds the run setup through ControllerFactory, runs
 * ControllerFATCA only when the input passed the ISO-8859-1 check, and logs the outcome. The
 * static esito and perc let a caller read the result and progress after main returns.
 */
package it.zallavo.entrate.fatca.main;

import it.zallavo.entrate.fatca.bean.CampiUtili;
import it.zallavo.entrate.fatca.controller.ControllerFATCA;
import it.zallavo.entrate.fatca.controller.ControllerFactory;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;

import org.apache.log4j.Logger;

public class GestoreControlli {
	/**
	 * Set to 100 when main finishes; nothing in this class sets another value, so callers see 0 or
	 * 100.
	 */
	private static int perc = 0;
	/**
	 * 0 means a clean run; a non-zero value from eseguiControllo, or 1 after an encoding failure,
	 * means the input has errors.
	 */
	private static int esito = 0;
	private static Logger log = Logger.getLogger(GestoreControlli.class);
	
	private static DiagnosticWriter writer = null; 
	private static DiagnosticWriter writer2 = null; 
	
	public static void main(String[] args) throws Exception {
		
		// Both writers are still null here; createController builds the real ones, and the
		// controller takes them from the bean.
		ControllerFactory controllerFactory = new ControllerFactory(writer,writer2);
		
		CampiUtili campiUtili = controllerFactory.createController(args);
		ControllerFATCA controller = new ControllerFATCA(campiUtili.getWriter(),campiUtili.getWriter2());

		if(campiUtili.isCodificaIsoLatin1()){
	
			esito = controller.eseguiControllo(campiUtili);

			log.info("");
			
			if(esito != 0){
				log.info("FILE DI INPUT NON CORRETTO.");
				log.info("CONTROLLARE IL FILE DI DIAGNOSTICO (.dgn) NELLA CARTELLA DEGLI ESITI ");
			}else{
				log.info("FILE DI INPUT CORRETTO. CONTROLLO COMPLETATO CON SUCCESSO");
			}
		}else{
			log.info("FILE DI INPUT NON CORRETTO.");
			log.info("CONTROLLARE IL FILE DI DIAGNOSTICO (.dgn) NELLA CARTELLA DEGLI ESITI ");
			esito = 1;
		}
		
		log.info("");
		
		perc = 100; // TERMINE ESECUZIONE
	}
	
	
	/**
	 * Restituisce la percentuale di avanzamento del controlli
	 * @return La percentuale dell'elaboratio da 0 a 100
	 * 
	 */
	public static Integer getPercentuale() {
		
		return perc;
	} 
	
	/**
	 * @return sempre una stringa vuota
	 * 
	 */
	public static String getMainException() {
		
		return "";
	}
	
	public static int getEsito() {
		
		return esito;
	}
	
}
