/*
 * Adds and removes preferences panels in the dialog given to the constructor as features come and
 * go. Each feature must be a ComponentFeature whose component is an AbstractPreferencesPanel, or
 * the casts in getPanel throw ClassCastException.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesDialog;
import com.google.inject.Inject;

/**
 * Adds preferences panels to a preferences dialog
 *
 */
@SuppressWarnings("serial")
public class PreferencesLocationHandler extends AbstractSwingLocationHandler
{
   private PreferencesDialog prefsDialog;

   @Inject
   public PreferencesLocationHandler(PreferencesDialog dialog)
   {
      this.prefsDialog = dialog;
   }

   @Override
   protected void addFeatureSwing(Feature feature)
   {
      prefsDialog.addPanel(getPanel(feature));
   }

   @Override
   protected void removeFeatureSwing(Feature feature)
   {
      prefsDialog.removePanel(getPanel(feature));
   }

   /**
    * Add and remove both fetch the panel from the feature each time, so removal passes whatever
    * component the feature returns then.
    */
   private AbstractPreferencesPanel getPanel(Feature feature)
   {
      ComponentFeature componentFeature = (ComponentFeature) feature;
      return (AbstractPreferencesPanel)componentFeature.getComponent();
   }
}
