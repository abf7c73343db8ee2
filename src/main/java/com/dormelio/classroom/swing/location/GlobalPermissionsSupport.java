/*
 * Builds a right-aligned row of icon-only buttons for six global session permissions and keeps
 * each button's icons matched to its permission's boolean value. The constructor creates the
 * panel, which is held in static state. add places each button by a float order that it stores on
 * the button as a client property. It also sets the button's icon from the feature's current
 * value, hands the rollover images to the feature, and records the adapter in a static map keyed
 * by feature path. The static setIcons later finds adapters through that map, so it acts on a
 * group only after add has registered that group's feature.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.GlobalPermissionsPanel;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.location.BooleanFeatureAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

public class GlobalPermissionsSupport
{
    /**
     * Feature paths for the six permissions. The icon lookup methods compare against them to
     * choose UIManager keys, and featureMap uses them as keys.
     */
    private static final String AUDIO_PERMISSION = "/audio/audioPermissionGlobal";
    private static final String VIDEO_PERMISSION = "/video/videoPermissionGlobal";
    private static final String CHAT_PERMISSION = "/chat/chatPermissionGlobal";
    private static final String WHITEBOARD_PERMISSION = "/whiteboard/whiteboardPermissionGlobal";
    private static final String APPSHARE_PERMISSION = "/appshare/appSharePermissionGlobal";
    private static final String WEBTOUR_PERMISSION = "/web/webTourPermissionGlobal";

    /**
     * Client property key under which add stores each button's order as a Float. getItemOrder
     * reads it back when later buttons look for their insertion point.
     */
    private static final String ORDER_PROPERTY = "__order__";

    /**
     * Used as both size and preferred size of every added button, so the FlowLayout gives each one
     * the same 18 by 20 pixel footprint.
     */
    private Dimension buttonSize = new Dimension(18, 20);
    /**
     * Static, so every instance and the static setIcons share one panel. Each constructor call
     * replaces it with a new panel.
     */
    private static GlobalPermissionsPanel panel;

    /**
     * Maps a feature path to the adapter added for it. A later add with the same path replaces the
     * earlier entry. Being static, the map is shared across instances and is the only route
     * setIcons has to the buttons.
     */
    private static Map<String, BooleanFeatureAdapter> featureMap = new HashMap<String, BooleanFeatureAdapter>();

    /**
     * Default constructor.
     */
    public GlobalPermissionsSupport()
    {
        // Right alignment with zero horizontal and vertical gaps packs the buttons flush against
        // each other toward the right edge.
        panel = new GlobalPermissionsPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // An empty border plus non-opaque painting leaves only the buttons visible, with the
        // parent's background showing through.
        panel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ));
        panel.setOpaque( false );
    }

    /**
     * Get the panel associated with the global permissions support.
     *
     * @return the panel associated with global permissions support.
     */
    public GlobalPermissionsPanel getPanel()
    {
        return panel;
    }

    /**
     * Add the specified button, providing it with a relative <code>order</code>.
     *
     * @param button  the button to add.
     * @param feature the feature associated with the button.
     * @param order   the order to assign to the button. Buttons with smaller order
     *                values will appear before others.
     */
    public void add(JButton button, BooleanFeatureAdapter feature, float order)
    {
        // Holding the AWT tree lock keeps the component list stable while the loop reads orders
        // and the button is inserted at the index found.
        synchronized (panel.getTreeLock())
        {
            // -1 is the Container.add index meaning append at the end. It stays -1 when no
            // existing component has a greater order.
            int insertionIndex = -1;

            // Traverse the components in the panel, looking for the first component
            // with a higher order than what we've been provided to insert.
            for (int index = 0; index < panel.getComponentCount(); index++)
            {
                // Get the order of the current component, and if it's greater than
                // that of the component to add, insert.
                Component component = panel.getComponent(index);
                float itemOrder = getItemOrder(component);
                // The test is strictly greater-than, so a new button goes after existing buttons
                // with an equal order. Example: existing orders 1, 2, 2, 5 and new order 2 stop at
                // index 3, just before the 5. Components with no order read as -1, so they stop
                // the search only when the new order is below -1.
                if (itemOrder > order)
                {
                    insertionIndex = index;
                    break;
                }
            }

            // Set the order client property
            button.putClientProperty(ORDER_PROPERTY, new Float(order));
            // Set the size for the button.
            button.setSize(buttonSize);
            // FlowLayout sizes children from their preferred size, so this line, not setSize,
            // decides the laid-out size.
            button.setPreferredSize(buttonSize);
            // With no border and no content fill, only the icon is drawn.
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setVisible(true);

            // The icon is set on feature.getButton(), while the order, sizing and listener go on
            // the button argument. The initial image reflects the feature's current value through
            // getIcon.
            feature.getButton().setIcon(getIcon(feature.getBooleanFeature()));
            // Rollover images are passed to the BooleanFeature as Images, so the UIManager entries
            // must be ImageIcons. The feature path must also be one of the six constants for a
            // lookup to find an entry.
            feature.getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(feature.getBooleanFeature())).getImage());
            feature.getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(feature.getBooleanFeature())).getImage());

            button.addActionListener(getActionListener(feature));

            // Add the button at  the desired location.
            panel.add(button, insertionIndex);
            // Registering by path happens inside the tree lock, after the button is in the panel.
            // This is what lets setIcons reach this adapter later.
            featureMap.put(feature.getBooleanFeature().getPath(), feature);
        }
    }

    /**
     * Chooses by the feature's current boolean value: true gives the granted icon, and false gives
     * the revoked icon.
     */
    private Icon getIcon(BooleanFeature feature)
    {
        if (feature.getValue())
        {
            return getGrantedIcon(feature);
        }
        else
        {
            return getRevokedIcon(feature);
        }
    }

    /**
     * Maps each of the six permission paths to the UIManager key for its granted-state rollover
     * icon. Any other path gives null. The three lookup methods below follow the same path-to-key
     * scheme and differ only in the key suffix.
     */
    private static Icon getGrantedRolloverIcon(BooleanFeature feature)
    {
        if (feature.getPath().equals(AUDIO_PERMISSION))
        {
            return UIManager.getIcon("Audio.permissionGrantedRolloverIcon");
        }
        if (feature.getPath().equals(CHAT_PERMISSION))
        {
            return UIManager.getIcon("Chat.permissionGrantedRolloverIcon");
        }
        if (feature.getPath().equals(VIDEO_PERMISSION))
        {
            return UIManager.getIcon("Video.permissionGrantedRolloverIcon");
        }
        if (feature.getPath().equals(WHITEBOARD_PERMISSION))
        {
            return UIManager.getIcon("Whiteboard.permissionGrantedRolloverIcon");
        }
        if (feature.getPath().equals(APPSHARE_PERMISSION))
        {
            return UIManager.getIcon("ScreenSharing.permissionGrantedRolloverIcon");
        }
        if (feature.getPath().equals(WEBTOUR_PERMISSION))
        {
            return UIManager.getIcon("WebTour.permissionGrantedRolloverIcon");
        }
        return null;

    }

    /**
     * Returns the normal granted-state icon, matched by the same path comparisons as
     * getGrantedRolloverIcon, or null for an unknown path.
     */
    private static Icon getGrantedIcon(BooleanFeature feature)
    {
        if (feature.getPath().equals(AUDIO_PERMISSION))
        {
            return UIManager.getIcon("Audio.permissionGrantedIcon");
        }
        if (feature.getPath().equals(CHAT_PERMISSION))
        {
            return UIManager.getIcon("Chat.permissionGrantedIcon");
        }
        if (feature.getPath().equals(VIDEO_PERMISSION))
        {
            return UIManager.getIcon("Video.permissionGrantedIcon");
        }
        if (feature.getPath().equals(WHITEBOARD_PERMISSION))
        {
            return UIManager.getIcon("Whiteboard.permissionGrantedIcon");
        }
        if (feature.getPath().equals(APPSHARE_PERMISSION))
        {
            return UIManager.getIcon("ScreenSharing.permissionGrantedIcon");
        }
        if (feature.getPath().equals(WEBTOUR_PERMISSION))
        {
            return UIManager.getIcon("WebTour.permissionGrantedIcon");
        }
        return null;

    }

    /**
     * Returns the revoked-state rollover icon, matched by the same path comparisons, or null for
     * an unknown path.
     */
    private static Icon getRevokedRolloverIcon(BooleanFeature feature)
    {
        if (feature.getPath().equals(AUDIO_PERMISSION))
        {
            return UIManager.getIcon("Audio.permissionRevokedRolloverIcon");
        }
        if (feature.getPath().equals(CHAT_PERMISSION))
        {
            return UIManager.getIcon("Chat.permissionRevokedRolloverIcon");
        }
        if (feature.getPath().equals(VIDEO_PERMISSION))
        {
            return UIManager.getIcon("Video.permissionRevokedRolloverIcon");
        }
        if (feature.getPath().equals(WHITEBOARD_PERMISSION))
        {
            return UIManager.getIcon("Whiteboard.permissionRevokedRolloverIcon");
        }
        if (feature.getPath().equals(APPSHARE_PERMISSION))
        {
            return UIManager.getIcon("ScreenSharing.permissionRevokedRolloverIcon");
        }
        if (feature.getPath().equals(WEBTOUR_PERMISSION))
        {
            return UIManager.getIcon("WebTour.permissionRevokedRolloverIcon");
        }
        return null;
    }

    /**
     * Returns the normal revoked-state icon, matched the same way. getIcon depends on these keys,
     * and setIcons repeats them directly.
     */
    private static Icon getRevokedIcon(BooleanFeature feature)
    {
        if (feature.getPath().equals(AUDIO_PERMISSION))
        {
            return UIManager.getIcon("Audio.permissionRevokedIcon");
        }
        if (feature.getPath().equals(CHAT_PERMISSION))
        {
            return UIManager.getIcon("Chat.permissionRevokedIcon");
        }
        if (feature.getPath().equals(VIDEO_PERMISSION))
        {
            return UIManager.getIcon("Video.permissionRevokedIcon");
        }
        if (feature.getPath().equals(WHITEBOARD_PERMISSION))
        {
            return UIManager.getIcon("Whiteboard.permissionRevokedIcon");
        }
        if (feature.getPath().equals(APPSHARE_PERMISSION))
        {
            return UIManager.getIcon("ScreenSharing.permissionRevokedIcon");
        }
        if (feature.getPath().equals(WEBTOUR_PERMISSION))
        {
            return UIManager.getIcon("WebTour.permissionRevokedIcon");
        }
        return null;
    }

    /**
     * Get the order of the specified item.
     *
     * @param item the item for which to get the order.
     * @return the order of <code>item</code>. If it has no order, -1 is returned.
     */
    private float getItemOrder(Component item)
    {
        // Default order is invalid.
        float order = -1.0f;

        // Check if this component has an order.
        if (item instanceof JComponent)
        {
            // Get attached client property.
            Object prop = ((JComponent) item).getClientProperty(ORDER_PROPERTY);
            // Only a Number value counts as an order. A property of another type, a missing
            // property, or a non-JComponent item keeps the -1 default.
            if (prop instanceof Number)
            {
                order = ((Number) prop).floatValue();
            }
        }

        return order;
    }

    /**
     * Returns a plain JButton for any feature. Sizing, borders, order and icons are all applied
     * later by add.
     */
    public JButton createButton(Feature feature)
    {
        return new JButton();
    }

    /**
     * Creates a new anonymous listener on each call and captures the adapter as a final variable
     * so the inner class can refer to it.
     */
    private ActionListener getActionListener(final BooleanFeatureAdapter feature)
    {
        ActionListener al = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        };
        return al;
    }

    /**
     * Remove the specified button from the managed panel.
     *
     * @param button the button to be removed from the panel.
     */
    public void remove(JButton button)
    {
        // If we're an ancestor of the button
        if (panel.isAncestorOf(button))
        {
            // Remove the button from the panel.
            panel.remove(button);
        }
    }

    /**
     * Resets one permission's button icon to match permValue and reapplies both of its rollover
     * images. group is compared case-insensitively with six names. For example, "videopermission"
     * with false sets the Video revoked icon, and a name matching none changes nothing. The method
     * returns at once while featureMap is empty, that is, before any add.
     */
    public static void setIcons(String group, boolean permValue)
    {
        if (featureMap == null || featureMap.isEmpty())
        {
            return;
        }

        // Each group is tested by its own if rather than else-if, but the six names differ, so at
        // most one block runs per call.
        if (group.equalsIgnoreCase("AudioPermission"))
        {
            if (permValue)
            {
                featureMap.get(AUDIO_PERMISSION).getButton().setIcon(UIManager.getIcon("Audio.permissionGrantedIcon"));
            }
            else
            {
                featureMap.get(AUDIO_PERMISSION).getButton().setIcon(UIManager.getIcon("Audio.permissionRevokedIcon"));
            }
            // The rollover images are looked up from the feature's path, not from permValue, so
            // both states are refreshed together whichever value was passed.
            featureMap.get(AUDIO_PERMISSION).getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(featureMap.get(AUDIO_PERMISSION).getBooleanFeature())).getImage());
            featureMap.get(AUDIO_PERMISSION).getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(featureMap.get(AUDIO_PERMISSION).getBooleanFeature())).getImage());
        }

        if (group.equalsIgnoreCase("VideoPermission"))
        {
            if (permValue)
            {
                featureMap.get(VIDEO_PERMISSION).getButton().setIcon(UIManager.getIcon("Video.permissionGrantedIcon"));
            }
            else
            {
                featureMap.get(VIDEO_PERMISSION).getButton().setIcon(UIManager.getIcon("Video.permissionRevokedIcon"));
            }
            featureMap.get(VIDEO_PERMISSION).getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(featureMap.get(VIDEO_PERMISSION).getBooleanFeature())).getImage());
            featureMap.get(VIDEO_PERMISSION).getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(featureMap.get(VIDEO_PERMISSION).getBooleanFeature())).getImage());
        }

        if (group.equalsIgnoreCase("ChatPermission"))
        {
            if (permValue)
            {
                featureMap.get(CHAT_PERMISSION).getButton().setIcon(UIManager.getIcon("Chat.permissionGrantedIcon"));
            }
            else
            {
                featureMap.get(CHAT_PERMISSION).getButton().setIcon(UIManager.getIcon("Chat.permissionRevokedIcon"));
            }
            featureMap.get(CHAT_PERMISSION).getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(featureMap.get(CHAT_PERMISSION).getBooleanFeature())).getImage());
            featureMap.get(CHAT_PERMISSION).getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(featureMap.get(CHAT_PERMISSION).getBooleanFeature())).getImage());
        }

        if (group.equalsIgnoreCase("WhiteBoardPermission"))
        {
            if (permValue)
            {
                featureMap.get(WHITEBOARD_PERMISSION).getButton().setIcon(UIManager.getIcon("Whiteboard.permissionGrantedIcon"));
            }
            else
            {
                featureMap.get(WHITEBOARD_PERMISSION).getButton().setIcon(UIManager.getIcon("Whiteboard.permissionRevokedIcon"));
            }
            featureMap.get(WHITEBOARD_PERMISSION).getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(featureMap.get(WHITEBOARD_PERMISSION).getBooleanFeature())).getImage());
            featureMap.get(WHITEBOARD_PERMISSION).getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(featureMap.get(WHITEBOARD_PERMISSION).getBooleanFeature())).getImage());
        }

        if (group.equalsIgnoreCase("AppSharePermission"))
        {
            if (permValue)
            {
                featureMap.get(APPSHARE_PERMISSION).getButton().setIcon(UIManager.getIcon("ScreenSharing.permissionGrantedIcon"));
            }
            else
            {
                featureMap.get(APPSHARE_PERMISSION).getButton().setIcon(UIManager.getIcon("ScreenSharing.permissionRevokedIcon"));
            }
            featureMap.get(APPSHARE_PERMISSION).getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(featureMap.get(APPSHARE_PERMISSION).getBooleanFeature())).getImage());
            featureMap.get(APPSHARE_PERMISSION).getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(featureMap.get(APPSHARE_PERMISSION).getBooleanFeature())).getImage());
        }

        if (group.equalsIgnoreCase("WebTourPermission"))
        {
            if (permValue)
            {
                featureMap.get(WEBTOUR_PERMISSION).getButton().setIcon(UIManager.getIcon("WebTour.permissionGrantedIcon"));
            }
            else
            {
                featureMap.get(WEBTOUR_PERMISSION).getButton().setIcon(UIManager.getIcon("WebTour.permissionRevokedIcon"));
            }
            featureMap.get(WEBTOUR_PERMISSION).getBooleanFeature().setRolloverTrueIcon(((ImageIcon) getGrantedRolloverIcon(featureMap.get(WEBTOUR_PERMISSION).getBooleanFeature())).getImage());
            featureMap.get(WEBTOUR_PERMISSION).getBooleanFeature().setRolloverFalseIcon(((ImageIcon) getRevokedRolloverIcon(featureMap.get(WEBTOUR_PERMISSION).getBooleanFeature())).getImage());
        }
    }
}
