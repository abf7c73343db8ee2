package com.dormelio.groupware;

import com.dormelio.jinx.Client;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Frame;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * Interface specification for a collaborative application component modularity.
 * <b>NOTE</b> that configuration is not specified here: components retrieve
 * options from the common default instance. This is because there are
 * many forms of configuration and limited connection can best be made by
 * the application producer by negotiating an acceptable configuration form.
 *
 */
public interface Module
	extends ModuleConstants
{
	/**
	 * Returns the name of the module.
	 */
	public String getModuleName ();
	
	/**
	 * Returns the title of this module.
	 */
	public String getTitle ();
	
	/**
	 * Returns the central component for this module.
	 */
	public Component getComponent ();
	
	/**
	 * Gets the module type (e.g., for strogly-typed behavior or preferences
	 * key interning).
	 */
	public int getModuleType ();
	
	/**
	 * Return the application wrapping the module.
	 */
	public ModularApp getApplication ();

	/**
	 * This module's icon.
	 */
	public Icon getIcon ();
	
	/**
	 * Get the Bean associated with this module, if it has one.
	 */
	public ApplicationBean getBean ();
	
	/*
	 * Implementors will generally also provide guidance as how to configure
	 * the component for various environments. Those configurations will 
	 * typically take a form specific to the module.
	 */
	
	public void setPrefix (
		String prefix);
	
	/**
	 * Counterpart of setPrefix above; it takes no arguments and returns the prefix as a String.
	 */
	public String getPrefix ();
	
	/**
	 * Get any hints that may be provided by a module about layout. The
	 * nature of these hints, and thus the hint specification and sets
	 * of interpretable hint types will grow. As a result its allowable
	 * to return <code>null</code> for a hint type this layout 
	 * implementation does not understand or cares to use.
	 * 
	 * @param type hint type
	 * @return internal setting for the requested hint hype
	 */
	public Object getLayoutHint (
		int type);
	
	/**
	 * Adds a specialized form of {@link #getLayoutHint(int)} to the module
	 * that provides hints my example against argument <code>d</code>.
	 * 
	 * @see #getLayoutHint(int)
	 */
	public boolean getLayoutHint (
		int type,
		boolean d);
	
	/**
	 * Get the command classes for the module, typically associated
	 * with any component required.
	 * 
	 * @see com.dormelio.jinx.ParticipantSelectionModel
	 */
	public Class[] getCommandClasses ();
	
	/**
	 * Get the selection listener associated with this module.
	 * 
	 * @see com.dormelio.jinx.ParticipantState#select
	 * @see com.dormelio.jinx.ParticipantSelectionModel#addSelectionListener
	 */
	public ParticipantSelectionListener getSelectionListener ();
	
	/**
	 * Add a module UI listener to track UI state.
	 * @see ModuleUIStatusEvent
	 */
	public void addModuleUIStatusListener (
		ModuleUIStatusListener listener);
	
	/**
	 * De-install a potential previously-installed interface client that
	 * monitors UI state changes.
	 */
    public void removeModuleUIStatusListener (
    	ModuleUIStatusListener listener);
    
    /**
     * Tests whether there are any listeners interested in the module's
     * UI status (e.g., used to avoid unnecessary model-changing events).
     */
    public boolean hasModuleUIStatusListeners ();
	
    /**
     * Generate a status event from the module indicating a systemic change
     * to the user interface rather than to an informational model. Implementors
     * contemplating using a status event should be careful to distinguish
     * a &quot;top-level&quot; or stand-alone capability that can be easily
     * accessed by other servicing objects of this type, and ensure that the
     * {@link ModuleUIStatusEvent#getSource()} corresponds to this module's
     * <code>source</code> parameter.
     * <a/>
     * NOTE: THIS METHOD IS A POTENTIAL INTERFACE ANOMALY and may be changed in
     * the future release. Conversely it may be depended on if its purpose does
     * not require changes in interface.
     * 
     * @param evt the event generated
     * @see ModuleUIStatusEvent
     */
	public void fireModuleUIStatusListener (
		ModuleUIStatusEvent evt);
	
	/**
	 * Set the modular container for this module.
	 */
	public void setApplication (
		ModularApp parent);
	
	/**
	 * Flag state that this module is installed to its application.
	 */
	public void install ();
	
	/**
	 * Flag state that this module is uninstalled from its application.
	 */
	public void uninstall ();
	
	/**
	 * Tests whether this module is installed.
	 */
	public boolean isInstalled ();
	
	/**
	 * Used to make sure basic configuration is set for packaging features
	 * like the menu bar. If the menu bar is not set up yet, may call
	 * {@link #configure} using default server options. This method should
	 * depend only on resources that are late bound to the client environment,
	 * so an early-unpacking of long-lived resources can be avoided.
	 */
	public void configure (
		Client client,
		Frame parent) throws ModuleException;
	
	/**
	 * Call if this module has been globally configured and is being added
	 * in a modular environment, or may need to activate and bind to external
	 * resources in a single-instance application.
	 */
	public void configure () throws ModuleException;

	/**
	 * Tests whether a module is globally configured or not.
	 */
	public boolean isConfigured ();
	
	/**
	 * Notification that this module is being unconfigured and anticipating
	 * being detached from its application container.
	 */
	public void unconfigure ();
	
	/**
	 * Notification that this module is being reset, potentially in response
	 * to large-scale management comprise of correction of data. 
	 */
	public void reset ();

	/**
	 * Sets this module to be visible or invisible.
	 */
	public boolean setVisible (
		boolean visible);

	/**
	 * Tests whether this module is visible/
	 */
	public boolean isVisible ();
	
	/**
	 * Test whether this component is visible or is serving as a background
	 * service component while a separate user interface is in effect.
	 * 
	 */
	public boolean isContentVisible ();
	
	/**
	 * Notification that this module will be requested to make itself
	 * non-visible e.g., due to a close request func the user. 
	 */
	public boolean requestClose ();
	
	/**
	 * Set this module as a transient entity (descretional hint that it
	 * may be destroyed between runs in a GUI).
	 */
	public void setTransient (
		boolean s);
	
	/**
	 * Test whether this module is transient. The use of this hint is not
	 * established and the semantics are up to an application creator.
	 */
	public boolean isTransient ();

	/**
	 * Saves preferences to a backing store using a 
	 * {@link com.dormelio.util.Preferences}. Calling scheme ensures
	 * unique names and suggests a pattern to the
	 * {@link com.dormelio.util.Preferences#save()}. Do not assume
	 * that a java {@link java.util.prefs.Preferences} instance is non-null
	 * or that the object has any particular subclass.
	 * 
	 * @param prefix a string break use for namespace support
	 * @param prefs preferences to save state to
	 */
	public void savePreferences (
        String prefix,
		Preferences prefs);
	
	/**
	 * Load existing preferences. For simplicity of interface, error cases
	 * result in preferences not being read instead of throwing an
	 * exception. Calling scheme is the same as {@link #savePreferences}.
	 * 
	 * @param prefix a string break use for namespace support
	 * @param prefs preferences to load state from
	 */
	public void loadPreferences (
        String prefix,
		Preferences prefs);
	
	/**
	 * Check a startup argument that may be modularly related to the
	 * module. The observed options into the class follow this contract:
	 * <p>
	 * <ul>
	 * <li> A call to <code>hasNext</code> tests whether there are any 
	 * remaining arguments for the Iterator to process. </li>
	 * <li> A call to <code>next</code> moves the Iterator to the next 
	 * position, but should be preceded by a call to <code>hasNext</code>. </li>
	 * <li> A call to <code>remove</code> <b>always</b> tests for a 
	 * matching artument, but acts as a symbol to remove the argument from
	 * consideration by the startup loader if this argument is recognize to
	 * the module. It's contract is that the iterator is left unchanged,
	 * typically by doing a <code>next</code> followed by a <code>remove</code>. </li>
	 * </ul>
	 * <p>
	 * This iterator neverr support multiple value options for a single module:
	 * a separate run must be made for each value, and only the first of
	 * multiple matching values.
	 * 
	 * @param option command user option to match
	 * @param p iterator positioned at possible support
	 * @returns <cdoe>true</code> if the option is handled
	 */
	public boolean checkArgument (
		String option,
		Iterator p);
	
	/**
	 * Request that this module start operation, taking focus, initializing
	 * async threads, accepting user input, etc.
	 */
	public void start ();
	
	/**
	 * Request that the module stop operation, relinquishing focus.
	 * This should not unbind the module completely.
	 */
	public void stop ();
	
	/**
	 * Allow the component to be informed that its data source is not
	 * time-based but, e.g., is complete on its own and has certain 
	 * immediate effects.
	 */
	public void setNonLinear (
		boolean state);
	
	/**
	 * Tests whether the module is linear--play message in a time-linear 
	 * way. Not all modules will interpret this call: it is typically used
	 * to remember whether the module is of a recorded type.
	 */
	public boolean isNonLinear ();
	
	/**
	 * Allow the component to be informed that its data source has been
	 * skipped.
	 */
	public void setSeeking (
		boolean state);
	
	/**
	 * Tests whether the module is seeking within its data source.
	 */
	public boolean isSeeking ();
	
	/**
	 * Prepare this module to be installed and structured from a blank
	 * GUI environment. This typically means cleaning up listeners and
	 * other state except for a locus of attention or selection.
	 */
	public boolean prepareToPresent ();
	
	/**
	 * Whether the application may end by triggering a Quit command.
	 */
	public boolean mayQuit ();
	
	/**
	 * Refresh the module's prevailing L&F. This method is equivalent
	 * to calling {@link SwingUtilities#updateComponentTreeUI} but
	 * also allows controllers within the module to change their
	 * decoration match.
	 */
	public void updateLookAndFeel ();
}
