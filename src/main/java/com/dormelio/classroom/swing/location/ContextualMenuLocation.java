package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.DefaultMenuHandler;
import com.dormelio.framework.location.DefaultMenuHandlerProvider;
import com.dormelio.gui.event.PopupGestureHandler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPopupMenu;

/**
 *  Handles Contextual Menu features
 *  The contextual menu location is a mount point for a
 *  contextual or popup menu and overrides
 *  {@link AbstractSwingLocationHandler}
 *  in order to build a popup menu using {@link DefaultMenuHandler}.
 *
 */
@Singleton
public class ContextualMenuLocation extends AbstractSwingLocationHandler {
    /** The location at which to look for contextual menus. */
    public static final String LOCATION = "menus.context";

    /** The hint key naming the contextual menu a feature is added to */
    private static final String ADD_TO_MENU_HINT = "contextMenu.addToMenu";

    /** Optional hint key for handling complex contextual features */
    private static final String INSTALL_MENU_HINT = "contextMenu.installMenu";

    /**
     * This will be used to get a handler to use as a contextual menu.
     */
    private DefaultMenuHandlerProvider mHandlerProvider;

    /**
     * Stores a map of ids to handlers we've created.
     */
    private Map<String, DefaultMenuHandler> handlerMap =
            new HashMap<String, DefaultMenuHandler>();

    /**
     * Stores the popup handlers so that they can be removed if necessary.
     */
    private Map<String, PopupGestureHandler> popupHandlerMap =
            new HashMap<String, PopupGestureHandler>();


    /**
     * Dependency-inject the menu handler provider.
     *
     * @param mHandlerProvider a menu handler provider to use as our delegate
     */
    @Inject
    public ContextualMenuLocation(DefaultMenuHandlerProvider mHandlerProvider) {
        this.mHandlerProvider = mHandlerProvider;
    }

    /**
     * Installs a contextual menu on the feature, or adds the feature to a
     * contextual menu, depending on its hints.
     *
     * @param feature the Feature to add.
     */
    protected void addFeatureSwing(Feature feature) {
        String installMenuHint =
                feature.getHintValue(INSTALL_MENU_HINT, String.class);

        // The install hint takes precedence. A feature carrying both hints only gets the popup and
        // is never added to a menu.
        if (installMenuHint != null) {
            addMenuToFeature(feature, installMenuHint);
            return;
        }
        String menuId =
                feature.getHintValue(ADD_TO_MENU_HINT, String.class);
        // menuId may be null, in which case no handler is found and the feature is ignored.
        addFeatureToMenu(feature, menuId);
    }

    /**
     * Removes a contextual menu from the feature, or removes the feature from
     * a contextual menu, depending on its hints.
     *
     * @param feature the Feature to remove.
     */
    protected void removeFeatureSwing(Feature feature) {
        String installMenuHint =
                feature.getHintValue(INSTALL_MENU_HINT, String.class);

        // Removal reads the same hints as addition, so it undoes whichever action was taken.
        if (installMenuHint != null) {
            removeMenuFromFeature(feature, installMenuHint);
            return;
        }
        String menuId =
                feature.getHintValue(ADD_TO_MENU_HINT, String.class);
        removeFeatureFromMenu(feature, menuId);
    }

    /**
     * Adds the contextual menu with the given id as a popup to the component
     * the feature represents.
     *
     * @param feature The ComponentFeature that this menu will be associated with
     * @param id The id used to look this menu feature up in
     * the menu handler provider
     */

    private void addMenuToFeature(Feature feature, String id) {
        if (feature instanceof ComponentFeature) {
            Component c = ((ComponentFeature) feature).getComponent();
            // Menu handlers are keyed by id alone; the name is passed as "" here and in the
            // feature add and remove paths.
            JPopupMenu popup = getContextualMenu("", id);
            // One PopupGestureHandler is shared by all components using the same menu id, and
            // removal detaches that same instance.
            PopupGestureHandler handler = getPopupHandler(id, popup, true);
            c.addMouseListener(handler);
        }
    }

    /**
     * Removes the contextual menu popup from the component the feature
     * represents.
     *
     * @param feature The ComponentFeature that represents this feature
     * @param id The id of the contextual menu to remove
     */
    private void removeMenuFromFeature(Feature feature, String id) {
        if (feature instanceof ComponentFeature) {
            Component c = ((ComponentFeature) feature).getComponent();
            PopupGestureHandler handler = null;
            // No handler is created here. If none was registered for the id, null is passed on and
            // AWT ignores it.
            handler = getPopupHandler(id, null, false);
            c.removeMouseListener(handler);
        }
    }



    /**
     * This is used to add a feature to a named contextual menu.  This is the
     * method of continuing to decorate a contextual menu.  To install a whole
     * menu on a feature's component, use the addMenuToFeature() method
     * instead.
     *
     * @param feature The ComponentFeature to add
     * @param id The key in the handlerMap to find; the handler is created if
     * it does not exist yet.
     */

    private void addFeatureToMenu(Feature feature, String id) {
        DefaultMenuHandler mHandler = getContextualMenuHandler("", id);

        if (mHandler == null) {
            return;
        }
        mHandler.addFeatureSwing(feature);
    }

    private void removeFeatureFromMenu(Feature feature, String id) {
        DefaultMenuHandler mHandler = getContextualMenuHandler("", id);

        if (mHandler == null) {
            return;
        }
        mHandler.removeFeatureSwing(feature);
    }


    /**
     * popup is used only when a handler is first created. Later calls with the same id return the
     * first handler whatever popup is passed.
     */
    private PopupGestureHandler getPopupHandler(String id,
                                                JPopupMenu popup, boolean createIfNeeded)
    {
        PopupGestureHandler handler = popupHandlerMap.get(id);

        if (handler == null && createIfNeeded) {
            handler = new PopupGestureHandler(popup);
            popupHandlerMap.put(id, handler);
        }
        return handler;
    }

    private DefaultMenuHandler getContextualMenuHandler(String name, String id) {
        if (id == null) {
            return null;
        }
        DefaultMenuHandler mHandler = handlerMap.get(id);
        if (mHandler == null) {
            // Created on first use and cached by id for every later add, remove and popup request;
            // entries are never removed.
            mHandler = mHandlerProvider.get(name, id, -1);
            handlerMap.put(id, mHandler);
        }
        return mHandler;
    }

    private JPopupMenu getContextualMenu(String name, String id) {
        DefaultMenuHandler mHandler = getContextualMenuHandler(name, id);

        if (mHandler == null) {
            return null;
        }
        return (mHandler.getMenu().getPopupMenu());
    }
}
