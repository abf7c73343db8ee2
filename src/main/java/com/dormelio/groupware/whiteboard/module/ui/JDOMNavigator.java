package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

/**
 * Navigator window for a DisplayModel. The tree is editable, and keys typed in it go to the shared
 * accelerator handling.
 */
public class JDOMNavigator extends AbstractNavigator {
    JDOMNavMouseAdapter mouseAdapter = null;

    /**
     * Constructor for the Navigator object
     */
    private JDOMNavigator() {
        this(null, "Resource Explorer", null);
    }
    /**
     * Constructor for the Navigator object
     *
     * @param context the whiteboard context
     * @param title The title of the Navigator
     * @param model the model to display
     */
    public JDOMNavigator(WhiteboardContext context, String title, DisplayModel model) {
        super(context, context.getBean().getAppFrame(), title);

        super.setModel(model);
        navigatorTree.setEditable(true);
        // With the root hidden and root handles shown, the root's children appear at the top level
        // with expand controls.
        navigatorTree.setRootVisible(false);
        navigatorTree.setShowsRootHandles(true);
        navigatorTree.setCellRenderer(new ScreenCellRenderer(context));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        mouseAdapter = new JDOMNavMouseAdapter(context, this);
        setMotionAdapter(mouseAdapter);
        navigatorTree.addKeyListener(this);
    }

    /**
     * Releases the navigator tree when the frame closes.
     *
     * @param e the window event
     */
    void frameClosing(WindowEvent e) {
        // After close, the key handlers pass a null tree to processAcceleratorKey.
        navigatorTree = null;
    }

    /**
     * This navigator can always be closed.
     *
     * @return true
     */
    boolean canClose() {
        return true;
    }

    /**
     * Handler for key typed events for the navigator
     *
     * @param e the key event
     * @see MainTreeNavigator#processAcceleratorKey
     */
    public void keyTyped(KeyEvent e) {
        // Typed, pressed and released events all reach the same handler, which has to tell them
        // apart itself.
        MainTreeNavigator.processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Handler for key pressed events for the navigator
     *
     * @param e the key event
     * @see MainTreeNavigator#processAcceleratorKey
     */
    public void keyPressed(KeyEvent e) {
        MainTreeNavigator.processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Handler for key released events for the navigator
     *
     * @param e the key event
     * @see MainTreeNavigator#processAcceleratorKey
     */
    public void keyReleased(KeyEvent e) {
        MainTreeNavigator.processAcceleratorKey(e, navigatorTree, context);
    }
}
