/*
 * Wraps a Swing text Document, its content type and a page format into a new DocumentPageable on
 * each call.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.gui.print.DocumentPageable;

import java.awt.print.PageFormat;

import javax.swing.text.Document;

public class DocumentPageableFactory {
	public DocumentPageable create(Document doc, String contentType, PageFormat fmt){
		return new DocumentPageable(doc, contentType, fmt);
	}
}
