package com.dormelio.groupware.notes.module;

import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A note format that provides support for ASCII or formatted text.
 */
class TextNote
	extends Note
{
	/**
	 * The property change event for text changes.
	 */
	public static final String TEXT_PROPERTY = "text";

	/**
	 * Cache of commonly used edit kits.
	 */
	private static HashMap cachedEditorKits = new HashMap();

	/**
	 * The editor kit used to read and write the note text.
	 */
	private EditorKit editorKit;

	/**
	 * The document that is edited when this text note is being edited.
	 */
	private Document document;

	/**
	 * Construct a text notes instance of the default type.
	 */
	public TextNote()
	{
		// A note created without a content type is rich text.
		this("text/rtf");
	}

	/**
	 * Construct a text note of the specified content type.
	 *
	 * @param  contentType  the content type of this note.
	 */
	public TextNote(String contentType)
	{
		super(contentType);

		// Kits come from a static cache, so every note of the same base type shares one kit
		// instance.
		editorKit = getEditorKit(contentType);

		// Rich text uses the text parser's styled document; other content
		// types use the editor kit's default document.

		if (editorKit instanceof RTFEditorKit)
			document = new TextParserStyledDocument(false);
		else
			document = editorKit.createDefaultDocument();
		document.addDocumentListener(
			new DocumentListener()
			{
				public void insertUpdate(DocumentEvent evt)
				{ fireTextChange(evt); }

				public void removeUpdate(DocumentEvent evt)
				{ fireTextChange(evt); }

				// Attribute-only changes on an empty note are not reported, e.g. a style change
				// with no text present.
				public void changedUpdate(DocumentEvent evt)
				{
					if (!isEmpty())
						fireTextChange(evt);
				}
			});
	}

	/**
	 * Notify listeners that the content of the text note has changed.
	 *
	 * @param  evt  the document event that caused the change.
	 */
	private void fireTextChange(DocumentEvent evt)
	{ changeSupport.firePropertyChange(TEXT_PROPERTY, null, evt); }

	/**
	 * Get the contents of the note as an array of bytes that can be exchanged
	 * on a network connection or stored on disk.
	 *
	 * @return  the document data.
	 *
	 * @throws  IOException  if the document data is invalid.
	 */
	public byte[] getData()
		throws IOException
	{
		try
		{
			// Write the document out and return the resulting bytes.

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String charset = getCharacterSet();
			// When the content type names a charset, the kit writes characters through a writer;
			// otherwise it writes its own byte encoding.
			if (charset != null)
			{
				OutputStreamWriter w = new OutputStreamWriter(out, charset);
				editorKit.write(w, document, 0, document.getLength());
			}
			else
				editorKit.write(out, document, 0, document.getLength());
			return out.toByteArray();
		}
		catch (BadLocationException ex)
		{ Debug.error(this, "getData", ex.toString()); }
		// A BadLocationException is logged and yields an empty array, not an exception.
		return new byte[0];
	}

	/**
	 * Set the contents of the note as an array of bytes.
	 *
	 * @param  data  the data to load into the document.
	 *
	 * @throws  IOException  if the data is invalid.
	 */
	public void setData(byte[] data)
		throws IOException
	{
		try
		{
			// Remove any characters from the document and then load the
			// specified data.

			document.remove(0, document.getLength());
			// The document was cleared above, so reading at offset 0 replaces the content rather
			// than inserting into it.
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			String charset = getCharacterSet();
			if (charset != null)
			{
				InputStreamReader r = new InputStreamReader(in, charset);
				editorKit.read(r, document, 0);
			}
			else
				editorKit.read(in, document, 0);

			// For rich text, drop a trailing newline left after reading.

			if (getContentType().toLowerCase().startsWith("text/rtf"))
			{
				int len = document.getLength();
				// If the read leaves the document empty, len is 0, and getText(-1, 1) throws a
				// BadLocationException that is logged below.
				if (document.getText(len - 1, 1).equals("\n"))
					document.remove(len - 1, 1);
			}
		}
		catch (BadLocationException ex)
		{ Debug.error(this, "setData", ex.toString()); }
	}

	/**
	 * Get the text of the note as a plain text string.
	 *
	 * @return  a String containing the note without formatting.
	 */
	public String getDataAsText()
	{
		try
		{
			return document.getText(0, document.getLength());
		}
		catch (BadLocationException ex)
		{ Debug.error(this, "getDataAsText", ex.toString()); }
		return "";
	}

	/**
	 * Test whether this document is empty.  An empty document is one that has
	 * no characters.
	 *
	 * @return  true if the note is empty.
	 */
	public boolean isEmpty()
	{
		// Formatting without characters counts as empty.
		return getDataAsText().length() == 0;
	}

	/**
	 * @return  the document that is being edited when the note is being
	 *          viewed or edited.
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * Get the character set that the note document uses.  The character set
	 * is specified in the <code>charset</code> parmeter for the document's
	 * content type.  A <code>null</code> is returned if the content type has
	 * no parameters or no <code>charset</code> parameter.
	 *
	 * @return  the name of the character set or <code>null</code> if the
	 *          character set is not specified.
	 */
	public String getCharacterSet()
	{
		// The content type and the charset value are not validated.

		String ctype = getContentType();
		// Example: "text/plain; charset=UTF-8; x=y" gives "UTF-8". A type with no ';' or no
		// "charset=" parameter gives null.
		int pos = ctype.indexOf(';');
		if (pos == -1)
			return null;
		String parm = "charset=";
		String parms = ctype.substring(pos + 1);
		pos = parms.indexOf(parm);
		if (pos == -1)
			return null;
		String charset = parms.substring(pos + parm.length());
		pos = charset.indexOf(';');
		if (pos != -1)
			charset = charset.substring(0, pos);
		return charset.trim();
	}

	/**
	 * @return  a cached instance of the an edit kit appropriate to the
	 *          specified content type.
	 */
	private static EditorKit getEditorKit(String contentType)
	{
		// Find the cached editor kit for this content type, creating and
		// caching one if it doesn't exist yet.  Types other than RTF and
		// HTML use the plain text kit.

		EditorKit kit;
		// Matching is a case-insensitive prefix test. Parameters such as a charset still share the
		// base type's cached kit, and any unrecognised type gets the plain text kit.
		String ctype = contentType.toLowerCase();
		if (ctype.startsWith("text/rtf"))
		{
			kit = (EditorKit)cachedEditorKits.get("text/rtf");
			if (kit == null)
			{
				kit = new RTFEditorKit();
				cachedEditorKits.put("text/rtf", kit);
			}
		}

		// If the content type is HTML, find or add an HTMLEditorKit to the content kit cache.

		else if (ctype.startsWith("text/html"))
		{
			kit = (EditorKit)cachedEditorKits.get("text/html");
			if (kit == null)
			{
				kit = new HTMLEditorKit();
				cachedEditorKits.put("text/html", kit);
			}
		}
		else
		{
			kit = (EditorKit)cachedEditorKits.get("text/plain");
			if (kit == null)
			{
				kit = new DefaultEditorKit();
				cachedEditorKits.put("text/plain", kit);
			}
		}

		return kit;
	}
}
