/*
 * Prepares one check run. It fills a shared parameter table from the arguments and a classpath
 * config file, chooses the diagnostic writers for an IBM or a plain file system, and confirms that
 * the input decodes as UTF-8 and fits ISO-8859-1. The content is then passed on in a CampiUtili
 * bean. The encoding test consumes the stream, so the file is opened again to supply the whole XML
 * text on IBM or a fresh reader otherwise. Any failure is reported through the primary writer as
 * an error code.
 */
package it.zallavo.entrate.fatca.controller;

import com.ibm.jzos.FileFactory;

import it.zallavo.entrate.fatca.bean.CampiUtili;
import it.zallavo.entrate.fatca.bean.Errore;
import it.zallavo.entrate.fatca.writer.DiagnosticFileWriter;
import it.zallavo.entrate.fatca.writer.DiagnosticIBMWriter;
import it.zallavo.entrate.fatca.writer.DiagnosticWriter;
import it.zallavo.entrate.fatca.writer.WriterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

public class ControllerFactory{
	
	private static Logger log = Logger.getLogger(ControllerFactory.class);
	
	/**
	 * Shared with getProperty; it is replaced on each createController call and is empty before
	 * the first one.
	 */
	static Hashtable<String,String> params = new Hashtable<String,String>();
	private DiagnosticWriter writer;
	private DiagnosticWriter writer2;
	
	public ControllerFactory(DiagnosticWriter writer,DiagnosticWriter writer2){
		this.writer = writer;
		this.writer2 = writer2;
		// Both paths are relative to the working directory; if neither exists, the second is still
		// passed to log4j.
		File log4jfile = new File("./cfg/log4j-conf.properties");
		if(!log4jfile.exists()){
			log4jfile = new File("cfg/log4j-conf.properties");
		}
		PropertyConfigurator.configure(log4jfile.getAbsolutePath());
		
	}

	public CampiUtili createController(String[] args) throws IOException,SAXException,JAXBException, WriterException{
		
		// sistema and charSpec come only from the config file, and DIAGFILE2 only from a third
		// argument.
		params = checkParams(args);
		CampiUtili campiUtili = new CampiUtili();
		String fileName = params.get("FILE");
		String diagFile = params.get("DIAGFILE");
		String diagFile2 = params.get("DIAGFILE2");
		String sistema = params.get("sistema");
		
		File fileXML = null;
		InputStream is = null;
		String stringFileIBM2 = null;
		Errore errore = new Errore();
		boolean runningOnIbm = false;

		try{
			
			// Keeps the part after the last backslash, e.g. C:\in\f.xml gives f.xml; a name
			// without a backslash is kept whole.
			campiUtili.setNomeFile(fileName.substring(fileName.lastIndexOf("\\") + 1));
			
			if(sistema != null && "IBM".equals(sistema)){
				
				// On IBM both writers are rebuilt; otherwise only the primary one is, and writer2
				// keeps the value given to the constructor.
				this.writer = new DiagnosticIBMWriter(diagFile);
				this.writer2 = new DiagnosticIBMWriter(diagFile2);
				runningOnIbm = true;
				is = FileFactory.newBufferedInputStream(fileName);
			
				// False means error 001 has already been written and the writer closed, so the run
				// stops here.
				campiUtili = controlloIsoLatin1(campiUtili,errore,is,writer,runningOnIbm);
				if(!campiUtili.isCodificaIsoLatin1()){
					return campiUtili;
				}
			
			}else{
				
				fileXML = new File(fileName);
				this.writer = new DiagnosticFileWriter(diagFile);
				is = new FileInputStream(fileXML);
			
				campiUtili = controlloIsoLatin1(campiUtili,errore,is,writer,runningOnIbm);
				if(!campiUtili.isCodificaIsoLatin1()){
					return campiUtili;
				}
			}
		
			if(sistema != null && "IBM".equals(sistema)){
				
				is = FileFactory.newBufferedInputStream(fileName);
				CharsetDecoder d = Charset.forName( "UTF8" ).newDecoder();
				BufferedReader brIBM = new BufferedReader(new InputStreamReader(is,d));
				
				int i=0;
				
				// Characters with code 0x15 are dropped; every other character is appended.
				while((i=brIBM.read())!=-1 ){
					if(!(Integer.toHexString(i)).equals("15")){
						stringFileIBM2 = stringFileIBM2 + String.valueOf((char)i);
					}
				}
				brIBM.close();
	
				// Keeps only the text from the first '<' to the last '>', dropping anything around
				// the XML.
				StringBuffer xmlStr = new StringBuffer(stringFileIBM2.substring(stringFileIBM2.indexOf('<'),stringFileIBM2.lastIndexOf('>')+1));
				campiUtili.setStringbuff(xmlStr);
				
			}else{
				
				fileXML = new File(fileName);
				is = new FileInputStream(fileXML);
				
				CharsetDecoder d = Charset.forName( "UTF8" ).newDecoder();
				BufferedReader br = new BufferedReader(new InputStreamReader(is,d));
				campiUtili.setBufferReader(br);
			}
	
			campiUtili.setSistema(sistema);
			campiUtili.setWriter(this.writer);
			campiUtili.setWriter2(this.writer2);
			
		}catch(FileNotFoundException e){
			errore.setErrorCode("E01"); // FILE' DA CONTROLLARE NON TROVATO	
			errore.setNomeFile("");
			writer.open();
			if(runningOnIbm) {
				writer.fail(null); 
				writer.close(); 
			}
			else{
				writer.handleStructuralError(errore);
				writer.close(errore.getNomeFile());
			}
		}catch(IOException e){
			// The strict UTF-8 decoders throw MalformedInputException, which is an IOException, so
			// input that is not valid UTF-8 ends here with E03, and the stream being read is closed.
			if(is != null) is.close();
			errore.setNomeFile("");
			writer.open();
			errore.setErrorCode("E03");//GENERICO ERRORE IN CORSO DI ESECUZIONE LETTURA DEL FILE XML
			if(runningOnIbm){
				writer.fail(null);
				writer.close();
			}else{
				writer.handleStructuralError(errore);
				writer.close(errore.getNomeFile());
			}
		}catch(Exception e){
			errore.setNomeFile("");
			writer.open();
			errore.setErrorCode("E02");//GENERICO ERRORE IN CORSO DI ESECUZIONE 
			if(runningOnIbm){
				writer.fail(null);
				writer.close();
			}else{
				writer.handleStructuralError(errore);
				writer.close(errore.getNomeFile());
			}
		}
		
		return campiUtili;
	}	
	
	/**
	 * Puts args[0] and args[1] first, so at least two arguments are needed. It then copies every
	 * key of the classpath application.config over them, so a config key named like an argument
	 * key wins. A load error is ignored.
	 */
	private static Hashtable<String,String> checkParams(String[] args){
		
		Hashtable<String,String> params = new Hashtable<String,String>();
		
		params.put("FILE", args[0]);
		params.put("DIAGFILE",args[1]);

		if(args.length > 2){
			params.put("DIAGFILE2",args[2]);
		}
		
		InputStream in = ControllerFactory.class.getClassLoader().
			getResourceAsStream("it/zallavo/entrate/fatca/resource/application.config");
		
		if(in != null){
			Properties props = new Properties();
			
			try{
				props.load(in);
				in.close();
			}catch(IOException e){
				// nulla da fare;
			}
			
			Enumeration<Object> keys = props.keys();
			String key;
			
			while(keys.hasMoreElements()){
				key = (String)keys.nextElement();
				params.put(key, props.getProperty(key));
			}
			return params;
		}
		
		return params;
	}
	
	/**
	 * Returns null for a key absent from the table left by the last createController.
	 */
	public static String getProperty(String key){
		return params.get(key);
	}
	
	/**
	 * Decodes the whole stream as UTF-8 and asks the ISO-8859-1 encoder whether every character
	 * fits: é (U+00E9) passes, € (U+20AC) fails. The answer goes into the bean. On failure, error
	 * 001 is written with the file name, through fail on IBM or handleStructuralError otherwise,
	 * and the writer is closed.
	 */
	private CampiUtili controlloIsoLatin1(CampiUtili campiUtili, Errore errore, InputStream is, DiagnosticWriter writer,boolean runningOnIbm)throws IOException,WriterException{

		String stringFile = ""; 
		CharsetDecoder d = Charset.forName( "UTF8" ).newDecoder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is,d));
		
		int i=0;
		
		while( (i=br.read())!=-1 ){	
			stringFile = stringFile + String.valueOf((char)i);
		}
		
		boolean provaDecode = Charset.forName( "ISO-8859-1" ).newEncoder().canEncode(stringFile);
		
		if(provaDecode){

			campiUtili.setCodificaIsoLatin1(provaDecode);	
			br.close();
			return campiUtili; // OK CODIFICA CORRETTA ISO-8859-1
		
		}else{

			br.close();
			writer.open();
			log.info("caratteri NON ISO-8859-1 nel file");
			campiUtili.setCodificaIsoLatin1(provaDecode);
			//ERRORE NEL FILE DI TROVANO CARATTERI NON ISO-8859-1
			errore.setNomeFile(campiUtili.getNomeFile());
			errore.setErrorCode("001");
			errore.setTag("");
			errore.setBloccoPadre("");
			if(runningOnIbm){
				writer.fail(null); 
				writer.close(); 
			}
			else{
				writer.handleStructuralError(errore);
				writer.close(campiUtili.getNomeFile());
			}
			return campiUtili;
		}
	
	}	
	
}
