package com.dormelio.classroom.client;

import com.dormelio.util.I18n;
import com.dormelio.util.PropertiesEnum;
import com.google.inject.ImplementedBy;

/**
 * Provider for I18n instance specifically for use by branding. This allows us
 * to easily inject one of these into components without collisions with other
 * {@link I18n} instances for other components.
 */
@ImplementedBy(BrandingI18nProviderImpl.class)
public interface BrandingI18nProvider
{

    /**
     * Property keys for the branding bundle; each constant's key is the string passed to its
     * constructor, not its enum name.
     */
    public enum Values implements PropertiesEnum
    {
        MODULE_LOADING_PROPS_FILE("module.loading.properties.file"),
        ONLINE_MODULE_PROPS_FILE("online.module.properties.file"),
        PLAYER_MODULE_PROPS_FILE("player.module.properties.file"),
        COLLABORATE_SYS_ICON("Collaborate.sysIcon"),
        SYS_ICON("Collaborate.sysIcon"),
        BRANDING_LOGO("brandingLogo"),
        SPLASH_LOGO_RH("Splash.logo.rh"),
        SPLASH_LOGO_LH("Splash.logo.lh"),
        SPLASH_PROGRESS_00("Splash.progress0"),
        SPLASH_PROGRESS_01("Splash.progress1"),
        SPLASH_PROGRESS_02("Splash.progress2"),
        SPLASH_PROGRESS_03("Splash.progress3"),
        SPLASH_PROGRESS_04("Splash.progress4"),
        SPLASH_PROGRESS_05("Splash.progress5"),
        SETTINGS_FILENAME("Collaborate.settings"),
        APP_NAME("Collaborate.appName"),
        EDITION_NAME("Collaborate.editionName"),
        ABOUT_IMAGE("aboutImage"),
        ESSENTIALS_MODERATOR_URL("Documentation.url.essentialsModerators"),
        ESSENTIALS_PARTICIPANTS_URL("Documentation.url.essentialsParticipants"),
        /**
         * The key keeps its mixed case, so lookups must match it exactly.
         */
        ADDITIONAL_DOCUMENTATION_URL(
                "Documentation.url.AdditionalDocumentation"),
        SUPPRESS_LICENSE_DIALOG("License.suppressDialog"),
        MODERATORS_ACCESSIBILITY_GUIDE_URL("Documentation.url.accessibilityGuideModerators"),
        PARTICIPANTS_ACCESSIBILITY_GUIDE_URL("Documentation.url.accessibilityGuideParticipants");

        private String propertyName;

        private Values(String nm)
        {
            propertyName = nm;
        }

        public String propName()
        {
            // Falls back to the constant's name when no key was given; every constant here passes
            // one, so the fallback is not reached today.
            return propertyName == null ? name() : propertyName;
        }
    };

    /**
     * Gets branding I18n instance
     *
     * @return an I18n instance for use with branding properties
     */
    public I18n get();

}
