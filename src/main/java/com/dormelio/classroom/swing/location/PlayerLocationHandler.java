/*
 * Places player-bar features into one of three areas, chosen by the "playerBarArea" hint. Display
 * components go straight into the bar, and actions become icon buttons built by an adapter.
 * Navigation features (a list, a goto action and a selected value) are all bound to one shared
 * injected list adapter, and the list is shown through a combo box. The adapters map records which
 * adapter owns each feature. removeNavigation disposes the shared adapter once it holds none of
 * the three. setPlayerBar has to be called before features arrive.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.PlayerBar;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;

@SuppressWarnings("serial")
public class PlayerLocationHandler extends AbstractSwingLocationHandler
{
   private static final String LOCATION = "playerBar";

   /** Specifies sub area within player bar */
   private static final String AREA = "playerBarArea";

   /** Specifies player bar action area */
   private static final String PLAYER_ACTION_AREA = "playerControl";

   /** Specifies player bar navigation area */
   private static final String PLAYER_NAVIGATION_AREA = "playerNavigation";
   /** Specifies player bar display area */
   private static final String PLAYER_DISPLAY_AREA = "playerDisplay";

   private ActionFeatureAdapterProvider actionAdapterProvider;

   private I18n i18n;

   private Map<Feature, FeatureAdapter> adapters = new HashMap<Feature, FeatureAdapter>();

   private PlayerBar playerBar;

   /**
    * One instance serves every navigation feature; the list, goto action and value feature are all
    * mapped to it.
    */
   private ListFeatureAdapter playerIndexAdapter;


   @Inject
   public void initI18n(I18nProvider provider)
   {
      i18n = provider.get(this);
   }

   @Inject
   public void initBrokerAdapter(BrokerAdapter brokerAdapter)
   {
      brokerAdapter.addLocationHandler(LOCATION, this);
   }

   @Inject
   public void initAdapterProviders(ActionFeatureAdapterProvider actionAdapterProvider)
   {
      this.actionAdapterProvider = actionAdapterProvider;
   }


   @Inject
   public void initScreenListAdapter(ListFeatureAdapter adapter)
   {
      this.playerIndexAdapter = adapter;
   }

   public void setPlayerBar(PlayerBar playerBar)
   {
      this.playerBar = playerBar;
   }

   @Override
   protected void addFeatureSwing(Feature feature)
   {
      // Each feature must carry the area hint, since equals is called on its value; any value
      // other than the three areas is ignored.
      Object area = feature.getHintValue(AREA);
      if (area.equals(PLAYER_DISPLAY_AREA))
      {
         addDisplay(feature);
      }
      else if (area.equals(PLAYER_ACTION_AREA))
      {
         addAction(feature);
      }
      else if (area.equals(PLAYER_NAVIGATION_AREA))
      {
         addNavigation(feature);
      }
   }

   private void addNavigation(Feature feature)
   {
      if (feature instanceof ListFeature)
      {
         @SuppressWarnings("unchecked")
         ListFeature<Object> list = (ListFeature<Object>) feature;
         JComboBox cb = new JComboBox();
         playerIndexAdapter.init(cb, list);
         // Mapping every navigation feature to this same adapter lets removeNavigation recognise
         // them by identity.
         adapters.put(list, playerIndexAdapter);
         playerBar.addSelectorComponent(cb);
      }
      else if (feature instanceof ActionFeature)
      {
         ActionFeature actionFeature = (ActionFeature) feature;
         playerIndexAdapter.initGotoAction(actionFeature);
         adapters.put(feature, playerIndexAdapter);
      }
      else if (feature instanceof ValueFeature)
      {
         // At most one value feature is bound: the same feature again is ignored, and a different
         // one throws.
         ValueFeature<?> selectedIndex = playerIndexAdapter.getSelectedScreenFeature();
         if (selectedIndex == feature)
            return; // already registered
         else if (selectedIndex != null)
            throw new IllegalStateException("Already have a value feature");
         adapters.put(feature, playerIndexAdapter);
         playerIndexAdapter.initSelectedFeature((ValueFeature) feature);
      }
   }

   private void removeNavigation(Feature feature)
   {
      // Features not owned by the shared adapter are ignored here.
      if (adapters.get(feature) == playerIndexAdapter)
      {
         adapters.remove(feature);
         if (feature instanceof ListFeature)
         {
            // The adapter must hold exactly this feature; otherwise this throws, after the map
            // entry has already been removed.
            if (playerIndexAdapter.getListFeature() != feature)
               throw new IllegalArgumentException("wrong list feature");
            JComboBox cb = playerIndexAdapter.getCombo();
            if (cb != null)
            {
               // The combo is taken out of the bar only when the adapter still has one.
               playerBar.removeNavigation(cb);
            }
            playerIndexAdapter.removeListFeature();
         }
         else if (feature instanceof ActionFeature)
         {
            if (playerIndexAdapter.getGotoAction() != feature)
               throw new IllegalArgumentException("wrong action feature");
            playerIndexAdapter.removeGotoAction();
         }
         else if (feature instanceof ValueFeature)
         {
            if (playerIndexAdapter.getSelectedScreenFeature() != feature)
               throw new IllegalArgumentException("wrong value feature");
            playerIndexAdapter.removeSelectedScreenFeature();
         }
         // Disposes once all three slots are cleared, whatever order the list, goto action and
         // value were removed in.
         if (playerIndexAdapter.isEmpty())
            playerIndexAdapter.dispose();
      }
   }

   @Override
   protected void removeFeatureSwing(Feature feature)
   {
      Object area = feature.getHintValue(AREA);
      if (area.equals(PLAYER_DISPLAY_AREA))
      {
         removeDisplay(feature);
      }
      else if (area.equals(PLAYER_ACTION_AREA))
      {
         removeAction(feature);
      }
      else if (area.equals(PLAYER_NAVIGATION_AREA))
      {
         removeNavigation(feature);
      }
   }

   private void addDisplay(Feature feature)
   {
      if (feature instanceof ComponentFeature)
      {
         ComponentFeature componentFeature = (ComponentFeature) feature;
         Component component = componentFeature.getComponent();
         playerBar.addDisplayComponent(component);
      }
   }

   private void removeDisplay(Feature feature)
   {
      if (feature instanceof ComponentFeature)
      {
         ComponentFeature componentFeature = (ComponentFeature) feature;
         playerBar.removeDisplay(componentFeature.getComponent());
      }
   }

   private void addAction(Feature feature)
   {
      AbstractButton button = null;
      FeatureAdapter featureAdapter = null;
      // Cast without a check, so every feature in the action area must be an ActionFeature.
      ActionFeature actionFeature = (ActionFeature) feature;
      JButton jButton = new JButton();
      ActionFeatureAdapter actionAdapter = this.actionAdapterProvider.get(LOCATION, actionFeature, jButton, null);
      // The button shows the action's icon.
      actionAdapter.setHasIcon(true);
      button = jButton;
      featureAdapter = actionAdapter;

      if (button != null)
      {
         adapters.put(feature, featureAdapter);
         playerBar.addAction(button);
      }
   }

   private void removeAction(Feature feature)
   {
      if (adapters.containsKey(feature))
      {
         // The component is read before dispose so that it can still be removed from the bar
         // afterwards; unknown features are skipped.
         FeatureAdapter adapter = adapters.remove(feature);
         Component component = adapter.getComponent();
         adapter.dispose();
         playerBar.removeAction(component);
      }
   }
}
