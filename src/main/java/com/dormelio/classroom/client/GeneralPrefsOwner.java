/*
 * Supplies the prefix, title and icon for the general preferences panel. The title comes from the
 * injected i18n strings. The icon comes from the branding I18n's system icon, so the branding
 * provider must have been injected and configured before getIcon is first called. The icon is
 * cached after the first call and scaled down when either side exceeds 16 pixels.
 */
package com.dormelio.classroom.client;

import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * GeneralPrefsOwner is an implementation of the PreferencesPanelOwner interface
 * for Gemini.
 */
@Singleton
public class GeneralPrefsOwner implements PreferencesPanelOwner
{
    private static final int MAX_SIZE = 16;

    private BrandingI18nProvider branding;
    private I18n i18n;

    private ImageIcon icon;

    @Inject
    public void initBranding(BrandingI18nProvider prov)
    {
        branding = prov;
    }

    @Inject
    public void initI18n(I18nProvider prov)
    {
        i18n = prov.get(this);
    }

    @Override
    public String getPrefix()
    {
        return "general";
    }

    @Override
    public String getTitle()
    {
        return i18n.getString(StringsProperties.GENERALPREFSOWNER_TITLE);
    }

    @Override
    public Icon getIcon()
    {
        if (icon != null) {
            return icon;
        } else {
            icon =
                    branding.get().getIcon(
                            BrandingI18nProvider.Values.COLLABORATE_SYS_ICON);
            Image img = icon.getImage();

            int width = img.getWidth(null);
            int height = img.getHeight(null);

            if ((height > MAX_SIZE) || (width > MAX_SIZE)) {
                // For a 20x40 icon the height is greater, so the width becomes (20/40)*16 = 8 and
                // the height becomes 16. A square icon falls to the else branch.
                if (height > width) {
                    width = (int) (((float) width / (float) height) * (float) MAX_SIZE);
                    height = MAX_SIZE;
                } else {
                    height = (int) (((float) height / (float) width) * (float) MAX_SIZE);
                    width = MAX_SIZE;
                }

                img = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
                icon = new ImageIcon(img);
            }

            return icon;
        }
    }
}
