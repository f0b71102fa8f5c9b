/*
 * Listener dell'unmarshalling: tiene il nome dell'elemento in lettura e quello del suo padre, dati
 * dalla classe JAXB dei due oggetti (ad esempio MessageSpecType e FATCAOECD).
 */
package it.zallavo.entrate.fatca.util;

import javax.xml.bind.Unmarshaller;

public class SettanomeListener extends Unmarshaller.Listener {

	private String nome;
	private String nomePadre;

	@Override
	public void beforeUnmarshal(Object target, Object parent) {
		nome = target.getClass().getSimpleName();
		nomePadre = parent == null ? null : parent.getClass().getSimpleName();
	}

	public String getNome() {
		return nome;
	}

	public String getNomePadre() {
		return nomePadre;
	}
}
