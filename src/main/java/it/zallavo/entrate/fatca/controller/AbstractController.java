/*
 * Base check entry point whose default eseguiControllo ignores its CampiUtili argument and returns
 * 0 without doing work.
 */
package it.zallavo.entrate.fatca.controller;

import it.zallavo.entrate.fatca.bean.CampiUtili;
import it.zallavo.entrate.fatca.writer.WriterException;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public abstract class AbstractController {

	public int eseguiControllo(CampiUtili campiUtili)	throws Exception, WriterException, JAXBException, SAXException {
		
		return 0;
		
	}
}
