/*
 * Enum constants each carry a property key string, which propName returns, falling back to the
 * constant's own name when no key was given.
 */
package com.dormelio.groupware.video.module.linux;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
   // @formatter:off
   LINUX_VIDEO_BRIGHTNESS_LAB("LinuxVideo.brightnessLab"),
   LINUX_VIDEO_BRIGHTNESS_TIP("LinuxVideo.brightnessTip"),
   LINUX_VIDEO_CONTRAST_LAB("LinuxVideo.contrastLab"),
   LINUX_VIDEO_CONTRAST_TIP("LinuxVideo.contrastTip"),
   LINUX_VIDEO_HUE_LAB("LinuxVideo.hueLab"),
   LINUX_VIDEO_HUE_TIP("LinuxVideo.hueTip"),
   LINUX_VIDEO_PROPS_DLG_TITLE("LinuxVideo.propsDlgTitle"),
   LINUX_VIDEO_SATURATION_LAB("LinuxVideo.saturationLab"),
   LINUX_VIDEO_SATURATION_TIP("LinuxVideo.saturationTip"),
   LINUX_VIDEO_WHITENESS_LAB("LinuxVideo.whitenessLab"),
   LINUX_VIDEO_WHITENESS_TIP("LinuxVideo.whitenessTip");
   // @formatter:on

   private String propertyName;

   /**
    * Leaves propertyName null, so propName falls back to name().
    */
   StringsProperties()
   {

   }

   StringsProperties(String propName)
   {
      propertyName = propName;
   }

   public String propName()
   {
      // For example, LINUX_VIDEO_HUE_TIP returns "LinuxVideo.hueTip"; a constant built without an
      // argument would return its own name instead.
      return propertyName == null ? name() : propertyName;
   }
}
