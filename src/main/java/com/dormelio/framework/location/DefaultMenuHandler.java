package com.dormelio.framework.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.StringComparator;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Provides management of menu items and menu structures for various directly-added
 * features, allowing features to be added and moved according to changing criteria.
 */
public class DefaultMenuHandler extends AbstractSwingLocationHandler implements MenuTreeNode
{
    /**
     * Substitution parameter allowing keystroke information to be platform-independent
     */
    public final static String PLATFORM_MODIFIER = "PLATFORM";

    /**
     * Naming prefix for all menu-related hints
     */
    public final static String HINT_PREFIX = "menus";
    /**
     * Hint defining the sort order for a specific item within a menu.
     */
    public final static String ORDER_HINT = ".order";
    /**
     * Hint defining the delimited names of a submenu structure.
     */
    public final static String SUBDIR_NAME_HINT = ".submenus.name";
    /**
     * Hint defining the delimited order of a submenu structure.
     */
    public final static String SUBDIR_ORDER_HINT = ".submenus.order";
    /**
     * Hint defining the inverse feature that defines a paired menu item.
     */
    public final static String INVERSE_HINT = ".inverse";
    /**
     * Hint defining the accelerator keystroke for an action.
     */
    public final static String ACCELERATOR_HINT = ".accelerator";
    /**
     * Hint defining the accelerator keystrokes for an enumeration.
     */
    public final static String ACCELERATOR_HINT_LIST = ".accelerator.list";
    
    /**
     * Order given to items and submenus that carry no order hint of their own.
     */
    public final static Float DEFAULT_ORDER = 999.5f;
    /**
     * Stands in for a missing submenu order hint. It is only ever iterated here, so every submenu
     * level falls back to DEFAULT_ORDER.
     */
    private final static Set<Float> EMPTY_ORDER_SET = new HashSet<Float>();

    // Container, subtype of JMENU
    private OrderedContainer<JMenu, JMenuItem> menuContainer;
    // Registry of registered features and associated menu items
    private Map<Feature, FeatureAdapter> registry = new HashMap<Feature, FeatureAdapter>();
    // Accumulator for paired actions
    private Map<String, FeaturePair> pending = new HashMap<String, FeaturePair>();
    // Injected factory for menu components
    private MenuFactory factory;
    // The actual location of this menu handler
    private String location;
    // The actual menu handled by this menu handler
    private JMenu menu;
    // Injected provider for submenu entries
    private Provider<Submenu> submenuProvider;
    // Map used for updating menu as a whole
    private Map<JMenu, MenuTreeNode> menus = new IdentityHashMap<JMenu, MenuTreeNode>();
    // List of children menus
    private Map<String, Submenu> children = new HashMap<String, Submenu>();
    // Mask for platform-specific menu accelerators
    private String platformMask = "";
    // Internationalization service
    private I18n i18n;
    
    private ActionFeatureAdapterProvider actionAdapterProv;
    private BooleanFeatureAdapterProvider booleanAdapterProv;
    private EnumFeatureAdapterProvider enumAdapterProv;
    private PairedFeatureAdapterProvider pairedAdapterProv;
    
    /** List of injected parameter sources to transform feature values to hint-based content */
    private List<ParameterSource<?>> sources = null;
    
    /**
     * Each call must build a new JSeparator. An AWT component can have only one parent, so a
     * shared instance would move from place to place instead of appearing at each point.
     */
    private Provider<Component> separatorFactory = new Provider<Component>()
    {
        @Override
        public Component get() { return new JSeparator(); }
    };

    
    /**
     * Orders items by their displayed text when sorting is enabled through setSorted.
     */
    class MenuSorter implements Comparator<JMenuItem>
    {
        StringComparator cmp = new StringComparator(false, 1);
        
        @Override
        public int compare(JMenuItem o1, JMenuItem o2)
        {
            return cmp.compare(o1.getText(), o2.getText());
        }
    }

    /**
     * Creates a new instance and determines the platform-specific menu modifier keys.
     */
    public DefaultMenuHandler()
    {
        // Builds the space-separated modifier words that KeyStroke.getKeyStroke(String) accepts.
        // For example, a Ctrl shortcut mask gives "control", so the hint "PLATFORM O" becomes
        // "control O". If several mask bits are set, the words follow the order control, shift,
        // meta, alt.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        int mask = toolkit.getMenuShortcutKeyMask();

        if ((mask & InputEvent.CTRL_MASK) != 0)
            platformMask += "control";

        if ((mask & InputEvent.SHIFT_MASK) != 0)
        {
            // A space goes only between words, so the result never starts with a space.
            if (platformMask.length() > 0)
                platformMask += " ";
            platformMask += "shift";
        }

        if ((mask & InputEvent.META_MASK) != 0)
        {
            if (platformMask.length() > 0)
                platformMask += " ";
            platformMask += "meta";
        }

        if ((mask & InputEvent.ALT_MASK) != 0)
        {
            if (platformMask.length() > 0)
                platformMask += " ";
            platformMask += "alt";
        }
    }

    /**
     * Initializes this menu item factory.
     *
     * @param fact  the factory to be used
     */
    @Inject
    public void initMenuItemFactory(MenuFactory fact)
    {
        factory = fact;
    }

    /**
     * Initializes the ordered container to be used by this menu handler.
     *
     * @param cont  the ordered container for this menu
     */
    @Inject
    public void initOrderedContainer(OrderedContainer<JMenu, JMenuItem> cont)
    {
        menuContainer = cont;
        // Every separator the container inserts comes from separatorFactory.
        menuContainer.setSeparatorFactory(separatorFactory);
    }

    /**
     * Initializes the provider used to generate new submenus.
     *
     * @param prov  the provider
     */
    @Inject
    public void initSubmenuProvider(Provider<Submenu> prov)
    {
        submenuProvider = prov;
    }

    /**
     * Initializes the adapter providers to be used.
     * @param ap        action adapter provider
     * @param bp        boolean adapter provider
     * @param ep        enumerated feature adapter provider
     * @param pp        paired action adapter provider
     */
    @Inject
    public void initAdapterProviders(ActionFeatureAdapterProvider ap,
                                     BooleanFeatureAdapterProvider bp,
                                     EnumFeatureAdapterProvider ep,
                                     PairedFeatureAdapterProvider pp)
    {
        actionAdapterProv = ap;
        booleanAdapterProv = bp;
        enumAdapterProv = ep;
        pairedAdapterProv = pp;
    }

    /**
     * Initializes the internationalization service asssociated with this handler.
     * @param prov  the internationalization provider
     */
    @Inject
    public void initI18n(I18nProvider prov)
    {
        i18n = prov.get(this);
    }
    
    /**
     * Sets the menu and location handled by this instance.
     *
     * @param name  the name of the menu handled by this instance
     * @param loc   the location of this instance in heirarchical notation
     */
    public void setMenuAndLocation(String name, String loc, int mnemonic)
    {
        // The factory and ordered container must already be injected. The menu is registered in
        // menus so removeFeatureSwing can map an item's parent back to this handler.
        location = loc;
        menu = factory.createMenu(name);
        // A negative mnemonic means none; the provider passes -1 for this.
        if (mnemonic >= 0)
            menu.setMnemonic(mnemonic);
        menuContainer.setContainer(menu);
        menus.put(menu, this);

        // The menu starts hidden. VisibilityController shows it once a visible child is added to
        // its popup.
        menu.setVisible(false);
        menu.getPopupMenu().addContainerListener(new VisibilityController(menu));
    }

    /**
     * Returns the root menu associated with this handler.
     *
     * @return the root menu
     */
    public JMenu getMenu()
    {
        return menu;
    }

    /**
     * Gets the location defined for this menu.
     *
     * @return the location defined for this menu
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Adds a submenu at the given order position.
     *
     * @param submenu   the submenu to be added
     * @param order     the position at which the submenu is inserted
     */
    public void addSubMenu(JMenu submenu, float order)
    {
        menuContainer.doAdd(submenu, order);
    }

    /**
     * Removes a submenu.
     * @param submenu   the submenu to be removed
     */
    public void removeSubmenu(JMenu submenu)
    {
        menuContainer.doRemove(submenu);
    }

    /**
     * Sorts the menu items as they are added.
     * @param sorted   <code>true</code> to sort menus
     */
    public void setSorted(boolean sorted)
    {
        menuContainer.setSorter(sorted ? new MenuSorter() : null);
    }
    
    /**
     * Adds a parameter source to be used when transforming feature value information
     * to hint-based content.
     * @param src    the parameter source
     */
    public void addParameterSource(ParameterSource<?> src)
    {
        // The list is created on the first source. While it is still null, action adapters are
        // created through the source-less provider overload.
        synchronized (this)
        {
            if (sources == null)
                sources = new ArrayList<ParameterSource<?>>();
            sources.add(src);
        }
    }
    
    /**
     * Adds a feature to the menu heirarchy, using hint information to determine
     * its placement in the tree and its appearance.
     *
     * @param feature   the feature to be added
     */
    @Override
    public void addFeatureSwing(Feature feature)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "addFeature", "Adding '" +
                                                feature.getPath() + "'");
        // getNode runs before getAdapter, so any missing submenus are created even when no adapter
        // results.
        MenuTreeNode node = getNode(feature);
        FeatureAdapter adapter = getAdapter(node, feature);
        // A null adapter means nothing is shown yet. This happens for the first half of a paired
        // action and for immutable boolean or enumerated features. Such features are never put in
        // registry.
        if (adapter == null)
            return;
        JMenuItem item = (JMenuItem) adapter.getComponent();
        Float order = feature.getHintValue(getHintName(ORDER_HINT), Float.class);

        registry.put(feature, adapter);
        // Without an order hint the item goes at DEFAULT_ORDER.
        if (order == null)
            node.add(item, DEFAULT_ORDER);
        else
            node.add(item, order);
    }

    /**
     * Removes a feature from the menu heirarchy.
     *
     * @param feature   the feature to be removed
     */
    @Override
    public void removeFeatureSwing(Feature feature)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "removeFeature", "Removing '" +
                                                   feature.getPath() + "'");
        // Only features that produced an adapter are in registry, so removing any other feature
        // does nothing.
        FeatureAdapter adapter = registry.remove(feature);

        if (adapter != null)
        {
            Container parent = adapter.getParent();
            // The adapter's parent is looked up by identity in menus. If that parent has no node,
            // the item is not removed from a menu and is only disposed.
            MenuTreeNode node = menus.get((JMenu) parent);
            if (node != null)
            {
                Component component = adapter.getComponent();

                node.remove((JMenuItem) component);
            }
            adapter.dispose();
        }
    }

    /**
     * Returns the MenuTreeNode where the given feature should be inserted.
     *
     * @param feature   the feature of interest
     * @return the menu tree node for that feature
     */
    @SuppressWarnings("unchecked")
    private MenuTreeNode getNode(Feature feature)
    {
        // Each name in subs nests one level deeper; for example, names A then B put the item in
        // A's submenu B. The nth name takes the nth order in ords. Names beyond the orders get
        // DEFAULT_ORDER. This pairing depends on the iteration order of the sets the hints return.
        Set<String> subs = (Set<String>) feature.getHintValue(getHintName(SUBDIR_NAME_HINT),
                                                              Set.class);
        Set<Float> ords = (Set<Float>) feature.getHintValue(getHintName(SUBDIR_ORDER_HINT),
                                                            Set.class);
        MenuTreeNode node = this;

        if (subs != null)
        {
            if (ords == null)
                ords = EMPTY_ORDER_SET;
            Iterator<Float> orderIterator = ords.iterator();

            for (String subname : subs)
            {
                Submenu sub = node.getSubmenu(subname);
                Float order = DEFAULT_ORDER;

                if (orderIterator.hasNext())
                    order = orderIterator.next();
                // An existing submenu of that name is reused and keeps its first order. The order
                // read here is then ignored, but it is still consumed from the iterator.
                if (sub == null)
                {
                    JMenu menu = factory.createMenu(subname);
                    sub = submenuProvider.get();
                    sub.init(node, subname, menu, order);
                }
                node = sub;
            }
        }
        return node;
    }

    /**
     * Returns the adapter for the given feature in the context of the given node.
     *
     * @param node      the context node
     * @param feature   the feature of interest
     * @return the adapter
     */
    private FeatureAdapter getAdapter(MenuTreeNode node, Feature feature)
    {
        if (feature instanceof ActionFeature)
            return getActionAdapter(node, (ActionFeature)feature);

        if (feature instanceof BooleanFeature)
            return getBooleanAdapter(node, (BooleanFeature)feature);

        if (feature instanceof EnumeratedFeature)
            return getEnumeratedAdapter(node, (EnumeratedFeature)feature);

        // Any other feature type throws. This happens after getNode has already created submenus.
        throw new IllegalArgumentException("Unsupported feature type '" +
                feature.getClass() + "'");
    }

    /**
     * Returns the adapter for the given action in the context of the given node
     *
     * @param node      the context node
     * @param feature   the action feature of interest
     * @return the adapter
     */
    @SuppressWarnings("unchecked")
    private FeatureAdapter getActionAdapter(MenuTreeNode node, ActionFeature feature)
    {
        // The mere presence of an inverse hint routes the action to pairing, whatever its value.
        if (feature.hasHint(getHintName(INVERSE_HINT)))
            return getPairedAdapter(node, feature);
        else
        {
            ActionFeatureAdapter adapter = null;
            JMenuItem item = factory.createItem(feature);
            String accel = feature.getHintValue(getHintName(ACCELERATOR_HINT),
                                                         String.class);

            if (accel != null)
            {
                accel = accel.replace(PLATFORM_MODIFIER, platformMask);
                // An unparseable string makes getKeyStroke return null, and the item is then left
                // without an accelerator.
                KeyStroke accelerator = KeyStroke.getKeyStroke(accel);

                if (accelerator != null)
                    item.setAccelerator(accelerator);
            }
            // The overload that takes a source list is used only once a parameter source has been
            // added.
            if (sources == null)
                adapter = actionAdapterProv.get(HINT_PREFIX, feature, item, node.getMenu());
            else
                adapter = actionAdapterProv.get(HINT_PREFIX, sources, feature, item, node.getMenu());
            adapter.setInteractiveSubstitution(i18n.getString(
                    StringsProperties.DEFAULTMENUHANDLER_INTERACTIVEITEM));
            adapter.setHasText(true);
            return adapter;
        }
    }

    /**
     * Returns the adapter for an action that is paired with another.
     *
     * @param node      the context node
     * @param feature   the paired feature
     * @return the adapter
     */
    private FeatureAdapter getPairedAdapter(MenuTreeNode node, ActionFeature feature)
    {
        // pending is keyed by the path of the partner still awaited. The first feature of a pair
        // is stored under its inverse's name and yields no item. When a feature whose path matches
        // arrives, the pair is completed and one item is built for both, from the second feature.
        // If a later feature names the same inverse before the partner arrives, it replaces the
        // earlier pending entry.
        String inverse = feature.getHintValue(getHintName(INVERSE_HINT),
                                                       String.class);
        FeaturePair pair = pending.remove(feature.getPath());

        if (pair == null)
        {
            pair = new FeaturePair(feature);
            pending.put(inverse, pair);
            return null;
        }
        pair.finish(feature);
        JMenuItem item = factory.createItem(feature);
        PairedFeatureAdapter adapter = pairedAdapterProv.get(HINT_PREFIX, pair, item,
                                                             node.getMenu());
        adapter.setHasText(true);
        return adapter;
    }

    /**
     * Returns the adapter for a boolean feature.
     *
     * @param node      the context node
     * @param feature   the boolean feature
     * @return the adapter
     */
    @SuppressWarnings("unchecked")
    private FeatureAdapter getBooleanAdapter(MenuTreeNode node, BooleanFeature feature)
    {
        BooleanFeatureAdapter adapter = null;

        // Immutable booleans get no adapter and so no menu item.
        if (feature.isMutable())
        {
            JMenuItem item = factory.createItem(feature);
            String accel = feature.getHintValue(getHintName(ACCELERATOR_HINT),
                                                         String.class);

            if (accel != null)
            {
                accel = accel.replace(PLATFORM_MODIFIER, platformMask);
                KeyStroke accelerator = KeyStroke.getKeyStroke(accel);

                if (accelerator != null)
                    item.setAccelerator(accelerator);
            }
            adapter = booleanAdapterProv.get(HINT_PREFIX, feature, item, node.getMenu());
            adapter.setHasText(true);
        }
        return adapter;
    }

    /**
     * Returns the adapter for an enumerated feature.
     *
     * @param node      the context node
     * @param feature   the enumerated feature
     * @return the adapter
     */
    private FeatureAdapter getEnumeratedAdapter(MenuTreeNode node, EnumeratedFeature feature)
    {
        EnumFeatureAdapter adapter = null;

        if (feature.isMutable())
        {
            JMenuItem item = factory.createItem(feature);

            adapter = enumAdapterProv.get(HINT_PREFIX, feature, item, node.getMenu());
            adapter.setHasText(true);

            // A name override from the adapter takes precedence over the feature's own name.
            String name = adapter.getNameOverride();
            if (name == null)
                name = feature.getName();
            item.setText(name);

            @SuppressWarnings("unchecked")
            List<String> accelerators = (List<String>) feature.getHintValue(getHintName(ACCELERATOR_HINT_LIST),
                                                                            List.class);
            Map<String, String> acceleratorMap = createAcceleratorMap(accelerators);
            // One radio item is created per non-null value. Null values are skipped, but they
            // still advance i, which matters for the positional fallback.
            Object[] values = feature.getEnumerationSet().toArray();

            for (int i = 0; i < values.length; i++)
            {
                if (values[i] != null)
                {
                    JRadioButtonMenuItem menuItem = factory.createRadioButton();
                    
                    // With no accelerator list, none of the radio items gets an accelerator.
                    if(accelerators != null)
                    {
                        String accel = null;
                        //accelerator key specifications were specified
                        if(acceleratorMap != null)
                        {
                            //get the accelerator that corresponds to this enumeration value
                            String valToString = values[i].toString();
                            // Named form: a spec such as "[LOW] PLATFORM 1" applies to the value
                            // whose toString() is "LOW". Specs without brackets are ignored once
                            // any spec is bracketed.
                            accel = acceleratorMap.get(valToString);
                        }
                        else
                        {
                            //bad accelerator key specification-try to associate keys with values based on order
                            accel =  accelerators.size() > i ? accelerators.get(i) : null;
                        }
                        
                        // Unmatched values, and specs that getKeyStroke cannot parse, leave that
                        // radio item without an accelerator.
                        if (accel != null)
                        {
                            accel = accel.replace(PLATFORM_MODIFIER, platformMask);
                            KeyStroke accelerator = KeyStroke.getKeyStroke(accel);

                            if (accelerator != null)
                                menuItem.setAccelerator(accelerator);
                        }
                    }
                    adapter.addItem(menuItem, values[i]);
                }
            }
        }
        return adapter;
    }
    
    /**
     * Returns null unless at least one spec names its value in brackets. The caller then falls
     * back to matching specs to values by position.
     */
    private Map<String, String> createAcceleratorMap(List<String> accelerators)
    {
        Map<String, String> accelMap = new HashMap<String, String>();
        
        if(accelerators != null)
        {
            for(String accel: accelerators)
            {
                //determine if this keystroke spec names its enumeration value in brackets
                if(accel != null && accel.contains("[") && accel.contains("]"))
                {
                    // The key is the text between the first '[' and the first ']'. The value is
                    // the spec with "[key]" removed and then trimmed. For example, "[HIGH] shift
                    // H" maps "HIGH" to "shift H". A later spec for the same key overwrites an
                    // earlier one.
                    String key = accel.substring(accel.indexOf("[")+1, accel.indexOf("]"));
                    String value = accel.replace("[" + key + "]", "");
                    value = value.trim();
                    accelMap.put(key, value);
                }
            }
        }
        
        //if we didn't add any values, then all keystrokes are using
        //the legacy format or no keystroke speicifcations were found
        if(accelMap.size() == 0)
            return null;
        else
            return accelMap;
    }

    /**
     * Adds a submenu as a child of this menu heirarchy.
     *
     * @param submenu   the submenu to be added
     */
    public void addSubmenu(Submenu submenu)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "addSubmenu", "Adding menu " + getPath() +
                                                "->" + submenu.getName() +
                                                " at position " +
                                                submenu.getOrder());
        // Children are keyed by name, so a submenu with an existing name replaces the earlier one.
        // The menus entry lets removeFeatureSwing find this submenu as an item's parent.
        children.put(submenu.getName(), submenu);
        menus.put(submenu.getMenu(), submenu);
    }

    /**
     * Removes a submenu from this menu heirarchy.
     *
     * @param submenu   the submenu to be removed
     */
    public void removeSubmenu(Submenu submenu)
    {
        children.remove(submenu.getName());
    }

    /**
     * Returns <code>true</code> if this heirarchy contains a submenu of the given name.
     *
     * @param name  the name of the submenu of interest
     * @return <code>true</code> if the submenu is child to this menu heirarchy
     */
    public boolean containsSubmenu(String name)
    {
        return children.containsKey(name);
    }

    /**
     * Returns the named submenu, if is present as a direct child to this menu.
     *
     * @param name  the name of the submenu of interest
     * @return the submenu, or <code>null</code> if not a direct child
     */
    public Submenu getSubmenu(String name)
    {
        return children.get(name);
    }

    /**
     * Sets whether the given submenu is showing (is part of the menu) or not.
     *
     * @param name  the name of the submenu
     * @param show  <code>true</code> if the submenu should be part of the menu, or
     *              <code>false</code> if it should be removed from the menu
     */
    public void setSubmenuShowing(String name, boolean show)
    {
        Submenu submenu = children.get(name);

        // The submenu must already have been added through addSubmenu.
        if (submenu == null)
            throw new IllegalArgumentException("Requested submenu '" + name +
                    "' is not a child of this parent");
        if (show)
        {
            // The check keeps an already showing submenu from being added to the container a
            // second time.
            if (submenu.isShowing())
                return;
            add(submenu.getMenu(), submenu.getOrder());
            submenu.setShowing(true);
        }
        else
        {
            submenu.setShowing(false);
            remove(submenu.getMenu());
        }
    }

    /**
     * Adds a menu item at the given position to the menu heirarchy.
     *
     * @param item  the menu item to be added
     * @param order the position at which the item is inserted
     */
    public void add(JMenuItem item, float order)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "add", "Adding item '" + getPath() +
                                         "->" + item.getText() +
                                         "' at position " + order);
        menuContainer.doAdd(item, order);
    }

    /**
     * Removes a menu item from the menu heirarchy.
     *
     * @param item  the menu item to be removed
     */
    public void remove(JMenuItem item)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "remove", "Removing item '" + getPath() +
                                            "->" + item.getText() + "'");
        menuContainer.doRemove(item);
    }

    /**
     * Returns the full path name of this menu.
     *
     * @return the path name
     */
    public String getPath()
    {
        // Uses the menu's own text.
        return menu.getText();
    }

    /**
     * Returns the name of the given hint as it is actually used in the registry.
     *
     * @param hint  the hint to be used
     * @return the registered hint name
     */
    private String getHintName(String hint)
    {
        return HINT_PREFIX + hint;
    }

    /**
     * Class handling the visibility of the the menu.  If no components
     * are visible, then the menu should be hidden.
     */
    private static class VisibilityController implements ContainerListener,
                                                         ComponentListener
    {
        private JMenu menu;
        
        public VisibilityController(JMenu menu)
        {
            this.menu = menu;
        }
        
        @Override
        public void componentAdded(ContainerEvent e)
        {
            Component c = e.getChild();
            // Each child is watched so that hiding or showing it later re-evaluates the menu.
            // Adding a child can only make the menu visible, never hide it.
            c.addComponentListener(this);
            if(c.isVisible())
                menu.setVisible(true);
        }

        @Override
        public void componentRemoved(ContainerEvent e)
        {
            Component c = e.getChild();
            // The listener is detached so the removed component stops notifying this controller.
            c.removeComponentListener(this);
            updateMenuVisible();
        }

        @Override
        public void componentResized(ComponentEvent e)
        {
            // not used
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
            // not used
        } 
        
        @Override
        public void componentShown(ComponentEvent e)
        {
            // One visible child is enough to show the menu, so no scan is needed here.
            menu.setVisible(true);
        }

        @Override
        public void componentHidden(ComponentEvent e)
        {
            updateMenuVisible();
        }
        
        private void updateMenuVisible()
        {
            // Any visible component counts, not only menu items. A menu with no components at all
            // ends up hidden.
            boolean vis = false;
            
            for (Component c: menu.getMenuComponents())
            {
                if(c.isVisible())
                {
                    vis = true;
                    break;
                }
            }
            menu.setVisible(vis);
        }
    }
}
