/*
 * Supplies the prefix, title and icon for an audio/video preferences panel. The title depends on a
 * flag that mentionVideo() sets. The icon is loaded from the i18n strings on first use, shrunk to
 * fit 16 pixels and cached. initI18n must have been injected before getTitle or getIcon is called.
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
 * AudioVideoPrefsOwner is an implementation of the
 * PreferencesPanelOwner interface for Gemini.
 */
@Singleton
public class AudioVideoPrefsOwner
    implements PreferencesPanelOwner
{
    private static final int MAX_SIZE = 16;

    private BrandingI18nProvider branding;
    private I18n i18n;

    private ImageIcon icon;
    /**
     * Stays false until mentionVideo() is called, so by default getTitle returns the title without
     * video.
     */
    private boolean mentionVideo = false;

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

    public String getPrefix()
    {
        return "audioVideo";
    }

    public String getTitle()
    {
        if (mentionVideo) {
            return i18n.getString(StringsProperties.AUDIOVIDEOPREFSOWNER_TITLE);
        } else {
            return i18n.getString(StringsProperties.AUDIOVIDEOPREFSOWNER_TITLEWITHOUTVIDEO);
        }
    }

    public Icon getIcon()
    {
        if (icon != null) {
            return icon;
        } else {
            icon = i18n.getIcon(StringsProperties.AUDIOVIDEOPREFSOWNER_ICON);
            Image img = icon.getImage();

            int width = img.getWidth(null);
            int height = img.getHeight(null);

            // Only icons larger than MAX_SIZE are scaled. The longer side becomes 16 and the other
            // side keeps the ratio, truncated by the int cast; for example 32x20 becomes 16x10.
            if ((height > MAX_SIZE) || (width > MAX_SIZE)) {
                if (height > width) {
                    width = (int)(((float)width / (float)height) * (float)MAX_SIZE);
                    height = MAX_SIZE;
                } else {
                    height = (int)(((float)height / (float)width) * (float)MAX_SIZE);
                    width = MAX_SIZE;
                }

                img = img.getScaledInstance(width,
                                height,
                                Image.SCALE_SMOOTH);
                // Replacing the cached icon means later calls return the scaled one at once,
                // without reloading or rescaling.
                icon = new ImageIcon(img);
            }

            return icon;
        }
    }

    public void mentionVideo()
    {
        mentionVideo = true;
    }

}
