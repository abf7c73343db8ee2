package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Guice singleton, so one instance per injector holds all the audio parameter fields and the
 * single parameters dialog that edits them.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio
      implements ChannelDataListener, ChannelListener, InputListener,
            ItemListener, PropertyChangeListener, ReceiveListener,
            StreamingMediaAPI, TransmitListener {

   ////////////////////////////////////////////////////////////////////////////
   // INSTANCE DATA MEMBERS
   ////////////////////////////////////////////////////////////////////////////

   // Audio Parameters extras
   private int boostPeakRestorePercentLimit = 50;
   /**
    * Each default in this group is also the value createParametersDialog falls back to when the
    * field is out of range. It must lie inside that spinner's bounds, or building the model
    * throws.
    */
   private int millisBetweenBoosts = 200;
   private int muteThreshold = 10;
   private int noiseFloorSamplePeriod = 500;
   private int nonsilenceGainBoostThreshold = 1000;
   private int nonsilenceThreshold = 2000;
   private int retainedSilenceLimit = 20;
   private int silenceSustainLimit = 1500;
   private int talkerSilenceLimit = 2;
   private int webrtcTargetLevel = 6;
   private int webrtcCompressionGain = 5;
   private int webrtcLatencyOverrideMilliSecs = 0;
   private int webrtcNoiseSuppressionLevel = 0;
   private int webrtcEchoCancellationLevel = 2;
   private int digitalGainLimit = 6;
   /**
    * This is a float, but its spinner model holds Double values. The listener narrows the value
    * back with floatValue.
    */
   private float digitalGainMin = 1.5f;

   /**
    * Each parameter has a label, a model and a spinner. The label text is set by
    * updateAudioParametersLabels, and the model is the source the listener copies back into the
    * field.
    */
   private JLabel boostPeakRestorePercentLimitLabel = new JLabel();
   private SpinnerNumberModel boostPeakRestorePercentLimitModel;
   private JSpinner boostPeakRestorePercentLimitSpinner;
   private JLabel millisBetweenBoostsLabel = new JLabel();
   private SpinnerNumberModel millisBetweenBoostsModel;
   private JSpinner millisBetweenBoostsSpinner;
   private JLabel muteThresholdLabel = new JLabel();
   private SpinnerNumberModel muteThresholdModel;
   private JSpinner muteThresholdSpinner;
   private JLabel noiseFloorSamplePeriodLabel = new JLabel();
   private SpinnerNumberModel noiseFloorSamplePeriodModel;
   private JSpinner noiseFloorSamplePeriodSpinner;
   private JLabel nonsilenceGainBoostThresholdLabel = new JLabel();
   private SpinnerNumberModel nonsilenceGainBoostThresholdModel;
   private JSpinner nonsilenceGainBoostThresholdSpinner;
   private JLabel nonsilenceThresholdLabel = new JLabel();
   private SpinnerNumberModel nonsilenceThresholdModel;
   private JSpinner nonsilenceThresholdSpinner;
   /**
    * Stays null until createParametersDialog builds the dialog.
    */
   private CDialog parametersDlg = null;
   private JLabel retainedSilenceLimitLabel = new JLabel();
   private SpinnerNumberModel retainedSilenceLimitModel;
   private JSpinner retainedSilenceLimitSpinner;
   private JLabel silenceSustainLimitLabel = new JLabel();
   private SpinnerNumberModel silenceSustainLimitModel;
   private JSpinner silenceSustainLimitSpinner;
   private JLabel talkerSilenceLimitLabel = new JLabel();
   private SpinnerNumberModel talkerSilenceLimitModel;
   private JSpinner talkerSilenceLimitSpinner;
   private JLabel webrtcTargetLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcTargetLevelModel;
   private JSpinner webrtcTargetLevelSpinner;
   private JLabel webrtcCompressionGainLabel = new JLabel();
   private SpinnerNumberModel webrtcCompressionGainModel;
   private JSpinner webrtcCompressionGainSpinner;
   private JLabel webrtcLatencyOverrideLabel = new JLabel();
   private SpinnerNumberModel webrtcLatencyOverrideModel;
   private JSpinner webrtcLatencyOverrideSpinner;
   private JLabel webrtcNoiseSuppressionLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcNoiseSuppressionLevelModel;
   private JSpinner webrtcNoiseSuppressionLevelSpinner;
   private JLabel webrtcEchoCancellationLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcEchoCancellationLevelModel;
   private JSpinner webrtcEchoCancellationLevelSpinner;
   private JLabel digitalGainLimitLabel = new JLabel();
   private SpinnerNumberModel digitalGainLimitModel;
   private JSpinner digitalGainLimitSpinner;
   private JLabel digitalGainMinLabel = new JLabel();
   private SpinnerNumberModel digitalGainMinModel;
   private JSpinner digitalGainMinSpinner;

   // Static Audio Playback container
   private JLabel staticPlayLabel = new JLabel();
   private JButton staticPlayBtn;
   private JLabel recordLabel = new JLabel();
   private JButton recordBtn;
   private JButton playbackBtn;


   /**
    * Builds the spinners, buttons and layout for the audio parameters dialog from the current
    * field values. Every change listener writes the new value back into its field and then
    * refreshes the labels. Only the webrtc and digital gain listeners also forward the value
    * through a setter; the others change just the field.
    */
   private void createParametersDialog() {

      // SpinnerNumberModel throws IllegalArgumentException when the initial value is outside
      // min..max. Each field is therefore reset before its model is built, and each check must use
      // the same bounds as its model. An out-of-range value goes back to the default rather than
      // being clamped. For example, 9 becomes 2, not 6.
      if (talkerSilenceLimit < 0 || talkerSilenceLimit > 6) {
         talkerSilenceLimit = 2;
      }
      talkerSilenceLimitModel = new SpinnerNumberModel
            (talkerSilenceLimit, 0, 6, 1);
      talkerSilenceLimitSpinner = new JSpinner(talkerSilenceLimitModel);
      // This runs for every model change, including typed edits and arrow steps. The field always
      // mirrors the spinner after the first change.
      talkerSilenceLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            talkerSilenceLimit = talkerSilenceLimitModel.getNumber().intValue();
            LogSupport.message("audio.talkerSilenceLimit = "
                  + talkerSilenceLimit);
            updateAudioParametersLabels();
         }
      });

      // With a step of 100 from 1500, the arrows move through multiples of 100 within 0..5000. A
      // typed value that is not a multiple keeps its offset from 100.
      if (silenceSustainLimit < 0 || silenceSustainLimit > 5000) {
         silenceSustainLimit = 1500;
      }
      silenceSustainLimitModel = new SpinnerNumberModel
            (silenceSustainLimit, 0, 5000, 100);
      silenceSustainLimitSpinner = new JSpinner(silenceSustainLimitModel);
      silenceSustainLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            silenceSustainLimit = silenceSustainLimitModel.getNumber().intValue();
            LogSupport.message("audio.silenceSustainLimit = "
                  + silenceSustainLimit);
            updateAudioParametersLabels();
         }
      });

      // The step of 20 starts at the default of 20, so the arrows give 0, 20, 40 and so on up to
      // 1000.
      if (retainedSilenceLimit < 0 || retainedSilenceLimit > 1000) {
         retainedSilenceLimit = 20;
      }
      retainedSilenceLimitModel = new SpinnerNumberModel
            (retainedSilenceLimit, 0, 1000, 20);
      retainedSilenceLimitSpinner = new JSpinner(retainedSilenceLimitModel);
      retainedSilenceLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            retainedSilenceLimit = retainedSilenceLimitModel.getNumber().intValue();
            LogSupport.message("audio.retainedSilenceLimit = "
                  + retainedSilenceLimit);
            updateAudioParametersLabels();
         }
      });

      if (nonsilenceThreshold < 0 || nonsilenceThreshold > 5000) {
         nonsilenceThreshold = 2000;
      }
      nonsilenceThresholdModel = new SpinnerNumberModel
            (nonsilenceThreshold, 0, 5000, 100);
      nonsilenceThresholdSpinner = new JSpinner(nonsilenceThresholdModel);
      nonsilenceThresholdSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            nonsilenceThreshold = nonsilenceThresholdModel.getNumber().intValue();
            LogSupport.message("audio.nonsilenceThreshold = "
                  + nonsilenceThreshold);
            updateAudioParametersLabels();
         }
      });

      // Unlike its neighbours, the lower bound here is 50, not 0.
      if (noiseFloorSamplePeriod < 50 || noiseFloorSamplePeriod > 5000) {
         noiseFloorSamplePeriod = 500;
      }
      // Passing double bounds selects the double constructor, so the model holds Double values
      // even though the field is an int. intValue in the listener truncates any fraction, so a
      // typed 75.9 is stored as 75.
      noiseFloorSamplePeriodModel = new SpinnerNumberModel
            (noiseFloorSamplePeriod, 50.0, 5000.0, 50.0);
      noiseFloorSamplePeriodSpinner = new JSpinner(noiseFloorSamplePeriodModel);
      noiseFloorSamplePeriodSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            noiseFloorSamplePeriod = noiseFloorSamplePeriodModel.getNumber().intValue();
            LogSupport.message("audio.noiseFloorSamplePeriod = "
                  + noiseFloorSamplePeriod);
            updateAudioParametersLabels();
         }
      });

      if (nonsilenceGainBoostThreshold < 0 || nonsilenceGainBoostThreshold > 5000) {
         nonsilenceGainBoostThreshold = 1000;
      }
      nonsilenceGainBoostThresholdModel = new SpinnerNumberModel
            (nonsilenceGainBoostThreshold, 0, 5000, 50);
      nonsilenceGainBoostThresholdSpinner = new JSpinner(nonsilenceGainBoostThresholdModel);
      nonsilenceGainBoostThresholdSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            nonsilenceGainBoostThreshold = nonsilenceGainBoostThresholdModel.getNumber().intValue();
            // The log key differs from the field name, so a search of the logs for the field name
            // will not find this entry.
            LogSupport.message("audio.nonsilenceGainBoost = "
                  + nonsilenceGainBoostThreshold);
            updateAudioParametersLabels();
         }
      });

      if (muteThreshold < 0 || muteThreshold > 200) {
         muteThreshold = 10;
      }
      muteThresholdModel = new SpinnerNumberModel
            (muteThreshold, 0, 200, 5);
      muteThresholdSpinner = new JSpinner(muteThresholdModel);
      muteThresholdSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            muteThreshold = muteThresholdModel.getNumber().intValue();
            LogSupport.message("audio.muteThreshold = "
                  + muteThreshold);
            updateAudioParametersLabels();
         }
      });

      if (boostPeakRestorePercentLimit < 0 
            || boostPeakRestorePercentLimit > 100) {
         boostPeakRestorePercentLimit = 50;
      }
      boostPeakRestorePercentLimitModel = new SpinnerNumberModel
            (boostPeakRestorePercentLimit, 0, 100, 5);
      boostPeakRestorePercentLimitSpinner = new JSpinner
            (boostPeakRestorePercentLimitModel);
      // This is the only spinner given a fixed preferred size of 60 by 21. The others take their
      // size from the model's range.
      boostPeakRestorePercentLimitSpinner.setPreferredSize
            (new Dimension(60, 21));
      // This listener updates the field and labels only. It writes no log line and calls no
      // setter.
      boostPeakRestorePercentLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            boostPeakRestorePercentLimit =
                  boostPeakRestorePercentLimitModel.getNumber().intValue();
            updateAudioParametersLabels();
         }
      });

      if (webrtcCompressionGain < 0 || webrtcCompressionGain > 90) {
         webrtcCompressionGain = 5;
      }
      webrtcCompressionGainModel = new SpinnerNumberModel
            (webrtcCompressionGain, 0, 90, 1);
      webrtcCompressionGainSpinner = new JSpinner(webrtcCompressionGainModel);
      webrtcCompressionGainSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcCompressionGain =
                  webrtcCompressionGainModel.getNumber().intValue();
            LogSupport.message("audio.webrtcCompressionGain = "
                  + webrtcCompressionGain);
            // The field is set first and then passed on, so the setter and the field agree once
            // the setter returns.
            setWebrtcCompressionGain(webrtcCompressionGain);
            updateAudioParametersLabels();
         }
      });

      // The range is 0..31 in steps of 1, so there are 32 possible levels.
      if (webrtcTargetLevel < 0 || webrtcTargetLevel > 31) {
         webrtcTargetLevel = 6;
      }
      webrtcTargetLevelModel = new SpinnerNumberModel
            (webrtcTargetLevel, 0, 31, 1);
      webrtcTargetLevelSpinner = new JSpinner(webrtcTargetLevelModel);
      webrtcTargetLevelSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcTargetLevel = webrtcTargetLevelModel.getNumber().intValue();
            LogSupport.message("audio.webrtcTargetLevel = "
                  + webrtcTargetLevel);
            setWebrtcTargetLevel(webrtcTargetLevel);
            updateAudioParametersLabels();
         }
      });

      // Zero is both the default and the lowest value.
      if (webrtcLatencyOverrideMilliSecs < 0 
            || webrtcLatencyOverrideMilliSecs > 500) {
         webrtcLatencyOverrideMilliSecs = 0;
      }
      webrtcLatencyOverrideModel = new SpinnerNumberModel
            (webrtcLatencyOverrideMilliSecs, 0, 500, 10);
      webrtcLatencyOverrideSpinner = new JSpinner(webrtcLatencyOverrideModel);
      webrtcLatencyOverrideSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcLatencyOverrideMilliSecs =
                  webrtcLatencyOverrideModel.getNumber().intValue();
            LogSupport.message("audio.webrtcLatencyOverrideMilliSecs = "
                  + webrtcLatencyOverrideMilliSecs);
            setWebrtcLatencyOverrideMilliSecs(webrtcLatencyOverrideMilliSecs);
            updateAudioParametersLabels();
         }
      });

      // Out-of-range values fall back to 0 here, the bottom of the range.
      if (webrtcNoiseSuppressionLevel < 0 || webrtcNoiseSuppressionLevel > 3) {
         webrtcNoiseSuppressionLevel = 0;
      }
      webrtcNoiseSuppressionLevelModel = new SpinnerNumberModel
            (webrtcNoiseSuppressionLevel, 0, 3, 1);
      webrtcNoiseSuppressionLevelSpinner =
            new JSpinner(webrtcNoiseSuppressionLevelModel);
      webrtcNoiseSuppressionLevelSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcNoiseSuppressionLevel =
                  webrtcNoiseSuppressionLevelModel.getNumber().intValue();
            LogSupport.message("audio.webrtcNoiseSuppressionLevel = "
                  + webrtcNoiseSuppressionLevel);
            setWebrtcNoiseSuppressionLevel(webrtcNoiseSuppressionLevel);
            updateAudioParametersLabels();
         }
      });

      // The lower bound is 2, so a field value of 0 or 1 is replaced by 6.
      if (digitalGainLimit < 2 || digitalGainLimit > 32) {
         digitalGainLimit = 6;
      }
      digitalGainLimitModel = new SpinnerNumberModel
            (digitalGainLimit, 2, 32, 1);
      digitalGainLimitSpinner =
            new JSpinner(digitalGainLimitModel);
      digitalGainLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            digitalGainLimit = digitalGainLimitModel.getNumber().intValue();
            LogSupport.message("audio.digitalGainLimit = "
                  + digitalGainLimit);
            setDigitalGainLimit(digitalGainLimit);
            updateAudioParametersLabels();
         }
      });

      // The float bounds 1.0f and 1.9f are checked before the model is built. The model widens
      // them to double. The default of 1.5f is exactly representable, so it passes both checks.
      if (digitalGainMin < 1.0f || digitalGainMin > 1.9f) {
         digitalGainMin = 1.5f;
      }
      // The arguments mix float and double, so Java picks the double constructor. All four values
      // are widened to double.
      digitalGainMinModel = new SpinnerNumberModel
            (digitalGainMin, 1.0, 1.9f, 0.1f);
      digitalGainMinSpinner =
            new JSpinner(digitalGainMinModel);
      digitalGainMinSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            digitalGainMin = digitalGainMinModel.getNumber().floatValue();
            LogSupport.message("audio.digitalGainMin = "
                  + digitalGainMin);
            setDigitalGainMin(digitalGainMin);
            updateAudioParametersLabels();
         }
      });

      // Play Test Message passes true and Playback Recording passes false. Both buttons share
      // playAudio.
      staticPlayBtn = new JButton("Play Test Message");
      staticPlayBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            playAudio(true);
         }
      });

      recordBtn = new JButton("Record Audio");
      recordBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            recordAudio();
         }
      });

      playbackBtn = new JButton("Playback Recording");
      playbackBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            playAudio(false);
         }
      });

      // Unlike noise suppression, an out-of-range echo level falls back to 2, the top of its
      // range.
      if (webrtcEchoCancellationLevel < 0 
            || webrtcEchoCancellationLevel > 2) {
         webrtcEchoCancellationLevel = 2;
      }
      webrtcEchoCancellationLevelModel = new SpinnerNumberModel
            (webrtcEchoCancellationLevel, 0, 2, 1);
      webrtcEchoCancellationLevelSpinner =
            new JSpinner(webrtcEchoCancellationLevelModel);
      webrtcEchoCancellationLevelSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcEchoCancellationLevel =
                  webrtcEchoCancellationLevelModel.getNumber().intValue();
            LogSupport.message("audio.webrtcEchoCancellationLevel = "
                  + webrtcEchoCancellationLevel);
            setWebrtcEchoCancellationLevel(webrtcEchoCancellationLevel);
            updateAudioParametersLabels();
         }
      });

      if (millisBetweenBoosts < 0 || millisBetweenBoosts > 2000) {
         millisBetweenBoosts = 200;
      }
      millisBetweenBoostsModel = new SpinnerNumberModel
            (millisBetweenBoosts, 0, 2000, 50);
      millisBetweenBoostsSpinner = new JSpinner(millisBetweenBoostsModel);
      millisBetweenBoostsSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            millisBetweenBoosts = millisBetweenBoostsModel.getNumber().intValue();
            LogSupport.message("audio.millisBetweenBoosts = "
                  + millisBetweenBoosts);
            updateAudioParametersLabels();
         }
      });

      // The vertical box stacks one row per parameter, separated by struts.
      Box parametersBox = Box.createVerticalBox();
      // A horizontal strut of width 400 keeps the box, and so the packed dialog, at least 400
      // wide. This holds however short the labels are.
      parametersBox.add(Box.createHorizontalStrut(400));
      parametersBox.add(Box.createVerticalStrut(6));

      // Each row puts its label WEST and its control EAST in a BorderLayout. This right-aligns
      // every spinner against the 400-wide column.
      JPanel talkerSilenceLimitLbl = new JPanel(new BorderLayout());
      talkerSilenceLimitLbl.add(talkerSilenceLimitLabel, BorderLayout.WEST);
      talkerSilenceLimitLbl.add(talkerSilenceLimitSpinner, BorderLayout.EAST);
      parametersBox.add(talkerSilenceLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel silenceSustainLimitLbl = new JPanel(new BorderLayout());
      silenceSustainLimitLbl.add(silenceSustainLimitLabel, BorderLayout.WEST);
      silenceSustainLimitLbl.add(silenceSustainLimitSpinner, BorderLayout.EAST);
      parametersBox.add(silenceSustainLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel retainedSilenceLimitLbl = new JPanel(new BorderLayout());
      retainedSilenceLimitLbl.add(retainedSilenceLimitLabel, BorderLayout.WEST);
      retainedSilenceLimitLbl.add(retainedSilenceLimitSpinner, BorderLayout.EAST);
      parametersBox.add(retainedSilenceLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel nonsilenceThresholdLbl = new JPanel(new BorderLayout());
      nonsilenceThresholdLbl.add(nonsilenceThresholdLabel, BorderLayout.WEST);
      nonsilenceThresholdLbl.add(nonsilenceThresholdSpinner, BorderLayout.EAST);
      parametersBox.add(nonsilenceThresholdLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel noiseFloorSamplePeriodLbl = new JPanel(new BorderLayout());
      noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodLabel, BorderLayout.WEST);
      noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodSpinner, BorderLayout.EAST);
      parametersBox.add(noiseFloorSamplePeriodLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel nonsilenceGainBoostThresholdLbl = new JPanel(new BorderLayout());
      nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdLabel, BorderLayout.WEST);
      nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdSpinner, BorderLayout.EAST);
      parametersBox.add(nonsilenceGainBoostThresholdLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel muteThresholdLbl = new JPanel(new BorderLayout());
      muteThresholdLbl.add(muteThresholdLabel, BorderLayout.WEST);
      muteThresholdLbl.add(muteThresholdSpinner, BorderLayout.EAST);
      parametersBox.add(muteThresholdLbl);
      // The larger gaps of 10, 10 and 15 set the boost-related rows and the webrtc rows that
      // follow apart from the rows above.
      parametersBox.add(Box.createVerticalStrut(10));

      JPanel boostPeakRestoreRatioLbl = new JPanel(new BorderLayout());
      boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitLabel, BorderLayout.WEST);
      boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitSpinner, BorderLayout.EAST);
      parametersBox.add(boostPeakRestoreRatioLbl);
      parametersBox.add(Box.createVerticalStrut(10));

      JPanel millisBetweenBoostsLbl = new JPanel(new BorderLayout());
      millisBetweenBoostsLbl.add(millisBetweenBoostsLabel, BorderLayout.WEST);
      millisBetweenBoostsLbl.add(millisBetweenBoostsSpinner, BorderLayout.EAST);
      parametersBox.add(millisBetweenBoostsLbl);
      parametersBox.add(Box.createVerticalStrut(15));

      JPanel webrtcCompressionGainLbl = new JPanel(new BorderLayout());
      webrtcCompressionGainLbl.add(webrtcCompressionGainLabel, BorderLayout.WEST);
      webrtcCompressionGainLbl.add(webrtcCompressionGainSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcCompressionGainLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcTargetLevelLbl = new JPanel(new BorderLayout());
      webrtcTargetLevelLbl.add(webrtcTargetLevelLabel, BorderLayout.WEST);
      webrtcTargetLevelLbl.add(webrtcTargetLevelSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcTargetLevelLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcLatencyOverrideLbl = new JPanel(new BorderLayout());
      webrtcLatencyOverrideLbl.add(webrtcLatencyOverrideLabel, BorderLayout.WEST);
      webrtcLatencyOverrideLbl.add(webrtcLatencyOverrideSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcLatencyOverrideLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcNoiseSuppressionLevelLbl = new JPanel(new BorderLayout());
      webrtcNoiseSuppressionLevelLbl.add(webrtcNoiseSuppressionLevelLabel, BorderLayout.WEST);
      webrtcNoiseSuppressionLevelLbl.add(webrtcNoiseSuppressionLevelSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcNoiseSuppressionLevelLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcEchoCancellationLevelLbl = new JPanel(new BorderLayout());
      webrtcEchoCancellationLevelLbl.add(webrtcEchoCancellationLevelLabel, BorderLayout.WEST);
      webrtcEchoCancellationLevelLbl.add(webrtcEchoCancellationLevelSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcEchoCancellationLevelLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel digitalGainLimitLbl = new JPanel(new BorderLayout());
      digitalGainLimitLbl.add(digitalGainLimitLabel, BorderLayout.WEST);
      digitalGainLimitLbl.add(digitalGainLimitSpinner, BorderLayout.EAST);
      parametersBox.add(digitalGainLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel digitalGainMinLbl = new JPanel(new BorderLayout());
      digitalGainMinLbl.add(digitalGainMinLabel, BorderLayout.WEST);
      digitalGainMinLbl.add(digitalGainMinSpinner, BorderLayout.EAST);
      parametersBox.add(digitalGainMinLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel staticPlayLbl = new JPanel(new BorderLayout());
      staticPlayLbl.add(staticPlayLabel, BorderLayout.WEST);
      staticPlayLbl.add(staticPlayBtn, BorderLayout.EAST);
      parametersBox.add(staticPlayLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel recordLbl = new JPanel(new BorderLayout());
      recordLbl.add(recordLabel, BorderLayout.WEST);
      // CENTER makes the record button take whatever width is left between the label and the
      // playback button.
      recordLbl.add(recordBtn, BorderLayout.CENTER);
      recordLbl.add(playbackBtn, BorderLayout.EAST);
      parametersBox.add(recordLbl);

      // This must run before pack. pack sizes the dialog from preferred sizes, and the labels have
      // no text until this call sets it.
      updateAudioParametersLabels();

      // The application frame is the owner, so the dialog is tied to that frame's window.
      parametersDlg = new CDialog(getAppFrame(), "Audio Parameters");
      parametersDlg.getContentPane().add(parametersBox);
      parametersDlg.pack();
      // Closing the window from its frame turns off the PARAMETERS debug flag. The dialog itself
      // is kept and not rebuilt here.
      parametersDlg.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent we) {
            AudioDebug.PARAMETERS.setEnabled(false);
         }
      });

   }

}
