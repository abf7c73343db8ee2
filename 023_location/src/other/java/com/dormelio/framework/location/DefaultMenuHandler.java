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
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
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
 * An implementation of {@link MenuTreeNode} that uses Swing menus. This is the default handler for menus.
 */
public class DefaultMenuHandler extends AbstractSwingLocationHandler implements MenuTreeNode {

    /** The name to use in string substitution to represent the platform-specific keystroke modifier. */
    public static final String PLATFORM_MODIFIER = "PLATFORM";

    /**
     * The prefix for all menu hint names. Each feature's hints configure its place in the menu tree from the root.
     */
    public static final String HINT_PREFIX = "menus";

    /**
     * The name used for the hint property inserted into all non-folder menu items to specify their relative order in the
     * menu tree.
     */
    public static final String ORDER_HINT = ".order";

    /**
     * The pseudo-hint for all menu folders. The value, if present, specifies the name of the sub-menu under which items
     * are organized in the menu tree.
     */
    public static final String SUBDIR_NAME_HINT = ".submenus.name";

    /**
     * The pseudo-hint for all menu folders. Indicates the relative order of a given folder with within other folders.
     */
    public static final String SUBDIR_ORDER_HINT = ".submenus.order";

    /**
     * Hint used to identify that a action feature provides an inverse action. Use the hint's value to name the path to
     * the other item in the pair.
     */
    public static final String INVERSE_HINT = ".inverse";

    /**
     * Hint used to specify a keystroke accelerator to associate with a particular feature. Use the string value of the
     * hint to express the accelerator in a manner suitable for conversion to a <code>KeyStroke</code>.
     */
    public static final String ACCELERATOR_HINT = ".accelerator";

    /**
     * Hint used to specify a list of keystroke accelerators to associate with a particular feature with enumerated
     * values. The i-th value in the list will be used to create the accelerator for the i-th item in the enumerated
     * feature. Use the string value of the hint to express the accelerator in a manner suitable for conversion to a
     * <code>KeyStroke</code>. If a value in the list is <code>null</code> then no keystroke will be assigned to that
     * item.
     */
    public static final String ACCELERATOR_HINT_LIST = ACCELERATOR_HINT + ".list";

    /** The default order position for menu items. */
    public static final Float DEFAULT_ORDER = 999.5f;

    /** A constant value used to represent an unspecified order sequence. */
    private static final Set<Float> EMPTY_ORDER_SET = new HashSet<Float>();

    /**
     * We use the order container to manage the submenus' contents and ordering.
     */
    private OrderedContainer<JMenu, JMenuItem> menuContainer;

    /** Registry to keep track of features and adapters. */
    private Map<Feature, FeatureAdapter> registry = new HashMap<Feature, FeatureAdapter>();

    /** Registry for features that still need to be paired with their inverses. */
    private Map<String, FeaturePair> pending = new HashMap<String, FeaturePair>();

    /** The factory we'll use to create new menu items. */
    private MenuFactory factory;

    private String location;

    /** The menu instance we're managing. */
    private JMenu menu;

    /** We inject this provider for instantiating new <code>Submenus</code>. */
    private Provider<Submenu> submenuProvider;

    /** A map of the menus that belong to this submenu. */
    private Map<JMenu, MenuTreeNode> menus = new IdentityHashMap<JMenu, MenuTreeNode>();

    /** Track our child submenus. */
    private Map<String, Submenu> children = new HashMap<String, Submenu>();

    /** A string representing the platform modifier key mask. */
    private String platformMask = "";

    private I18n i18n;

    /** We use a {@link ActionFeatureAdapter} for each non-folder menu item. */
    private ActionFeatureAdapterProvider actionAdapterProv;

    /** We use a {@link BooleanFeatureAdapter} for each boolean feature. */
    private BooleanFeatureAdapterProvider booleanAdapterProv;

    /** We use an {@link EnumFeatureAdapter} for each enumerated feature. */
    private EnumFeatureAdapterProvider enumAdapterProv;

    /** We use an {@link PairedFeatureAdapter} for each paired feature. */
    private PairedFeatureAdapterProvider pairedAdapterProv;

    private List<ParameterSource<?>> sources = null;

    private Provider<Component> separatorFactory = new Provider<Component>(){
        @Override
        public Component get() {
            // A new separator on every call, because a Swing component can have only one parent at
            // a time.
            return new JSeparator();
        }};

    /**
     * Sort the menu items using the item label.
     */
    class MenuSorter implements Comparator<JMenuItem> {
        StringComparator cmp = new StringComparator(false, 1);

        @Override
        public int compare(JMenuItem o1, JMenuItem o2) {
            return cmp.compare(o1.getText(), o2.getText());
        }
    }

    public DefaultMenuHandler() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // Convert the platform default modifier key mask to a string so we can
        // include it in keystroke definitions as a substitution.
        int mask = toolkit.getMenuShortcutKeyMask();

        // Builds a space-separated list of modifier words in the form KeyStroke.getKeyStroke
        // parses. The result is "control" where the menu shortcut key is Ctrl and "meta" where it
        // is Command. An accelerator hint "PLATFORM S" then becomes "control S". The order of
        // these checks fixes the word order.
        if ((mask & Event.CTRL_MASK) != 0)
            platformMask += "control";

        if ((mask & Event.SHIFT_MASK) != 0) {
            if (platformMask.length() > 0)
                platformMask += " ";
            platformMask += "shift";
        }

        if ((mask & Event.META_MASK) != 0) {
            if (platformMask.length() > 0)
                platformMask += " ";
            platformMask += "meta";
        }

        if ((mask & Event.ALT_MASK) != 0) {
            if (platformMask.length() > 0)
                platformMask += " ";
            platformMask += "alt";
        }

    }

    @Inject
    public void initMenuItemFactory(MenuFactory factory) {
        this.factory = factory;
    }

    /**
     * Inject the ordered container we'll use. We'll use the menu as the "container" object.
     *
     * @param container
     *            a non-null ordered container we'll use to manage the menu item ordering
     */
    @Inject
    public void initOrderedContainer(OrderedContainer<JMenu, JMenuItem> container) {
        menuContainer = container;
        menuContainer.setSeparatorFactory(separatorFactory);
    }

    /**
     * Provider that we'll use for instantiating <code>Submenu</code> objects. We inject this using Guice.
     *
     * @param subProv
     *            a non-null <code>Provider</code> we'll use to instantiate our submenu children
     */
    @Inject
    public void initSubmenuProvider(Provider<Submenu> subProv) {
        submenuProvider = subProv;
    }

    /**
     * Inject all the providers for each of our feature adapter types.
     *
     * @param ap
     *            a non-null <code>ActionFeatureAdapter</code> provider
     * @param bp
     *            a non-null <code>BooleanFeatureAdapter</code> provider
     * @param ep
     *            a non-null <code>EnumFeatureAdapter</code> provider
     * @param pp
     *            a non-null <code>PairedFeatureAdapter</code> provider
     */
    @Inject
    public void initAdapterProviders(ActionFeatureAdapterProvider ap, BooleanFeatureAdapterProvider bp,
            EnumFeatureAdapterProvider ep, PairedFeatureAdapterProvider pp) {
        actionAdapterProv = ap;
        booleanAdapterProv = bp;
        enumAdapterProv = ep;
        pairedAdapterProv = pp;
    }

    @Inject
    public void initI18n(I18nProvider prov) {
        i18n = prov.get(this);
    }

    @Override
    public void setMenuAndLocation(String name, String location, int mnemonic) {

        // Create the menu instance we'll manage.
        this.location = location;
        // Must run before add, remove or getPath. The container needs this menu before any doAdd,
        // and getPath reads the menu's text. A negative mnemonic means none.
        menu = factory.createMenu(name);
        if (mnemonic >= 0)
            menu.setMnemonic(mnemonic);
        menuContainer.setContainer(menu);

        // Update our menu registry.
        menus.put(menu, this);

        // Setup to hide the menu if it has no items
        menu.setVisible(false);
        // The menu starts hidden, and the listener on its popup shows it once a visible item
        // arrives. Registering this node in menus lets removeFeatureSwing map items added here
        // back to this node.
        menu.getPopupMenu().addContainerListener(new VisibilityController(menu));

    }

    @Override
    public JMenu getMenu() {
        return menu;
    }

    @Override
    public String getLocation() {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSubMenu(JMenu menu, float order) {
        menuContainer.doAdd(menu, order);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSubmenu(JMenu menu) {
        menuContainer.doRemove(menu);
    }

    @Override
    public void setSorted(boolean sorted) {
        // The sorter orders items by their label text. Passing null removes it.
        menuContainer.setSorter(sorted ? new MenuSorter() : null);
    }

    @Override
    public void addParameterSource(ParameterSource<?> src) {
        synchronized (this) {
            // The list is created lazily under the lock. Null means no source has been added yet.
            if (sources == null)
                sources = new ArrayList<ParameterSource<?>>();
            sources.add(src);
        }
    }

    @Override
    public void addFeatureSwing(Feature feature) {
        if (LocationDebug.MENUS.show())
            logger.message(this, "addFeature", "Adding '" + feature.getPath() + "'");

        MenuTreeNode node = getNode(feature);
        FeatureAdapter adapter = getAdapter(node, feature);
        // Null for an immutable boolean or enumerated feature and for the first half of a paired
        // action. Nothing is added or registered for these.
        if (adapter == null)
            return;
        JMenuItem item = (JMenuItem) adapter.getComponent();
        // Looked up as "menus.order". When it is absent the item goes at DEFAULT_ORDER, 999.5.
        Float order = (Float) feature.getHintValue(getHintName(ORDER_HINT), Float.class);

        // Store the adapter in our registry so we can easily remove it.
        registry.put(feature, adapter);

        // Add the item to the node. Note that ordering is managed in the node/menu.
        if (order == null)
            node.add(item, DEFAULT_ORDER);
        else
            node.add(item, order);
    }

    @Override
    public void removeFeatureSwing(Feature feature) {
        if (LocationDebug.MENUS.show())
            logger.message(this, "removeFeature", "Removing '" + feature.getPath() + "'");

        // Pull the adapter out of the registry.
        FeatureAdapter adapter = registry.remove(feature);
        if (adapter == null)
            return;

        // Get the parent menu we had been added to, and remove the menu added
        // by the adapter.
        Container parent = adapter.getParent();
        // menus is an IdentityHashMap, so the parent must be the exact JMenu instance that was
        // registered. If no node matches, the item stays where it is but the adapter is still
        // disposed.
        MenuTreeNode node = menus.get((JMenu) parent);
        if (node != null) {
            Component component = adapter.getComponent();
            node.remove((JMenuItem) component);
        }

        // Make sure to free the adapter resources.
        adapter.dispose();
    }

    /**
     * Process a feature to determine the appropriate sub-menu to which it should be added. If the sub-menu does not
     * yet exist, it will be constructed.
     *
     * @param feature
     *            a non-<code>null</code> feature
     *
     * @return a non-<code>null</code> menu node
     */
    private MenuTreeNode getNode(Feature feature) {
        MenuTreeNode node = this;
        @SuppressWarnings("unchecked")
        Set<String> submenus = (Set<String>) feature.getHintValue(getHintName(SUBDIR_NAME_HINT), Set.class);
        @SuppressWarnings("unchecked")
        Set<Float> orders = (Set<Float>) feature.getHintValue(getHintName(SUBDIR_ORDER_HINT), Set.class);
        if (submenus != null) {
            // The shared empty set is only iterated, never written. Its iterator reports no
            // elements, so every level falls back to DEFAULT_ORDER.
            if (orders == null)
                orders = EMPTY_ORDER_SET;
            Iterator<Float> orderIterator = orders.iterator();
            // Names and orders are walked in step, each in its Set's iteration order. When the
            // orders run out, or none were given, DEFAULT_ORDER is used. A submenu that already
            // exists keeps its original order but still uses up one order value, so the names
            // after it stay aligned.
            for (String subname : submenus) {
                Submenu sub = node.getSubmenu(subname);
                Float order = DEFAULT_ORDER;
                if (orderIterator.hasNext())
                    order = orderIterator.next();
                if (sub == null) {
                    JMenu menu = factory.createMenu(subname);
                    sub = submenuProvider.get();
                    sub.init(node, subname, menu, order);
                }
                node = sub;
            }
        }

        // With no submenu hint the feature goes directly into this menu.
        return node;
    }

    /**
     * Process the given feature, inserted into the given node instance, to create the appropriate
     * <code>FeatureAdapter</code> for it, if any.
     *
     * @param node
     *            a non-<code>null</code> node to which the feature will be added
     * @param f
     *            a non-<code>null</code> feature
     *
     * @return a <code>FeatureAdapter</code> object if the feature should have one, <code>null</code> otherwise
     */
    private FeatureAdapter getAdapter(MenuTreeNode node, Feature f) {
        // The first matching type wins, so a feature of more than one of these types is handled as
        // the earliest one. Any other type throws, and addFeatureSwing then exits before
        // registering anything.
        if (f instanceof ActionFeature)
            return getActionAdapter(node, (ActionFeature) f);
        if (f instanceof BooleanFeature)
            return getBooleanAdapter(node, (BooleanFeature) f);
        if (f instanceof EnumeratedFeature)
            return getEnumeratedAdapter(node, (EnumeratedFeature) f);
        throw new IllegalArgumentException("Unsupported feature type '" + f.getClass() + "'");
    }

    /**
     * Generate a {@link ActionFeatureAdapter} for the given {@link ActionFeature}.
     *
     * @param node
     *            a non-<code>null</code> node to which the feature will be added
     * @param feature
     *            a non-<code>null</code> feature
     *
     * @return an adapter to manage the visual representation of the given feature
     */
    private FeatureAdapter getActionAdapter(MenuTreeNode node, ActionFeature feature) {
        if (feature.hasHint(getHintName(INVERSE_HINT))) {
            return getPairedAdapter(node, feature);
        }
        ActionFeatureAdapter adapter = null;
        JMenuItem item = factory.createItem(feature);
        String accel = (String) feature.getHintValue(getHintName(ACCELERATOR_HINT), String.class);
        // String.replace substitutes every occurrence of PLATFORM_MODIFIER, not just the first.
        if (accel != null) {

            // Substitute our platform identifier for the platform-specific mask.
            accel = accel.replace(PLATFORM_MODIFIER, platformMask);

            // Try to generate a keystroke from the definition. If we can, bind
            // it to the item.
            KeyStroke accelerator = KeyStroke.getKeyStroke(accel);
            // getKeyStroke returns null for a string it cannot parse, so a malformed hint leaves
            // the item without an accelerator instead of failing.
            if (accelerator != null) {
                item.setAccelerator(accelerator);
            }
        }

        // Only action adapters receive the parameter sources. The choice is made at creation time,
        // so an adapter built before the first addParameterSource is not given sources by this
        // handler.
        if (sources == null)
            adapter = actionAdapterProv.get(HINT_PREFIX, feature, item, node.getMenu());
        else
            adapter = actionAdapterProv.get(HINT_PREFIX, sources, feature, item, node.getMenu());

        adapter.setInteractiveSubstitution(i18n.getString(StringsProperties.DEFAULTMENUHANDLER_INTERACTIVEITEM));
        adapter.setHasText(true);
        return adapter;
    }

    /**
     * Process the given action feature to determine if it has an inverse. If so, generate a {@link FeatureAdapter} that
     * can represent the pair or one or both of the inverse features.
     *
     * @param node
     *            a non-<code>null</code> node to which the feature will be added
     * @param feature
     *            a non-<code>null</code> action feature with an inverse action
     *
     * @return an adapter that will display the appropriate feature, based on its state, or <code>null</code> if we need
     *         to wait to process the inverse feature before showing something
     */
    private FeatureAdapter getPairedAdapter(MenuTreeNode node, ActionFeature feature) {
        // The first feature of a pair to arrive is parked in pending under the path its hint
        // names, and it yields no adapter, so nothing is shown for it yet. The second is found by
        // its own path. The match works only when the first feature's hint value equals the second
        // feature's path; the second feature's hint value is never read for matching.
        String inverse = (String) feature.getHintValue(getHintName(INVERSE_HINT), String.class);

        // See if the inverse has already been registered.
        FeaturePair pair = pending.remove(feature.getPath());
        if (pair == null) {
            pair = new FeaturePair(feature);
            pending.put(inverse, pair);
            // Returning null makes addFeatureSwing stop before registering, so a later
            // removeFeatureSwing for this first feature finds no adapter and does nothing.
            return null;
        }

        pair.finish(feature);

        // The one item for the pair is built from whichever feature arrived second, and
        // addFeatureSwing registers the paired adapter under that feature only. Paired actions get
        // no accelerator, because the accelerator hint is read only on the unpaired path below.
        JMenuItem item = factory.createItem(feature);
        PairedFeatureAdapter adapter = pairedAdapterProv.get(HINT_PREFIX, pair, item, node.getMenu());
        adapter.setHasText(true);
        return adapter;

    }

    /**
     * Generate a {@link BooleanFeatureAdapter} for the given {@link BooleanFeature}.
     *
     * @param node
     *            a non-<code>null</code> node to which the feature will be added
     * @param feature
     *            a non-<code>null</code> feature
     *
     * @return an adapter to manage the visual representation of the given feature
     */
    private FeatureAdapter getBooleanAdapter(MenuTreeNode node, BooleanFeature feature) {
        BooleanFeatureAdapter adapter = null;
        // An immutable boolean feature gets no adapter and no menu item.
        if (feature.isMutable()) {
            JMenuItem item = factory.createItem(feature);
            String accel = (String) feature.getHintValue(getHintName(ACCELERATOR_HINT), String.class);
            if (accel != null) {

                // Substitute our platform identifier for the platform-specific
                // mask.
                accel = accel.replace(PLATFORM_MODIFIER, platformMask);

                // Try to generate a keystroke from the definition. If we can,
                // bind
                // it to the item.
                KeyStroke accelerator = KeyStroke.getKeyStroke(accel);
                if (accelerator != null) {
                    item.setAccelerator(accelerator);
                }
            }
            adapter = booleanAdapterProv.get(HINT_PREFIX, feature, item, node.getMenu());
            adapter.setHasText(true);
        }
        return adapter;
    }

    /**
     * Generate an {@link EnumFeatureAdapter} for the given {@link EnumeratedFeature}.
     *
     * @param node
     *            a non-<code>null</code> node to which the feature will be added
     * @param feature
     *            a non-<code>null</code> feature
     *
     * @return an adapter to manage the visual representation of the given feature
     */
    @SuppressWarnings("unchecked")
    private FeatureAdapter getEnumeratedAdapter(MenuTreeNode node, EnumeratedFeature feature) {
        EnumFeatureAdapter adapter = null;
        // An immutable enumerated feature gets no adapter and no menu item.
        if (feature.isMutable()) {
            JMenuItem item = factory.createItem(feature);
            adapter = enumAdapterProv.get(HINT_PREFIX, feature, item, node.getMenu());
            adapter.setHasText(true);
            // The adapter's name override, when present, replaces the feature name as the label.
            String name = adapter.getNameOverride();
            if (name == null)
                name = feature.getName();
            item.setText(name);

            List<String> accelerators = (List<String>) feature.getHintValue(getHintName(ACCELERATOR_HINT_LIST),
                    List.class);
            Map<String, String> acceleratorMap = createAcceleratorMap(accelerators);

            Object[] values = feature.getEnumerationSet().toArray();
            // i counts array positions, including null values, so a skipped null still uses up its
            // slot in a positional list. For example, values {A, null, C} with the list ["alt 1",
            // "alt 2", "alt 3"] give A "alt 1" and C "alt 3". Positions follow the iteration order
            // of the enumeration set.
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null)
                    continue;
                JRadioButtonMenuItem menuItem = factory.createRadioButton();
                // With no accelerator list, the radio items get no accelerators at all.
                if (accelerators != null) {
                    String accel = null;
                    if (acceleratorMap != null) {
                        // Look the accelerator up by the value's string form.
                        String valToString = values[i].toString();
                        accel = acceleratorMap.get(valToString);
                    } else {
                        // No bracketed keys in the list, so match accelerators by position.
                        accel = accelerators.size() > i ? accelerators.get(i) : null;
                    }
                    if (accel != null) {
                        // Substitute our platform identifier for the
                        // platform-specific mask.
                        accel = accel.replace(PLATFORM_MODIFIER, platformMask);

                        // Try to generate a keystroke from the definition. If
                        // we can,
                        // bind
                        // it to the item.
                        KeyStroke accelerator = KeyStroke.getKeyStroke(accel);
                        if (accelerator != null) {
                            menuItem.setAccelerator(accelerator);
                        }
                    }
                }
                adapter.addItem(menuItem, values[i]);
            }
        }
        return adapter;
    }

    /**
     * Creates a {@link Map} from an ACCELERATOR_HINT_LIST by matching the string representation of EnumeratedFeature
     * values to the key contained in <code>[key]</code> of the accelerators. Each entry is the <code>[key]</code>
     * followed by the accelerator. ex
     *
     * <pre>
     * [MUTED] alt4
     * [UNMUTED] alt5
     * </pre>
     *
     * @param accelerators
     *            list of accelerator strings, may be <code>null</code>
     * @return a map that contains a String representation of the enumeration object assigned to the accelerator, or
     *         <code>null</code> if no entry has a key
     */
    private Map<String, String> createAcceleratorMap(List<String> accelerators) {
        Map<String, String> accelMap = new HashMap<String, String>();
        if (accelerators != null) {
            for (String accel : accelerators) {
                if (accel != null && accel.contains("[") && accel.contains("]")) {
                    // Only the first "[" and the first "]" are used. For example, "[MUTED] alt 4"
                    // gives the key "MUTED" and the value "alt 4", and the key is compared with
                    // each enumeration value's toString().
                    String key = accel.substring(accel.indexOf("[") + 1, accel.indexOf("]"));
                    String value = accel.replace("[" + key + "]", "");
                    value = value.trim();
                    accelMap.put(key, value);
                }
            }
        }
        // Null, not an empty map, tells the caller to match accelerators by position. Once any
        // entry has a bracketed key, entries without one are ignored.
        if (accelMap.size() == 0) {
            return null;
        }
        return accelMap;
    }

    /**
     * Store the given submenu in our map of sub-menus.
     *
     * @param submenu
     *            a non-null sub-menu we'll manage
     */
    @Override
    public void addSubmenu(Submenu submenu) {
        if (LocationDebug.MENUS.show())
            logger.message(this, "addSubmenu", "Adding menu " + getPath() + "->" + submenu.getName() + " at position "
                    + submenu.getOrder());

        // Children are keyed by name, so a second submenu with the same name replaces the first
        // here. menus keys by identity and keeps both.
        children.put(submenu.getName(), submenu);
        menus.put(submenu.getMenu(), submenu);
    }

    /**
     * Remove the given submenu from our map of sub-menus.
     *
     * @param submenu
     *            a non-null sub-menu we'll manage
     */
    @Override
    public void removeSubmenu(Submenu submenu) {
        children.remove(submenu.getName());
    }

    @Override
    public boolean containsSubmenu(String name) {
        return children.containsKey(name);
    }

    @Override
    public Submenu getSubmenu(String name) {
        return children.get(name);
    }

    @Override
    public void setSubmenuShowing(String name, boolean show) {
        Submenu submenu = children.get(name);
        // Only direct children can be shown or hidden. Any other name throws.
        if (submenu == null)
            throw new IllegalArgumentException("Requested submenu '" + name + "' is not a child of this parent");
        if (show) {
            // Showing twice would add the same menu twice, so a submenu that is already showing is
            // left alone.
            if (submenu.isShowing())
                // Already showing.
                return;
            add(submenu.getMenu(), submenu.getOrder());
            submenu.setShowing(true);
        } else {
            // Hiding always clears the flag and removes the menu, even if it was not showing.
            submenu.setShowing(false);
            remove(submenu.getMenu());
        }
    }

    @Override
    public void add(JMenuItem item, float order) {
        if (LocationDebug.MENUS.show())
            logger.message(this, "add", "Adding item '" + getPath() + "->" + item.getText() + "' at position " + order);

        menuContainer.doAdd(item, order);
    }

    @Override
    public void remove(JMenuItem item) {
        if (LocationDebug.MENUS.show())
            logger.message(this, "remove", "Removing item '" + getPath() + "->" + item.getText() + "'");

        menuContainer.doRemove(item);
    }

    @Override
    public String getPath() {
        return menu.getText();
    }

    /**
     * Get the fully qualified name for the given hint.
     *
     * @param hint
     *            a non-<code>null</code> hint string
     *
     * @return a non-<code>null</code> string associating the hint with this location (if any)
     */
    private String getHintName(String hint) {
        // For example, ORDER_HINT becomes "menus.order" and ACCELERATOR_HINT_LIST becomes
        // "menus.accelerator.list".
        return HINT_PREFIX + hint;
    }

    /**
     * I manage whether the menu is visible based on whether any of its menu items are visible. If the menu is empty
     * then don't show it.
     */
    private static class VisibilityController implements ContainerListener, ComponentListener {

        private JMenu menu;

        /**
         * Creates a listener that manages whether the menu is showing.
         *
         * @param menu
         *            a non-<code>null</code> menu
         */
        public VisibilityController(JMenu menu) {
            this.menu = menu;
        }

        @Override
        public void componentAdded(ContainerEvent e) {
            Component c = e.getChild();
            // Each child also gets this listener, so later hiding or showing an item re-evaluates
            // the menu. componentRemoved detaches it again.
            c.addComponentListener(this);
            if (c.isVisible()) {
                menu.setVisible(true);
            }
        }

        @Override
        public void componentRemoved(ContainerEvent e) {
            Component c = e.getChild();
            c.removeComponentListener(this);
            // A removal can hide the menu but never shows it. Showing happens only through
            // componentAdded or componentShown.
            updateMenuVisible();
        }

        @Override
        public void componentResized(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentShown(ComponentEvent e) {
            menu.setVisible(true);
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            updateMenuVisible();
        }

        private void updateMenuVisible() {
            boolean vis = false;
            // The menu stays visible while at least one popup child is visible, and becomes hidden
            // when there are none.
            for (Component c : menu.getMenuComponents()) {
                if (c.isVisible()) {
                    vis = true;
                    break;
                }
            }
            menu.setVisible(vis);
        }
    }

}
