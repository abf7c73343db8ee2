package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Component;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleSelection;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * Accessibility utility methods.
 */
public class AccessibilityUtils {
    /** Component property for defining accessibility help. */
    private static final String NAME_FOR_HELPER_PROP =
            "com.dormelio.AccessibilityUtils.nameForHelper";

    /** True if running on an OS version where VoiceOver is available. */
    private static final boolean OSX_VOICE_OVER =
            Platform.checkOSVersion(202, "10.4+");


    /**
     * Sets an accessibility name and description for a screen reader.
     *
     * @param item the accessible item
     * @param text the text to set as the name of the accessibility item
     */
    public static void setComponentHelperInfo(JComponent item, String text) {
        // The property is stored only under the same flag that lets initComponent read it, so
        // otherwise the text is dropped.
        if (OSX_VOICE_OVER) { item.putClientProperty(NAME_FOR_HELPER_PROP, text); }
    }

    /**
     * Processes accessible information for a specified component and attempts
     * to fill in any missing information.
     *
     * @param item the component to fill in accessible information for
     */
    public static void initComponent(JComponent item) {

        // If we have a VoiceOver Java, do better automatic processing of item
        // labels.

        if (OSX_VOICE_OVER) {
            // Separators and menu items get neither a name nor a description from this method.
            if ((item instanceof JSeparator) ||
                (item instanceof JMenuItem)) { return; }

            AccessibleContext ac = item.getAccessibleContext();

            /*
             * Rules for deriving AccessibleName:
             *   - only set if not already set
             *   - get from prop, then multiline label, then button text, then
             *     tooltip, then image description
             */

            String axInfo = ac.getAccessibleName();
            // An existing non-empty name is never overwritten.
            if (axInfo == null || "".equals(axInfo)) {
                Object prop = item.getClientProperty(NAME_FOR_HELPER_PROP);
                if (prop != null) { axInfo = prop.toString(); }

                if (axInfo == null || "".equals(axInfo)) {
                    // Only JLabel and MultilineLabel labels supply text; any other labelling
                    // component is ignored.
                    Component lbl = MultilineLabel.getLabelOf(item);
                    if (lbl != null) {
                        if (lbl instanceof JLabel) {
                            axInfo = ((JLabel) lbl).getText();
                        } else if (lbl instanceof MultilineLabel) {
                            axInfo = ((MultilineLabel) lbl).getText();
                        }
                    }
                }
                // Each later source is tried only while the name is still null or empty, giving
                // the priority client property, label, button text, tooltip, icon description.
                if ((axInfo == null || "".equals(axInfo)) &&
                        (item instanceof AbstractButton)) {
                    axInfo = ((AbstractButton) item).getText();
                }
                if (axInfo == null || "".equals(axInfo)) {
                    axInfo = item.getToolTipText();
                }
                if ((axInfo == null || "".equals(axInfo)) &&
                        (item instanceof AbstractButton)) {
                    Icon icon = ((AbstractButton) item).getIcon();
                    // Only an ImageIcon carries a description; other Icon types add nothing.
                    if (icon != null && (icon instanceof ImageIcon)) {
                        axInfo = ((ImageIcon) icon).getDescription();
                    }
                }
                // If every source was empty, the name stays unset.
                if (axInfo != null && !"".equals(axInfo)) {
                    ac.setAccessibleName(axInfo);
                }
            }

            /*
             * Rules for deriving AccessibleDescription:
             *   - only set if not already set
             *   - get from tooltip only
             */

            axInfo = ac.getAccessibleDescription();
            // A tooltip can end up as both the name and the description when no earlier name
            // source had text.
            if (axInfo == null || "".equals(axInfo)) {
                axInfo = item.getToolTipText();
                if (axInfo != null && !"".equals(axInfo)) {
                    ac.setAccessibleDescription(axInfo);
                }
            }
        }
    }

    /**
     * Returns a string detailing the accessible information for a specified component.
     *
     * @param item the component to report on
     * @return accessible information
     */
    public static String getComponentInfo(JComponent item) {
        StringBuffer result = new StringBuffer(1024);

        AccessibleContext ac = item.getAccessibleContext();
        result.append("name=" + ac.getAccessibleName());
        result.append(",role=" + ac.getAccessibleRole());
        result.append(",help='" + ac.getAccessibleDescription() + "'");

        AccessibleIcon[] ai = ac.getAccessibleIcon();
        // The icon section is omitted entirely when there are no icons.
        if (ai != null && ai.length > 0) {
            result.append(",icon=[");
            for (int ix = 0; ix < ai.length; ix++) {
                if (ix > 0) { result.append(','); }
                if (ai[ix] == null) {
                    // Appends "null" so later icons keep their positions in the list.
                    result.append(ai[ix]); // null
                } else {
                    result.append(
                            ai[ix].getAccessibleIconWidth() + "x" +
                            ai[ix].getAccessibleIconHeight() + ":" +
                            ai[ix].getAccessibleIconDescription());
                }
            }
        }

        AccessibleSelection as = ac.getAccessibleSelection();
        if (as != null) {
            int nSel = as.getAccessibleSelectionCount();
            // Shows the selected count against the total child count, e.g. "selected=2/5".
            result.append(",selected=" + nSel + "/" + ac.getAccessibleChildrenCount());
            if (nSel > 0) {
                result.append('[');
                for (int ix = 0; ix < nSel; ix++) {
                    // A failure on one selected child is logged and leaves its slot blank without
                    // stopping the rest of the report.
                    try {
                        if (ix > 0) { result.append(","); }
                        result.append(as.getAccessibleSelection(ix).
                                getAccessibleContext().getAccessibleName());
                    } catch (Throwable t) {
                        System.err.println("Exception processing selected child " +
                                ix + " of " + item);
                        t.printStackTrace();
                    }
                }
                result.append(']');
            }
        }
        return result.toString();
    }
    /**
     * Accessibility values for a component; null values are left unchanged.
     *
     * @see AccessibilityUtils#setAccessibleValues(Accessible, AccessibleValues)
     */
    public static class AccessibleValues {
        /** The component name. */
        public final String name;
        /** The name for the accessibility helper. */
        public final String helperName;
        /** The accessible name. */
        public final String accessibleName;
        /** The accessible description. */
        public final String accessibleDescription;
        /** The tool tip. */
        public final String toolTip;

        public AccessibleValues(String name, String helperName, String accessibleName,
                                String accessibleDescription) {
            this(name, helperName, accessibleName, accessibleDescription, null);
        }

        public AccessibleValues(String name, String helperName, String accessibleName,
                                String accessibleDescription, String toolTip) {
            this.name = name;
            this.helperName = helperName;
            this.accessibleName = accessibleName;
            this.accessibleDescription = accessibleDescription;
            this.toolTip = toolTip;
        }
    }

    /**
     * Applies the non-null values to an accessible item.
     *
     * @param item the accessible item
     * @param values the values to set
     */
    public static void setAccessibleValues(Accessible item, AccessibleValues values) {
        if ((values.name != null) && (item instanceof Component)) {
            ((Component)item).setName(values.name);
        }
        if (item instanceof JComponent) {
            JComponent c = (JComponent)item;
            if (values.helperName != null) { setComponentHelperInfo(c, values.helperName); }
            if (values.toolTip != null) { c.setToolTipText(values.toolTip); }
        }
        AccessibleContext ac = item.getAccessibleContext();
        if (ac != null) {
            if (values.accessibleName != null) { ac.setAccessibleName(values.accessibleName); }
            if (values.accessibleDescription != null) {
                ac.setAccessibleDescription(values.accessibleDescription);
            }
        }
    }

    /**
     * Sets the accessible name and description of a component.
     *
     * @param item the component
     * @param name the accessible name
     * @param description the accessible description, or null to leave it
     */
    public static void setAccessibleInfo(Component item, String name, String description) {
        AccessibleContext ac = item.getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(name);
            if (description != null) { ac.setAccessibleDescription(description); }
        }
    }

    /**
     * Sets the accessible name of a component.
     *
     * @param item the component
     * @param name the accessible name
     */
    public static void setAccessibleName(Component item, String name) {
        setAccessibleInfo(item, name, null);
    }

    /**
     * Copies the accessible name and description from one item to another.
     *
     * @param from the item to copy from
     * @param to the item to copy to
     */
    public static void copyAccessibleInfo(Accessible from, Accessible to) {
        AccessibleContext src = from.getAccessibleContext();
        AccessibleContext dst = to.getAccessibleContext();
        if ((src != null) && (dst != null)) {
            dst.setAccessibleName(src.getAccessibleName());
            dst.setAccessibleDescription(src.getAccessibleDescription());
        }
    }
}
