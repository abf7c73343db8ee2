/*
 * Opens a new PrintWriter on a file, creating or truncating it, and throws FileNotFoundException
 * if the file cannot be opened.
 */
package com.dormelio.groupware.participant.module;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class PrintWriterFactory {
	public PrintWriter create(File f) throws FileNotFoundException{
		return new PrintWriter(f);
	}
}
