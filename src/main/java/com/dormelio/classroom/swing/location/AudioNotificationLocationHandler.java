package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.Notification;
import com.dormelio.framework.feature.hints.HintEnum;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.gui.component.PreferencesDialog;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides a location handler for audio notifications.
 * Audio notifications are characterized by the <code>notify.audio</code>
 * location and a set of server-settable {@link BooleanFeature}s that control
 * suppression of audio notifications.  Integer enumerated features select
 * the active subset of alerts.
 */
@Singleton
public class AudioNotificationLocationHandler
    extends AbstractSwingLocationHandler
    implements MetaDataListener
{
    /** The location for this handler */
    public static final String LOCATION = "notify.audio";

    /** The path to the suppression settable feature. */
    public static final String SUPPRESS_FEATURE = LOCATION + ".suppress";

    /** The hint selecting the active alert subset. */
    public static final String SELECT_HINT = LOCATION + ".select";

    /** The clerk tracking all audio alerts. */
    private AudioAlertClerk clerk = null;

    /** The preferences panel for configuring enabled alerts. */
    private AudioAlertsPrefsPanel panel = null;

    /** The preferences dialog to which the panel is registered. */
    private PreferencesDialog dialog = null;

    /** Active suppression features. */
    private Set<BooleanFeature> suppress = new HashSet<BooleanFeature>();

    /** Flag signalling Imps has an audio api installed. */
    private boolean hasApi = false;

    /** Flag to signal the panel has been added to the preferences dialog. */
    private boolean isPanelPublished = false;

    /**
     * Creates an <code>AudioNotificationLocationHandler</code>.
     */
    @Inject
    public AudioNotificationLocationHandler(AudioAlertClerk clerk,
        AudioAlertsPrefsPanel panel)
    {
        this.clerk = clerk;
        this.panel = panel;
    }

    /**
     * Initializes the preferences dialog to integrate the audio notifications
     * preferences.
     *
     * @param   prefsDlg    The preferences dialog in use.
     */
    @Inject
    public void initPrefsDialog(PreferencesDialog prefsDlg)
    {
        dialog = prefsDlg;
    }

    /**
     * Initializes the Imps reference by watching for the installation of the
     * audio API implementation.
     *
     * @param   imps    The Imps manager for the application.
     */
    @Inject
    public void initImps(Imps imps)
    {
        // Watch for the audio API
        imps.addImpsAvailableListener(new ImpsAvailableListener<AudioAPI>()
        {
            public void available(AudioAPI instance)
            {
                // hasApi and the dialog are changed only on the Swing thread, so publication
                // always happens there.
                SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        hasApi = true;
                        checkPublishPanel();
                    }
                });
            }

            public void removed(AudioAPI instance)
            {
            }
        }, AudioAPI.class);

        // Maybe it is already installed
        hasApi = (imps.findBest(AudioAPI.class) != null);
    }

    /**
     * Adds a global <code>Feature</code>.
     *
     * @param   f   The <code>Feature</code> to add.
     */
    @Override
    protected void addFeatureSwing(Feature f)
    {
        if (f instanceof BooleanFeature)
        {
            BooleanFeature bf = (BooleanFeature)f;

            // Only features whose suppress hint is true are tracked. Set.add returns false for a
            // feature already tracked, so its listener is never added twice.
            if (f.getHintValue(SUPPRESS_FEATURE, Boolean.FALSE) &&
                suppress.add(bf))
            {
                bf.addValueChangeListener(this);
            }

            // Recomputed even when the feature is not a suppression feature.
            updateSuppressed();
        }
        else if (f instanceof EnumeratedFeature)
        {
            EnumeratedFeature<?> ef = (EnumeratedFeature<?>)f;

            if (ef.getValueType() == Integer.class)
            {
                EnumeratedFeature<Integer> ief =
                    (EnumeratedFeature<Integer>)ef;

                Integer[] values = ief.getAllowedValues();

                if (values.length != 3)
                {
                    logger.error(this, "addFeatureSwing",
                        "Integer enumerated feature " + f.getPath() +
                            " must have enumeration values of 0..2");

                    return;
                }

                // The allowed values must be exactly 0, 1 and 2, in any order. For example, [2, 0,
                // 1] sorts to [0, 1, 2] and passes, while [0, 1, 3] fails at index 2.
                Arrays.sort(values);

                for (int i = 0; i < values.length; i++)
                {
                    if (values[i] != i)
                    {
                        logger.error(this, "addFeatureSwing",
                            "Integer enumerated feature " + f.getPath() +
                                " must have enumeration values of 0..2");

                        return;
                    }
                }

                // Only a feature that passed the checks is handed to the clerk as a subset
                // selector.
                clerk.addSubsetListener(ief);
            }
            else
            {
                logger.error(this, "addFeatureSwing",
                    "Enumerated feature " + f.getPath() + " is not an " +
                        "integer type.");
            }
        }
    }

    /**
     * Removes a global <code>Feature</code>.
     *
     * @param   f   The <code>Feature</code> to remove.
     */
    @Override
    protected void removeFeatureSwing(Feature f)
    {
        if (f instanceof BooleanFeature)
        {
            BooleanFeature bf = (BooleanFeature)f;

            // Mirrors addFeatureSwing: the listener is removed only from a feature that was
            // tracked.
            if (bf.getHintValue(SUPPRESS_FEATURE, Boolean.FALSE) &&
                suppress.remove(bf))
            {
                bf.removeValueChangeListener(this);
                updateSuppressed();
            }
        }
        else if (f instanceof EnumeratedFeature)
        {
            EnumeratedFeature<?> ef = (EnumeratedFeature<?>)f;

            if (ef.getValueType() == Integer.class)
            {
                EnumeratedFeature<Integer> ief =
                    (EnumeratedFeature<Integer>)ef;

                clerk.removeSubsetListener(ief);
            }
        }
    }

    /**
     * Updates the clerk suppression state based on the current server
     * settings.
     */
    private void updateSuppressed()
    {
        // Any one true suppression feature suppresses all alerts; with none tracked, alerts are
        // not suppressed.
        boolean suppressed = false;

        for (BooleanFeature bf : suppress)
        {
            if (bf.getValue())
            {
                suppressed = true;
                break;
            }
        }

        clerk.setSuppressed(suppressed);
    }

    /**
     * Handles environmental notifications delivered via the notification
     * engine using this handler's location.
     *
     * @param   n   The notification to deliver.
     */
    @Override
    protected void deliverNotificationSwing(Notification n)
    {
        // Does the notification select an alert subset?
        if (n.hasHint(SELECT_HINT))
        {
            // A selection notification only switches the subset, by the hint's ordinal, and fires
            // no alert.
            HintEnum selection =
                n.getHintValue(SELECT_HINT, HintEnum.class);

            clerk.setSubset(selection.getOrdinal());
        }
        else
        {
            clerk.fireAlert(n);
        }
    }

    /**
     * Announces environmental notifications delivered via the notification
     * engine using this handler's location.
     *
     * @param   n   The notification to deliver.
     */
    @Override
    protected void announceNotificationSwing(Notification n)
    {
        // The panel is reconsidered only when the clerk reports a new alert.
        if (clerk.addAlert(n))
        {
            checkPublishPanel();
        }
    }

    /**
     * The method that listens for value changes on metadata fields in the
     * {@link Notification} object or on settable {@link Feature} objects.
     *
     * @param   ev  The meta data event describing the change.
     */
    public void metaDataChanged(MetaDataEvent ev)
    {
        // Any change to a tracked feature recomputes suppression across all of them.
        updateSuppressed();
    }

    /**
     * Publishes the preference panel in the preferences dialog if both
     * conditions needed for showing it have been reached.
     */
    private void checkPublishPanel()
    {
        // The panel is added to the dialog at most once.
        if (isPanelPublished)
        {
            return;
        }

        // Needs both the audio API and at least one known alert. The dialog must already have been
        // injected by initPrefsDialog.
        if (hasApi && (clerk.getAlerts().size() > 0))
        {
            isPanelPublished = true;
            dialog.addPanel(panel);
        }
    }
}
