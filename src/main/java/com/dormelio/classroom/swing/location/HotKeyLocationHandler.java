package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.hints.HintEnum;
import com.dormelio.framework.location.SwingLocationHandler;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.gui.component.PreferencesDialog;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.KeyStroke;

/**
 * <p>
 * Provides "global" hot keys, or accelerators, for a collection of actions. For
 * this class, actions are assumed to either correspond to a single feature, or
 * to one of the values of a  single feature. This knowledge allows hotkey
 * handling of toggle actions.
 * </p>
 *
 */
@Singleton
public class HotKeyLocationHandler
	extends SwingLocationHandler
{
	/** Location name for this handler's location */
	public static final String LOCATION = "hotKey";

	//---------------------------------------------------------------------------------
	// Feature hint constants
	//

	private static final String MODE_HINT = LOCATION + ".booleanMode";
	/**
	 * Both hints hold a list with one entry per action created for the feature.
	 */
	private static final String DESC_HINT = LOCATION + ".desc";
	private static final String DFT_KEY_HINT = LOCATION + ".defaultKey";

	//---------------------------------------------------------------------------------
	// Preference suffixes
	//

	/** Suffix for User action assignments */
	private static final String ACTION_SUFFIX = ".action";

	/** Suffix for User toggle assignments */
	private static final String TOGGLE_SUFFIX = ".toggle";

	/** Suffix for User enable assignments */
	private static final String ENABLE_SUFFIX = ".enable";

	/** Suffix for User disable assignments */
	private static final String DISABLE_SUFFIX = ".disable";

	//---------------------------------------------------------------------------------
	// Boolean mode hint ordinals
	//

	private static final int MODE_TOGGLE = 1;
	/**
	 * MODE_ON_OFF creates two actions, so its description and default-key hints need exactly two
	 * entries: on, then off.
	 */
	private static final int MODE_ON_OFF = 2;

	//---------------------------------------------------------------------------------
	// Preferences panel knowledge vs. bindings
	//

	private PreferencesDialog dialog;
	private Provider<HotKeyPrefsPanel> panelProv;
	private Preferences prefs;
	private String platformMask;

	//---------------------------------------------------------------------------------
	// Mappings of features to actions and actions to bindings
	//

	private List<HotKeyAction> actions = new ArrayList<HotKeyAction>();
	private Map<String, List<KeyAction>> byPath = new HashMap<String, List<KeyAction>>();
	private Map<KeyStroke, Binding> bindings = new HashMap<KeyStroke, Binding>();

	/**
	 * Binds a single keystroke to one or more actions in this HotKeyLocationHandler.
	 */
	class Binding
		implements Runnable
	{
		KeyStroke keystroke;
		HotKey hotkey;
		List<KeyAction> actions = new ArrayList<KeyAction>();

		/**
		 * Initializes a (potentially) new keystroke binding. This immediately
		 * attaches the given keystroke to the platform's local hot key processing
		 * mechanism.
		 *
		 * @param key KeyStroke to bind
		 */
		public Binding(KeyStroke key)
		{
			keystroke = key;
			// createHotKey may return null. This binding then reports isValid() false and only
			// keeps the keystroke.
			hotkey = GuiUtils.createHotKey(key.getKeyCode(), key.getModifiers(), this);
		}

		/**
		 * Returns the KeyStroke handled by this Binding.
		 *
		 * @return KeyStroke handled by this Binding
		 */
		public KeyStroke getKeyStroke()
		{
			return keystroke;
		}

		/**
		 * Registers the given action as a trigger for this binding. The action is
		 * notified immediately that it is bound to this keyStroke. The bind hook should
		 * take care not to depend on any fields in the action not yet set at the time of
		 * the hook's invocation itself (i.e., from within the constructor).
		 *
		 * @param action KeyAction to register as a new trigger for this keystroke
		 */
		public void addAction(KeyAction action)
		{
			actions.add(action);
			action.setBinding(this);
		}

		/**
		 * Unregisters the given action as a trigger for this keystroke. This destroys
		 * the binding if no more actions are bound to this keystroke, and returns
		 * <code> true</code> in this case.
		 *
		 * @param action KeyAction to unregister
		 * @return True if the last action was unregistered by this call, false
		 *         otherwise
		 */
		public boolean removeAction(KeyAction action)
		{
			actions.remove(action);
			if (actions.isEmpty())
			{
				// The HotKey is disposed only when no action uses this keystroke any more.
				if (hotkey != null)
					hotkey.dispose();
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Indicates whether this keystroke bound OK on the local system. If the return
		 * value is <code> false</code>, this binding should be considered decorative.
		 *
		 * @return True if the keystroke is OK to use, false otherwise
		 */
		public boolean isValid()
		{
			// No HotKey means the keystroke is not usable.
			return (hotkey == null) ? false : hotkey.isValid();
		}

		/** Executes all actions that want notification of this keystroke */
		public void run()
		{
			// Build a snapshot of valid actions at this moment in time.

			List<KeyAction> execute = new ArrayList<KeyAction>();
			for (KeyAction action : actions)
				if (action.isApplicable())
					execute.add(action);

			// Run the applicable actions we just identified.

			for (KeyAction action : execute)
				action.run();
		}
	}

	/**
	 * Encapsulates a keyboard "hot key" action in a non-specialized manner. What
	 * {@code run()} does on the moment when the keystroke is generated is up to
	 * the derived class.
	 */
	abstract class KeyAction
		implements HotKeyAction, Runnable, PropertyChangeListener
	{
		public static final String PREFIX = "HotKey";
		/**
		 * Token in a default or stored keystroke description that is replaced by platformMask.
		 */
		public static final String PLATFORM_MODIFIER = "PLATFORM";
		private String path;
		private KeyStroke keystroke;
		private String desc;
		private String dftstroke;
		private String prefName;
		private Binding binding = null;

		/**
		 * Initializes a KeyAction feature with the feature to which it is bound, and
		 * sets up prefereces support.
		 *
		 * @param f Feature for which to manage a hotkey negotiation
		 * @param index ordinal of the key stroke to choose -- 1-based
		 * @param limit number of key strokes to select from -- 1-based
		 */
		public KeyAction(Feature f, int index, int limit)
		{
			path = f.getPath();
			desc = getHintValue(f, DESC_HINT, index, limit);
			dftstroke = getHintValue(f, DFT_KEY_HINT, index, limit);
			prefName = initPrefName(path);
			// This may call bindHook from inside the constructor, before subclass constructors and
			// field initializers run. BooleanAssignAction.target is still false and feature is
			// still null at that point.
			keystroke = getPreference(prefs);
			if (keystroke != null)
				bind(this, keystroke);
			// Any change to this setting re-reads it and rebinds through propertyChange.
			prefs.addSettingChangeListener(prefName, this);
		}

		private String getHintValue(Feature f, String hint, int idx, int limit)
		{
			List<String> list = (List<String>) f.getHintValue(hint, List.class);
			if (list.size() != limit)
				throw new IllegalArgumentException(f.getPath() + " requires exactly " + limit + " values for the " + hint
						+ " hint - " + list.size() + " provided.");
			// The index is 1-based. An on/off pair passes limit 2, so KeyOn takes entry 1 and
			// KeyOff takes entry 2 of each list hint.
			return list.get(idx - 1);
		}

		/**
		 * Returns the feature path for this HotKeyAction.
		 *
		 * @return String feature path
		 */
		public String getPath()
		{
			return path;
		}

		/**
		 * Returns the description for this HotKeyAction.
		 *
		 * @return String description
		 */
		public String getDescription()
		{
			return desc;
		}

		/**
		 * Returns the current KeyStroke for this action. This may return <code> null
		 * </code> if the action is not bound by the user or by the feature at
		 * attachment time.
		 *
		 * @return KeyStroke for this component, or <code> null</code> if none
		 *         registered
		 */
		public KeyStroke getKeyStroke()
		{
			if (binding == null)
				return null;
			return binding.getKeyStroke();
		}

		/**
		 * Indicates whether the registered key stroke, if any, was successfully
		 * processed by the host OS. Returns false when no binding is registered.
		 *
		 * @return True if a keystroke was registered and was valid, false otherwise
		 */
		public boolean isValid()
		{
			if (binding == null)
				return false;
			return binding.isValid();
		}

		/**
		 * Stores the given keystroke as the preferred assignment for this
		 * <code>HotKeyAction</code>. A <code>null</code> stroke stores an empty
		 * setting.
		 *
		 * @param prefs Preferences
		 * @param stroke KeyStroke to assign
		 */
		public void setPreference(Preferences prefs, KeyStroke stroke)
		{
			// An empty setting is stored here. resetPreference clears the setting instead.
			if (stroke == null)
				prefs.setSetting(prefName, "");
			else
				prefs.setSetting(prefName, stroke.toString());
		}

		/**
		 * Returns the current preferred KeyStroke for this action. This may return
		 * <code> null</code> if the action is not bound by the user or by the feature
		 * at attachment time.
		 *
		 * @param prefs Preferences
		 */
		public KeyStroke getPreference(Preferences prefs)
		{
			KeyStroke stroke = null;

			String strokeDesc = prefs.getSetting(prefName, dftstroke);
			if (strokeDesc != null)
			{
				// PLATFORM becomes the menu shortcut modifiers. On a toolkit whose mask is META,
				// "PLATFORM shift S" becomes "meta shift S".
				strokeDesc = strokeDesc.replace(PLATFORM_MODIFIER, platformMask);
				// A description with "|" lists alternatives, such as "meta A|control A". The first
				// alternative that parses and passes GuiUtils.checkKeyCode wins. If none does, the
				// result is null and the action stays unbound.
				if (strokeDesc.contains("|"))
				{
					StringTokenizer parser = new StringTokenizer(strokeDesc, "|", false);
					while (stroke == null && parser.hasMoreTokens())
					{
						stroke = KeyStroke.getKeyStroke(parser.nextToken());
						if (stroke == null || !GuiUtils.checkKeyCode(stroke.getKeyCode()))
							stroke = null;
					}
				}
				else
				{
					stroke = KeyStroke.getKeyStroke(strokeDesc);
				}
			}

			return stroke;
		}

		/**
		 * Removes this actions preference from the passed-in Preferences object.
		 *
		 * @param prefs Preferences
		 */
		public void resetPreference(Preferences prefs)
		{
			prefs.clearSetting(prefName);
		}

		/**
		 * A hack to allow the derived class to express whether an action is currently
		 * applicable.
		 *
		 * @return True if such is the case, false otherwise
		 */
		public boolean isApplicable()
		{
			return true;
		}

		/**
		 * Returns the current binding to which this action has been assigned, or
		 * <code> null</code> if it's currently unassigned.
		 *
		 * @return Binding to which this action is assigned at the moment
		 */
		public Binding getBinding()
		{
			return binding;
		}

		/**
		 * Sets the binding to which this action is assigned and then invokes the
		 * bind hook.
		 *
		 * @param b Binding to which this action is now assigned
		 */
		public final void setBinding(Binding b)
		{
			binding = b;
			bindHook(b);
		}

		/**
		 * Allows users of this class to define a hook that occurs when the binding of
		 * the key action changes. The binding has already been updated before this
		 * hook is called.
		 *
		 * @param b Binding which this action should now mirror
		 */
		public void bindHook(Binding b)
		{
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			// A null preference unbinds the action from its current keystroke.
			bind(this, getPreference(prefs));
		}

		/**
		 * Attaches the feature controlled by this hotkey.
		 *
		 * @param f Feature controlled by this hotkey
		 */
		public abstract void attach(Feature f);

		/**
		 * Detaches the feature previously given to attach().
		 */
		public abstract void detach();

		/**
		 * Supplies the default, unique identifier for this KeyAction. The return value
		 * should be consistent and repeatable on that for any specific KeyAction.
		 *
		 * @return String preference name to store user setting data under
		 */
		protected abstract String initPrefName(String path);
	}

	class ActionKey
		extends KeyAction
	{
		ActionFeature feature = null;

		public ActionKey(Feature f)
		{
			super(f, 1, 1);
		}

		@Override
		public String initPrefName(String path)
		{
			// Slashes become dots, so a path such as "/tools/record" gives
			// "hotKey.tools.record.action". The suffix keeps each action of one feature under its
			// own setting.
			return LOCATION + path.replace('/', '.') + ACTION_SUFFIX;
		}

		public void run()
		{
			if (feature != null)
				feature.fireActionFeatureListeners();
		}

		@Override
		public void attach(Feature f)
		{
			feature = (ActionFeature) f;

			Binding b = getBinding();
			if (b != null && b.isValid())
				feature.setKeyStroke(GuiUtils.getKeystrokeText(b.getKeyStroke()));
		}

		@Override
		public void detach()
		{
			// Requires an earlier attach; feature must be non-null.
			feature.setKeyStroke(null);
			feature = null;
		}

		@Override
		public void bindHook(Binding b)
		{
			if (feature != null)
				if (b != null && b.isValid())
					feature.setKeyStroke(GuiUtils.getKeystrokeText(b.getKeyStroke()));
				else
					feature.setKeyStroke(null);
		}
	}

	abstract class BooleanAction
		extends KeyAction
		implements MetaDataListener
	{
		protected BooleanFeature feature = null;

		public BooleanAction(Feature f, int idx, int limit)
		{
			super(f, idx, limit);
		}

		protected void valueChanged()
		{
		}

		@Override
		public void attach(Feature f)
		{
			feature = (BooleanFeature) f;

			Binding b = getBinding();
			if (b != null && b.isValid())
				if (isApplicable())
					feature.setKeyStroke(GuiUtils.getKeystrokeText(b.getKeyStroke()));
			// The listener is added after the initial keystroke text is set.
			feature.addValueChangeListener(this);
		}

		@Override
		public void detach()
		{
			feature.setKeyStroke(null);
			feature.removeValueChangeListener(this);
			feature = null;
		}

		public void metaDataChanged(MetaDataEvent e)
		{
		}
	}

	class KeyToggle
		extends BooleanAction
	{
		public KeyToggle(Feature f)
		{
			super(f, 1, 1);
		}

		@Override
		public String initPrefName(String path)
		{
			return LOCATION + path.replace('/', '.') + TOGGLE_SUFFIX;
		}

		@Override
		public void bindHook(Binding b)
		{
			if (feature != null)
				if (b != null && b.isValid())
					feature.setKeyStroke(GuiUtils.getKeystrokeText(b.getKeyStroke()));
				else
					feature.setKeyStroke(null);
		}

		public void run()
		{
			if (feature != null)
				if (feature.isChangeRequestSupported())
					feature.requestValue(!feature.getValue());
				else
					feature.setValue(!feature.getValue());
		}
	}

	abstract class BooleanAssignAction
		extends BooleanAction
	{
		private boolean target;

		public BooleanAssignAction(Feature f, int idx, boolean value)
		{
			super(f, idx, 2);
			target = value;
		}

		@Override
		public boolean isApplicable()
		{
			// Only the action whose target differs from the current value applies. An on/off pair
			// on one key therefore behaves like a toggle.
			return feature != null && feature.getValue() != target;
		}

		@Override
		public void bindHook(Binding b)
		{
			if (feature != null)
				if (isApplicable())
					if (b != null && b.isValid())
						feature.setKeyStroke(GuiUtils.getKeystrokeText(b.getKeyStroke()));
					else
						feature.setKeyStroke(null);
		}

		public void run()
		{
			// The target is re-checked because run() can be called outside Binding.run's
			// applicability snapshot.
			if (feature != null && feature.getValue() != target)
				if (feature.isChangeRequestSupported())
					feature.requestValue(target);
				else
					feature.setValue(target);
		}

		@Override
		public void metaDataChanged(MetaDataEvent e)
		{
			// Called on value changes, since attach registers this as a value listener. When the
			// value flips, the action that has just become applicable writes its keystroke text.
			if (feature != null)
			{
				Binding b = getBinding();
				if (b != null && b.isValid())
					if (isApplicable())
						feature.setKeyStroke(GuiUtils.getKeystrokeText(b.getKeyStroke()));
			}
		}
	}

	class KeyOn
		extends BooleanAssignAction
	{
		public KeyOn(Feature f)
		{
			super(f, 1, true);
		}

		@Override
		public String initPrefName(String path)
		{
			return LOCATION + path.replace('/', '.') + ENABLE_SUFFIX;
		}
	}

	class KeyOff
		extends BooleanAssignAction
	{
		public KeyOff(Feature f)
		{
			super(f, 2, false);
		}

		@Override
		public String initPrefName(String path)
		{
			return LOCATION + path.replace('/', '.') + DISABLE_SUFFIX;
		}
	}

	//---------------------------------------------------------------------------------
	// Exported Fields, Methods
	//

	@Inject
	public HotKeyLocationHandler(Preferences prefs)
	{
		this.prefs = prefs;
		if (platformMask == null)
		{
			Toolkit toolkit = Toolkit.getDefaultToolkit();

			// These are the old CTRL_MASK-style modifiers, so they are tested with the matching
			// constants. Names are joined in the order control, shift, meta, alt. A CTRL mask
			// gives "control"; CTRL plus SHIFT would give "control shift".
			int mask = toolkit.getMenuShortcutKeyMask();

			String mods = "";
			if ((mask & InputEvent.CTRL_MASK) != 0)
			{
				mods += "control";
			}

			if ((mask & InputEvent.SHIFT_MASK) != 0)
			{
				if (mods.length() > 0)
					mods += " ";
				mods += "shift";
			}

			if ((mask & InputEvent.META_MASK) != 0)
			{
				if (mods.length() > 0)
					mods += " ";
				mods += "meta";
			}

			if ((mask & InputEvent.ALT_MASK) != 0)
			{
				if (mods.length() > 0)
					mods += " ";
				mods += "alt";
			}

			platformMask = mods;
		}
	}

	@Inject
	public void initPrefsDialog(PreferencesDialog prefsDlg)
	{
		dialog = prefsDlg;
	}

	@Inject
	public void initPrefsPanel(Provider<HotKeyPrefsPanel> panelProv)
	{
		this.panelProv = panelProv;
	}

	/**
	 * Returns an unmodifiable view of this handler's actions.
	 *
	 * @return List of registered HotKeyActions
	 */
	public List<HotKeyAction> getActions()
	{
		return Collections.unmodifiableList(actions);
	}

	/**
	 * Registers a binding between a KeyAction action and a KeyStroke. Access to the
	 * bindings is synchronized.
	 *
	 * @param action HotKeyAction to register a new binding for
	 * @param key KeyStroke which the HotKeyHandler should bind or change
	 */
	void bind(HotKeyAction action, KeyStroke key)
	{
		// HotKeyActions that are not KeyActions are ignored.
		if (!(action instanceof KeyAction))
			return;

		synchronized (bindings)
		{
			KeyAction keyAction = (KeyAction) action;
			// Every bound action's keystroke is a key in bindings, so the lookup below finds its
			// Binding. Rebinding to the same key detaches first. If this action was the only one
			// on that key, a new Binding and HotKey are created.
			KeyStroke prev = keyAction.getKeyStroke();
			if (prev != null)
			{
				Binding b = bindings.get(prev);
				// True means the last action left and the HotKey was disposed, so the map entry
				// must go too.
				if (b.removeAction(keyAction))
					bindings.remove(prev);
			}
			if (key != null)
			{
				Binding b = bindings.get(key);
				if (b == null)
				{
					b = new Binding(key);
					bindings.put(key, b);
				}
				b.addAction(keyAction);
			}
			else if (prev != null)
			{
				keyAction.setBinding(null);
			}
		}
	}

	/**
	 * Returns a set of bindings for a client feature. If the feature is not registered
	 * with this HotKeyHandler an exception will be thrown.
	 *
	 * @param path Feature path of requested bindings
	 */
	public KeyStroke[] getKeyStrokesFor(String path)
	{
		List<KeyAction> actions = byPath.get(path);
		// An unregistered path gives null here and throws. An entry is null for an action without
		// a keystroke.
		KeyStroke[] keys = new KeyStroke[actions.size()];
		int i = 0;
		for (KeyAction action : actions)
			keys[i++] = action.getKeyStroke();
		return keys;
	}

	/**
	 * Determines whether the given keystroke is valid on the given host platform. This
	 * gives a user interface to pre-scan a particular binding and say "no can do" right
	 * away. If the host platform has the given keystroke as a global accelerator, then
	 * this will return <code> false</code>.
	 *
	 * @param key KeyStroke to test
	 * @return True if it's OK to bind this keystroke, false otherwise
	 */
	public boolean isHotKeyValid(KeyStroke key)
	{
		boolean valid = false;

		synchronized (bindings)
		{
			if (bindings.containsKey(key))
			{
				// Already bound by this handler.

				valid = true;
				return valid;
			}
			else if (key == null)
			{
				// No keystroke means no binding, which is always allowed.

				valid = true;
				return valid;
			}

			// Use a scratch-pad HotKey to ask the host OS whether the keystroke can be
			// registered.

			int code = key.getKeyCode();
			int mods = key.getModifiers();
			// A throwaway HotKey probes the host and is disposed at once. A null result counts as
			// invalid.
			HotKey k = GuiUtils.createHotKey(code, mods, new Runnable()
			{
				public void run()
				{
				}
			});
			if (k != null)
			{
				valid = k.isValid();
				k.dispose();
			}
			return valid;
		}
	}

	//---------------------------------------------------------------------------------
	// Non-exported Methods
	//

	/**
	 * Attaches the given Feature to its HotKey actions, announcing the feature first
	 * if no actions exist yet for its path.
	 *
	 * @param f Feature to register as an addressable client by this KeyHandler
	 */
	protected void addFeatureSwing(Feature f)
	{
		// A feature is announced once per path. Later adds reuse the actions stored under that
		// path.
		List<KeyAction> set = byPath.get(f.getPath());
		if (set == null)
		{
			announceFeatureSwing(f);
			set = byPath.get(f.getPath());
		}
		// This is still null when the feature type is unsupported or the mode ordinal is not
		// recognised; nothing is attached then.
		if (set != null)
			for (KeyAction action : set)
				action.attach(f);
	}

	/**
	 * Detaches the given Feature from its HotKey actions.
	 *
	 * @param f Feature to remove from the list of registered clients
	 */
	protected void removeFeatureSwing(Feature f)
	{
		List<KeyAction> set = byPath.get(f.getPath());
		if (set != null)
			for (KeyAction action : set)
				action.detach();
	}

	/**
	 * Determines what global commands to use to represent the given Feature. Actions
	 * symbolize commands that the HotKeyHandler client can execute to affect a change.
	 *
	 * <p align="center">
	 * <table cellpadding="3" cellspacing="0" border="0">
	 * <tr>
	 * <td><b> Feature Type</b></td>
	 * <td><b> Action(s)</b></td>
	 * </tr>
	 * <tr>
	 * <td valign="top">Action</td>
	 * <td valign="top"> Fires the action feature's listeners</td>
	 * </tr>
	 * <tr>
	 * <td valign="top">Boolean</td>
	 * <td valign="top"> Toggles the value, or sets it to true and false with separate
	 * keys, depending on the mode hint (required)</td>
	 * </tr>
	 * </table>
	 * </p>
	 *
	 * @param f Feature for which to determine necessary HotKeyAction Actions
	 */
	protected void announceFeatureSwing(Feature f)
	{
		KeyAction action = null;
		if (f instanceof ActionFeature)
		{
			action = new ActionKey(f);
			addAction(f, action);
		}
		else if (f instanceof BooleanFeature)
		{
			HintEnum mode = f.getHintValue(MODE_HINT, HintEnum.class);

			// Boolean features must carry the mode hint; without it the feature is rejected.
			if (null == mode)
				throw new IllegalArgumentException("Missing hotKey.booleanMode hint on " + f.getPath());
			// Ordinals other than MODE_TOGGLE and MODE_ON_OFF add no action.
			switch (mode.getOrdinal())
			{
				case MODE_TOGGLE:
					action = new KeyToggle(f);
					addAction(f, action);
					break;

				case MODE_ON_OFF:
					action = new KeyOn(f);
					addAction(f, action);
					action = new KeyOff(f);
					addAction(f, action);
					break;
			}
		}
		else
		{
			logger.error(this, "announceFeatureSwing", "Unsupported HotKey feature type for " + f.getPath() + ": "
					+ f.getClass().getName());
		}
	}

	/**
	 * Registers the given action under the feature's path. The preferences panel is
	 * added to the dialog when the first action is registered.
	 */
	private void addAction(Feature f, KeyAction action)
	{
		boolean addPanel = false;
		synchronized (byPath)
		{
			String path = f.getPath();
			List<KeyAction> set = byPath.get(path);
			if (set == null)
			{
				set = new ArrayList<KeyAction>();
				byPath.put(path, set);
			}
			set.add(action);

			// The list is copied, not changed in place. Views already returned by getActions wrap
			// lists that are never changed again, so each view stays fixed.
			List<HotKeyAction> updated = new ArrayList<HotKeyAction>(actions);
			updated.add(action);
			// True only when the first action of this handler is added. The panel is added once,
			// after the lock is released.
			addPanel = actions.isEmpty() && !updated.isEmpty();
			actions = updated;
		}

		if (addPanel)
			dialog.addPanel(panelProv.get());
	}
}
