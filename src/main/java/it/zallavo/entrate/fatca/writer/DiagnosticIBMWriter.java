/*
 * Writer del percorso sistema=IBM: scrive gli stessi record di DiagnosticFileWriter. E' costruito
 * due volte, per DIAGFILE e DIAGFILE2; nel secondo va solo il record di success2.
 */
package it.zallavo.entrate.fatca.writer;

public class DiagnosticIBMWriter extends DiagnosticFileWriter {

	public DiagnosticIBMWriter(String diagFile) {
		super(diagFile);
	}
}
