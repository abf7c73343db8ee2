package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import java.util.ArrayList;

import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A ViewFactory that creates custom <code>ScaledFontLabelView</code> objects
 * for the leaf-level elements, identified by <code>getName()</code> returning
 * "content", so that their font properties can be re-applied through
 * <code>updateViews()</code>.  All other elements use the standard views.
 * The created content views are tracked while they are attached to a parent.
 */
public class ScaledFontViewFactory implements ViewFactory {

    private ArrayList<ScaledFontLabelView> views = new ArrayList<>();
    /**
     * Keeps the list to views that currently have a parent; a view moved straight from one parent
     * to another is neither added nor removed, so it stays listed once.
     */
    private ParentChangedListener pcl = new ParentChangedListener() {
        @Override
        public void parentChanged(ScaledFontLabelView source, View oldValue, View newValue) {
            // Detaching is checked first, so a change with both values null only attempts a
            // removal.
            if (newValue == null) {//removed from parent, so remove from storage
                views.remove(source);
            } else if (oldValue == null) { //added to new parent, so add to storage
                views.add(source);
            }
        }
    };

    /**
     * Creates a view appropriate to the element sent in.  Note that this only
     * generates custom views for the "content" element types; for "section",
     * "paragraph", "icon" and "component" element names, built-in views are
     * returned.
     *
     * @param elem The element, containing the name and attributes as necessary
     * for creating the proper <code>View</code>.
     * @return The generated view for the element.
     */
    @Override
    public View create(Element elem) {
        // Comparing against the constant lets a null name fall through to the LabelView default.
        String kind = elem.getName();
        if ("content".equals(kind)) { //create custom view, satisfying the need to set font sizes at each level
            ScaledFontLabelView view = new ScaledFontLabelView(elem);
            view.setParentChangedListener(pcl);
            return view;
        } else if ("paragraph".equals(kind)) {
            return new ParagraphView(elem);
        } else if ("section".equals(kind)) {
            return new BoxView(elem, View.Y_AXIS);
        } else if ("component".equals(kind)) {
            return new ComponentView(elem);
        } else if ("icon".equals(kind)) {
            return new IconView(elem);
        }

        // if nothing is found, then return a LabelView
        return new LabelView(elem);
    }

    /**
     * Re-applies the attributes of every tracked content view.
     */
    public void updateViews() {
        // Each view's failure is caught on its own so one bad view doesn't stop the rest from
        // updating.
        for (ScaledFontLabelView view : views) {
            try {
                view.setPropertiesFromAttributes();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
}
