package com.dormelio.util.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.io.IOUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Builds a clip art palette, or edits one that the user added: a title and a list of images,
 * saved as a palette file (a zip holding the package
 * <code>com/dormelio/util/imageLoading/palette/&lt;name&gt;/</code> with its
 * <code>Palette.properties</code> and the images) that {@link Palettes} reads.
 */
public class PaletteBuilderDialog extends JDialog implements ActionListener
{
    private static I18n i18n = new I18n(PaletteBuilderDialog.class);

    private JTextField titleField = new JTextField(24);
    private DefaultListModel images = new DefaultListModel();
    private JList imageList = new JList(images);
    private JButton addButton = new JButton(i18n.getString("PaletteBuilderDialog.add"));
    private JButton removeButton = new JButton(i18n.getString("PaletteBuilderDialog.remove"));
    private JButton saveButton = new JButton(i18n.getString("PaletteBuilderDialog.saveAs"));
    private JButton closeButton = new JButton(i18n.getString("PaletteBuilderDialog.close"));

    /** The file the palette was last saved to, or null. */
    private String savedFilePath = null;
    /** The palette file being edited, or null for a new palette. */
    private String editedPath = null;

    /**
     * Opens the builder on a new, empty palette.
     */
    public PaletteBuilderDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        jbInit();
    }

    /**
     * Opens the builder on the palette saved in the file at path.
     *
     * @param addedPalettesKey the preference key of the palettes the user added (the palette
     *            organizer keeps that list)
     */
    public PaletteBuilderDialog(Frame owner, String title, boolean modal, String path,
        String addedPalettesKey)
    {
        this(owner, title, modal);
        editedPath = path;
        load(new File(path));
    }

    /**
     * @return the file the palette was saved to, or null when it was not saved
     */
    public String getSavedFilePath()
    {
        return savedFilePath;
    }

    private void jbInit()
    {
        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        titlePanel.add(new JLabel(i18n.getString("PaletteBuilderDialog.titleLabel")));
        titlePanel.add(titleField);

        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(saveButton);
        buttons.add(closeButton);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        east.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(titlePanel, BorderLayout.NORTH);
        content.add(new JScrollPane(imageList), BorderLayout.CENTER);
        // each image is listed by its name beside its picture
        imageList.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean selected, boolean focused)
            {
                ImageData data = (ImageData) value;
                super.getListCellRendererComponent(list, data.getName(), index, selected, focused);
                setIcon(data.getImageIcon(75, 75));
                return this;
            }
        });
        content.add(east, BorderLayout.EAST);
        setContentPane(content);

        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        saveButton.addActionListener(this);
        closeButton.addActionListener(this);
        pack();
        setLocationRelativeTo(getOwner());
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == addButton)
            addImages();
        else if (e.getSource() == removeButton)
        {
            int[] selected = imageList.getSelectedIndices();
            for (int i = selected.length - 1; i >= 0; i--)
                images.remove(selected[i]);
        }
        else if (e.getSource() == saveButton)
            save();
        else if (e.getSource() == closeButton)
            dispose();
    }

    /**
     * Lets the user pick image files and adds those that are images.
     */
    private void addImages()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new ImageFileFilter());
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File[] files = chooser.getSelectedFiles();
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                ImageData data = new ImageData(readAll(new FileInputStream(files[i])),
                    files[i].getPath(), files[i].getPath(), files[i].toURI().toString(), null);
                if (data.hasImage())
                    images.addElement(data);
                else
                    ModalDialog.showMessageDialog(this,
                        i18n.getString("PaletteBuilderDialog.notAnImage", files[i].getName()),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException ex)
            {
                Debug.exception(this, "addImages", ex, true);
            }
        }
    }

    /**
     * Reads the title and images of the palette saved in a file.
     */
    private void load(File file)
    {
        List list = new ArrayList();
        list.add(new PalettesFileListEntry(file.getPath(), file.getPath()));
        Palettes palettes = Palettes.palettesFactory(Palettes.PALETTE_PACKAGE_NAME, list, true,
            this, null, "");
        for (Iterator iter = palettes.paletteEntryIterator(); iter.hasNext();)
        {
            PaletteEntry entry = (PaletteEntry) iter.next();
            titleField.setText(entry.getPackageTitle());
            for (Iterator data = entry.imageDataIterator(); data.hasNext();)
                images.addElement(data.next());
        }
    }

    /**
     * Asks for the file and writes the palette to it. A palette needs a title and an image.
     */
    private void save()
    {
        String title = titleField.getText().trim();
        if (title.length() == 0 || images.isEmpty())
        {
            ModalDialog.showMessageDialog(this, i18n.getString("PaletteBuilderDialog.incomplete"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        if (editedPath != null)
            chooser.setSelectedFile(new File(editedPath));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        if (!file.getName().toLowerCase().endsWith(".jar"))
            file = new File(file.getPath() + ".jar");
        try
        {
            write(file, title);
            savedFilePath = file.getPath();
            dispose();
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                i18n.getString("PaletteBuilderDialog.cannotWrite", file.getPath(), ex.getMessage()),
                getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the palette: its properties (title and image order) and its images, in one package
     * named after the title.
     */
    void write(File file, String title) throws IOException
    {
        String folder = Palettes.PALETTE_PACKAGE_NAME.replace('.', '/') + "/"
            + title.replaceAll("[^A-Za-z0-9]", "_") + "/";
        Properties properties = new Properties();
        properties.setProperty(PaletteEntry.PALETTE_TITLE_KEY, title);
        StringBuffer order = new StringBuffer();
        for (int i = 0; i < images.size(); i++)
        {
            if (i > 0)
                order.append(',');
            order.append(((ImageData) images.get(i)).getSuffixedFileName());
        }
        properties.setProperty(PaletteEntry.PALETTE_ORDER_KEY, order.toString());

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try
        {
            out.putNextEntry(new ZipEntry(folder + "Palette.properties"));
            properties.store(out, null);
            out.closeEntry();
            for (int i = 0; i < images.size(); i++)
            {
                ImageData data = (ImageData) images.get(i);
                out.putNextEntry(new ZipEntry(folder + data.getSuffixedFileName()));
                out.write(data.getImageBytes());
                out.closeEntry();
            }
        }
        finally
        {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            return IOUtilities.readStream(in);
        }
        finally
        {
            in.close();
        }
    }
}
