package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.ContentLoader;
import com.dormelio.classroom.swing.ItemSelectionDialog;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * The ContentLoaderLocationHandler is a singleton object that keeps track of
 * the features that are being loaded to determine if content can be loaded
 * into the classroom.
 *
 */
@Singleton
public class ContentLoaderLocationHandler extends AbstractSwingLocationHandler
{
    /** The location for the content loader features. */
    private static final String LOCATION = "contentLoader";

    private I18n i18n;
    private DialogParentProvider parentProvider;
    /**
     * Order of addition sets the order of choices offered in the selection dialog.
     */
    private List<LoadFeature> loadFeatures = new ArrayList<LoadFeature>();
    private ArrayList<ContentLoader> contentLoaders =
            new ArrayList<ContentLoader>();

    /**
     * Constructor.
     *
     */
    public ContentLoaderLocationHandler() {
    }


    @Inject
    public void initBrokerAdapter(BrokerAdapter brokerAdapter) {
        brokerAdapter.addLocationHandler(LOCATION, this);
    }

    /**
     * Injects the dependency on the internationalization provider.
     *
     * @param provider the provider for i18n.
     */
    @Inject
    public void initI18n(I18nProvider provider) {
        i18n = provider.get(this);
    }

    /**
     * Provides a means to get to the dialog parent provider.
     *
     * @param parentProvider the dialog parent provider
     */
    @Inject
    public void initParentProvider(DialogParentProvider parentProvider) {
        this.parentProvider = parentProvider;
    }

    /**
     * Adds a listener to be notified when there are loadable features available.
     *
     * @param contentLoader the listener to add
     */
    public void addContentLoader(ContentLoader contentLoader) {
        // A loader added here is not told the current loadable state; it is notified only on later
        // feature additions or removals.
        contentLoaders.add(contentLoader);
    }

    /**
     * Loads the given files into the classroom. The files are separated into
     * groups based on the file type of the file. The file type is determined
     * based on the file name extension.
     *
     * @param files the files to load
     *
     * @return <CODE>true</CODE> if some files were handled; <CODE>false</CODE>
     *         if no files were handled
     */
    @SuppressWarnings({ "ConstantConditions" })

    public boolean loadContent(File[] files) {
        /* Categorize the list of files based on the file type. */
        Map<String, List<File>> filesByType = new HashMap<String, List<File>>();

        // Files without an extension group under the null key. That is the same key used for
        // features accepting any type, so such files go straight to those features with no
        // confirmation prompt.
        for (File f : files) {
            String type = getFileType(f);
            List<File> fs = filesByType.get(type);
            if (fs == null) {
                fs = new ArrayList<File>();
                filesByType.put(type, fs);
            }

            fs.add(f);
        }

        /* Build a map of features for each file type. The key in the map will
           be null if the feature supports all file types. */
        Map<String, List<LoadFeature>> featuresByType =
                new HashMap<String, List<LoadFeature>>();

        for (String type : filesByType.keySet()) {
            for (LoadFeature lf : loadFeatures) {
                List<String> types = lf.getFileTypes();
                if (types == null) {
                    List<LoadFeature> lfs = featuresByType.get(null);

                    if (lfs == null) {
                        lfs = new ArrayList<LoadFeature>();
                        featuresByType.put(null, lfs);
                    }

                    // A feature is listed once per key even though this runs once per file type
                    // present.
                    if (!lfs.contains(lf)) {
                        lfs.add(lf);
                    }
                } else if (types.contains(type)) {
                    List<LoadFeature> lfs = featuresByType.get(type);

                    if (lfs == null) {
                        lfs = new ArrayList<LoadFeature>();
                        featuresByType.put(type, lfs);
                    }

                    if (!lfs.contains(lf)) {
                        lfs.add(lf);
                    }
                }
            }
        }

        /* Loop through each categorized group of files and hand it to the
           feature that can load it. */
        boolean handled = false;
        List<String> typesNotLoaded = new ArrayList<String>();

        for (String type : filesByType.keySet()) {
            List<File> fs = filesByType.get(type);
            List<LoadFeature> lfs = featuresByType.get(type);

            // With no type-specific feature, the group falls back to any-type features after
            // confirmation. If there are none, the type is collected for the final warning.
            if (lfs == null) {
                lfs = featuresByType.get(null);

                if (lfs == null) {
                    typesNotLoaded.add(type);
                    continue;
                }

                /* Ask for confirmation, since only features accepting any
                   file type can load these files. */
                int numFilesOfThisType = fs.size();
                // Wording depends on the count: exactly 1 file takes the singular form.
                String thisThese = numFilesOfThisType == 1 ?
                        i18n.getString(
                                StringsProperties.CONTENTLOADER_UNSUPPORTED_CONTENT_THIS) :
                        i18n.getString(StringsProperties.
                                CONTENTLOADER_UNSUPPORTED_CONTENT_THESE);
                String parts =
                        LabelProps.get(null, "Label.participants");

                if (ModalDialog.showConfirmDialog(parentProvider.getDialogParent(),
                        i18n.getString(StringsProperties.
                                CONTENTLOADER_UNSUPPORTED_CONTENT_PROMPT,
                                new Object[]{
                                        type,
                                        thisThese,
                                        parts
                                }),
                        i18n.getString(StringsProperties.
                                CONTENTLOADER_UNSUPPORTED_CONTENT_TITLE),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                {
                    // Declining skips only this type; the other groups are still processed.
                    continue;
                }
            }

            // A single candidate loads without asking. Several candidates make the user choose.
            if (lfs.size() == 1) {
                lfs.get(0).loadContent(fs);
                handled = true;
            } else {
                /* There are multiple alternatives that support these files, so
                   ask the user which way he/she wants to handle it. */
                ItemSelectionDialog dialog =
                        new ItemSelectionDialog(parentProvider.getDialogParent(),
                                i18n.getString(StringsProperties.
                                        CONTENTLOADER_LOAD_CONTENT_TITLE),
                                i18n.getString(StringsProperties.
                                        CONTENTLOADER_LOAD_CONTENT_BUTTON));

                dialog.setItemRenderer(new LoadFeatureRenderer());

                for (LoadFeature f : lfs) {
                    dialog.addItem(f);
                }

                dialog.show();

                // Cancelling ends the whole operation: remaining groups are not loaded and no
                // unsupported-type warning is shown. HashMap order is unspecified, so which groups
                // came before the cancel can vary.
                if (dialog.wasCanceled()) {
                    return handled;
                }

                ((LoadFeature)dialog.getSelectedItem()).loadContent(fs);
                handled = true;
            }
        }

        if (!typesNotLoaded.isEmpty()) {
            /* Build a list of file types that couldn't be loaded. */
            StringBuilder b = new StringBuilder();

            // Joins the types as a list. Three types give 'a', then the comma string and 'b', then
            // the "and" string and 'c'. A single type gets no separators.
            for (int i = 0 ; i < typesNotLoaded.size() ; i++) {
                if (i != 0) {
                    if (i == (typesNotLoaded.size() - 1)) {
                        b.append(' ');
                        b.append(i18n.getString(StringsProperties.
                                CONTENTLOADER_CANNOT_LOAD_AND));
                        b.append(' ');
                    } else {
                        b.append(i18n.getString(StringsProperties.
                                CONTENTLOADER_CANNOT_LOAD_COMMA));
                        b.append(' ');
                    }
                }

                b.append('\'');
                b.append(typesNotLoaded.get(i));
                b.append('\'');
            }

            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.CONTENTLOADER_CANNOT_LOAD_TEXT,
                            new Object[] {
                                    b.toString()
                            }),
                    i18n.getString(StringsProperties.
                            CONTENTLOADER_CANNOT_LOAD_TITLE),
                    JOptionPane.WARNING_MESSAGE);
        }

        return handled;
    }

    /**
     * Get the file type of the given file. The file type is based of the
     * extension of the file name, not the contents of the file.
     *
     * @param file the file to check
     *
     * @return the file type of the file, <CODE>null</CODE> if the file does
     *         not have an extension
     */
    private String getFileType(File file) {
        String name = file.getName();
        // Only the last dot counts: "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc", while
        // "name." gives null.
        int pos = name.lastIndexOf('.');

        if (pos != -1) {
            String ext = name.substring(pos+1);

            if (ext.length() != 0) {
                // An English locale keeps the lowercasing independent of the default locale's case
                // rules.
                return ext.toLowerCase(Locale.ENGLISH);
            }
        }

        return null;
    }

    /**
     * Add a feature that can load content to a classroom.
     *
     * @param feature the feature to add
     */
    protected void addFeatureSwing(Feature feature) {
        if (feature instanceof LoadFeature) {
            loadFeatures.add((LoadFeature)feature);

            // Every added load feature reports loadable to all loaders, even when it is already
            // set.
            for (ContentLoader l : contentLoaders) {
                l.setContentLoadable(true);
            }
        }
    }

    /**
     * Remove a feature that can load content to a classroom.
     *
     * @param feature the feature to remove
     */
    @SuppressWarnings({"ConstantConditions"})
    protected void removeFeatureSwing(Feature feature) {
        if (feature instanceof LoadFeature) {
            loadFeatures.remove((LoadFeature)feature);

            for (ContentLoader l : contentLoaders) {
                // Loading stays possible until the last load feature is removed.
                l.setContentLoadable(!loadFeatures.isEmpty());
            }
        }
    }

    /**
     * Renderer for the feature list. This renderer  builds components for the
     * list that display the name of the feature.
     *
     */
    private static class LoadFeatureRenderer extends DefaultListCellRenderer {
        /**
         * {@inheritDoc}
         */
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean selected,
                                                      boolean focused)
        {
            // The superclass call sets colours and the focus border first. Non-LoadFeature values
            // keep that default rendering.
            super.getListCellRendererComponent(list, value, index, selected,
                    focused);

            if (value instanceof LoadFeature) {
                LoadFeature lf = (LoadFeature)value;
                setText(lf.getName());
                setFont(getFont().deriveFont(Font.BOLD));
                // Padding is added inside the border the superclass set, so selection and focus
                // borders are kept.
                setBorder(BorderFactory.createCompoundBorder(getBorder(),
                        BorderFactory.createEmptyBorder(6, 10, 6, 10)));
            }

            return this;
        }
    }
}
