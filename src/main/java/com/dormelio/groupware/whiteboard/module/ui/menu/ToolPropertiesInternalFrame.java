/*
 * Floating window that holds a ToolPropertiesPanel on the whiteboard's desktop pane. The
 * constructor builds the panel, sizes the frame, places it over the canvas and adds it to the
 * desktop.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class ToolPropertiesInternalFrame extends JInternalFrame implements ToolPropertiesPanelInterface{
	private static I18n i18n = I18n.create(new Object(){});
	private ToolPropertiesPanel panel;

	public ToolPropertiesInternalFrame(WhiteboardContext context, Font font, ScreenModel screen) {
	    // The constructor flags make a closable, iconifiable frame that cannot be resized or
	    // maximized.
	    super(i18n.getString("ToolPropertiesDialog.dialogTitle"), false, true, false, true);
		panel=new ToolPropertiesPanel(context,screen,this);
	    getContentPane().setLayout(new BorderLayout());

        getContentPane().add(panel, BorderLayout.NORTH);

	    pack();

        JDesktopPane desktop = Utils.getDesktopPane(context.getBean());
        // The canvas's top-left corner is converted into desktop coordinates, so the frame opens
        // aligned with the canvas.
        java.awt.Point loc = SwingUtilities.convertPoint(((ControllerPane) context.getController()).getCanvas(), 0, 0, desktop);
	    setLocation(loc);
        // PALETTE_LAYER keeps the frame above ordinary internal frames.
        desktop.add(this, JLayeredPane.PALETTE_LAYER);
        // Closing only hides the frame, so it and its panel stay available for reuse.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
	}
	public ToolPropertiesPanel getPanel(){
		return panel;
	}

}
