/*
 * Sostituto di com.ibm.jzos.FileFactory (toolkit IBM JZOS per z/OS), che non e' disponibile nei
 * repository: ne riporta solo il metodo usato da ControllerFactory e apre il file indicato dal
 * file system locale.
 */
package com.ibm.jzos;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileFactory {

	/**
	 * Apre il file indicato in lettura bufferizzata; se il file non esiste lancia
	 * FileNotFoundException.
	 */
	public static InputStream newBufferedInputStream(String fileName) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(fileName));
	}
}
