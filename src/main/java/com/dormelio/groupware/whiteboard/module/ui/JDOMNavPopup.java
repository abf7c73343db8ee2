package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavExportMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavImportMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.NewScreenAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenEditMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPasteToScreenAction;
import com.dormelio.util.I18n;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

/**
 * Popup menu used fro the navigation container.
 */
public class JDOMNavPopup extends JPopupMenu {
	/** Reference to internationalized strings */
	I18n i18n = I18n.create(this);

	JComponent host = null;
	TreePath[] paths = null;
	/** Reference to the whiteboard context */
	WhiteboardContext context = null;

	/**
	 * Create the navigation ppup.
	 *
     * @param dndTree The dnd tree structure used for navigation of the screens.
	 * @param context Reference to the whiteboard context
     * @param name The name of the popup menu
     * @param paths The tree structure path.  This can be used for visitor components to handle creation
     * of the menu fields.
	 */
	public JDOMNavPopup(DndTree dndTree, WhiteboardContext context, String name, TreePath[] paths)
    {
		// The name is given to JPopupMenu as its label.
		super(name);
		this.context = context;
		host = dndTree;
		this.paths = paths;
		// Uses the context display font so the menu matches the rest of the whiteboard.
		setFont(context.getDisplayFont());
		setLightWeightPopupEnabled(true);

		//addAll the menu selectors to the context menu
 		new ScreenEditMenu(context, this, paths);

		addSeparator();
		new ToolPasteToScreenAction(context, this, paths);

		addSeparator();
		new NewScreenAction(context, this, paths);
		new NavImportMenu(context, this, paths);
 		new NavExportMenu(context, this, paths, Integer.MAX_VALUE);

		addSeparator();
		new ScreenPropertiesAction(context, this, paths);
	}

    /**
     * Displays this menu on the tree, at a specific location.
     *
     * @param pt The location to show hte menu
     * @param pml The listenr to be used to get feedback on user preference in the menu.
     */
	public void show(Point pt, PopupMenuListener pml)
    {
		// Each call adds the listener again, so repeated calls with the same listener make it fire
		// more than once.
		setOpaque(true);
		setLightWeightPopupEnabled( true );
		if (pml != null)
			addPopupMenuListener(pml);
		// Always shown relative to the tree given at construction.
		super.show(host, pt.x, pt.y);
	}
}
