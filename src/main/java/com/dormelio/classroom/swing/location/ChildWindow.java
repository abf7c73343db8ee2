package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.RectDistance;
import com.dormelio.classroom.swing.components.SWindow;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Child window for the various panes. These windows host a pane's content in
 * a non-modal dialog, provide space for the pane to install its own options
 * menu items, and locate themselves on screen relative to the dialog parent,
 * restoring any saved position and size preferences.
 *
 */
public class ChildWindow
        extends SWindow
        implements ComponentListener
{
    /** Default Minimum window width (in pixels). */
    public static final Integer DFT_MIN_WIDTH = new Integer(50);

    /** Default Minimum window height (in pixels). */
    public static final Integer DFT_MIN_HEIGHT = new Integer(75);

    /**
     * Side of the corner square that must lie wholly inside one screen's usable area for the
     * window to count as on screen. With 50, a 50x50 block at the top-left or top-right corner has
     * to be visible.
     */
    private static final int ON_SCREEN_MIN = 50;
    private static final Dimension ON_SCREEN_AREA =
            new Dimension(ON_SCREEN_MIN, ON_SCREEN_MIN);

    /** Meta hint for the minimum pane width. */
    public static final String MIN_WIDTH_HINT = "window.minWidth";

    /** Meta hint for the minimum pane height. */
    public static final String MIN_HEIGHT_HINT = "window.minHeight";

    private static final String BLANK_SECTION = "";

    /** Forwards the dialog's closing and closed events to our listeners. */
    private WindowAdapter windowAdapter = new WindowAdapter() {
        // The dialog uses DO_NOTHING_ON_CLOSE, so a title-bar close only reaches here and is
        // relayed; the listeners decide whether the window is disabled.
        @Override
        public void windowClosing(WindowEvent e) {
            super.windowClosing(e);
            windowListeners.fire(new FiringFunctor<WindowListener>() {
                @Override
                public void fire(WindowListener listener) {
                    listener.windowClosing(e);
                }
            });
        }

        @Override
        public void windowClosed(WindowEvent e) {
            windowListeners.fire(new FiringFunctor<WindowListener>() {
                @Override
                public void fire(WindowListener listener) {
                    listener.windowClosed(e);
                }
            });
        }
    };

    /**
     * Stays null until setContentArea builds it. MetaRunner, updateBounds, removeContent and the
     * size and position callbacks all dereference it, so setContentArea has to come before they
     * run.
     */
    private JDialog dialog = null;
    private String title = null;
    /**
     * Requested visibility. It reaches the dialog only through MetaRunner on the Swing thread, or
     * through setContentArea.
     */
    private boolean cwEnabled = false;
    /**
     * Preference keys for position and size. While a key is null, that value is neither restored
     * nor saved.
     */
    private String posnPref;
    private String sizePref;
    private MetaRunner metaRunner = new MetaRunner();

    private DialogParentProvider parentProv;
    private Preferences prefs;

    private SwingRunner runner;
    private MenuSectionSupport menuSection;
    private ListenerRegistry<WindowListener> windowListeners = null;

    /**
     * Default constructor.
     */
    public ChildWindow() {
    }

    /**
     * Dependency injection.
     *
     * @param prov    the provider of the dialog parent frame.
     */
    @Inject
    public void initParentProvider(DialogParentProvider prov) {
        this.parentProv = prov;
    }

    /**
     * Dependency injection.
     *
     * @param prefs    the preferences module.
     */
    @Inject
    public void initPreferences(Preferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Dependency injection.
     *
     * @param swingRunner    SwingRunner to use.
     */
    @Inject
    public void initSwingRunner(SwingRunner swingRunner) {
        this.runner = swingRunner;
    }

    /**
     * Dependency injection.
     *
     * @param menuSectionSupport    the tool for integrating menu items into a
     *                              cohesive whole.
     */
    @Inject
    public void initMenuSectionSupport(MenuSectionSupport menuSectionSupport) {
        this.menuSection = menuSectionSupport;
    }

    /**
     * Dependency injection for listeners
     *
     * @param listenerRegistry    the registry holding the window listeners.
     */
    @Inject
    public void initListenerRegistry(
            ListenerRegistry<WindowListener> listenerRegistry) {
        this.windowListeners = listenerRegistry;
    }

    /**
     * Applies the current title and visibility to the dialog.
     *
     */
    class MetaRunner implements Runnable {


        /**
         * Show the dialog with the current title and bounds when enabled,
         * otherwise hide it.
         *
         */
        public void run() {
            // Bounds are recomputed on every show, so any saved position and size are reapplied
            // and the window is pulled back toward a screen.
            if (cwEnabled) {
                updateBounds();
                dialog.setTitle(title);
                dialog.setVisible(true);
            } else {
                dialog.setVisible(false);
            }
        }
    }


    public void addWindowListener(WindowListener listener) {
        windowListeners.add(listener);
    }

    /**
     * Set the state of this child watch.
     *
     * @param enabled  whether the window should be visible/enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        cwEnabled = enabled;
        // The change is queued through the runner, so the dialog is updated on the Swing thread
        // later, not by the time this returns.
        metaDataChanged(null);
    }


    /**
     * Set this window's title. Since the menu titles are a part of this
     * duplicated effort, in order to avoid complex internationalization, the
     * title should be the same as that in any menu items. In the case of
     * submenus, like "Display", the part before the submenu should also be
     * identical.
     *
     * @param title    the title text.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        metaDataChanged(null);
    }


    /**
     * Add a component to the given section of the options menu, or the blank
     * section if no section is specified. The options menu is obtained via
     * <code>{@link #getOptionsMenu() getOptionsMenu}()</code>.
     *
     * @param comp       the component to add to the menu.
     * @param section    the sub-menu to add this item to.
     * @param order      the persistence order of the item within the provided
     *                   sub-menu. This is used to sort the items for
     *                   consistent placement amongst other items from other
     *                   child watch panes.
     */
    public void addToOptionsMenu(JComponent comp,
                                 String section, float order) {
        if (menuSection == null || menuSection.getMenu() == null) {
            menuSection.setMenu(getOptionsMenu());
            menuSection.addSection(BLANK_SECTION);
        }
        // A null section means the blank section. That section is created together with the menu,
        // so it exists once a menu is set.
        section = (section == null) ? BLANK_SECTION : section;
        if (!menuSection.hasSection(section)) {
            menuSection.addSection(section);
        }
        menuSection.add(comp, String.valueOf(section), order);
    }


    /**
     * Set the provided component as the area for the pane to be contained
     * within this view.
     *
     * @param comp    the pane to be contained.
     */
    public void setContentArea(JComponent comp) {
        // Order matters. The dialog must exist before this window is added to it, and pack must
        // run before updateBounds so that, with no saved size, getSize returns the packed size.
        setupJDialog();
        getContentPane().add(comp);
        dialog.add(this);
        dialog.pack();
        updateBounds();
        dialog.setTitle(title);
        // Initial visibility follows the most recent setEnabled value.
        dialog.setVisible(cwEnabled);
    }


    private void setupJDialog() {
        // The dialog is built only once. Repeated calls reuse it, so the listeners and key binding
        // are registered a single time.
        if (dialog == null) {
            dialog = new JDialog(parentProv.getDialogParent(), false);
            dialog.addWindowListener(windowAdapter);
            dialog.addComponentListener(this);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            final String actionName = "close-window";
            InputMap im =
                    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // The menu shortcut modifier plus W closes the window. WHEN_IN_FOCUSED_WINDOW makes it
            // work whichever component inside the dialog has focus.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                    actionName);
            dialog.getRootPane().getActionMap().put(actionName,
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            // Unlike a title-bar close, this path hides the window itself with
                            // setEnabled(false) and then tells listeners it is closing.
                            fireCloseAction();
                        }
                    });

            if ( Platform.getOS() == Platform.OS_MAC_OS_X ) {
                dialog.getRootPane().putClientProperty(
                        "Window.style", "small");
            }
        }
    }


    /**
     * Remove the content area component.
     *
     * @param comp    previously added content.
     */
    public void removeContent(JComponent comp) {
        dialog.setVisible(false);
        getContentPane().remove(comp);
    }


    /**
     * Remove an option added via a call to
     * <code>{@link #addToOptionsMenu}</code>.
     *
     * @param comp    component to remove.
     */
    public void removeOption(JComponent comp) {
        menuSection.remove(comp);
    }


    private void fireCloseAction() {
        setEnabled(false);
        windowListeners.fire(new FiringFunctor<WindowListener>() {
            @Override
            public void fire(WindowListener listener) {
                listener.windowClosing(new WindowEvent
                        (dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
    }


    /**
     * {@inheritDoc}
     */
    public void componentResized(ComponentEvent e) {
        // Size and position are both stored on every resize or move, so the saved values track the
        // latest bounds.
        if (sizePref != null) {
            prefs.setSetting(sizePref, dialog.getSize());
        }
        if (posnPref != null) {
            prefs.setSetting(posnPref, dialog.getLocation());
        }
    }


    /**
     * {@inheritDoc}
     */
    public void componentMoved(ComponentEvent e) {
        if (sizePref != null) {
            prefs.setSetting(sizePref, dialog.getSize());
        }
        if (posnPref != null) {
            prefs.setSetting(posnPref, dialog.getLocation());
        }
    }


    /**
     * {@inheritDoc}
     */
    public void componentShown(ComponentEvent e) {
        // NOP
    }


    /**
     * {@inheritDoc}
     */
    public void componentHidden(ComponentEvent e) {
        // NOP
    }

    private void updateBounds() {
        // Uses the overridden getSize: the saved size if there is one, else the dialog's current
        // size.
        Dimension size = getSize();
        Point posn = getPosition(size);
        Rectangle rect = new Rectangle(posn, size);
        // May shift rect so that a corner of it lies on a screen before the bounds are applied.
        ensureOnScreen(rect);
        dialog.setBounds(rect);
    }


    /**
     * Get the frame's location (the saved position preference if any,
     * otherwise centered on the dialog parent based on the requested size).
     *
     * @param size    the requested size (in pixels).
     *
     * @return the absolute position for the frame (in pixels).
     */
    private Point getPosition(Dimension size) {
        Rectangle main = parentProv.getDialogParent().getBounds();
        Point point = null;
        if (posnPref != null) {
            point = prefs.getPointSetting(posnPref, null);
            if (point != null) {
                return point;
            }
        }
        // Centres on the parent. Example: parent at (100,100) sized 800x600 and a 400x300 window
        // give (300,250). A window larger than the parent gets an origin left of or above the
        // parent.
        point = new Point(main.x + (main.width - size.width) / 2,
                main.y + (main.height - size.height) / 2);
        return point;
    }

    /**
     * Get the window size: the saved size preference if any, otherwise the
     * dialog's current size.
     *
     * @return the preferred size (in pixels).
     */
    @Override
    public Dimension getSize() {
        Dimension dimension = null;
        if (sizePref != null) {
            dimension = prefs.getDimensionSetting(sizePref, null);
            if (dimension != null) {
                return dimension;
            }
        }
        if (dimension == null) {
            dimension = dialog.getSize();
        }
        return dimension;
    }

    public void metaDataChanged(MetaDataEvent ev) {
        // The event is ignored. Every call queues a full refresh of bounds, title and visibility.
        runner.invokeLater(metaRunner);
    }


    /**
     * If the given rectangle is off-screen, move it towards the closest
     * screen.
     *
     * @param rect    the rectangle requiring visibility.
     */
    private void ensureOnScreen(Rectangle rect) {
        // Get a list of the available screen areas (adjusted for screen
        // decorations).
        List<Rectangle> screens = new ArrayList<Rectangle>();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        GraphicsDevice[] gds = GraphicsEnvironment.
                getLocalGraphicsEnvironment().getScreenDevices();
        for (GraphicsDevice gd : gds) {
            GraphicsConfiguration config = gd.getDefaultConfiguration();
            Rectangle screenRect = config.getBounds();
            Insets insets = toolkit.getScreenInsets(config);
            // Insets remove areas such as task bars. Example: a 1920x1080 screen with a 40 pixel
            // bottom inset leaves a usable height of 1040.
            screenRect.x += insets.left;
            screenRect.y += insets.top;
            screenRect.width -= insets.left + insets.right;
            screenRect.height -= insets.top + insets.bottom;
            screens.add(screenRect);
        }

        // Get the left and right corner bounding boxes (within which some
        // of the rectangle must reside).
        Point tl = rect.getLocation();
        // Top-right square. A window at x=200 and 400 wide gives a square spanning x=550 to 600.
        Point tr = new Point(tl.x + rect.width - ON_SCREEN_MIN, tl.y);
        Rectangle rl = new Rectangle(tl, ON_SCREEN_AREA);
        Rectangle rr = new Rectangle(tr, ON_SCREEN_AREA);

        // If not off-screen, nothing more to do.
        if (isOnScreen(rl, screens) || isOnScreen(rr, screens)) {
            return;
        }

        // Find the closest screen and move the rectangle until it is
        // on-screen again.
        RectDistance best = null;
        // Both corner squares are measured against every screen. best keeps whatever nearer
        // returns, and apply then moves rect by that result.
        for (Rectangle screen : screens) {
            RectDistance d;
            d = new RectDistance(rl, screen);
            best = d.nearer(best);
            d = new RectDistance(rr, screen);
            best = d.nearer(best);
        }
        best.apply(rect);
    }


    private boolean isOnScreen(Rectangle r, List<Rectangle> screens) {
        for (Rectangle screen : screens) {
            if (screen.contains(r)) {
                return true;
            }
        }
        return false;
    }

    public void addToToolbar(JComponent comp, String borderLayoutConstraints) {
        JPanel toolbar = getToolbar();
        // Each toolbar component is wrapped with a separator on its right, with a 4 pixel gap
        // between them.
        JPanel pnl = new JPanel(new BorderLayout(4,0));
        pnl.setOpaque(true);
        pnl.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        pnl.add(comp, BorderLayout.CENTER);
        pnl.add(getSeparator(), BorderLayout.EAST);
        toolbar.add(pnl, borderLayoutConstraints);
    }

    private JSeparator getSeparator() {
        JSeparator sep = new JSeparator(JSeparator.VERTICAL) {
            @Override
            public void paint(Graphics g) {
                getHeight();
                Graphics2D g2 = (Graphics2D) g;
                // Paints a 1 pixel wide line of full height in the current colour instead of the
                // default separator look.
                g2.fillRect(0, 0, 1, getHeight());
            }
        };
        return sep;
    }

    public void setPositionPreference(String pref) {
        posnPref = pref;
    }

    public void setSizePreference(String pref) {
        sizePref = pref;
    }
}
