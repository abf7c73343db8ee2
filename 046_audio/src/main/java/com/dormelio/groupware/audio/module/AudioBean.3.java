package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Singleton bean implementing the audio module's channel, input, receive, transmit, item and
 * property-change callbacks. The same instance receives all of them, so shared state is guarded by
 * the locks noted on each field.
 */
@Singleton
public class AudioBean extends ApplicationBean implements
    ChannelDataListener, ChannelListener, InputListener, ItemListener,
    PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{

    /** The audio receive channel address for this module (-32767 when unassigned) */
    private volatile short myAddr= -32767;

    /** Queued audio packet data awaiting decoding */
    private LinkedList<short[]> audioPacketQueue= new LinkedList<short[]>();

    /** The number of millis of audio sitting in the audioPacketQueue above. */
    private int audioPacketQueuedMillis= 0;

    /** An audio submenu that is added to the application interface */
    private JMenu audioSubmenu= new JMenu();

    /** The AudioParameter that controls the percent of the original peak
        that may be restored after a boost */
    private int boostPeakRestorePercentLimit= 50;

    /** List of listeners */
    private ArrayList changeListeners= new ArrayList();

    /** The wrapper around the audio engine */
    private AudioEngine engine= null;

    /** A timer task to periodically evaluate the audio status display */
    private LightweightTimer evaluateSpkrStatusTimer= null;

    /** Flag indicating if the evaluate status timer is running */
    private boolean evaluateSpkrStatusTimerRunning= false;

    /** The parent module */
    private AudioModule module= null;

    /** The AudioParameter that controls the minimum time between volume boosts */
    private int millisBetweenBoosts= 200;

    /** The AudioParameter for the mute volume level */
    private int muteThreshold= 10;

    /** The AudioParameter used to set the noise floor sample period. */
    private int noiseFloorSamplePeriod= 500;

    /** The AudioParameter for the volume level used for gain boosting. */
    private int nonsilenceGainBoostThreshold= 1000;

    /** The AudioParameter that defines when incoming audio is treated as non-silence */
    private int nonsilenceThreshold= 2000;

    /**
     * Null when no outgoing save file is open. closeOutgoingSaveFile always leaves it null.
     */
    private BufferedOutputStream outgoingSaveStrm= null;

    /** A collection used to track the status of participants */
    private HashMap participantStatus= new HashMap();

    /**
     * May be null. evaluateSpkrStatus then counts only the engine backlog.
     */
    private ReceiveQueue recvQ= null;

    /** The AudioParameter for the retained silence limit, in millis. */
    private int retainedSilenceLimit= 20;

    /** The AudioParameter for the silence sustain limit, in millis. */
    private int silenceSustainLimit= 1500;

    /** The AudioParameter for the talker silence limit, in talkers. */
    private int talkerSilenceLimit= 2;

    /**
     * Only indices 0-31 are examined when countTalkers is called with excludeTelephony; indices 32
     * and 33 are counted only otherwise. Slots holding -32767 are not counted as talkers.
     */
    private short[] talkerAddrs= new short[34];

    /** The last time the peak was restored after a boost */
    private long timeOfLastBoostRestore= 0L;

    /** A label for the AudioParameter that configures the boost peak restore percent limit */
    private JLabel boostPeakRestorePercentLimitLabel= new JLabel();

    /**
     * This and the other spinner models and spinners stay null until createParametersDialog builds
     * them.
     */
    private SpinnerNumberModel boostPeakRestorePercentLimitModel;

    private JSpinner boostPeakRestorePercentLimitSpinner;

    /** A label for the AudioParameter that configures the time between boosts */
    private JLabel millisBetweenBoostsLabel= new JLabel();

    private SpinnerNumberModel millisBetweenBoostsModel;

    private JSpinner millisBetweenBoostsSpinner;

    /** A label for the AudioParameter that configures the mute threshold */
    private JLabel muteThresholdLabel= new JLabel();

    private SpinnerNumberModel muteThresholdModel;

    private JSpinner muteThresholdSpinner;

    /** A label for the AudioParameter that configures the noise floor sample period */
    private JLabel noiseFloorSamplePeriodLabel= new JLabel();

    private SpinnerNumberModel noiseFloorSamplePeriodModel;

    private JSpinner noiseFloorSamplePeriodSpinner;

    /** A label for the AudioParameter that configures the gain boost threshold */
    private JLabel nonsilenceGainBoostThresholdLabel= new JLabel();

    private SpinnerNumberModel nonsilenceGainBoostThresholdModel;

    private JSpinner nonsilenceGainBoostThresholdSpinner;

    /** A label for the AudioParameter that defines when incoming audio is treated as non-silence */
    private JLabel nonsilenceThresholdLabel= new JLabel();

    private SpinnerNumberModel nonsilenceThresholdModel;

    private JSpinner nonsilenceThresholdSpinner;

    /**
     * Built by createParametersDialog. Closing the window turns off AudioDebug.PARAMETERS.
     */
    private CDialog parametersDlg= null;

    /** A label for the AudioParameter that configures the retained silence limit */
    private JLabel retainedSilenceLimitLabel= new JLabel();

    private SpinnerNumberModel retainedSilenceLimitModel;

    private JSpinner retainedSilenceLimitSpinner;

    /** A label for the AudioParameter that configures the silence sustain limit */
    private JLabel silenceSustainLimitLabel= new JLabel();

    private SpinnerNumberModel silenceSustainLimitModel;

    private JSpinner silenceSustainLimitSpinner;

    /** A label for the AudioParameter that configures the talker silence limit */
    private JLabel talkerSilenceLimitLabel= new JLabel();

    private SpinnerNumberModel talkerSilenceLimitModel;

    private JSpinner talkerSilenceLimitSpinner;

    /**
     * Resets the boost restore time and the queued millis, and empties the
     * audio packet queue.
     */
    private void clearQueuedECELP()
    {
        // Same lock as any other user of audioPacketQueue, so the queue and its millis total are
        // never cleared separately.
        synchronized (audioPacketQueue)
        {
            timeOfLastBoostRestore= 0L;
            audioPacketQueuedMillis= 0;
            audioPacketQueue.clear();
        }
    }

    /**
     * Clears all the audio status indicators.
     */
    private void clearStatusIndicators()
    {
        /*
         * Clear the red and yellow indicator lamps.
         */
        for (Iterator iter= clients.iterator(); iter.hasNext();)
        {
            ClientInfo ci= (ClientInfo)iter.next();

            // The clients collection may hold null entries; they are skipped rather than
            // dereferenced.
            if (ci != null)
            {
                ci.setProperty("audioYellowStatus", false);
                ci.setProperty("audioRedStatus", false);
            }
        }

        /*
         * Now get rid of entries describing our results.
         */
        participantStatus.clear();
    }

    /**
     * Close any resources.
     *
     */
    public void close()
    {
        // engine is null until assigned, so close is safe to call before the engine exists.
        if (engine != null)
            engine.close();

        setModule(null);
    }

    /**
     * Closes the stream to the optional outgoing audio file
     */
    private void closeOutgoingSaveFile()
    {
        if (outgoingSaveStrm != null)
        {
            try
            {
                // Any Throwable from close is only logged. The field is nulled regardless, so a
                // second call does nothing.
                outgoingSaveStrm.close();
            }
            catch (Throwable t)
            {
                LogSupport.error(this, "closeOutgoingSaveFile",
                    "Cannot close outgoing audio file:\n" + t);
            }

            outgoingSaveStrm= null;
        }
    }

    /**
     * Counts the assigned transmit IDs found in the talkerAddrs array.
     * @param excludeSelf flag to exclude our own transmit ID
     * @param excludeTelephony flag to only look at the first 32 entries
     * @return the transmitter count
     */
    private int countTalkers(boolean excludeSelf, boolean excludeTelephony)
    {
        int talkerCnt= 0;
        int talkerLim= excludeTelephony ? 32 :
                talkerAddrs.length;

        for (int i= 0; i < talkerLim; ++i)
        {
            // The self test runs first, so a slot equal to myAddr counts only when excludeSelf is
            // false. Any other slot counts unless it holds -32767.
            if (talkerAddrs[i] == myAddr)
            {
                if (!excludeSelf) ++talkerCnt;
            }
            else if (talkerAddrs[i] != -32767)
            {
                ++talkerCnt;
            }
        }

        return talkerCnt;
    }

    /**
     * <p>Creates the dialog for adjusting the audio parameters.</p>
     * <p>A labeled spinner is created for each parameter; out-of-range values
     * are reset to their defaults first.</p>
     */
    private void createParametersDialog()
    {
        /*
         * Talker silence limit
         */
        if (talkerSilenceLimit < 0 ||
                talkerSilenceLimit > 6)
        {
            talkerSilenceLimit= 2;
        }

        talkerSilenceLimitModel= new SpinnerNumberModel(talkerSilenceLimit,
                0,
                6,
                1);

        talkerSilenceLimitSpinner= new JSpinner(talkerSilenceLimitModel);
        talkerSilenceLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                // Each spinner listener writes the field, logs it and refreshes
                                // the labels. The field changes immediately, with no separate
                                // apply step.
                                talkerSilenceLimit=
                                    talkerSilenceLimitModel.getNumber().intValue();
                                LogSupport.message("audio.talkerSilenceLimit = " +
                                    talkerSilenceLimit);
                updateAudioParametersLabels();
            }
        });

        /*
         * Silence sustain limit
         */
        if (silenceSustainLimit < 0 ||
                silenceSustainLimit > 5000)
                {
            silenceSustainLimit= 1500;
                }

        silenceSustainLimitModel= new SpinnerNumberModel(silenceSustainLimit,
                0,
                5000,
                100);

        silenceSustainLimitSpinner= new JSpinner(silenceSustainLimitModel);
        silenceSustainLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                silenceSustainLimit=
                                    silenceSustainLimitModel.getNumber().intValue();
                                LogSupport.message("audio.silenceSustainLimit = " +
                                    silenceSustainLimit);
                updateAudioParametersLabels();
            }
        });

        /*
         * Retained silence limit
         */
        if (retainedSilenceLimit < 0 ||
                retainedSilenceLimit > 1000)
                {
            retainedSilenceLimit= 20;
                }

        retainedSilenceLimitModel= new SpinnerNumberModel(retainedSilenceLimit,
                0,
                1000,
                20);

        retainedSilenceLimitSpinner= new JSpinner(retainedSilenceLimitModel);
        retainedSilenceLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                retainedSilenceLimit=
                                    retainedSilenceLimitModel.getNumber().intValue();
                                LogSupport.message("audio.retainedSilenceLimit = " +
                                    retainedSilenceLimit);
                updateAudioParametersLabels();
            }
        });

        /*
         * Non-silence threshold
         */
        if (nonsilenceThreshold < 0 ||
                nonsilenceThreshold > 5000)
                {
            nonsilenceThreshold= 2000;
                }

        nonsilenceThresholdModel= new SpinnerNumberModel(nonsilenceThreshold,
                0,
                5000,
                100);

        nonsilenceThresholdSpinner= new JSpinner(nonsilenceThresholdModel);
        nonsilenceThresholdSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                nonsilenceThreshold=
                                    nonsilenceThresholdModel.getNumber().intValue();
                                LogSupport.message("audio.nonsilenceThreshold = " +
                                    nonsilenceThreshold);
                updateAudioParametersLabels();
            }
        });

        /*
         * Noise-floor sample/update period
         */
        if (noiseFloorSamplePeriod < 50 ||
                noiseFloorSamplePeriod > 5000L)
                {
            noiseFloorSamplePeriod= 500;
                }

        // Promoted to double, so this model holds Double values. The listener truncates them with
        // intValue(); with the 50.0 step they stay whole numbers.
        noiseFloorSamplePeriodModel= new SpinnerNumberModel(noiseFloorSamplePeriod,
                50.0,
                5000.0,
                50.0);

        noiseFloorSamplePeriodSpinner=
            new JSpinner(noiseFloorSamplePeriodModel);
        noiseFloorSamplePeriodSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                noiseFloorSamplePeriod=
                                    noiseFloorSamplePeriodModel.getNumber().intValue();
                                LogSupport.message("audio.noiseFloorSamplePeriod = " +
                                    noiseFloorSamplePeriod);
                updateAudioParametersLabels();
            }
        });

        /*
         * Non-silence gain boost threshold
         */

        if (nonsilenceGainBoostThreshold <
                0 ||
                nonsilenceGainBoostThreshold >
                5000)
                {
            nonsilenceGainBoostThreshold=
                1000;
                }

        nonsilenceGainBoostThresholdModel= new SpinnerNumberModel(nonsilenceGainBoostThreshold,
                0,
                5000,
                50);

        nonsilenceGainBoostThresholdSpinner= new JSpinner(nonsilenceGainBoostThresholdModel);
        nonsilenceGainBoostThresholdSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                nonsilenceGainBoostThreshold= nonsilenceGainBoostThresholdModel.getNumber().intValue();
                LogSupport.message("audio.nonsilenceGainBoost = " + nonsilenceGainBoostThreshold);
                updateAudioParametersLabels();
            }
        });

        /*
         * Mute playback threshold
         */
        if (muteThreshold < 0 ||
                muteThreshold > 200)
                {
            muteThreshold= 10;
                }

        muteThresholdModel= new SpinnerNumberModel(muteThreshold,
                0,
                200,
                5);

        muteThresholdSpinner= new JSpinner(muteThresholdModel);
        muteThresholdSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                muteThreshold=
                                    muteThresholdModel.getNumber().intValue();
                                LogSupport.message("audio.muteThreshold = " +
                                    muteThreshold);
                updateAudioParametersLabels();
            }
        });

        /*
         * Boost restore percent limit
         */
        if (boostPeakRestorePercentLimit < 0 ||
                boostPeakRestorePercentLimit > 100)
                {
            boostPeakRestorePercentLimit= 50;
                }

        boostPeakRestorePercentLimitModel= new SpinnerNumberModel(boostPeakRestorePercentLimit,
                0,
                100,
                5);

        boostPeakRestorePercentLimitSpinner= new JSpinner(boostPeakRestorePercentLimitModel);
        boostPeakRestorePercentLimitSpinner.setPreferredSize(new Dimension(60, 21));
        boostPeakRestorePercentLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                boostPeakRestorePercentLimit= boostPeakRestorePercentLimitModel.getNumber().intValue();
                updateAudioParametersLabels();
            }
        });

        /*
         * Millis between boosts
         */
        if (millisBetweenBoosts < 0 ||
                millisBetweenBoosts > 2000)
                {
            millisBetweenBoosts= 200;
                }

        millisBetweenBoostsModel= new SpinnerNumberModel(millisBetweenBoosts,
                0,
                2000,
                50);

        millisBetweenBoostsSpinner= new JSpinner(millisBetweenBoostsModel);
        millisBetweenBoostsSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                millisBetweenBoosts=
                                    millisBetweenBoostsModel.getNumber().intValue();
                                LogSupport.message("audio.millisBetweenBoosts = " +
                                    millisBetweenBoosts);
                updateAudioParametersLabels();
            }
        });

        /*
         * Fill box with user controls.
         */
        Box parametersBox= Box.createVerticalBox();
        // A 400-pixel horizontal strut gives the vertical box, and so the packed dialog, at least
        // that width.
        parametersBox.add(Box.createHorizontalStrut(400));
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel talkerSilenceLimitLbl= new JPanel(new BorderLayout());
        talkerSilenceLimitLbl.add(talkerSilenceLimitLabel, BorderLayout.WEST);
        talkerSilenceLimitLbl.add(talkerSilenceLimitSpinner, BorderLayout.EAST);
        parametersBox.add(talkerSilenceLimitLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel silenceSustainLimitLbl= new JPanel(new BorderLayout());
        silenceSustainLimitLbl.add(silenceSustainLimitLabel, BorderLayout.WEST);
        silenceSustainLimitLbl.add(silenceSustainLimitSpinner, BorderLayout.EAST);
        parametersBox.add(silenceSustainLimitLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel retainedSilenceLimitLbl= new JPanel(new BorderLayout());
        retainedSilenceLimitLbl.add(retainedSilenceLimitLabel, BorderLayout.WEST);
        retainedSilenceLimitLbl.add(retainedSilenceLimitSpinner, BorderLayout.EAST);
        parametersBox.add(retainedSilenceLimitLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel nonsilenceThresholdLbl= new JPanel(new BorderLayout());
        nonsilenceThresholdLbl.add(nonsilenceThresholdLabel, BorderLayout.WEST);
        nonsilenceThresholdLbl.add(nonsilenceThresholdSpinner, BorderLayout.EAST);
        parametersBox.add(nonsilenceThresholdLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel noiseFloorSamplePeriodLbl= new JPanel(new BorderLayout());
        noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodLabel, BorderLayout.WEST);
        noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodSpinner, BorderLayout.EAST);
        parametersBox.add(noiseFloorSamplePeriodLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel nonsilenceGainBoostThresholdLbl= new JPanel(new BorderLayout());
        nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdLabel, BorderLayout.WEST);
        nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdSpinner, BorderLayout.EAST);
        parametersBox.add(nonsilenceGainBoostThresholdLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel muteThresholdLbl= new JPanel(new BorderLayout());
        muteThresholdLbl.add(muteThresholdLabel, BorderLayout.WEST);
        muteThresholdLbl.add(muteThresholdSpinner, BorderLayout.EAST);
        parametersBox.add(muteThresholdLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel boostPeakRestoreRatioLbl= new JPanel(new BorderLayout());
        boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitLabel, BorderLayout.WEST);
        boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitSpinner, BorderLayout.EAST);
        parametersBox.add(boostPeakRestoreRatioLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel millisBetweenBoostsLbl= new JPanel(new BorderLayout());
        millisBetweenBoostsLbl.add(millisBetweenBoostsLabel, BorderLayout.WEST);
        millisBetweenBoostsLbl.add(millisBetweenBoostsSpinner, BorderLayout.EAST);
        parametersBox.add(millisBetweenBoostsLbl);

        /*
         * Set the labels
         */
        updateAudioParametersLabels();

        /*
         * Pack dialog.
         */
        parametersDlg= new CDialog(getAppFrame(), "Audio Parameters");
        parametersDlg.getContentPane().add(parametersBox);
        parametersDlg.pack();

        parametersDlg.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                AudioDebug.PARAMETERS.setEnabled(false);
                }
        });
    }

    private void updateAudioParametersLabels()
    {
        talkerSilenceLimitLabel.setText("talkerSilenceLimit (talkers): " +
            talkerSilenceLimit);

        silenceSustainLimitLabel.setText("silenceSustainLimit (millis): " +
            silenceSustainLimit);

        retainedSilenceLimitLabel.setText("retainedSilenceLimit (millis): " +
            retainedSilenceLimit);

        nonsilenceThresholdLabel.setText("nonsilenceThreshold (vol level): " +
            nonsilenceThreshold);

        noiseFloorSamplePeriodLabel.setText("noiseFloorSamplePeriod (millis): " +
            noiseFloorSamplePeriod);

        nonsilenceGainBoostThresholdLabel.setText("nonsilenceGainBoostThreshold (vol level): " +
            nonsilenceGainBoostThreshold);

        muteThresholdLabel.setText("muteThreshold (vol Level): " +
            muteThreshold);

        boostPeakRestorePercentLimitLabel.setText("boostPeakRestorePercentLimit: " +
            boostPeakRestorePercentLimit);

        millisBetweenBoostsLabel.setText("millisBetweenBoosts (ms): " +
            millisBetweenBoosts);
    }

    /**
     * Removes the audio submenu from the application interface and adds it
     * back if it has been populated. Runs on the event dispatch thread.
     */
    private void enableAudioSubmenu()
    {
        // Swing components may only be touched on the event dispatch thread. Off it, the call is
        // re-queued there and returns at once.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    enableAudioSubmenu();
                }
            });

            return;
        }

        // Nothing to do once the module is detached, for example after close() calls
        // setModule(null).
        if (module == null || module.getApp() == null) return;

        // The submenu is removed first, so repeated calls never add it twice. It is re-added only
        // when populateAudioSubmenu reports content.
        module.getApp().removeInterfaceItem(module,
            3,
            2, audioSubmenu);

        if (populateAudioSubmenu())
        {
            module.getApp().addInterfaceItem(module,
                3,
                2, audioSubmenu);
        }
    }

    /**
     * Sends a status based on the speaker backlog and keeps a periodic
     * re-evaluation running while a backlog remains.
     */
    private synchronized void evaluateSpkrStatus()
    {
        // Synchronized on the bean, which also guards the timer and its running flag against the
        // timer thread's own calls back into this method.
        int backlogMillis= (engine == null) ? 0 :
            engine.getSpkrBacklogMillis();

        if (recvQ != null)
            backlogMillis+= ((recvQ.getLongestStreamSize()/18) * 20);

        // Example: an engine backlog of 2950 ms plus 100 ms queued gives 3050 ms, which sends
        // status 2. Only a backlog of exactly 0 sends 0.
        if (backlogMillis > 8000) sendStatus(4);
        else if (backlogMillis > 3000) sendStatus(2);
        else if (backlogMillis > 0) sendStatus(1);
        else sendStatus(0);

        if (backlogMillis > 0)
        {
            // The timer is created once and reused; later calls only reschedule or cancel it.
            if (evaluateSpkrStatusTimer == null)
            {
                evaluateSpkrStatusTimer= new LightweightTimer(
                        new Runnable()
                        {
                            public void run()
                            {
                                evaluateSpkrStatus();
                            }
                        }
                );
            }

            // The running flag stops a second scheduleEvery while the 500 ms re-evaluation is
            // already active.
            if (!evaluateSpkrStatusTimerRunning)
            {
                evaluateSpkrStatusTimer.scheduleEvery(500L);
                evaluateSpkrStatusTimerRunning= true;
            }
        }
        else if (evaluateSpkrStatusTimer != null)
        {
            evaluateSpkrStatusTimer.cancel();
            evaluateSpkrStatusTimerRunning= false;
        }
    }

    /**
     * Notifies all change listeners.
     *
     */
    protected void fireChangeEvent()
    {
        // The listener lock is held for all callbacks. A listener that adds or removes a change
        // listener on this bean from inside stateChanged alters the list during iteration.
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
        synchronized (changeListeners)
        {
            Iterator i= changeListeners.iterator();
            // One event object is shared by every listener in this pass.
            ChangeEvent e= new ChangeEvent(this);
            while (i.hasNext())
            {
                ChangeListener cl= (ChangeListener)i.next();
                // A throwing listener is logged and the loop continues, so later listeners are
                // still notified.
                try
                {
                    cl.stateChanged(e);
                }
                catch (Exception ex)
                {
                    LogSupport.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
    }

    @Override
    public void fireChannelData(ChannelDataEvent e)
    {
        // Passes the event straight to ApplicationBean's handling.
        super.fireChannelData(e);
    }
}
