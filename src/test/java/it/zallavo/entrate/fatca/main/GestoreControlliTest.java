/*
 * Un test per ogni lavoro del programma, avviato da GestoreControlli.main come da riga di comando
 * (cartella di lavoro: la radice del progetto, che contiene cfg/), su varianti del file corretto.xml;
 * si legge il file diagnostico scritto.
 */
package it.zallavo.entrate.fatca.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs GestoreControlli.main in-process on a text derived from corretto.xml and asserts
 * on the diagnostic it leaves; some tests also read static results through getEsito and
 * getPercentuale right after the run.
 */
public class GestoreControlliTest {

	/**
	 * It contains the ReportingFI TIN 00743110157 and the year 2016, both of which appear as
	 * separate fields in the ESITO record.
	 */
	private static final String MESSAGE_REF_ID = "A1B2C3.12345.ME.380.007431101572016000001";

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	/**
	 * The path is relative, so the working directory must be the project root; the file is read
	 * again on every call.
	 */
	static String corretto() throws Exception {
		return new String(Files.readAllBytes(new File("src/test/resources/fatca/corretto.xml").toPath()), StandardCharsets.UTF_8);
	}

	private File scrivi(String xml, Charset charset) throws Exception {
		File file = cartella.newFile();
		Files.write(file.toPath(), xml.getBytes(charset));
		return file;
	}

	private static String leggi(File dgn) throws Exception {
		return new String(Files.readAllBytes(dgn.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Esegue il controllo del file e restituisce il contenuto del file diagnostico. */
	private String controlla(File file) throws Exception {
		// Each test method gets a new temporary root, but repeated calls within one test send the
		// program to the same diagnostic path.
		File dgn = new File(cartella.getRoot(), "esito.dgn");
		GestoreControlli.main(new String[] {file.getPath(), dgn.getPath()});
		return leggi(dgn);
	}

	private String controlla(String xml) throws Exception {
		return controlla(scrivi(xml, StandardCharsets.UTF_8));
	}

	/** Sostituisce in corretto.xml il primo testo dato con il secondo, e così via. */
	static String variante(String... sostituzioni) throws Exception {
		String xml = corretto();
		// The arguments come in (search, replacement) pairs; an odd count fails at sostituzioni[i
		// + 1].
		for (int i = 0; i < sostituzioni.length; i += 2) {
			// This fails with the missing search text as its message, so a change to corretto.xml
			// cannot leave a variant silently unchanged; replace then changes every occurrence,
			// not only the first.
			assertTrue(sostituzioni[i], xml.contains(sostituzioni[i]));
			xml = xml.replace(sostituzioni[i], sostituzioni[i + 1]);
		}
		return xml;
	}

	/** Controlla il file e verifica che il diagnostico contenga il record atteso. */
	private String scarto(String xml, String atteso) throws Exception {
		String dgn = controlla(xml);
		// Only containment is checked, so other records may surround the expected one; the failure
		// message shows the whole diagnostic.
		assertTrue(dgn, dgn.contains(atteso));
		return dgn;
	}

	@Test
	public void fileCorrettoScriveEsitoPositivo() throws Exception {
		// Exact equality proves the ESITO line is the only content; the empty field is the sponsor
		// TIN.
		assertEquals("ESITO|0|" + MESSAGE_REF_ID + "|2016|00743110157||FATCA1\n", controlla(corretto()));
		assertEquals(0, GestoreControlli.getEsito());
		assertEquals(Integer.valueOf(100), GestoreControlli.getPercentuale());
	}

	@Test
	public void codificaDelFile() throws Exception {
		// A euro sign saved as UTF-8 yields a record with code 001 and esito 1.
		scarto(variante("Smith</", "Smith\u20ac</"), "|001|");
		assertEquals(1, GestoreControlli.getEsito());
		// Byte 0xFF is never valid UTF-8, and the diagnostic must then start with a SCARTO record
		// carrying E03.
		String dgn = controlla(scrivi(variante("Smith</", "Smith\u00ff</"), StandardCharsets.ISO_8859_1));
		assertTrue(dgn, dgn.startsWith("SCARTO|") && dgn.contains("|E03|"));
		dgn = controlla(new File(cartella.getRoot(), "assente.xml"));
		assertTrue(dgn, dgn.contains("|E01|"));
	}

	@Test
	public void erroreDiSchemaIndicaTagEBloccoPadre() throws Exception {
		String dgn = controlla(variante("<sfa:MessageType>FATCA<", "<sfa:MessageType>CRS<"));
		// (?s) lets .* cross line breaks; the first record must be a SCARTO with file name,
		// numeric row and column, parent FATCAOECD, tag MessageSpecType and code 002, followed
		// later by ESITO|1.
		assertTrue(dgn, dgn.matches("(?s)SCARTO\\|[^|]+\\|\\d+\\|\\d+\\|FATCAOECD\\|MessageSpecType\\|002\\|.*ESITO\\|1\\|.*"));
	}

	@Test
	public void versioneEBlocchiFatca() throws Exception {
		// 12 is the length of "</ftc:FATCA>", so the cut includes the closing tag, and the variant
		// appends this copy after the first block.
		String fatca = corretto().substring(corretto().indexOf("<ftc:FATCA>"), corretto().indexOf("</ftc:FATCA>") + 12);
		String dgn = scarto(variante("version=\"1.1\"", "version=\"1.0\"", "</ftc:FATCA>", "</ftc:FATCA>" + fatca), "|FATCAOECD versione|004|1.0");
		assertTrue(dgn, dgn.contains("|005|"));
	}

	@Test
	public void controlliDelMessageSpec() throws Exception {
		scarto(variante("ME.380.00743110157", "ME.380.12345678903"), "|MessageSpecType|MessageRefID|004|A1B2C3.12345.ME.380.123456789032016000001");
		scarto(variante("<sfa:ReportingPeriod>2016", "<sfa:ReportingPeriod>2013"), "|MessageSpecType|ReportingPeriod|004|");
	}

	@Test
	public void controlliDelReportingFI() throws Exception {
		// The check digit for 0074311015x is 7, since the sum is 23 and (10 - 3) % 10 = 7, so a
		// final 8 gives code 006.
		scarto(variante(">00743110157<", ">00743110158<"), "|ReportingFI|TIN|006|00743110158");
		// This second TIN is the text that opens MESSAGE_REF_ID, and changing ME.380 to ME.999
		// gives code 007.
		scarto(variante("<sfa:TIN>A1B2C3.12345.ME.380<", "<sfa:TIN>A1B2C3.12345.ME.999<"), "|ReportingFI|TIN|007|A1B2C3.12345.ME.999");
		scarto(variante("<sfa:TIN issuedBy=\"IT\">", "<sfa:TIN issuedBy=\"FR\">"), "|ReportingFI|issuedBy|004|");
		// Senza TIN o con un TIN solo: record 003, non un'eccezione.
		String secondoTin = "<sfa:TIN>A1B2C3.12345.ME.380</sfa:TIN>";
		// Both cases end with 003| and a line break, so the erroneous-value field must be empty.
		scarto(variante(secondoTin, ""), "|ReportingFI|TIN|003|\n");
		scarto(variante(secondoTin, "", "<sfa:TIN issuedBy=\"IT\">00743110157</sfa:TIN>", ""), "|ReportingFI|TIN|003|\n");
	}

	@Test
	public void controlliDelConto() throws Exception {
		scarto(variante(">1000.00<", ">-5.00<"), "|AccountReport|AccountBalance|004|");
		// Titolare organizzazione: il TIN emesso da IT deve essere un codice fiscale valido.
		String organizzazione = "<ftc:Organisation><sfa:ResCountryCode>IT</sfa:ResCountryCode>"
				+ "<sfa:TIN issuedBy=\"US\">98-7654321</sfa:TIN><sfa:TIN issuedBy=\"IT\">%s</sfa:TIN>"
				+ "<sfa:Name>Esempio Srl</sfa:Name><sfa:Address><sfa:CountryCode>IT</sfa:CountryCode>"
				+ "<sfa:AddressFree>Via Verdi 2, Roma</sfa:AddressFree></sfa:Address></ftc:Organisation>"
				+ "<ftc:AcctHolderType>FATCA103</ftc:AcctHolderType>";
		String xml = corretto();
		// 17 is the length of "</ftc:Individual>", so the whole Individual element is replaced by
		// the Organisation.
		String individuo = xml.substring(xml.indexOf("<ftc:Individual>"), xml.indexOf("</ftc:Individual>") + 17);
		// 12345678903 passes isCF because the weighted sum is 47 and the check digit is 3, while a
		// final 4 gives code 006 on Organisation.
		assertTrue(controlla(xml.replace(individuo, String.format(organizzazione, "12345678903"))).startsWith("ESITO|0|"));
		scarto(xml.replace(individuo, String.format(organizzazione, "12345678904")), "|AccountHolder|Organisation|006|");
	}

	@Test
	public void poolReportNonAmmesso() throws Exception {
		scarto(variante("</ftc:AccountReport>", "</ftc:AccountReport><ftc:PoolReport><ftc:DocSpec>"
				+ "<ftc:DocTypeIndic>FATCA1</ftc:DocTypeIndic><ftc:DocRefId>" + MESSAGE_REF_ID + "PR0000000003</ftc:DocRefId>"
				+ "</ftc:DocSpec><ftc:AccountCount>1</ftc:AccountCount><ftc:AccountPoolReportType>FATCA201</ftc:AccountPoolReportType>"
				+ "<ftc:PoolBalance currCode=\"USD\">1.00</ftc:PoolBalance></ftc:PoolReport>"), "|ReportingGroup|PoolReport|008|");
	}

	@Test
	public void controlliDeiDocRefId() throws Exception {
		String xml = corretto();
		// 20 is the length of "</ftc:AccountReport>"; duplicating the report repeats its DocRefId,
		// which gives code 009 with that id.
		String conto = xml.substring(xml.indexOf("<ftc:AccountReport>"), xml.indexOf("</ftc:AccountReport>") + 20);
		scarto(xml.replace(conto, conto + conto), "|009|" + MESSAGE_REF_ID + "AR0000000002");
		scarto(variante("AR0000000002", "FI0000000002"), "|DocSpecType|DocRefId|007|" + MESSAGE_REF_ID + "FI0000000002");
	}

	@Test
	public void controlliDegliIndirizzi() throws Exception {
		// replace hits every Address element, and the test asserts only that code 008 appears.
		scarto(variante("<sfa:Address>", "<sfa:Address legalAddressType=\"OECD301\">"), "|008|");
		scarto(variante("<sfa:PostCode>20100</sfa:PostCode>", ""), "|ReportingFI|AddressFixType|003|");
	}

	@Test
	public void caratteriVietati() throws Exception {
		scarto(variante(">John<", ">Jo#hn<"), "|AccountHolder|FirstName|004|Jo#hn");
		scarto(variante("<sfa:LastName>", "<sfa:NamePrefix>Dr*</sfa:NamePrefix><sfa:LastName>"), "|004|Dr*");
		// Un trattino solo e' ammesso, due di seguito no.
		assertTrue(controlla(variante(">John<", ">Jo-hn<")).startsWith("ESITO|0|"));
		scarto(variante(">John<", ">Jo--hn<"), "|AccountHolder|FirstName|004|Jo--hn");
	}

	@Test
	public void rettifica() throws Exception {
		// This differs from MESSAGE_REF_ID only in its last digit; it is used as every
		// CorrMessageRefId and as the prefix of each CorrDocRefId.
		String vecchio = "A1B2C3.12345.ME.380.007431101572016000000";
		// The variant adds a message-level CorrMessageRefId, turns every FATCA1 into FATCA2, and
		// adds a CorrMessageRefId and a CorrDocRefId after the FI and AR DocRefIds.
		String rettifica = variante("</sfa:MessageRefId>", "</sfa:MessageRefId><sfa:CorrMessageRefId>" + vecchio + "</sfa:CorrMessageRefId>",
				"FATCA1", "FATCA2",
				"FI0000000001</ftc:DocRefId>", "FI0000000001</ftc:DocRefId><ftc:CorrMessageRefId>" + vecchio
						+ "</ftc:CorrMessageRefId><ftc:CorrDocRefId>" + vecchio + "FI0000000001</ftc:CorrDocRefId>",
				"AR0000000002</ftc:DocRefId>", "AR0000000002</ftc:DocRefId><ftc:CorrMessageRefId>" + vecchio
						+ "</ftc:CorrMessageRefId><ftc:CorrDocRefId>" + vecchio + "AR0000000002</ftc:CorrDocRefId>");
		assertTrue(controlla(rettifica).startsWith("ESITO|0|"));
		scarto(rettifica.replace("<ftc:CorrDocRefId>" + vecchio + "AR0000000002</ftc:CorrDocRefId>", ""), "|DocSpecType|CorrDocRefId|003|");
		scarto(rettifica.replace("<ftc:CorrDocRefId>" + vecchio + "AR", "<ftc:CorrDocRefId>" + vecchio + "FI"), "|DocSpecType|CorrDocRefId|007|");
		// Il GIIN iniziale del CorrMessageRefId di 41 caratteri e' controllato.
		String giinErrato = vecchio.replace("12345", "1234X");
		scarto(rettifica.replace(vecchio + "</ftc:CorrMessageRefId><ftc:CorrDocRefId>" + vecchio + "AR",
				giinErrato + "</ftc:CorrMessageRefId><ftc:CorrDocRefId>" + giinErrato + "AR"), "|DocSpecType|corrMessageRefId|004|" + giinErrato);
	}

	/**
	 * Esegue il programma con sistema=IBM: una cartella con application.config precede il classpath dei
	 * test in un class loader proprio, come nel comando del README.
	 */
	private void eseguiSuIBM(String... args) throws Exception {
		File conf = cartella.newFolder();
		// The folder is listed first among the loader's URLs, so this copy of the resource is
		// found before any other on the classpath.
		File config = new File(conf, "it/zallavo/entrate/fatca/resource/application.config");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), "sistema=IBM\ncharSpec=-,#,*\n".getBytes(StandardCharsets.ISO_8859_1));
		List<URL> urls = new ArrayList<URL>();
		urls.add(conf.toURI().toURL());
		for (String voce : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(voce).toURI().toURL());
		}
		Thread thread = Thread.currentThread();
		ClassLoader precedente = thread.getContextClassLoader();
		// With the platform loader as parent, this loader loads the test classpath anew, so
		// GestoreControlli and its static state here are a separate copy from the test's own
		// class.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			thread.setContextClassLoader(loader);
			// args is cast to Object so that invoke passes it as the single String[] parameter
			// rather than spreading it as varargs.
			loader.loadClass(GestoreControlli.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			thread.setContextClassLoader(precedente);
		}
	}

	@Test
	public void sistemaIBMConDueFileDiagnostici() throws Exception {
		File dgn = new File(cartella.getRoot(), "ibm1.dgn");
		File dgn2 = new File(cartella.getRoot(), "ibm2.dgn");
		eseguiSuIBM(scrivi(corretto(), StandardCharsets.UTF_8).getPath(), dgn.getPath(), dgn2.getPath());
		assertEquals("ESITO|0|" + MESSAGE_REF_ID + "|2016|00743110157||FATCA1\n", leggi(dgn));
		assertEquals("ESITO2|0|" + MESSAGE_REF_ID + "|2016|00743110157||FATCA1\n", leggi(dgn2));
		// Con due errori si ferma al primo.
		eseguiSuIBM(scrivi(variante(">00743110157<", ">00743110158<", ">John<", ">Jo#hn<"), StandardCharsets.UTF_8).getPath(), dgn.getPath(), dgn2.getPath());
		String esito = leggi(dgn);
		// There are exactly two lines: one SCARTO and the final ESITO|1 with five empty fields.
		assertEquals(esito, 2, esito.split("\n").length);
		assertTrue(esito, esito.startsWith("SCARTO|") && esito.endsWith("ESITO|1|||||\n"));
	}
}
