/*
 * Places each component feature in its own non-modal JDialog, keyed by the feature's path, and
 * lets action and boolean features act as close handlers for those windows. addFeatureSwing
 * creates or reuses a WindowInfo per path and hands it the feature. WindowInfo sizes and places
 * the dialog from hints and saved preferences, pulls it back onto a screen, and shows or hides it
 * as the feature's enabled flag changes. Handlers filed in closeFeatures under a path run when
 * that window closes or gets the close shortcut.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.RectDistance;
import com.dormelio.classroom.swing.Stage;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.hints.HintEnum;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.Dimension;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * SwingLocationHandler implementation to put the feature into a window.
 */
public class WindowLocationHandler extends AbstractSwingLocationHandler
{
    /** the location this handler handles */
    public static final String LOCATION = "window";
    public static final String INITIAL_POSITION_HINT = "window.initialPosition";
    public static final String INITIAL_SIZE_HINT = "window.initialSize";
    public static final String CLOSE_FOR_HINT = "window.closeFor";
    public static final String MIN_WIDTH_HINT = "window.minWidth";
    public static final String MIN_HEIGHT_HINT = "window.minHeight";
    public static final String PERSISTENCE_HINT = "window.persistence";
    
    /**
     * Maps the window.initialPosition hint ordinal 1 to 4 to CENTERED, BELOW, ON_RIGHT or STAGE. A
     * missing hint or any other ordinal falls back to CENTERED, so ordinal 3 gives ON_RIGHT and
     * ordinal 9 gives CENTERED.
     */
    enum Position
    {
        CENTERED(1), BELOW(2), ON_RIGHT(3), STAGE(4);
        int hintOrdinal;
        
        Position(int mapping) { this.hintOrdinal = mapping; }

        public static Position fromHint(Feature f)
        {
            HintEnum value = f.getHintValue(INITIAL_POSITION_HINT, HintEnum.class);
            if(value == null)
                return CENTERED;
            
            int ordinal = value.getOrdinal();
            for(Position pos: values())
                if(pos.hintOrdinal == ordinal)
                    return pos;
            
            return CENTERED;
        }
    }
    
    /**
     * Same ordinal lookup for window.initialSize: 1 is PACK, 2 is MINIMUM, 3 is STAGE, and
     * anything else or no hint gives PACK.
     */
    enum Size
    {
        PACK(1), MINIMUM(2), STAGE(3);
        int hintOrdinal;
        
        Size(int mapping) { this.hintOrdinal = mapping; }

        public static Size fromHint(Feature f)
        {
            HintEnum value = f.getHintValue(INITIAL_SIZE_HINT, HintEnum.class);
            if(value == null)
                return PACK;
            
            int ordinal = value.getOrdinal();
            for(Size pos: values())
                if(pos.hintOrdinal == ordinal)
                    return pos;
            
            return PACK;
        }
    }
    
    /**
     * Ordinal lookup for window.persistence: 1 BOUNDS, 2 POSITION, 3 SIZE, 4 NONE; with no hint or
     * an unknown ordinal both size and position are kept.
     */
    enum Persistence
    {
        BOUNDS(1), POSITION(2), SIZE(3), NONE(4);
        int hintOrdinal;
        
        Persistence(int mapping) { this.hintOrdinal = mapping; }
        
        public static Persistence fromHint(Feature f)
        {
            HintEnum value = f.getHintValue(PERSISTENCE_HINT,HintEnum.class);
            if(value == null)
                return BOUNDS;
            
            int ordinal = value.getOrdinal();
            for(Persistence pos: values())
                if(pos.hintOrdinal == ordinal)
                    return pos;
            
            return BOUNDS;
        }
    }
    
    /**
     * Fallback minimums used when the feature has no window.minWidth or window.minHeight hint.
     */
    public static final Integer DFT_MIN_WIDTH = new Integer(50);
    public static final Integer DFT_MIN_HEIGHT = new Integer(75);
    /**
     * Side of the corner probe in ensureOnScreen: a window counts as reachable when a 50x50 patch
     * at its top-left or top-right corner lies wholly inside one screen's usable area.
     */
    private static final int ON_SCREEN_MIN = 50;
    private static final Dimension ON_SCREEN_AREA = 
            new Dimension(ON_SCREEN_MIN, ON_SCREEN_MIN);
    /**
     * Default for the closeFor hint, so add and remove loop zero times when the hint is absent.
     */
    private static final Set<String> EMPTY_CLOSE_FOR = 
            new HashSet<String>();
    
    
    /** Set of preferences persisted by the client */
    private Preferences prefs;
    
    /** Main application stage (used for positioning new windows) */
    private Stage stage;
    
    /** Window parent provider */
    private DialogParentProvider parentProv;
    
    /** Map of the windows we're responsible for */
    private Map<String,WindowInfo> windows = new HashMap<String, WindowInfo>();
    
    /** Map of the features to close for features */
    private Map<String,Set<Feature>> closeFeatures = new 
            HashMap<String, Set<Feature>>();
    
    /**
     * Owns the dialog for one feature path and listens to it. Window events run the close
     * handlers, component events save bounds, and enabled-flag changes show or hide it. The dialog
     * is built on the first setFeature and kept for later features on the same path.
     */
    class WindowInfo extends WindowAdapter 
            implements ComponentListener, MetaDataListener
    {
        private String path;
        private JDialog container = null;
        private ComponentFeature feature = null;
        private String posnPref;
        private String sizePref;
        
        private MetaRunner metaRunner = new MetaRunner();
        
        /**
         * Applies an enabled change: an enabled feature gets its bounds recomputed, its title
         * refreshed and the dialog shown; a disabled one has its dialog hidden.
         */
        class MetaRunner implements Runnable
        {
            public void run() {
                // Reads feature once so the null check and the later uses see the same value.
                ComponentFeature f = feature;

                if(f == null)
                    return;

                if(f.isEnabled())	{
                    String title = f.getName();		
                    updateBounds();
                    container.setTitle(title);
                    container.setVisible(true);
                }
                else
                    container.setVisible(false);
            }
        }
        
        /** Create the wrapper for a window */
        public WindowInfo(String path)
        {
            this.path = path;
        }
        
        /** Attach the current feature to this window */
        public void setFeature(ComponentFeature f)
        {
            // A WindowInfo is bound to one path; a feature for another path is rejected before any
            // state changes.
            if(!f.getPath().equals(path))
                throw new IllegalArgumentException(
                        "Feature/Path mismatch!");
            
            feature = f;
            // Preference keys must exist before updateBounds below, because getSize and
            // getPosition read them.
            setPrefs();
            
            String title = f.getName();
            if(title == null)
                title = f.getPath();
            
            if(container == null)
            {
                // Non-modal over the provider's parent. With DO_NOTHING_ON_CLOSE, Swing does not
                // hide the dialog on the close button; the only reaction is windowClosing calling
                // closeFeatures.
                container = new JDialog(parentProv.getDialogParent(),false);
                container.addWindowListener(this);
                container.addComponentListener(this);
                container.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

                String actionName = "close-window";
                // Binds the menu shortcut key plus W (Ctrl+W on most platforms, Cmd+W on macOS)
                // anywhere in the window to the same closeFeatures call as the close button.
                InputMap im = container.getRootPane().getInputMap(
                        JComponent.WHEN_IN_FOCUSED_WINDOW);
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, 
                                Toolkit.getDefaultToolkit().
                                getMenuShortcutKeyMask()), 
                                actionName);
                container.getRootPane().getActionMap().put(actionName, 
                        new AbstractAction()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        closeFeatures();
                    }
                });
                
            }
            
            // The component must be added before packing and updateBounds, which measure it.
            // Visibility then follows the enabled flag, so a disabled feature gets a sized but
            // hidden dialog.
            container.add(feature.getComponent());
            container.pack();
            feature.addMetaDataListener(
                    "Feature.enabled",this);
            updateBounds();
            container.setTitle(title);
            container.setVisible(feature.isEnabled());
        }
        
        /** Remove the feature */
        public void clearFeature()
        {
            // Undoes setFeature: stops listening, hides the dialog and detaches the component, but
            // keeps the dialog, so a later setFeature for this path reuses the same window.
            feature.removeMetaDataListener(
                    "Feature.enabled",this);
            container.setVisible(false);
            container.remove(feature.getComponent());
        }
        
        public void windowClosing(WindowEvent e)
        {
            super.windowClosing(e);
            closeFeatures();
        }
        
        /**
         * Also runs the handlers here, so a dialog that is disposed rather than closed from its
         * title bar still triggers them.
         */
        public void windowClosed(WindowEvent e) {

            closeFeatures();
        }
        
        /**
         * Runs every handler filed for this path: action features fire their listeners, boolean
         * features are set to false, other types are skipped, and a path with no handlers does
         * nothing.
         */
        private void closeFeatures()
        {
            Set<Feature> close =
                    closeFeatures.get(path);
            
            if(close == null)
                return;
            
            for(Feature closeFeature: close)
                if(closeFeature instanceof ActionFeature)
                {
                    ActionFeature action = (ActionFeature)closeFeature;
                    action.fireActionFeatureListeners();
                }
                else if(closeFeature instanceof BooleanFeature)
                {
                    BooleanFeature toggle = (BooleanFeature)closeFeature;
                    toggle.setValue(false);
                }
        }
        
        /**
         * Each resize or move saves both size and location, limited to whichever keys setPrefs
         * enabled; a null key means that value is not persisted.
         */
        public void componentResized(ComponentEvent e) {
            if(sizePref != null)
                prefs.setSetting(sizePref,container.getSize());
            if(posnPref != null)
                prefs.setSetting(posnPref,container.getLocation());
        }

        public void componentMoved(ComponentEvent e) {
            if(sizePref != null)
                prefs.setSetting(sizePref,container.getSize());
            if(posnPref != null)
                prefs.setSetting(posnPref,container.getLocation());
        }

        public void componentShown(ComponentEvent e) {
        }

        public void componentHidden(ComponentEvent e) {
        }
        
        /**
         * Derives the preference keys from the persistence hint. BOUNDS falls through into
         * POSITION so it enables both, and NONE leaves both null. LOCATION is joined straight to
         * the path with slashes turned to dots, so path /tools/clock gives window.tools.clock.posn
         * and window.tools.clock.size.
         */
        private void setPrefs()
        {
            Persistence save = Persistence.fromHint(feature);
            
            boolean posn = false;
            boolean size = false;

            switch(save)
            {
                case BOUNDS:
                    size = true;
                    /* notice the fallthrough*/
                case POSITION:
                    posn = true;
                break;
                case SIZE:
                    size = true;
                break;
                default:
                break;
            }

            if(posn)
                posnPref = WindowLocationHandler.LOCATION +
                        path.replace('/','.') + ".posn";
            else
                posnPref = null;

            if(size)
                sizePref = WindowLocationHandler.LOCATION +
                        path.replace('/','.') + ".size";
            else
                sizePref = null;        
        }
        
        /**
         * Size comes first because CENTERED placement needs it; the rectangle is then pulled back
         * on screen before being applied.
         */
        private void updateBounds()
        {
            Dimension size = getSize();
            Point posn = getPosition(size);
            Rectangle rect = new Rectangle(posn,size);
            ensureOnScreen(rect);
            container.setBounds(rect);
        }
        
        /**
         * A saved position, when persistence covers it, wins over the hint; otherwise the hint
         * places the window against the dialog parent's bounds. CENTERED with parent
         * (100,100,800,600) and size 400x300 gives (100+200, 100+150) = (300,250). BELOW puts the
         * top-left at the parent's bottom-left corner, ON_RIGHT at its top-right corner.
         */
        private Point getPosition(Dimension size)
        {
            Position pos = Position.fromHint(feature);
            Point point = null;

            Rectangle main = parentProv.getDialogParent().getBounds();
            if(posnPref != null)
            {
                point = prefs.getPointSetting(posnPref,null);
                if(point != null)
                    return point;
            }

            switch(pos)
            {
                case BELOW:
                    point = new Point(main.x,main.y+main.height);
                break;
                case ON_RIGHT:
                    point = new Point(main.x+main.width,main.y);
                break;
                // Stage's top-left corner, converted to screen coordinates.
                case STAGE:
                    point = new Point(0,0);
                    SwingUtilities.convertPointToScreen(point,stage);
                break;
                case CENTERED:
                    point = new Point(main.x+(main.width-size.width) / 2,
                            main.y+(main.height-size.height) / 2);
                    
                break;
            }
            
            return point;
        }
        
        /**
         * Packs first so PACK reads the preferred size. A saved size is returned as stored,
         * skipping the minimum clamp. Sizes from the hint are raised to the minimums, so a packed
         * 30x200 with minimums 50x75 becomes 50x200.
         */
        private Dimension getSize()
        {
            Size size = Size.fromHint(feature);
            Dimension dimension = null;

            Integer minW = feature.getHintValue(MIN_WIDTH_HINT,DFT_MIN_WIDTH);
            Integer minH = feature.getHintValue(MIN_HEIGHT_HINT,DFT_MIN_HEIGHT);

            container.pack();

            if(sizePref != null)
            {
                dimension = prefs.getDimensionSetting(sizePref,null);
                if(dimension != null)
                    return dimension;
            }

            switch(size)
            {
                case PACK:
                    dimension = container.getSize();
                break;
                case MINIMUM:
                    dimension = new Dimension(minW.intValue(),
                            minH.intValue());
                break;
                case STAGE:
                    dimension = stage.getSize();
                break;
            }

            if(dimension.height < minH.intValue())
                dimension.height = minH;
            if(dimension.width < minW.intValue())
                dimension.width = minW;
            
            return dimension;
        }
        
        /**
         * Does not touch the dialog here; the show or hide work is handed to metaRunner through
         * runner.invokeLater.
         */
        public void metaDataChanged(MetaDataEvent ev)
        {
            runner.invokeLater(metaRunner);
        }
        
        /**
         * Each screen's usable area is its bounds shrunk by the toolkit's insets, so a 1920x1080
         * screen at the origin with a 40-pixel bottom inset gives 0,0,1920,1040. If neither corner
         * probe fits in one area, every probe and screen pair is measured with RectDistance and
         * the nearest is applied to rect.
         */
        private void ensureOnScreen(Rectangle rect)
        {            
            List<Rectangle> screens = new ArrayList();

            Toolkit toolkit = Toolkit.getDefaultToolkit();
            GraphicsDevice[] gds = GraphicsEnvironment.
                    getLocalGraphicsEnvironment().getScreenDevices();

            for(GraphicsDevice gd: gds)
            {
                GraphicsConfiguration config = 
                        gd.getDefaultConfiguration();
                Rectangle screenRect = config.getBounds();

                Insets insets = toolkit.getScreenInsets(config);

                screenRect.x += insets.left;
                screenRect.y += insets.top;
                screenRect.width -= insets.left + insets.right;
                screenRect.height -= insets.top + insets.bottom;
                
                screens.add(screenRect);
            }
            
            Point tl = rect.getLocation();

            // Right probe starts ON_SCREEN_MIN left of the right edge. For rect at x 1900 with
            // width 400 it sits at x 2250, while the left probe spans x 1900 to 1950.
            Point tr = new Point(tl.x+rect.width-ON_SCREEN_MIN,tl.y);
            
            Rectangle rl = new Rectangle(tl,ON_SCREEN_AREA);
            Rectangle rr = new Rectangle(tr,ON_SCREEN_AREA);
            
            if(isOnScreen(rl,screens) || isOnScreen(rr,screens))
                return;
            
            RectDistance best = null;
            for(Rectangle screen: screens)
            {
                RectDistance d = new RectDistance(rl,screen);
                best = d.nearer(best);
                
                d = new RectDistance(rr,screen);
                best = d.nearer(best);
            }
            
            best.apply(rect);
        }
        
        /**
         * Needs full containment in a single screen, so a probe straddling two adjacent screens
         * does not count as on screen.
         */
        private boolean isOnScreen(Rectangle r, List<Rectangle> screens)
        {
            for(Rectangle screen: screens)
                if(screen.contains(r))
                    return true;
            
            return false;
        }
        
    }
    
    /**
     * Setup the parent provider this handler will use
     */
    @Inject
    public void initParentProvider(DialogParentProvider prov)
    {
        this.parentProv = prov;
    }
    
    /**
     * Setup the preferences this handler will use
     */
    @Inject
    public void initPreferences(Preferences prefs)
    {
        this.prefs = prefs;
    }

    /**
     * Setup the default stage that will be used as the 'Stage' location
     */
    @Inject
    public void initStage(Stage stage)
    {
        // Stage supplies both the STAGE position and the STAGE size.
        this.stage = stage;
    }
     
    /**
     * Component features get a WindowInfo per path, made on first use and reused afterwards.
     * Action and boolean features are filed as close handlers under each path in their closeFor
     * hint, in a set that ignores repeats. Other feature types are rejected with
     * IllegalArgumentException.
     */
    protected void addFeatureSwing(Feature f)
    {
        String path = f.getPath();
        
        if(f instanceof ComponentFeature)
        {
            WindowInfo info = windows.get(path);

            if(info == null)
            {
                info = new WindowInfo(path);
                windows.put(path,info);
            }

            info.setFeature((ComponentFeature)f);
        }
        else if(f instanceof ActionFeature || f instanceof BooleanFeature)
        {
            Set<String> targets = f.getHintValue(CLOSE_FOR_HINT,
                    EMPTY_CLOSE_FOR);
            
            for(String target: targets)
            {
                Set<Feature> features = closeFeatures.get(target);
                if(features == null)
                {
                    features = new HashSet<Feature>();
                    closeFeatures.put(target,features);
                }
                
                features.add(f);
            }
        }
        else
            throw new IllegalArgumentException(
                    "Unsupported feature type for Window Location Handler: " + f.getClass());
    }
   
    /**
     * Reverses addFeatureSwing: the path's window is emptied but stays in windows, and handlers
     * leave each target's set. Unknown paths and other feature types are ignored, not rejected.
     */
    protected void removeFeatureSwing(Feature f)
    {
        String path = f.getPath();
        if(f instanceof ComponentFeature)
        {
            WindowInfo info = windows.get(path);
            if(info != null)
                info.clearFeature();
        }
        else if(f instanceof ActionFeature || f instanceof BooleanFeature)
        {
            Set<String> targets = f.getHintValue(CLOSE_FOR_HINT,
                    EMPTY_CLOSE_FOR);
            
            for(String target: targets)
            {
                Set<Feature> features = closeFeatures.get(target);
                if(features != null)
                    features.remove(f);
            }
        }
            
    }
}
