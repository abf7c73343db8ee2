package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.util.PropertiesEnum;

/**
 * String externalization Enumeration for com.dormelio.groupware.audio.module.macosx.Strings
 * resources.
 */
public enum StringsProperties implements PropertiesEnum
{
   AUDIOINPUTSELECTIONPANEL_USEDEFAULTBTNNAME("AudioInputSelectionPanel.useDefaultBtnName"),
   AUDIOINPUTSELECTIONPANEL_SELECTFAILEDTITLE("AudioInputSelectionPanel.selectFailedTitle"),
   AUDIOINPUTSELECTIONPANEL_SELECTFAILEDMSG("AudioInputSelectionPanel.selectFailedMsg"),
   AUDIOINPUTSELECTIONPANEL_FIREWIREICON("AudioInputSelectionPanel.firewireIcon"),
   AUDIOINPUTSELECTIONPANEL_USBICON("AudioInputSelectionPanel.USBIcon"),
   AUDIOINPUTSELECTIONPANEL_BLUETOOTHICON("AudioInputSelectionPanel.bluetoothIcon"),
   MACOSXAUDIOSUPPORT_OUTPUTSELECTMESSAGE("MacOSXAudioSupport.outputSelectMessage"),
   /**
    * getOutputDeviceSelectionPanel looks up this icon with the literal key string, so renaming the
    * key here does not change that lookup.
    */
   MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNICON("MacOSXAudioSupport.outputSelectPrefsBtnIcon"),
   MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNNAME("MacOSXAudioSupport.outputSelectPrefsBtnName"),
   MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNDESC("MacOSXAudioSupport.outputSelectPrefsBtnDesc"),
   MACOSXAUDIOSUPPORT_INPUTSELECTMESSAGE("MacOSXAudioSupport.inputSelectMessage"),
   ;

   /**
    * The actual name of the property.
    * If this property is <code>null</code>,
    * the value of <code>this.name()</code>
    * is the property name.
    */
   private String propertyName = null;

   /** Constructor */
   StringsProperties()
   {
   }

   /** Constructor */
   StringsProperties(String propName) {
      // Every constant here passes its dotted resource key, so propName() returns that key rather
      // than the constant name.
      propertyName = propName;
   }

   /**
    * Return the actual name of the property.
    *
    * @return property name
    */
   public String propName()
   {
      // name() is used only for a constant built with the no-argument constructor; none shown is.
      return ((propertyName == null)
                  ? name()
                  : propertyName);
   }
}
