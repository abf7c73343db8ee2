/*
 * Places polling features into the poll card of the participant console panel. Numeric features
 * whose path contains "polling" become labels, and action features with such a path become
 * buttons. Each is wrapped in an adapter and recorded in a registry keyed by feature, so that
 * removal can find the component to take out of the panel. setParticipantConsolePanel has to be
 * called before any polling feature is added, because both add paths use the panel.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.ParticipantsPanel;
import com.dormelio.classroom.swing.participant.ParticipantConsolePanel;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.NumericLabelFeatureAdapter;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Handles location hints "participant.session"
 *
 */
@SuppressWarnings("serial")
public class ParticipantSessionLocationHandler extends AbstractSwingLocationHandler
{
   /**
    * Key used to register with the broker adapter, also passed to each adapter this handler
    * builds.
    */
   private static final String LOCATION = "participant.session";

   /**
    * Matched as a substring, so any path containing "polling" anywhere counts, such as
    * "quiz.polling.count".
    */
   private static final String PATH_POLLING = "polling";

   private Logger log = null;

   private ParticipantConsolePanel consolePanel = null;

   private Provider<NumericLabelFeatureAdapter> numericLabelProvider = null;

   private ActionFeatureAdapterProvider actionFeatureAdapterProvider = null;

   /**
    * Maps each shown feature to its adapter; removeFeatureSwing reads it to find the component to
    * take out of the panel.
    */
   private Map<Feature, FeatureAdapter> registry = new HashMap<Feature, FeatureAdapter>();


   @Inject
   public void initBrokerAdapter(BrokerAdapter brokerAdapter)
   {
      // Registration happens at injection time, so features may arrive before
      // setParticipantConsolePanel has been called.
      brokerAdapter.addLocationHandler(LOCATION, this);
   }

   @Inject
   public void initLogger(Logger logger)
   {
      log = logger;
   }

   @Inject
   public void initNumericLabelProvider(Provider<NumericLabelFeatureAdapter> provider)
   {
      numericLabelProvider = provider;
   }

   @Inject
   public void initActionFeatureProvider(ActionFeatureAdapterProvider provider)
   {
      this.actionFeatureAdapterProvider = provider;
   }


   @Override
   protected void addFeatureSwing(Feature feature)
   {
      // Features of any other type, or whose path lacks "polling", are ignored; a later removal
      // finds no adapter and touches no panel.
      if (feature instanceof NumericFeature)
      {
         NumericFeature numeric = (NumericFeature)feature;
         if (numeric.getPath().contains(PATH_POLLING))
         {
            addPollSummary(numeric);
         }
      }
      else if (feature instanceof ActionFeature)
      {
         ActionFeature action = (ActionFeature)feature;
         if (action.getPath().contains(PATH_POLLING))
         {
            addPollAction(action);
         }
      }
   }

   private void addPollAction(ActionFeature feature)
   {
      if (LocationDebug.POLLING_TRACE.show())
      {
         log.message("add poll action: " + feature.toString());
      }
      JButton btn = new JButton();
      ActionFeatureAdapter adapter = actionFeatureAdapterProvider.get(LOCATION, feature, btn, null);
      adapter.setHasText(true);
      registry.put(feature, adapter);
      // The adapter's button is what goes into the panel; removal gets it back by casting
      // adapter.getComponent() to JButton.
      consolePanel.addSessionAction(adapter.getButton(), ParticipantsPanel.SessionCard.POLL);
   }

   /**
    * Builds a label for the numeric value, prefixed with a one-letter "responseName" metadatum
    * when present; for example "B" and adapter text "12" show "B: 12".
    */
   private void addPollSummary(NumericFeature feature)
   {
      final char letter;
      final Object value = feature.getMetaDatum("responseName");
      if (value instanceof String && ((String)value).length() == 1 &&
          Character.isLetter(((String)value).charAt(0)))
         letter = ((String)value).charAt(0);
      else
         letter = 0;
      JLabel response;
      if (letter != 0)
         response = new JLabel()
         {
            @Override
            public void setText(String text)
            {
               super.setText(letter + ": " + text);
            }
         };
      else
         response = new JLabel();
      NumericLabelFeatureAdapter adapter = numericLabelProvider.get();
      adapter.initAdapter(LOCATION, feature, response, null);
      registry.put(feature, adapter);
      consolePanel.addSessionDisplay((JComponent)adapter.getComponent(),
                                     ParticipantsPanel.SessionCard.POLL);
   }

   @Override
   protected void removeFeatureSwing(Feature feature)
   {
      if (LocationDebug.POLLING_TRACE.show())
      {
         log.message("[ParticipantSessionLocationHandler] remove feature: " + feature.getPath());
      }
      // Only features that were registered get a panel call; the numeric or action type decides
      // which remove method runs.
      FeatureAdapter adapter = registry.get(feature);
      if (adapter != null)
      {
         if (feature instanceof NumericFeature)
         {
            consolePanel.removeSessionDisplay((JComponent)adapter.getComponent(),
                                              ParticipantsPanel.SessionCard.POLL);
         }
         else if (feature instanceof ActionFeature)
         {
            consolePanel.removeSessionAction((JButton)adapter.getComponent(),
                                             ParticipantsPanel.SessionCard.POLL);
         }
      }
      // Runs even when no adapter was found, where it changes nothing.
      registry.remove(feature);
   }

   public void setParticipantConsolePanel(ParticipantConsolePanel panel)
   {
      this.consolePanel = panel;
   }
}
