/*
 * Shows the align and distribute panel as a palette frame inside the bean's desktop pane. The
 * frame is placed over the canvas and hidden rather than disposed when closed, and setScreen is
 * passed straight to the panel.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class AlignDistributeInternalFrame 
		extends JInternalFrame
		implements AlignDistributeInterface
	
{

	private static I18n i18n = I18n.create(new Object()
	{
	});
	
	private AlignDistributePanel alignPanel;
	
	
		
	public AlignDistributeInternalFrame(WhiteboardContext context)
	{
		// Not resizable, closable, not maximizable, iconifiable.
		super(i18n.getString("AlignDistributeDialog.title"),
			false, true, false, true);

		alignPanel = new AlignDistributePanel(context, context.
			getController().getScreen());
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(alignPanel, BorderLayout.NORTH);
		
		JDesktopPane desktop = Utils.getDesktopPane(context.getBean());
		// The canvas origin is converted into desktop coordinates, so the frame opens at the
		// canvas's top-left corner.
		Point loc = SwingUtilities.convertPoint(((ControllerPane) context.getController()).getCanvas(),
			0, 0, desktop);
		setLocation(loc);
		
		desktop.add(this, JLayeredPane.PALETTE_LAYER);
		
		// Hiding keeps this instance and its panel alive for reuse when shown again.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		
		pack();
		
	}
	public void setScreen(ScreenModel sm)
	{
		alignPanel.setScreen(sm);		
	}
}
