package com.dormelio.groupware;

import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.Icon;

/**
 * Top-level interface that specifies a "Modular" application framework so
 * that individual modular application components can query the
 * framework.
 *
 */
public interface ModularApp 
	extends ModuleConstants
{
	/**
	 * Add a {@link ParticipantInfoColumn} to the selection model of the
	 * module, with a source indicating its location on top of the
	 * {@link javax.swing.JTable} header. The UI will determine size and
	 * placement characteristics of the column.
	 * 
	 * @param source source module for this column
	 * @param column participant info column
	 */
	public void addColumn (
		Module source,
		ParticipantInfoColumn column);
	
	/**
	 * Remove a {@link ParticipantInfoColumn} from the
	 * {@link ParticipantList}'s managed columns set.
	 * 
	 * @param source location for the column
	 * @param column participant info column
	 */
	public void removeColumn (
		Module source,
		ParticipantInfoColumn column);
	
    /**
     * Put a {@link ParticipantInfoColumn} under manual visibility control.
     * If the column is invisible, it's &quot;meta status&quot; will be
     * <code>IS_HIDDEN</code> (setting may not be serviced immediately).
     * However, once made visible, default or automatic visibility policies
     * will not make the column invisible.
     * 
     * @param source origin for the column
     * @param column participant info column
     * @param visible new column visibility
     */
    public void setColumnVisible (
    	Module source,
    	ParticipantInfoColumn column,
    	boolean visible);
	
	/**
	 * Test whether this {@link ParticipantInfoColumn}'s default UI
	 * visibility status is <code>IS_VISIBLE</code>.
	 * 
	 * @param column column to test
	 * @return true if default visbility is used
	 */
	public boolean isColumnVisible (
		Module source,
		ParticipantInfoColumn column);
	
    /**
     * Add a {@link Component} to the associated module's region. Controllers
     * with rectangular structure may support a variable span to indicat a
     * horizontal width and / or a vertical height.
     * 
     * @param module the component's source for controller look-up
     * @param row the row to place the item
	 * @param column column for the item
     * @param item the component
     */
    public void addInterfaceItem (
    	Module module,
    	int row, int column,
    	Component item);
    
    /**
     * Remove a {@link Component} from the associated module's region. 
     * 
     * @param module the component's source for controller look-up
     * @param row the row to place the item
	 * @param column column for the item
     * @param item the component
     */
    public void removeInterfaceItem (
    	Module module,
    	int row, int column,
    	Component item);
    
    /**
     * Tests whether a {@link Component} is active in its source module's area.
     * 
     * @param item the component
     */
    public boolean isInterfaceItemVisible (
    	Module module,
    	Component item);
    
    /**
     * Sets whether an interface item is visible in its source module's area.
     */
    public void setInterfaceItemVisible (
    	Module module,
    	int row, int column,
    	Component item,
    	boolean isVisible);
    
	/**
	 * Primary source for preferences service.
	 */
	public Preferences getPreferences ();
	
	/**
	 * Get the location preferences files should be stored, if the
	 * application is using file based preferences.
	 * 
	 */
	public File getPreferencesDir ();
	
	/**
	 * Install a {@link PropertyChangeListener} to monitor state changes.
	 */
    public void addPropertyChangeListener (PropertyChangeListener listener);
	
	/**
	 * De-install a PropertyChangeListener to monitor state changes.
	 */
    public void removePropertyChangeListener (PropertyChangeListener listener);

    /**
     * Notify the application that a UI status change has occurred when the
     * source of the change is not necessarily a module related to the change.
     * Be <b>CAREFUL</b> that source component is <b>EQUAL</b> to the 
     * responsible component, not just a component down the source
     * hierarchy or else the event may bubble to the top and be serviced
     * unnecessarily. Use the variant with a source module when the
     * source is a module.
     * <a/>
     * <b>CONSIDER:</b>Get rid of responsible component from the 
     * {@link ModuleUIStatusEvent}?
     * 
     * @param source source of the event
     * @param eventType status property identifier
     * @param oldVal old value for the property
     * @param newVal new value for the property
     * @param severanceHint see {@link ModuleUIStatusEvent#getSeveranceHint()}
     */
    public void fireModuleUIStatusListener (
    	Object source,
        int eventType,
        int oldVal, int newVal,
        boolean severanceHint);

    /**
     * Like {@link #fireModuleUIStatusListener(Object, int, int, int, boolean)}
     * but for the source event is from a module. This allows centralized
     * handling of events on the ModularApp level.
     * 
     * @param module module the event originates from
     * @param source source of the event
     * @param eventType status property identifier
     * @param oldVal old value for the property
     * @param newVal new value for the property
     * @param severanceHint see {@link ModuleUIStatusEvent#getSeveranceHint()}
     */
    public void fireModuleUIStatusListener (
    	Module module,
    	Object source,
        int eventType,
        int oldVal, int newVal,
        boolean severanceHint);

    /**
     * Application-wide UI refresh with no arguments and no result. Unlike setModuleVisible, which
     * returns a boolean, callers get no indication of whether or when the refresh took place.
     */
    public void updateUI ();
    
	/*
	 * The methods below allow the module opportunity to find some
	 * textual and iconic information about the application.
	 */
    
    /**
     * Returns the name of this application (not an individual modular
     * component).
     */
    public String getAppName ();
    
    /**
     * Get the application icon, which could be in the user's preferred
     * format.
     */
    public Icon getAppIcon ();
    
    /**
     * Get the system icon.
     */
    public Icon getSysIcon ();
    
    /**
     * Get an edition property by key name.
     * 
     * @param name property name for <code>str</code> format
     * 
     * @return the option string value or <code>null</code> if the value is
     * not specified. This is typically a boolean option represented by '0'
     * or '1' for false or true, respectively
     */
    public Object getEditionOption (
    	String name);
    
    /**
     * Get a submap of edition properties with a common prefix string. The
     * map is a separate entity from the current set of options (e.g., it
     * is an unmodifiable view into the prefixed attributes in the set of
     * edition options) and is valid until a new one is acquired.
     * 
     * @param prefix the prefix
     * @return a map of base-key keyed values for each full property
     */
    public Map getEditionOptions (
    	String prefix);
    
    /**
     * Set the application title to the given value.
     * 
     * @param appTitle
     */
    public void setAppTitle (
    	String appTitle);
    
    /**
     * Set a title related to a modular component's GUI. The string may have
     * a hotkey designated, but the caller of this method is also responsible
     * for the same mnemonic in the GUI.
     * 
     * @param source the source module that has changed its title
     * @param title the new title
     */
    public void setModuleTitle (
    	Module source,
    	String title);

    /**
     * Set a mnemonic related to a modular component's GUI. The string may have
     * a hotkey designated, but the caller of this method is also responsible
     * for the same mnemonic in the GUI.
     * 
     * @param source the source module that has changed its title
     * @param mnemonic the new mnemonic
     */
    public void setModuleMnemonic (
    	Module source,
    	char mnemonic);
    
    /**
     * Sets the title and its mnemonic in one call, with the mnemonic given explicitly. The
     * two-argument form below has no separate mnemonic and must work from the title string alone.
     * As with setModuleTitle and setModuleMnemonic, the caller remains responsible for using the
     * same mnemonic in its own GUI.
     */
    public void setModuleTitleAndMnemonic (
        	Module source,
        	String title, char mnemonic);
    
    /**
     * Without a hint to seperate the original string and the mnemonic, we
     * can't be sure we've derived the mnemonic. We its a null character
     * we will do search on the original string.
     */
    public void setModuleTitleAndMnemonic (
        	Module source,
        	String title);
    
    /*
     * CONSIDER:
     * 1) Really likes coordination with title string.
     * 2) Really would like expanded capability for specifying layout.
     */
    
    /**
     * Set a display annotation that remains separate from the title string.
     * The given <code>display</code> must be free of designated hot strings
     * (once hot string support is added), including dollar signs (<code>$</code>)
     * and a <code>null</code> may force removal of a display annotation.
     * 
     * @param source the module
     * @param display the display string or <code>null</code> to remove
     * any display annotation
     */
    public void setModuleDisplayAnnotation (
    	Module source,
    	String display);
    
    /*
     * Module Access & Control
     */
    
    /**
     * Sets the current module to be visible or invisible. This method may do
     * nothing for single-instance applications, but module looping in a modular
     * application sets visibility.
     * 
     * @param module the module to activate
     * @param visible the new visible state
     */
    public boolean setModuleVisible (
    	Module module,
    	boolean visible);
    
    /**
     * Tests whether the current module is visible. This may always return
     * <code>true</code> for a single-instance application.
     * 
     * @return <code>true</code> if the module is visible, <code>false</code>
     * otherwise
     */
    public boolean isModuleVisible (
    	Module module);
    	
	/**
	 * Request restoration of container wrapping the module to the given size.
	 * Do nothing by default, but leave a place in the modular architecture
	 * so reqeusts can be brokered higher in the environment.
	 * 
	 * @param source the module requesting a restoration size
	 * @param size restoration size
	 * @param force whether negotiation should be attempted (<code>false</code>)
	 * or not (<code>true</code>), or the request may be ignored in a
	 * console <code>main()</code>.
	 * @param negotiator if not <code>null</code>, supplies a possibly different
	 * size to the application.
	 */
	public void requestSize (
		Module source,
		Dimension size, boolean force,
		ModularAppSizeNegotiator negotiator);

	/**
	 * Request restoration of container wrapping the module to the given size.
	 * Do nothing by default, but leave a place in the modular architecture
	 * so reqeusts can be brokered higher in the environment.
	 * 
	 * @param source the module requesting a restoration size
	 * @param size restoration size
	 * @param force whether negotiation should be attempted (<code>false</code>)
	 * or not (<code>true</code>), or the request may be ignored in a
	 * console <code>main()</code>.
	 */
	public void requestSize (
		Module source,
		Dimension size, boolean force);
	
	/*
	 * The following methods deal with state of message player time within 
	 * its recording.
	 */
	
	/**
	 * True for playing older non-linear data: its effects are not
	 * immediate and time based. Time-linear data conversely isn't 
	 * immediate, and is keyed to an absolute time base to be fast 
	 * forwarded, rewinded, etc. Most components will not care to remember 
	 * this, but FLoaders like {@link HandlerFragment} may use the non-linear 
	 * hint to control streaming operations. 
	 */
	public void setNonLinear (
		boolean state);
	
    /**
     * Tests whether the system is receiving or playing non-linear (the data 
     * passes through the module so its effects are not time based).
     */
    public boolean isNonLinear ();
    
    /**
     * True when data may be getting skipped and so the application is not in
     * a good state to process an explicit request.
     */
    public void setSeeking (boolean seeking);
    
    /**
     * Tests whether the application is seeking to read data at a position 
     * different than the typical linear one.
     */
    public boolean isSeeking ();
    
	/**
	 * Notify the application without any knowlege of modules that this
	 * component wants to raise a restart of the application state for
	 * message playing. Not supported by single-instance apps.
	 */
	public void reset ();
	
	/**
	 * Register a hot key with the application for possible use, performing 
	 * the given {@link Runnable} when the accelerator key is hit. This is 
	 * a request that may not actually result in the hot key becoming active 
	 * (e.g., there may be accelerator conflicts or there may not be a
	 * window system GUI implementation).
	 * 
	 * @param module source of the hot key (e.g., for accelerator re-mapping)
	 * @param id the hot-key (unique) identifier
	 * @param description a description 
	 * @param action a command to execute when the accelerator is used
	 * @param keyCode a valid {@link KeyEvent} key code
	 * @param modifiers a valid key mask for the accelerator
	 * 
	 * @return the key binding or <code>null</code> if the key is not
	 * registered for a command
	 */
	public ManagedHotKey registerHotKey (
		Module module,
		String id, String description, Runnable action,
		int keyCode,
		int modifiers);
	
	/**
	 * Register a potential notification id that can be later posted, and
	 * that the user can enable or disable in the preferences.
	 * 
	 * @param key key to unique identify the notification
	 * @param displayName the name shown for the notification in the preferences
	 * @param enabledByDefault whether the notification is shown until the user
	 * disables it
	 */
	public void registerNotification (
		String key,	String displayName, boolean enabledByDefault);
	
	/**
	 * Post a notification for the user, if the user has it enabled.
	 * 
	 * @param key notification key
	 * @param message notification text
	 * @param timeout how long the notification is shown
	 * 
	 * @return a <code>ModalDialogAsyncRequest</code> that allows the posting 
	 * code to remove the notification early
	 */
	public ModalDialogAsyncRequest postNotification (
		String key,
		String message,
		int timeout);
	
	/*
	 * Printing support:
	 * CONSIDER: probably needs to be refactored and made cleaner.
	 */
	
	/**
	 * Get a {@link PrinterJob} from the application.
	 */
    public PrinterJob getPrintJob ();
    
    /**
     * Get a {@link PageFormat} for potentially initializing printing by a
     * modular componenet.
     */
    public PageFormat getPageFormat ();
    
    /**
     * Get the application's &quot;main container&quot; for
     * use by other components.
	 */
	public Container getMainContainer ();
}
