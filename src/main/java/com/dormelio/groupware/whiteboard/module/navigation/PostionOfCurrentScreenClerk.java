package com.dormelio.groupware.whiteboard.module.navigation;

import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.util.I18n;

/**
 * This clerk manages the feature showing the position of the current screen.
 * 
 */
public class PostionOfCurrentScreenClerk
{
  private I18n i18n = I18n.create(this);
  private FeatureBroker broker;
  private StringFeature positionFeature;

  /**
   * Creates a new PostionOfCurrentScreenClerk object.
   * 
   * @param fb The <code>FeatureBroker</code> to register the features with
   */
  public PostionOfCurrentScreenClerk(FeatureBroker fb)
  {
    this.broker = fb;

    String name = i18n.getString(StringsProperties.POSITIONOFSCREENCLERK_POSITIONNAME);
    String tip = i18n.getString(StringsProperties.POSITIONOFSCREENCLERK_POSITIONTIP);
    // The feature starts with an empty value until updatePositionOf sets one.
    positionFeature = fb.createStringFeature(this, "/whiteboard/navigation/positionOf", false, "", name, tip);
  }

  /**
   * Sets enabled for this clerk by publishing or unpublishing its feature.
   * 
   * @param b whether the clerk is enabled
   */
  public void setEnabled(boolean b)
  {
    // Publishing or withdrawing the feature does not change its value.
    broker.setFeaturePublished(positionFeature, b);
  }

  /**
   * Update the position feature of the currentScreen is modified.
   * 
   * @param currentScreen The current screen.
   */
  public void updatePositionOf(ScreenModel currentScreen)
  {
    // An empty string means no position is shown.
    if (positionDoesNotApply(currentScreen))
      positionFeature.setValue("");
    else
      positionFeature.setValue(currentScreen.getParent().getPositionInRealScreenCount(currentScreen) + "/" +
        currentScreen.getParent().getRealScreenCount());
  }

  private boolean positionDoesNotApply(ScreenModel currentScreen)
  {
    // The null checks must come before getParent() is used. The cast to Object lets the instanceof
    // test compile whatever the relation between ScreenModel and ScreenRoot. A root screen has no
    // position.
    return currentScreen == null ||
      currentScreen.getParent() == null ||
      (Object) currentScreen instanceof ScreenRoot;
  }
}
