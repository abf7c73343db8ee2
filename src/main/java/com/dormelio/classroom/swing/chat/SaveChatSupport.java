/*
 * Saves a chat held in an HTMLDocument as a plain text file. save shows a file dialog limited to
 * .txt files, then loops until a write succeeds or the user gives up. Error dialogs handle a
 * chosen directory or a failed write. saveToStream and extractText do the actual output: the
 * document's elements are flattened to text, images are replaced by their alt attribute, and the
 * result is written line by line. The injected frame provider, i18n, dialog factory and parent
 * provider must all be set before save is called.
 */
package com.dormelio.classroom.swing.chat;

import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.FileSaveDialog;
import com.dormelio.gui.component.FileSaveDialogFactory;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.io.IOUtilities;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

@Singleton
public class SaveChatSupport
{
    /**
     * File extensions accepted by ChatFileFilter, compared without regard to case.
     */
    private static final String[] extensions = { "txt" };
    private Provider<Frame> frameProvider;
    private I18n            i18n;
    private FileSaveDialogFactory    fileSaveDialogFactory;
    private DialogParentProvider     parentProvider;

    @Inject
    public void initFrameProvider(Provider<Frame> frameProvider)
    {
        this.frameProvider = frameProvider;
    }

    @Inject
    public void initI18n(I18nProvider provider)
    {
        i18n = provider.get(this);
    }

    @Inject
    public void initFileSaveDialogFactory(FileSaveDialogFactory fileSaveDialogFactory)
    {
        this.fileSaveDialogFactory = fileSaveDialogFactory;
    }

    @Inject
    public void initParentProvider(DialogParentProvider parentProvider)
    {
        this.parentProvider = parentProvider;
    }

    /**
     * Shows the save dialog, then loops until a write succeeds or the user cancels, and each later
     * pass reopens in the last chosen location.
     */
    public void save(HTMLDocument document)
    {
        File fileToSave = null;
        boolean saved = false;
        ChatFileFilter chatFilter = new ChatFileFilter();
        // fileToSave is still null here, so the factory is given no starting file.
        FileSaveDialog chooser =
            fileSaveDialogFactory.makeFileSaveDialog(fileToSave);

        // Only directories and .txt files are listed, with "txt" as the required suffix. The
        // first dialog starts in the platform default directory.
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.setFileFilter(chatFilter);
        chooser.setRequiredSuffix(chatFilter, "txt");
        chooser.setCurrentDirectory(Platform.getDefaultDir());
        chooser.setDialogTitle(i18n.getString(StringsProperties.SAVE_CHAT));

        // Only the first dialog uses the dialog parent. Later dialogs in the loop use the frame
        // from frameProvider.
        int which = chooser.showSaveDialog(parentProvider.getDialogParent());

        if (which != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        while (!saved)
        {
            // The first pass uses the choice already made. Later passes start at the previous
            // choice and preselect it when it is an existing file.
            int conf = which;
            if (fileToSave != null)
            {
                chooser.setCurrentDirectory(fileToSave);
                if (fileToSave.isFile())
                {
                    chooser.setSelectedFile(fileToSave);
                    chooser.ensureFileIsVisible(fileToSave);
                }
                chooser.setDialogTitle(i18n.getString(StringsProperties.SAVE_CHAT));
                conf = chooser.showSaveDialog((Component)frameProvider.get());
            }
            if (conf != JFileChooser.APPROVE_OPTION)
            {
                return;
            }

            // Setting fileToSave here means the next pass of the loop reopens the dialog at this
            // choice.
            fileToSave = chooser.getSelectedFile();

            if (fileToSave == null)
            {
                return;
            }
            else if (fileToSave.isDirectory())
            {
                // saved stays false, so the loop shows the dialog again, opened in the chosen
                // directory.
                showSaveToDirError(fileToSave);
            }
            else
            {
                try
                {
                    // If saveToStream returns false without throwing, no message is shown, and the
                    // loop simply reopens the dialog at the same file.
                    saved = saveToStream(
                        IOUtilities.generateUTF8WriterFromFile(fileToSave),
                        document);
                }
                catch (Exception e)
                {
                    // Anything thrown while opening the writer lands here. Choosing Yes retries
                    // through the dialog, and any other answer ends the save.
                    if (!showSaveErrorRetry(fileToSave, e))
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the user picks the Yes option. The message shows the file's name and
     * the exception's text.
     */
    public boolean showSaveErrorRetry(File dir, Exception e)
    {
        return ModalDialog.showConfirmDialog((Component)frameProvider.get(),
            i18n.getString(StringsProperties.CHAT_SAVEERROR,
            new Object[] { dir.getName(), e.toString() }),
            i18n.getString(StringsProperties.CHAT_SAVEERROR_TITLE),
            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) ==
            JOptionPane.YES_OPTION;
    }

    public void showSaveToDirError(File dir)
    {
        ModalDialog.showMessageDialog((Component)frameProvider.get(),
            i18n.getString(StringsProperties.CHAT_SAVETODIRERROR,
            new Object[] { dir.getName() }),
            i18n.getString(StringsProperties.CHAT_SAVEERROR_TITLE),
            JOptionPane.ERROR_MESSAGE);
    }

    private class ChatFileFilter
        extends FileFilter
    {
        @Override
        public boolean accept(File f)
        {
            // Traversable directories are accepted so the user can move through folders in the
            // dialog.
            if (FileSysUtils.isTraversableDirectory(f))
            {
                return true;
            }

            String extension = FileSysUtils.getExtension(f);
            // A file with no extension is never listed.
            if (extension == null)
            {
                return false;
            }

            for (int i = 0; i < extensions.length; i++)
            {
                if (extension.equalsIgnoreCase(extensions[i]))
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String getDescription()
        {
            return i18n.getString(StringsProperties.CHATFILEFILTER_DESCRIPTION);

        }
    }

    public static boolean saveToStream(OutputStreamWriter writer, HTMLDocument doc)
    {
        // PrintWriter does not throw on write errors, so failures are found through checkError
        // after the flush.
        PrintWriter out = new PrintWriter(new BufferedWriter(writer));

        try
        {
            // After the split, println writes each line with the platform's line separator.
            // Trailing empty pieces are dropped, so for example "a\nb\n" gives the two lines "a"
            // and "b".
            String[] lines = SaveChatSupport.extractText(doc).split("\n");
            for (int i = 0; i < lines.length; i++)
            {
                out.println(lines[i]);
            }
            out.flush();
            if (out.checkError())
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            // failed
            return false;
        }
        finally
        {
            if (out != null)
            {
                // Closing here runs on every path, including the early false return, and it also
                // closes the given writer.
                out.close();
                out = null;
            }
        }
        return true;
    }

    private static String extractText(HTMLDocument doc)
        throws BadLocationException
    {
        // Step through the elements in the document
        ElementIterator it = new ElementIterator(doc);
        Element e;
        StringBuilder s = new StringBuilder();
        // ElementIterator visits every element depth-first. Branch elements such as paragraphs add
        // nothing themselves; their text comes from the content leaves under them.
        while ((e = it.next()) != null)
        {
            // Get the element's attributes, and use StyleConstants.NameAttribute
            // as the key to get the tag represented by this element.
            AttributeSet attrs = e.getAttributes();
            Object name = attrs.getAttribute(StyleConstants.NameAttribute);

            // If this is an <img...> tag, get its "alt" attribute
            if (name == HTML.Tag.IMG)
            {
                // An image element adds its alt text in place of the picture.
                s.append(attrs.getAttribute(HTML.Attribute.ALT));
            }
            else if (name == HTML.Tag.CONTENT)
            {
                int startOffset = e.getStartOffset();
                int endOffset = e.getEndOffset();
                int length = endOffset - startOffset;

                // A content leaf adds the document text it spans, including any newline at its
                // end. That newline is what saveToStream later splits on.
                String content = doc.getText(startOffset, length);

                s.append(content);
            }
        }

        return s.toString();
    }

}
