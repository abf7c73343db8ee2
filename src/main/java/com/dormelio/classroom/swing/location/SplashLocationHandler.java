/*
 * Shows "splashWindow" features one at a time in the splash content pane and queues the rest. Once
 * a splash frame exists but is no longer displayable, features go to the window handler instead.
 * The queue and the featureInstalled flag are guarded by QUEUE_LOCK. Removing the shown component
 * installs the next queued one, and the pane is marked ready to close only when nothing is
 * installed. setSplashContentPane has to be called before the first feature arrives.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.LoadingSplashContentPane;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.google.inject.Inject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

/**
 * Handles location hints "splashWindow": in the splash while it shows; once it has closed and
 * the main window is up, in a window of their own over the main window.
 */
public class SplashLocationHandler extends AbstractSwingLocationHandler
{
   private static final String LOCATION = "splashWindow";

   private static final String AREA = "splashWindowArea";

   private LoadingSplashContentPane splashContentPane;

   private final Object QUEUE_LOCK = new Object();

   /** a queue of features waiting to be installed. */
   private List<ComponentFeature> featureQueue = new ArrayList<ComponentFeature>();

   /**
    * True while a queued feature's component is shown in the pane.
    */
   private boolean featureInstalled = false;

   private WindowLocationHandler windowHandler;

   /** the features shown in a window of their own */
   private List<Feature> inWindow = new ArrayList<Feature>();

   @Inject
   public void initWindowHandler(WindowLocationHandler windowHandler)
   {
      this.windowHandler = windowHandler;
   }

   @Inject
   public void initBrokerAdapter(BrokerAdapter brokerAdapter)
   {
      brokerAdapter.addLocationHandler(LOCATION, this);
   }

   public void setSplashContentPane(LoadingSplashContentPane splashContentPane)
   {
      this.splashContentPane = splashContentPane;
   }

   @Override
   protected void addFeatureSwing(Feature feature)
   {
      JFrame splash = splashContentPane.getFrame();

      // When there is no frame at all, the feature also takes the splash path.
      if (splash != null && !splash.isDisplayable())
      {
         inWindow.add(feature);
         windowHandler.addFeatureSwing(feature);
      }
      else
         addDisplay(feature);
   }

   @Override
   protected void removeFeatureSwing(Feature feature)
   {
      // Features that were handed to the window handler are removed there; all others go through
      // the queue path.
      if (inWindow.remove(feature))
         windowHandler.removeFeatureSwing(feature);
      else
         removeDisplay(feature);
   }

   private void addDisplay(Feature feature)
   {
      if (feature instanceof ComponentFeature)
      {
         ComponentFeature componentFeature = (ComponentFeature) feature;
         synchronized (QUEUE_LOCK)
         {
            featureQueue.add(componentFeature);
            if (!featureInstalled)
            {
               installNextFeature();
               // Ready to close only if nothing could be installed; for example, a lone feature
               // with a null component leaves the flag false and the original display restored.
               splashContentPane.setReadyToClose(!featureInstalled);
            }
         }
      }
   }

   private void removeDisplay(Feature feature)
   {
      if (feature instanceof ComponentFeature)
      {
         ComponentFeature componentFeature = (ComponentFeature) feature;
         synchronized (QUEUE_LOCK)
         {
            // A feature still waiting in the queue is just dropped, and the pane is not touched.
            if (featureQueue.remove(componentFeature))
               return;
            Component component = componentFeature.getComponent();
            if (component != null)
            {
               // The component is taken out, the flag is cleared, and the next queued feature, if
               // any, takes its place.
               splashContentPane.removeDisplayComponent(component);
               featureInstalled = false;
               installNextFeature();
               splashContentPane.setReadyToClose(!featureInstalled);
            }
         }
      }
   }

   /** installs the next queued feature, or restores the original display if none
    * could be installed. Callers hold the QUEUE_LOCK */
   private void installNextFeature()
   {
      // Features whose component is null are dropped from the queue and not retried.
      while (!featureQueue.isEmpty())
      {
         ComponentFeature componentFeature = featureQueue.remove(0);
         Component component = componentFeature.getComponent();
         if (component == null)
            continue;
         featureInstalled = true;
         splashContentPane.addDisplayComponent(component);
         break;
      }
      // Runs only when the queue held no usable component.
      if (!featureInstalled)
         splashContentPane.restoreOriginalDisplayComponent();
   }
}
