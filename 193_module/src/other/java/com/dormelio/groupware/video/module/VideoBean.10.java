/*
 * Sets up and tears down the video bean's platform support and its frame-rate preference listener.
 * Outside playback, videoInit uses platform and OS checks to load one native VideoSupport class by
 * name, wraps it in VideoSupportExt, and keeps its debug flag in step with VideoDebug.NATIVE. It
 * then listens for the defaultMaxFrameRate setting under the module prefix, lays out the window
 * and hands this bean to the support. videoDeinit removes that same listener, so it should follow
 * a videoInit call.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;
import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class VideoBean extends ApplicationBean implements
	ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener,
	PropertyChangeListener, ReceiveListener
{
    /**
     * Cleared only on the branch that loads QTKitVideo; every other path leaves it true.
     */
    private boolean 			mayHavePropsDialog = true;
    private VideoModule 	        module = null;
    /**
     * Created in videoInit; videoDeinit must pass this same instance for the removal to match.
     */
    private PropertyChangeListener      preferenceChangeListener;
   
    /**
     * Stays null when no platform check matches or the class fails to load or instantiate.
     */
    private VideoSupport 		nativeVideoSupport = null;
    /**
     * Never created in playback mode, so later uses must allow for null.
     */
    private VideoSupport 		videoSupport = null;
   
    public void videoDeinit()
    {
	// module must be set before this runs, since getPreferences is called on it without a check.
	Preferences prefs = module.getPreferences();
	
	if (prefs != null)
	{
	    String prefix = module.getPrefix();
	    prefs.removeSettingChangeListener(prefix + ".defaultMaxFrameRate", 
		preferenceChangeListener);
	}
    }
    
    public void videoInit()
    {
	if (!isPlayback())
	{
	    try
	    {
		Class cls = (Class)null;

		// Pick the platform-specific video implementation.
		if (Platform.getPlatform() == 1)
		{
		    cls = Class.forName("com.dormelio.groupware.video." +
		        "module.windows.WinVideo");
		}
		else if (Platform.getOS() == 212)
		{
		    cls = Class.forName("com.dormelio.groupware.video." +
		        "module.linux.LinuxVideo");
		}
		else if (Platform.getPlatform() == 2)
		{
		    if (Platform.checkOSVersion(202, "10.5+"))
		    {
                        mayHavePropsDialog = false;
                        cls = Class.forName("com.dormelio.groupware.video." +
                            "module.qtkit.QTKitVideo");
		    }
		    else
		    {
		        cls = Class.forName("com.dormelio.groupware.video." +
                            "module.macos.MacVideo");
		    }
		}
		
		if (cls != null)
		{
		    try
		    {
			// Needs a public no-argument constructor; any failure is only logged and leaves
			// nativeVideoSupport null.
			nativeVideoSupport = (VideoSupport)cls.newInstance();
			
			if (VideoDebug.GENERAL.show())
			    Debug.message
				(this, "videoInit", 
				 "Loaded video: " + nativeVideoSupport.getClass().getName());
		    }
		    
		    catch (Throwable t)
		    {
			Debug.message
			    (this, "videoInit", 
			     "Cannot instantiate class " + cls + ": " + t);
		    }
		}
	    }
	
	    catch (Throwable t)
	    {
		Debug.message(this, "videoInit", "Cannot create class: " + t);
	    }
	
	    // The wrapper is built even when nativeVideoSupport is null.
	    videoSupport = new VideoSupportExt
		(nativeVideoSupport);
	    videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
	    // Keeps the debug flag in step with later toggles of VideoDebug.NATIVE, not just its value
	    // at init.
	    VideoDebug.NATIVE.addPropertyChangeListener(
	        new PropertyChangeListener()
	    {
	        public void propertyChange(PropertyChangeEvent e)
	        {
		    videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
	        }
	    });
	}
	
	preferenceChangeListener = new PropertyChangeListener()
	{
	    public void propertyChange(PropertyChangeEvent e)
	    {
		preferenceChange(e);
	    }
	};
	
	Preferences prefs = module.getPreferences();
	
	if (prefs != null)
	{
	    String prefix = module.getPrefix();
	    prefs.addSettingChangeListener(prefix + ".defaultMaxFrameRate", 
	        preferenceChangeListener);
	}
	
	try
	{
	    layoutWindow();
	    
	    Dialog ourFrame = getDialog();
	    
	    if (ourFrame != null)
	    {
		ourFrame.setEnabled(false);
		ourFrame.setEnabled(true);
	    }
	    
	    // Null in playback mode, where the earlier block was skipped.
	    if (videoSupport != null)
		videoSupport.setBean(this);
	}
	
	catch (Throwable t)
	{
	    // Failures in layout or setup are logged without rethrowing, so videoInit still returns
	    // normally.
	    Debug.exception(this, "videoInit", t, false);
	}
    }
       
    /**
     * Holds fixed text and returns it from toString, so a list showing these items displays that
     * text.
     */
    private static class QualityComboItem
    {
	private String text = (String)null;
	
	public QualityComboItem(String s)
	{
	    text = s;
	}
	
	public String toString()
	{
	    return text;
	}
    }
}
