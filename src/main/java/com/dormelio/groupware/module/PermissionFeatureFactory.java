package com.dormelio.groupware.module;

import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

@Singleton
public class PermissionFeatureFactory
{
    /**
     * Suffix appended to a permission family to name its global feature, so "/Chat" becomes
     * "/ChatGlobal".
     */
    private final static String GLOBAL = "Global";

    /*
     * Factory class to create permission BooleanFeatures
     * Also creates Global permission BooleanFeature features
     * that are stored into the GlobalPermissionMetaDataListener
     */

    // The FeatureBroker that created the BooleanFeature features.
    private FeatureBroker broker;

    // The IMPS container.
   private Imps imps;

   // The CRSession to use
   private CRSession session;

   // The component that manages the global permission features.
   private GlobalPermissionMetaDataListener globalPermissionMetaDataListener;

   // common lock for creating features
   private Object lock = new Object();

    @Inject
    protected void initFeatureBroker(final FeatureBroker broker)
    {
        this.broker = broker;
    }

    @Inject
    protected void initImps(Imps imps)
    {
        this.imps = imps;
    }

    @Inject
    protected void initSession(CRSession session)
    {
        this.session = session;

    }

    @Inject
    protected void initGlobalPermissionMetaDataListener(GlobalPermissionMetaDataListener
            globalPermissionMetaDataListener)
    {
        this.globalPermissionMetaDataListener = globalPermissionMetaDataListener;
    }

    /**
     * This is a factory method that creates a BooleanFeature for a participant
     * permission that is either granted or revoked (e.g. Raise Hand, Share Screen...)
     * <p/>
     * A global BooleanFeature for this permission will not be created.
     * <p/>
     * Note: the created BooleanFeature will not support telephony bridges
     *
     * @param owner              the owner object of the created BooleanFeature
     * @param permissionName     the name of the permission (as used internally in Dormelio Live)
     * @param permissionFamily   the family of the permission as used internally by Liquid, e.g. "/Chat"
     * @param description        the description of the BooleanFeature, if using a menu or button it will appear as tooltip text
     * @param resourceName       the resource name that is prepended to resolve artifacts
     * @param i18n               the I18n instance to use to resolve artifacts
     * @return                   the created BooleanFeature
     */
    public BooleanFeature createParticipantPermissionFeature(final Object owner,
                                                 final String permissionName,
                                                 final String permissionFamily,
                                                 final String description,
                                                 final String resourceName,
                                                 final I18n i18n)
    {
        // Participant-only permissions get no global feature in the
        // GlobalPermissionMetaDataListener.
        final boolean includesGlobalPermisssion = Boolean.FALSE.booleanValue();
        final boolean supportBridgeParticipant = false;
        return createPermissionFeature(owner, permissionName, permissionFamily, description, resourceName, i18n,
                                       includesGlobalPermisssion, supportBridgeParticipant);
    }

    /**
     * This is a factory method that creates a BooleanFeature and a Global BooleanFeature for a
     * participant permission that is either granted or revoked (e.g. Raise Hand, Share Screen...)
     * <p/>
     * Note: the created BooleanFeature will not support telephony bridges
     *
     * @param owner              the owner object of the created BooleanFeature
     * @param permissionName     the name of the permission (as used internally in Dormelio Live)
     * @param permissionFamily   the family of the permission as used internally by Liquid, e.g. "/Chat"
     * @param description        the description of the BooleanFeature, if using a menu or button it will appear as tooltip text
     * @param resourceName       the resource name that is prepended to resolve artifacts
     * @param i18n               the I18n instance to use to resolve artifacts
     * @return                   the created BooleanFeature
     */
    public BooleanFeature createPermissionFeature(final Object owner,
                                                  final String permissionName,
                                                  final String permissionFamily,
                                                  final String description,
                                                  final String resourceName,
                                                  final I18n i18n)
    {
        // Registers a global feature as well, but selected bridge participants keep the feature
        // unpublished.
        final boolean includesGlobalPermisssion = Boolean.TRUE.booleanValue();
        final boolean supportBridgeParticipant = false;
        return createPermissionFeature(owner, permissionName, permissionFamily, description, resourceName, i18n,
                                       includesGlobalPermisssion, supportBridgeParticipant);
    }


    /*
    * This is a factory method that creates a BooleanFeature and a Global BooleanFeature for a
    * participant permission that is either granted or revoked (e.g. Raise Hand, Share Screen...)
    *
    * The BooleanFeature will support telephony bridges
    *
    * @param owner              the owner object of the created BooleanFeature
    * @param permissionName     the name of the permission (as used internally in Dormelio Live)
    * @param permissionFamily   the family of the permission as used internally by Liquid, e.g. "/Chat"
    * @param description        the description of the BooleanFeature, if using a menu or button it will appear as tooltip text
    * @param resourceName       the resource name that is prepended to resolve artifacts
    * @param i18n               the I18n instance to use to resolve artifacts
    * @return                   the created BooleanFeature
    */
    public BooleanFeature createBridgeFriendlyPermissionFeature(final Object owner,
                                                  final String permissionName,
                                                  final String permissionFamily,
                                                  final String description,
                                                  final String resourceName,
                                                  final I18n i18n)
    {
        // Same as createPermissionFeature, except the feature stays publishable when a selected
        // participant is a bridge.
        final boolean includesGlobalPermisssion = Boolean.TRUE.booleanValue();
        final boolean supportBridgeParticipant = true;
        return createPermissionFeature(owner, permissionName, permissionFamily, description, resourceName, i18n,
                                       includesGlobalPermisssion, supportBridgeParticipant);
    }

    /**
     * Builds the per-participant feature and wires a PermissionMetaDataListener to it. The
     * listener is not stored here; it stays reachable only through the registrations it makes on
     * the feature, the selector, the telephony API and the session.
     */
    private BooleanFeature createPermissionFeature(final Object owner,
                                                  final String permissionName,
                                                  final String permissionFamily,
                                                  final String description,
                                                  final String resourceName,
                                                  final I18n i18n,
                                                  boolean includesGlobalPermisssion,
                                                  boolean supportsBridgeParticipant)
    {
        BooleanFeature booleanFeature  = null;

        // Serializes creation so concurrent callers do not interleave feature creation, listener
        // wiring and global registration.
        synchronized (lock)
        {

            // resolve icons
            final Image imageIcon = getImage(i18n, resourceName);
            // Specific icons are looked up under the resource name plus a fixed suffix. Each falls
            // back to the base icon, which may itself be null.
            Image imageIconOn=  getImage(i18n, resourceName + ".permissionGrantedIcon");
            if (imageIconOn == null)
            {
                // no permission granted icon so just use the regular icon
                imageIconOn = imageIcon;
            }
            Image imageIconOff = getImage(i18n, resourceName + ".permissionRevokedIcon");
            if (imageIconOff == null)
            {
                // no permission revoked icon so just use the regular icon
                imageIconOff = imageIcon;
            }

            // The same description is used for both labels and, per the class doc, for tooltips.
            booleanFeature = broker.createBooleanFeature(owner, permissionFamily, true, false,
                                                                   description ,
                                                                   description );
            booleanFeature.setTrueText(description);
            booleanFeature.setFalseText(description);
            booleanFeature.setTrueIcon(imageIconOn);
            booleanFeature.setFalseIcon(imageIconOff);
            // Created unpublished; PermissionMetaDataListener.updateFeatures later publishes it
            // only for a chair with an acceptable selection.
            broker.setFeaturePublished(booleanFeature, false);
            if (PermissionFeatureDebug.TRACE.show())
            {
                LogSupport.message(this, "createPermissionFeature", "created permission " +
                        permissionName + " " + permissionFamily + " " + description  + " " + imageIconOn);
            }

            // Init order matters: initImps must run before supportsBridge, which needs the
            // TelephonyAPI to register its audio mode listener. initSession comes last, once the
            // broker and selector are set for the updates it triggers.
            PermissionMetaDataListener permissionMetaDataListener = new PermissionMetaDataListener(permissionName, booleanFeature);
            permissionMetaDataListener.initFeatureBroker(broker);
            permissionMetaDataListener.initImps(imps);
            permissionMetaDataListener.supportsBridge(supportsBridgeParticipant);
            permissionMetaDataListener.initSession(session);

            // Runs inside the lock, so the global feature is registered in the same critical
            // section as its participant feature.
            if (includesGlobalPermisssion)
            {
                createGlobalPermissionFeature(owner, permissionName, permissionFamily, description, imageIconOn, imageIconOff);
            }

        }

        return booleanFeature;

    }
    /**
     * This is a factory method that creates a global BooleanFeature for a permission
     * that may be granted or revoked (examples would be Raise Hand, Share Screen...)
     */
    private BooleanFeature createGlobalPermissionFeature(final Object owner,
                                                  final String permissionName,
                                                  final String permissionFamily,
                                                  final String description,
                                                  final Image trueIcon,
                                                  final Image falseIcon)
    {

        String newPermissionFamily = permissionFamily + GLOBAL;
        BooleanFeature booleanFeature = broker.createBooleanFeature(owner, newPermissionFamily, true, false,
                                                                   description,
                                                                   description);
        booleanFeature.setTrueText(description);
        booleanFeature.setFalseText(description);
        booleanFeature.setTrueIcon(trueIcon);
        booleanFeature.setFalseIcon(falseIcon);
        // Starts unpublished like the participant feature.
        broker.setFeaturePublished(booleanFeature, false);
        if (PermissionFeatureDebug.TRACE_GLOBAL.show())
        {
            LogSupport.message(this, "createGlobalPermissionFeature", "created global permission " +
                    permissionName + " " + newPermissionFamily + " " + description  + " " + trueIcon + " " + falseIcon);
        }

        globalPermissionMetaDataListener.addGlobalPermission(permissionName, booleanFeature);

        return booleanFeature;
    }


    /**
     * Resolve an icon
     */
    private Image getImage(I18n i18n, String resourceName)
    {

        Image image = null;

        // see if there is a UIManager icon for this
        final Icon icon = UIManager.getIcon(resourceName);
        if (icon != null)
        {
            image = iconToImage(icon);
        }

        if (image == null)
        {
            // resolve the icon using the I18n instance
            final String imageResourceName = resourceName;
            // Any failure to resolve the resource is treated as a missing icon rather than
            // propagated.
            try
            {
                image =  i18n.getImage(imageResourceName);

            }
            catch (Exception e)
            {
                image = null;
            }


        }
        return image;
    }

    /**
     * Convert an icon to an image
     */
    private Image iconToImage(Icon icon)
    {
        // An ImageIcon already wraps an Image. Any other Icon is painted into a new image of the
        // icon's size.
        if (icon instanceof ImageIcon)
        {
            return ((ImageIcon) icon).getImage();
        }
        else
        {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            // Requires a screen device, so this branch throws HeadlessException in a headless
            // environment. The icon's width and height must be positive for the compatible image
            // to be created.
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            BufferedImage image = gc.createCompatibleImage(w, h);
            Graphics2D g = image.createGraphics();
            // No component is passed, so the icon must paint without one.
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return image;
        }
    }


}
