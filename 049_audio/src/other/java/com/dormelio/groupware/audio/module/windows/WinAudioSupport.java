package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioEngine;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.gui.swing.CTree;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Windows version of AudioSupport implementation
 */
public class WinAudioSupport implements AudioSupport
{
    /** Name used for the default device or source. */
    private static final String DEFAULT = "";
    /** Opening bracket of a device descriptor component. */
    private static final String DESC_COMP_PREFIX = "[";
    /** Separator between device descriptor components. */
    private static final String DESC_COMP_SEPARATOR = "->";
    /** Closing bracket of a device descriptor component. */
    private static final String DESC_COMP_SUFFIX = "]";
    /** Log of the largest simulated scale factor. */
    private static final float LOG_MAX_SCALE_FACTOR = (float)Math.log(
            20.0);
    /** Log of the smallest simulated scale factor. */
    private static final float LOG_MIN_SCALE_FACTOR = (float)Math.log(
            0.05);
    /**
     * Various sample rates to try, in increasing order.
     */
    private static final int[] TRIAL_RATES =
    {
        8000, 11025, 16000, 22050, 32000, 44100, 48000
    };
    /** Length of one wave buffer in milliseconds. */
    private static final int BUFFER_MILLIS = 20;
    /** Text joining the device and source components of a descriptor. */
    private static final String DESC_COMP_JOIN =
        DESC_COMP_SUFFIX + DESC_COMP_SEPARATOR + DESC_COMP_PREFIX;
    /** Number of waveIn buffers. */
    private static final int WAVEIN_BUFFER_CNT = 200;
    /** Number of waveOut buffers. */
    private static final int WAVEOUT_BUFFER_CNT = 200;
    /** Mike currently open */
    private volatile boolean mikeOpen = false;
    /** Spkr currently open */
    private volatile boolean spkrOpen = false;
    private I18n i18n = new I18n(this);
    /** Name of current input device. */
    private String inputDeviceName = null;
    /** List of all known input audio devices. */
    private String[] inputDevices = null;
    /** Name of current input source (line). */
    private String inputSourceName = null;
    /** Saved mike boost value. */
    private int mikeBoost = -1;
    /** Current mike scale factor. */
    private float mikeScaleFactor = 1.0f;
    /** Mixer services. */
    private JIWMixer mixer = new JIWMixer();
    /** Name of current output device. */
    private String outputDeviceName = null;
    /** List of all known output audio devices. */
    private String[] outputDevices = null;
    /**
     * Parent component for the warning dialogs raised from mixer change events; null until
     * setOwner is called.
     */
    private Component owner = null;
    /**
     * When true, readMike applies gain in software through mikeScaleFactor instead of through a
     * mixer.
     */
    private boolean simulateMikeGainControl = false;
    private boolean simulateSpkrVolControl = false;
    /**
     * Starts at 50 so the simulated level agrees with the initial 1.0 scale factor, which 50%
     * produces under the mapping in setMikeGain.
     */
    private int simulatedMikeGain = 50;
    /**
     * Starts at 50 so the simulated level agrees with the initial 1.0 spkrScaleFactor.
     */
    private int simulatedSpkrVol = 50;
    /**
     * Factor that writeSpkr applies while volume is simulated; 1.0 leaves samples unchanged.
     */
    private float spkrScaleFactor = 1.0f;

    /**
     * Instantiates a new windows audio support.
     */
    public WinAudioSupport()
    {
    }

    /**
     * Closes the microphone device.
     */
    @Override
    public void closeMike()
    {
        // The flag is cleared only after the native close returns. If closeWaveIn throws, the mike
        // still counts as open and connectInputDevice keeps refusing.
        JIWAudio.closeWaveIn();

        mikeOpen = false;
    }

    /**
     * Closes the speaker device.
     */
    @Override
    public void closeSpkr()
    {
        // The flag is cleared only after the native close returns.
        JIWAudio.closeWaveOut();

        spkrOpen = false;
    }

    /**
     * Connect to the given input device.  If the input device is changed, the
     * new name is saved.
     *
     * @param  devName    The input device name, or empty for the default.
     * @param  sourceName The input source (line) name, or empty for the
     *     default.
     */
    private void connectInputDevice(String devName, String sourceName)
    {
        // Switching devices requires the mike closed. From the OK button, this exception is caught
        // and reported in an error dialog.
        if(mikeOpen)
            throw new IllegalStateException("Mike is open");

        // A null or blank device name selects the default and forces the default source too. The
        // early return is taken only when a named device and a named source both equal the current
        // ones, so a request for the default always reconnects.
        if((devName == null) || devName.trim().equals(DEFAULT))
        {
            devName = DEFAULT;
            sourceName = DEFAULT;
        }
        else if((sourceName == null) || sourceName.trim().equals(DEFAULT))
            sourceName = DEFAULT;
        else if((inputDeviceName != null) &&
                   devName.equals(inputDeviceName) &&
                   (inputSourceName != null) &&
                   sourceName.equals(inputSourceName))
        {
            return;
        }

        // The old recording mixer is closed before switching. The name read back from JIWAudio is
        // stored, not the requested one, and null means no input device was found.
        mixer.closeRecordingMixer();
        JIWAudio.setWaveInDevName(devName);
        inputDeviceName = JIWAudio.getWaveInDevName();
        // Cleared so that it stays null unless a recording mixer opens and reports its selected
        // line.
        inputSourceName = null;

        if(inputDeviceName == null)
        {
            Debug.message(this, "connectInputDevice",
                    "No audio input device found.");
            simulateMikeGainControl = false;
        }
        else
        {
            Debug.message(this, "connectInputDevice",
                    "Input device name = " + inputDeviceName);

            // The requested source goes to the mixer, but the stored source is the line the mixer
            // reports as selected.
            if(mixer.openRecordingMixer(inputDeviceName, sourceName))
            {
                Debug.message(this, "connectInputDevice",
                        "Recording mixer found.");

                simulateMikeGainControl = false;
                inputSourceName = mixer.getSelectedRecordingLineName();
                Debug.message(this, "connectInputDevice",
                        "Input source name = " + inputSourceName);

                mixer.setControlValue(0, 10000);  // 100%
                mixer.setControlValue(6, 0); // unmute

                // Reapplies a boost saved by setMikeBoost to the newly opened mixer.
                if(mikeBoost >= 0)
                    mixer.setControlValue(8, mikeBoost);
            }
            else if(AudioDebug.NO_GAIN_CTRL_SIMULATION.isEnabled())
            {
                Debug.message(this, "connectInputDevice",
                        "No recording mixer found: Disabling gain control.");
                simulateMikeGainControl = false;
            }
            else
            {
                Debug.message(this, "connectInputDevice",
                        "No recording mixer found: Simulating gain control.");
                simulateMikeGainControl = true;
            }
        }

        // In this class, 1 is passed after every input-side change and 2 after every output-side
        // change.
        AudioEngine.controlChanged(1);
    }

    /**
     * Connect to the given output device.  If the output device is changed, the
     * new name is saved.
     *
     * @param  devName The output device name, or empty for the default.
     */
    private void connectOutputDevice(String devName)
    {
        // Switching devices requires the speaker closed.
        if(spkrOpen)
            throw new IllegalStateException("Spkr is open");

        // Are we connecting to default?
        if((devName == null) || devName.trim().equals(DEFAULT))
        {
            devName = DEFAULT;
        } // Are we already connected to the named device?
        else if((outputDeviceName != null) &&
                   devName.equals(outputDeviceName))
            return;

        // Are we already connected to the named device?
        if((outputDeviceName != null) && devName.equals(outputDeviceName))
            return;

        // The previous playback mixer is closed before the new device name is set.
        mixer.closePlaybackMixer();
        JIWAudio.setWaveOutDevName(devName);
        outputDeviceName = JIWAudio.getWaveOutDevName();

        if(outputDeviceName == null)
        {
            Debug.message(this, "connectOutputDevice",
                    "No audio output device found.");
            simulateSpkrVolControl = false;
        }
        else if(mixer.openPlaybackMixer(outputDeviceName))
        {
            Debug.message(this, "connectOutputDevice",
                    "Output device name = " + outputDeviceName);
            Debug.message(this, "connectOutputDevice",
                    "Playback mixer found.");

            simulateSpkrVolControl = false;
            mixer.setControlValue(1, 0);     // unmute
            mixer.setControlValue(0, 10000); // 100%
            mixer.setControlValue(3, 0);     // unmute
        }
        else
        {
            Debug.message(this, "connectOutputDevice",
                    "Output device name = " + outputDeviceName);

            // Without a playback mixer, a non-negative waveOut volume lets volume be set directly,
            // so no simulation is needed.
            if(JIWAudio.getWaveOutVolume() >= 0)
            {
                Debug.message(this, "connectOutputDevice",
                        "No playback mixer found: " +
                        "Using waveOut volume control.");
                simulateSpkrVolControl = false;
            }
            else if(AudioDebug.NO_VOL_CTRL_SIMULATION.isEnabled())
            {
                Debug.message(this, "connectOutputDevice",
                        "No playback mixer found: Disabling volume control.");
                simulateSpkrVolControl = false;
            }
            else
            {
                Debug.message(this, "connectOutputDevice",
                        "No playback mixer found: Simulating volume control.");
                simulateSpkrVolControl = true;
            }
        }

        AudioEngine.controlChanged(2);
    }

    /**
     * Builds a panel showing the localized text centered.
     *
     * @param  textI18nTag The i18n tag of the text to show.
     * @return  The text panel.
     */
    private JPanel createTextPanel(final String textI18nTag)
    {
        MultilineLabel label = new MultilineLabel(
                i18n.getStringLegacy(textI18nTag));

        JPanel innerPanel = new JPanel();
        // FlowLayout centers the label horizontally, and the glue above and below centers it
        // vertically.
        innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        innerPanel.add(label);

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(Box.createGlue());
        outerPanel.add(innerPanel);
        outerPanel.add(Box.createGlue());

        return outerPanel;
    }

    /**
     * Flushes any data that has already been buffered to the microphone device.
     */
    @Override
    public void flushMike()
    {
        JIWAudio.flushWaveIn();
    }

    /**
     * Flushes any data that has already been buffered to the speaker device.
     */
    @Override
    public void flushSpkr()
    {
        JIWAudio.flushWaveOut();
    }

    /**
     * Returns a platform specific device descriptor string describing the
     * currently active input device.
     *
     * @return A platform specific device descriptor string describing the
     *     currently active input device.
     */
    @Override
    public String getInputDevice()
    {
        String deviceDesc;

        // Returns null for no device or for the default device. The source is appended only when
        // one is known and not default, giving "[Dev]->[Line]".
        if((inputDeviceName == null) || inputDeviceName.equals(DEFAULT))
            deviceDesc = null; // not defined
        else if((inputSourceName == null) || inputSourceName.equals(DEFAULT))
            deviceDesc = DESC_COMP_PREFIX + inputDeviceName +
                    DESC_COMP_SUFFIX;
        else
            deviceDesc = DESC_COMP_PREFIX + inputDeviceName +
                    DESC_COMP_JOIN + inputSourceName +
                    DESC_COMP_SUFFIX;

        return deviceDesc;
    }

    /**
     * Builds the panel for selecting the audio input device and source.
     *
     * @param  okBtn The dialog's OK button.
     * @return  The selection panel.
     */
    @Override
    public JComponent getInputDeviceSelectionPanel(final JButton okBtn)
    {
        // Generate the current tree of input audio devices.
        final DefaultMutableTreeNode treeData = new DefaultMutableTreeNode(
                "Audio Output Devices");
        TreePath currentPath = populateInputDeviceDataTree(treeData);
        final DefaultTreeModel treeModel = new DefaultTreeModel(treeData);
        final CTree treeViewer = new CTree(treeModel);
        // The root is hidden, so devices appear as top-level rows.
        treeViewer.setRootVisible(false);
        treeViewer.setVisibleRowCount(15);
        treeViewer.setShowsRootHandles(true);
        treeViewer.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeViewer.setExpandsSelectedPaths(true);
        treeViewer.expandAll();

        // Change renderer to not display icons.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(null);
        renderer.setClosedIcon(null);
        renderer.setOpenIcon(null);
        treeViewer.setCellRenderer(renderer);

        // Select tree item for current settings and enable OK button
        if(currentPath != null)
        {
            // currentPath is null when the current device is not among those enumerated, and OK
            // then starts disabled.
            treeViewer.getSelectionModel().setSelectionPath(currentPath);
            okBtn.setEnabled(true);
        }
        else
            okBtn.setEnabled(false);

        // Capture double-click on terminal node
        treeViewer.addMouseListener(
            new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent me)
                {
                    DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode)treeViewer
                                    .getLastSelectedPathComponent();
                    if(node == null)
                        return;

                    if((me.getClickCount() == 2) && (node.isLeaf()))
                    {
                        // doClick on a disabled button fires no action, so the button is enabled
                        // first.
                        okBtn.setEnabled(true);
                        okBtn.doClick();
                    }
                }
            });

        // Enable OK button on terminal nodes
        treeViewer.addTreeSelectionListener(
            new TreeSelectionListener()
            {
                @Override
                public void valueChanged(TreeSelectionEvent e)
                {
                    DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode)treeViewer
                                    .getLastSelectedPathComponent();
                    if(node == null)
                        return;

                    // Only leaves are valid choices: a source line, or an input device with no
                    // source lines.
                    okBtn.setEnabled(node.isLeaf());
                }
            });

        // Build the panel.
        final JScrollPane scrollPane = new JScrollPane(treeViewer,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JButton refreshBtn = new JButton(
                i18n.getString(StringsProperties.WINAUDIO_REFRESHBTNNAME));
        refreshBtn.addActionListener(
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    TreePath currentPath = populateInputDeviceDataTree(
                            treeData);
                    // Nodes were changed directly rather than through the model, so the model must
                    // be told the structure changed before the view shows the new rows.
                    treeModel.nodeStructureChanged(treeData);
                    treeViewer.expandAll();

                    if(currentPath != null)
                    {
                        treeViewer.getSelectionModel().setSelectionPath(
                                currentPath);
                        okBtn.setEnabled(true);
                    }
                    else
                        okBtn.setEnabled(false);

                    treeViewer.requestFocus();
                }
            });

        JPanel refreshPanel = new JPanel(
                new FlowLayout(FlowLayout.CENTER, 12, 12));
        refreshPanel.add(refreshBtn);

        final JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new BorderLayout());
        selectionPanel.add(createTextPanel("WinAudio.inputSelectionText"),
                BorderLayout.NORTH);
        selectionPanel.add(refreshPanel, BorderLayout.CENTER);
        selectionPanel.add(scrollPane, BorderLayout.SOUTH);
        selectionPanel.addFocusListener(
            new FocusAdapter()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    treeViewer.requestFocus();
                }
            });

        final ActionListener okBtnListener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    TreePath selectionPath = treeViewer.getSelectionPath();
                    if(selectionPath == null)
                        return;

                    int componentCnt = selectionPath.getPathCount();
                    // Index 0 of the path is the hidden root, index 1 a device node and index 2 a
                    // source node. Shorter paths leave the deeper components null.
                    DefaultMutableTreeNode component1 =
                        (componentCnt <= 1) ? null :
                        ((DefaultMutableTreeNode)selectionPath
                                .getPathComponent(1));
                    DefaultMutableTreeNode component2 =
                            (componentCnt <= 2) ? null :
                            ((DefaultMutableTreeNode)selectionPath
                                    .getPathComponent(2));
                    String deviceDisplayName = (component1 == null) ? DEFAULT :
                            component1.toString();
                    String devName = deviceDisplayName;
                    String sourceName = (component2 == null) ? DEFAULT :
                            component2.toString();

                    // Tree nodes hold display names, so the device name is found by matching
                    // against inputDevices as filled by the last populate call. If nothing
                    // matches, the display name is passed on as the device name.
                    for(int i = 0; i < inputDevices.length; i++)
                    {
                        if(deviceDisplayName.equals(JIWAudio
                                .getInputDeviceDisplayName(inputDevices[i])))
                        {
                            devName = inputDevices[i];
                            break;
                        }
                    }

                    // Any failure, including the mike-open IllegalStateException, is logged and
                    // shown in an asynchronous error dialog.
                    try
                    {
                        connectInputDevice(devName, sourceName);
                    }
                    catch(Throwable t)
                    {
                        Debug.message(this, "inputDeviceSelectionOkBtn",
                                "Cant connect to selected audio device: " + t);
                        ModalDialog.showMessageDialogAsync(-1, okBtn,
                                i18n.getString(
                                        StringsProperties.WINAUDIO_CANTCONNECTAUDIODEVICE),
                                i18n.getString(
                                        StringsProperties.WINAUDIO_ERRORTITLE),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

        // The listener is on the shared OK button only while this panel is showing, and is removed
        // when the panel hides. The button therefore acts on this panel's selection only while it
        // is displayed.
        selectionPanel.addHierarchyListener(
            new HierarchyListener()
            {
                @Override
                public void hierarchyChanged(HierarchyEvent he)
                {
                    long flags = he.getChangeFlags();
                    if((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
                    {
                        if(selectionPanel.isShowing())
                            okBtn.addActionListener(okBtnListener);
                        else
                            okBtn.removeActionListener(okBtnListener);
                    }
                }
            });

        return selectionPanel;
    }

    /**
     * Gets the mike boost value from 0-100%, or -1 if no boost control is
     * available.
     *
     * @return The mike boost value from 0-100%, or -1 if no boost control is
     *     available.
     */
    @Override
    public int getMikeBoost()
    {
        int mikeBoost = mixer.getControlValue(8);

        // Converts the 0-10000 control value to a rounded percentage: 4999 gives (499,900 + 5000)
        // / 10000 = 50. A negative reading means there is no boost control and maps to -1.
        return (mikeBoost < 0) ? -1 : ((100 * mikeBoost + 5000)/10000);
    }

    /**
     * Returns the microphone gain value from 0-100%, or -1 if the mike gain is
     * not supported.
     *
     * @return The microphone gain value from 0-100%, or -1 if the mike gain is
     *     not supported.
     */
    @Override
    public int getMikeGain()
    {
        // Gain is reported as unsupported (-1) when it is not simulated and control 7 reads 0. The
        // case 5 handler in initialize likewise ignores gain changes in that state.
        if(simulateMikeGainControl)
            return simulatedMikeGain;
        else if(mixer.getControlValue(7) == 0)
            return -1;
        else
        {
            int mikeGain = mixer.getControlValue(5);

            return (mikeGain < 0) ? -1 : ((100 * mikeGain + 5000) / 10000);
        }
    }

    /**
     * Returns a platform specific device descriptor string describing the
     * currently active output device.
     *
     * @return A platform specific device descriptor string describing the
     *     currently active output device.
     */
    @Override
    public String getOutputDevice()
    {
        String deviceDesc;

        // Returns null for no device or for the default device, otherwise "[Dev]".
        if((outputDeviceName == null) || outputDeviceName.trim().equals(DEFAULT))
            deviceDesc = null; // not defined
        else
            deviceDesc = DESC_COMP_PREFIX + outputDeviceName +
                    DESC_COMP_SUFFIX;

        return deviceDesc;
    }

    /**
     * Builds the panel for selecting the audio output device.
     *
     * @param  okBtn The dialog's OK button.
     * @return  The selection panel.
     */
    @Override
    public JComponent getOutputDeviceSelectionPanel(final JButton okBtn)
    {
        // Generate the current tree of output audio devices.
        final DefaultMutableTreeNode treeData = new DefaultMutableTreeNode(
                "Audio Output Devices");
        TreePath currentPath = populateOutputDeviceDataTree(treeData);
        final DefaultTreeModel treeModel = new DefaultTreeModel(treeData);
        final CTree treeViewer = new CTree(treeModel);
        treeViewer.setRootVisible(false);
        treeViewer.setVisibleRowCount(15);
        treeViewer.setShowsRootHandles(true);
        treeViewer.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeViewer.setExpandsSelectedPaths(true);
        treeViewer.expandAll();

        // Change renderer to not display icons.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(null);
        renderer.setClosedIcon(null);
        renderer.setOpenIcon(null);
        treeViewer.setCellRenderer(renderer);

        // Select tree item for current settings and enable OK button
        if(currentPath != null)
        {
            treeViewer.getSelectionModel().setSelectionPath(currentPath);
            okBtn.setEnabled(true);
        }
        else
            okBtn.setEnabled(false);

        // Capture double-click on terminal node
        treeViewer.addMouseListener(
            new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent me)
                {
                    DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode)treeViewer
                                    .getLastSelectedPathComponent();
                    if(node == null)
                        return;

                    if((me.getClickCount() == 2) && (node.isLeaf()))
                    {
                        okBtn.setEnabled(true);
                        okBtn.doClick();
                    }
                }
            });

        // Enable OK button on terminal nodes
        treeViewer.addTreeSelectionListener(
            new TreeSelectionListener()
            {
                @Override
                public void valueChanged(TreeSelectionEvent e)
                {
                    DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode)treeViewer
                                    .getLastSelectedPathComponent();
                    if(node == null)
                        return;

                    okBtn.setEnabled(node.isLeaf());
                }
            });

        // Build the panel.
        final JScrollPane scrollPane = new JScrollPane(treeViewer,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JButton refreshBtn = new JButton(
                i18n.getString(StringsProperties.WINAUDIO_REFRESHBTNNAME));
        refreshBtn.addActionListener(
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    TreePath currentPath = populateOutputDeviceDataTree(
                            treeData);
                    // Nodes were changed directly, so the model must be told the structure
                    // changed.
                    treeModel.nodeStructureChanged(treeData);
                    treeViewer.expandAll();

                    if(currentPath != null)
                    {
                        treeViewer.getSelectionModel().setSelectionPath(
                                currentPath);
                        okBtn.setEnabled(true);
                    }
                    else
                        okBtn.setEnabled(false);

                    treeViewer.requestFocus();
                }
            });

        JPanel refreshPanel = new JPanel(
                new FlowLayout(FlowLayout.CENTER, 12, 12));
        refreshPanel.add(refreshBtn);

        final JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new BorderLayout());
        selectionPanel.add(createTextPanel("WinAudio.outputSelectionText"),
                BorderLayout.NORTH);
        selectionPanel.add(refreshPanel, BorderLayout.CENTER);
        selectionPanel.add(scrollPane, BorderLayout.SOUTH);
        selectionPanel.addFocusListener(
            new FocusAdapter()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    treeViewer.requestFocus();
                }
            });

        final ActionListener okBtnListener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    TreePath selectionPath = treeViewer.getSelectionPath();
                    if(selectionPath == null)
                        return;

                    int componentCnt = selectionPath.getPathCount();
                    DefaultMutableTreeNode component1 =
                        (componentCnt <= 1) ? null :
                        ((DefaultMutableTreeNode)selectionPath
                                .getPathComponent(1));
                    String deviceDisplayName = (component1 == null) ? DEFAULT :
                            component1.toString();
                    String devName = deviceDisplayName;

                    // Maps the display name back to a device name as the input panel does, falling
                    // back to the display name.
                    for(int i = 0; i < outputDevices.length; i++)
                    {
                        if(deviceDisplayName.equals(JIWAudio
                                .getOutputDeviceDisplayName(outputDevices[i])))
                        {
                            devName = outputDevices[i];
                            break;
                        }
                    }

                    try
                    {
                        connectOutputDevice(devName);
                    }
                    catch(Throwable t)
                    {
                        Debug.message(this, "outputDeviceSelectionOkBtn",
                                "Cant connect to selected audio device: " + t);
                        ModalDialog.showMessageDialogAsync(-1, okBtn,
                                i18n.getString(
                                        StringsProperties.WINAUDIO_CANTCONNECTAUDIODEVICE),
                                i18n.getString(
                                        StringsProperties.WINAUDIO_ERRORTITLE),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

        // Adds and removes the OK listener with this panel's visibility, as the input panel does.
        selectionPanel.addHierarchyListener(
            new HierarchyListener()
            {
                @Override
                public void hierarchyChanged(HierarchyEvent he)
                {
                    long flags = he.getChangeFlags();
                    if((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
                    {
                        if(selectionPanel.isShowing())
                        {
                            okBtn.addActionListener(okBtnListener);
                        }
                        else
                        {
                            okBtn.removeActionListener(okBtnListener);
                        }
                    }
                }
            });

        return selectionPanel;
    }

    /**
     * Returns the speaker volume value from 0-100%, or -1 if the speaker volume
     * is not supported.
     *
     * @return The speaker volume value from 0-100%, or -1 if the speaker volume
     *     is not supported.
     */
    @Override
    public int getSpkrVolume()
    {
        if(simulateSpkrVolControl)
            return simulatedSpkrVol;
        else
        {
            // Controls 2 and 4 share a 0-10000 scale. When both exist, the effective level is
            // their product: 5000 and 8000 give (40,000,000 + 5000) / 10000 = 4000, reported as
            // 40%.
            int masterVol = mixer.getControlValue(2);
            int waveVol = mixer.getControlValue(4);
            int spkrVol;

            if(masterVol < 0)
                spkrVol = waveVol;
            else if(waveVol < 0)
                spkrVol = masterVol;
            else
                spkrVol = (masterVol * waveVol + 5000) / 10000;

            if(spkrVol >= 0)
                return (100 * spkrVol + 5000) / 10000;
            else
            {
                // With neither mixer control present, the waveOut volume on a 0-65535 scale is
                // used, rounded to the nearest percent: 32768 gives (3,276,800 + 32767) / 65535 =
                // 50.
                int waveOutVol = JIWAudio.getWaveOutVolume();
                return (waveOutVol < 0) ? -1 :
                        ((100 * waveOutVol + 32767) / 65535);
            }
        }
    }

    /**
     * Initialize audio support.
     */
    @Override
    public void initialize()
    {
        // Adjust anything interesting, as needed, as the recording/playback
        // mixer controls change.
        mixer.addChangeListener(
            new JIWMixer.ChangeListener()
            {
                @Override
                public void stateChanged(JIWMixer.ChangeEvent event)
                {
                    // Each case reacts to a change in one mixer control. A result of 0 from
                    // showConfirmDialog is JOptionPane.YES_OPTION, so a yes answer writes the
                    // control back. For controls 0, 1, 3 and 6, the value written back is the one
                    // set when a mixer is opened.
                    switch(event.CONTROL_IDX)
                    {
                    case 0:

                        // The user is asked only when the control drops to 0.
                        if((mixer.getControlValue(0) == 0) &&
                           (0 == ModalDialog.showConfirmDialog(owner,
                                    i18n.getString(StringsProperties.WINAUDIO_MICECHOQUERY),
                                    i18n.getString(StringsProperties.WINAUDIO_WARNINGTITLE),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)))
                        {
                            mixer.setControlValue(0, 10000);
                        }

                        break;

                    case 5:

                        if(mixer.getControlValue(7) != 0)
                            AudioEngine.controlChanged(1);

                        break;

                    case 7:

                        boolean disallow;

                        // When control 7 reads 0, a yes answer sets it back to 10000. A no answer,
                        // or any nonzero value, notifies the engine with 1.
                        if(mixer.getControlValue(7) == 0)
                        {
                            disallow = (0 == ModalDialog.showConfirmDialog(owner,
                                    i18n.getString(StringsProperties.WINAUDIO_MICSELECTQUERY),
                                    i18n.getString(StringsProperties.WINAUDIO_WARNINGTITLE),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));


                            if(disallow)
                                mixer.setControlValue(7, 10000);
                            else
                                AudioEngine.controlChanged(1);
                        }
                        else
                            AudioEngine.controlChanged(1);

                        break;

                        case 4:
                            AudioEngine.controlChanged(2);
                            break;

                        case 2:
                            AudioEngine.controlChanged(2);
                            break;

                        case 1:

                            if(mixer.getControlValue(1) == 10000)
                            {
                                boolean remute = (0 == ModalDialog.showConfirmDialog(owner,
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_MASTERMUTEQUERY),
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_WARNINGTITLE),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));

                                if(remute)
                                {
                                    mixer.setControlValue(1, 0);
                                }
                            }

                            break;

                        case 3:

                            if(mixer.getControlValue(3) != 0)
                            {
                                boolean remute = (0 == ModalDialog.showConfirmDialog(owner,
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_SPKRMUTEQUERY),
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_WARNINGTITLE),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
                                if(remute)
                                {
                                    mixer.setControlValue(3, 0);
                                }
                            }

                            break;

                        case 6:

                            // The user is asked only while control 7 is nonzero and control 6 is
                            // at 10000.
                            if((mixer.getControlValue(7) != 0) &&
                                  (mixer.getControlValue(6) == 10000))
                            {
                                boolean remute = (0 == ModalDialog.showConfirmDialog(owner,
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_MICMUTEQUERY),
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_WARNINGTITLE),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));

                                if(remute)
                                {
                                    mixer.setControlValue(6, 0);
                                }
                            }

                            break;

                    case 8:

                            // A boost change in either direction asks the user, and a yes answer
                            // reverts it to 0 or 10000. The saved mikeBoost field is not touched
                            // here.
                            if(mixer.getControlValue(8) != 0)
                            {
                                boolean clear = (0 == ModalDialog.showConfirmDialog(owner,
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_MIKEBOOSTENABLEDQUERY),
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_WARNINGTITLE),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
                                if(clear)
                                {
                                    mixer.setControlValue(8, 0);
                                }
                            }
                            else
                            {
                                boolean clear = (0 == ModalDialog.showConfirmDialog(owner,
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_MIKEBOOSTDISABLEDQUERY),
                                        i18n.getString(
                                                StringsProperties.WINAUDIO_WARNINGTITLE),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
                                if(clear)
                                {
                                    mixer.setControlValue(8, 10000);
                                }
                            }

                            break;
                    }
                }
            });
    }

    /**
     * Returns whether the audio device is capable of selecting the audio input
     * device.
     *
     * @return Whether the audio device is capable of selecting the audio input
     *     device.
     */
    @Override
    public boolean isInputDeviceSelectionSupported()
    {
        return true;
    }

    /**
     * Returns whether the audio device is capable of selecting the audio output
     * device.
     *
     * @return Whether the audio device is capable of selecting the audio output
     *     device.
     */
    @Override
    public boolean isOutputDeviceSelectionSupported()
    {
        return true;
    }

    /**
     * Attempts to open the microphone for pre-recording and recording at the
     * spcified sample rate.  If the microphone cannot be opened at the given
     * sample rate, it will attempt to open the microphone at some other sample
     * rate.
     *
     * @param   desiredRate  The desired sample rate.
     * @return  The sample rate actually obtained.
     */
    @Override
    public int openMike(int desiredRate)
    {
        int actualRate = 0;

        // Let's try to open the recording device, first at the requested rate,
        // then at surrounding sample rates.

        try
        {
            // The buffer length in samples is rounded up to cover BUFFER_MILLIS: 8000 Hz gives
            // 160, and 11025 Hz gives (220,500 + 999) / 1000 = 221.
            JIWAudio.openWaveIn(desiredRate, WAVEIN_BUFFER_CNT,
                    (desiredRate * BUFFER_MILLIS + 999) / 1000);
            actualRate = desiredRate;
            mikeOpen = true;
        }
        catch(RuntimeException x)
        {
            // Only a RuntimeException from the first attempt starts the fallback; any other
            // Throwable propagates. Each trial failure is swallowed, and if every rate fails, the
            // first exception is rethrown.
            for(int i = 0; i < 2 * TRIAL_RATES.length; i++)
            {
                int trialRate;

                if(i < TRIAL_RATES.length)
                {
                    trialRate = TRIAL_RATES[i];

                    if(trialRate <= desiredRate)
                        continue;
                }
                else
                {
                    // The second half of the loop walks the table backwards: i = 7 reads index 6
                    // and i = 13 reads index 0. Rates at or above the desired rate are skipped, so
                    // a failed 16000 is retried as 22050, 32000, 44100, 48000, then 11025, 8000.
                    // The desired rate itself is never retried.
                    trialRate = TRIAL_RATES[2 * TRIAL_RATES.length - i - 1];

                    if(trialRate >= desiredRate)
                        continue;
                }

                try
                {
                    JIWAudio.openWaveIn(trialRate, WAVEIN_BUFFER_CNT,
                            (trialRate * BUFFER_MILLIS + 999) / 1000);
                    actualRate = trialRate;
                    mikeOpen = true;
                    break;
                }
                catch(Throwable t)
                {
                }
            }

            if(actualRate == 0)
                throw x;
        }

        // Device details are resolved only while no input name is stored. Once inputDeviceName is
        // set, even to DEFAULT, later opens skip this block and keep the current mixer state.
        if(inputDeviceName == null)
        {
            inputDeviceName = JIWAudio.getWaveInDevName();
            inputSourceName = null;

            if(inputDeviceName == null)
            {
                // When no name is reported, the name becomes DEFAULT and gain is simulated.
                // connectInputDevice instead turns simulation off when no device is found.
                inputDeviceName = DEFAULT;
                Debug.message(this, "openMike",
                        "Input device name unknown.");
                simulateMikeGainControl = true;
            }
            else
            {
                if(mixer.openRecordingMixer(inputDeviceName, DEFAULT))
                {
                    Debug.message(this, "openMike",
                            "Input device name = " + inputDeviceName);
                    Debug.message(this, "openMike", "Recording mixer found.");

                    simulateMikeGainControl = false;
                    inputSourceName = mixer.getSelectedRecordingLineName();
                    Debug.message(this, "openMike",
                            "Input source name = " + inputSourceName);

                    mixer.setControlValue(0, 10000); // 100%
                    mixer.setControlValue(6, 0); // unmute

                    if(mikeBoost >= 0)
                    {
                        mixer.setControlValue(8,
                                mikeBoost);
                    }
                }
                else
                {
                    Debug.message(this, "openMike",
                            "Input device name = " + inputDeviceName);
                    Debug.message(this, "openMike",
                            "No recording mixer found: Simulating gain control.");
                    simulateMikeGainControl = true;
                }
            }

            AudioEngine.controlChanged(1);
        }

        return actualRate;
    }

    /**
     * Attempts to open the speaker for playback at the specified sample rate.
     * If the speaker cannot be opened at the given sample rate, it will attempt
     * to open the speaker at some other sample rate.
     *
     * @param   desiredRate   The desired sample rate.
     * @return  The sample rate actually obtained.
     */
    @Override
    public int openSpkr(int desiredRate)
    {
        int actualRate = 0;

        // Let's try to open the playback device, first at the requested rate,
        // then at surrounding sample rates.

        try
        {
            // Uses the same buffer sizing as openMike.
            JIWAudio.openWaveOut(desiredRate, WAVEOUT_BUFFER_CNT,
                    (desiredRate * BUFFER_MILLIS + 999) / 1000);
            actualRate = desiredRate;
            spkrOpen = true;
        }
        catch(RuntimeException x)
        {
            for(int i = 0; i < 2 * TRIAL_RATES.length; i++)
            {
                int trialRate;

                if(i < TRIAL_RATES.length)
                {
                    trialRate = TRIAL_RATES[i];

                    if(trialRate <= desiredRate)
                        continue;
                }
                else
                {
                    // Uses the same fallback order as openMike: higher table rates ascending, then
                    // lower rates descending.
                    trialRate = TRIAL_RATES[2 * TRIAL_RATES.length - i - 1];

                    if(trialRate >= desiredRate)
                        continue;
                }

                try
                {
                    JIWAudio.openWaveOut(trialRate, WAVEOUT_BUFFER_CNT,
                            (trialRate * BUFFER_MILLIS + 999) / 1000);
                    actualRate = trialRate;
                    spkrOpen = true;
                    break;
                }
                catch(Throwable t)
                {
                }
            }

            if(actualRate == 0)
                throw x;
        }

        if(outputDeviceName == null)
        {
            outputDeviceName = JIWAudio.getWaveOutDevName();
            // When no name is reported, volume simulation stays off here. getSpkrVolume then falls
            // back to mixer or waveOut readings.
            if(outputDeviceName == null)
            {
                outputDeviceName = DEFAULT;
                Debug.message(this, "openSpkr",
                        "Output device name unknown");
                simulateSpkrVolControl = false;
            }
            else
            {
                if(mixer.openPlaybackMixer(outputDeviceName))
                {
                    Debug.message(this, "openSpkr",
                            "Output device name = " + outputDeviceName);
                    Debug.message(this, "openSpkr",
                            "Playback mixer found.");

                    simulateSpkrVolControl = false;
                    mixer.setControlValue(1, 0); // unmute
                    mixer.setControlValue(0, 10000); // 100%
                    mixer.setControlValue(3, 0); // unmute
                }
                else
                {
                    Debug.message(this, "openSpkr",
                            "Output device name = " + outputDeviceName);

                    if(JIWAudio.getWaveOutVolume() >= 0)
                    {
                        Debug.message(this, "openSpkr",
                                "No playback mixer found: Using waveOut volume control.");
                        simulateSpkrVolControl = false;
                    }
                    else
                    {
                        Debug.message(this, "openSpkr",
                                "No playback mixer found: Simulating volume control.");
                        simulateSpkrVolControl = true;
                    }
                }
            }

            AudioEngine.controlChanged(2);
        }

        return actualRate;
    }

    /**
     * Populate the tree data with nodes describing input devices and their
     * corresponding input source lines.  The tree path corresponding to the
     * current selection is returned.
     *
     * @param   treeData  The tree data to populate.
     * @return  The current selection.
     */
    @SuppressWarnings("unchecked")
    private TreePath populateInputDeviceDataTree(DefaultMutableTreeNode treeData)
    {
        TreePath currentPath = null;

        // Rebuilds the tree from scratch and refreshes inputDevices, which the OK button listener
        // uses to map display names back to device names.
        treeData.removeAllChildren();
        inputDevices = JIWAudio.enumerateInputDevices();

        for(int i = 0; i < inputDevices.length; i++)
        {
            DefaultMutableTreeNode deviceNode =
                new DefaultMutableTreeNode(JIWAudio.getInputDeviceDisplayName(
                        inputDevices[i]));
            treeData.add(deviceNode);
            boolean isCurrentDevice = (inputDeviceName != null) &&
                    inputDeviceName.equals(inputDevices[i]);

            // With no source or the default source, the device node itself is the current
            // selection. A source node matching inputSourceName replaces it.
            if(isCurrentDevice && ((inputSourceName == null) ||
                                       inputSourceName.equals(DEFAULT)))
            {
                currentPath = new TreePath(deviceNode.getPath());
            }

            String[] sourceLines =
                JIWMixer.enumerateWaveInSourceLines(inputDevices[i]);

            for(int j = 0; j < sourceLines.length; j++)
            {
                DefaultMutableTreeNode sourceNode =
                    new DefaultMutableTreeNode(sourceLines[j]);
                deviceNode.add(sourceNode);

                if(isCurrentDevice &&
                    (inputSourceName != null) &&
                    inputSourceName.equals(sourceLines[j]))
                {
                    currentPath = new TreePath(sourceNode.getPath());
                }
            }
        }

        return currentPath;
    }

    /**
     * Populate the tree data with nodes describing output devices.  The tree
     * path corresponding to the current selection is returned.
     *
     * @param   treeData  The tree data to populate.
     * @return  The current selection.
     */
    @SuppressWarnings("unchecked")
    private TreePath populateOutputDeviceDataTree(
            DefaultMutableTreeNode treeData)
    {
        TreePath currentPath = null;

        // Rebuilds the tree from scratch and refreshes outputDevices for the OK button listener.
        treeData.removeAllChildren();
        outputDevices = JIWAudio.enumerateOutputDevices();

        for(int i = 0; i < outputDevices.length; i++)
        {
            DefaultMutableTreeNode deviceNode =
                new DefaultMutableTreeNode(JIWAudio.getOutputDeviceDisplayName(
                        outputDevices[i]));
            treeData.add(deviceNode);

            if((outputDeviceName != null) &&
                outputDeviceName.equals(outputDevices[i]))
            {
                currentPath = new TreePath(deviceNode.getPath());
            }
        }

        return currentPath;
    }

    /**
     * Read the requested number of samples from the microphone into the given
     * buffer, applying the simulated gain if enabled.
     *
     * @param  samples    The buffer that is to contain the samples.
     * @param  samplesOff The index of the first location in the buffer to be
     *     filled.
     * @param  samplesCnt The number of samples to read.
     */
    @Override
    public void readMike(short[] samples, int samplesOff, int samplesCnt)
    {
        JIWAudio.readWaveIn(samples, samplesOff, samplesCnt);

        // Scaling happens in place after the read, and only on the requested range of the buffer.
        if(simulateMikeGainControl)
        {
            for(int i = 0; i < samplesCnt; i++)
            {
                int sampIdx = samplesOff + i;
                // The float product is truncated toward zero and then clamped to the 16-bit range.
                // At factor 20, a sample of 2000 becomes 40000 and is clipped to 32767.
                int newSamp = (int)(mikeScaleFactor * samples[sampIdx]);

                if(newSamp < -32768)
                    newSamp = -32768;
                else if(newSamp > 32767)
                    newSamp = 32767;

                samples[sampIdx] = (short)newSamp;
            }
        }
    }

    /**
     * Selects the specific audio input device corresponding to the given
     * descriptor.
     *
     * @param  deviceDesc The platform specific device descriptor string for the
     *     input device.
     */
    @Override
    public void setInputDevice(String deviceDesc)
    {
        // Null or blank descriptors select the default device and source. Descriptors without the
        // brackets are logged and ignored, leaving the current device connected.
        if((deviceDesc == null) || deviceDesc.trim().equals(DEFAULT))
        {
            connectInputDevice(DEFAULT, DEFAULT);
            return;
        }

        int prefixLen = DESC_COMP_PREFIX.length();
        String prefix = deviceDesc.substring(0, prefixLen);

        if(!prefix.equals(DESC_COMP_PREFIX))
        {
            Debug.message(this, "setInputDevice",
                    "Invalid prefix in device descriptor: \"" + deviceDesc +
                    "\"");
            return;
        }

        int suffixLen = DESC_COMP_SUFFIX.length();
        // A one-character descriptor such as "[" passes the prefix test but fails here, because
        // its last character is the prefix.
        String suffix = deviceDesc.substring(deviceDesc.length() - suffixLen);

        if(!suffix.equals(DESC_COMP_SUFFIX))
        {
            Debug.message(this, "setInputDevice",
                    "Invalid suffix in input device descriptor: \"" +
                    deviceDesc + "\"");
            return;
        }

        // The first "]->[" splits device from source: "[Dev]->[Line]" gives Dev and Line, while
        // "[Dev]" gives Dev with the default source. A device name containing that text is split
        // at its first occurrence.
        int joinIdx = deviceDesc.indexOf(DESC_COMP_JOIN);
        String deviceName;
        String sourceName;

        if(joinIdx < 0)
        {
            // "[]" yields an empty device name, which connectInputDevice treats as the default.
            deviceName = deviceDesc.substring(prefixLen,
                    deviceDesc.length() - suffixLen);
            sourceName = DEFAULT;
        }
        else
        {
            int joinLen = DESC_COMP_JOIN.length();
            deviceName = deviceDesc.substring(prefixLen, joinIdx);
            sourceName = deviceDesc.substring(joinIdx + joinLen,
                        deviceDesc.length() - suffixLen);
        }

        connectInputDevice(deviceName, sourceName);
    }

    /**
     * Sets the mike boost value.
     *
     * @param  percent The mike boost value from 0-100%.
     */
    @Override
    public void setMikeBoost(int percent)
    {
        if((percent < 0) || (percent > 100))
            throw new IllegalArgumentException();
        else
        {
            // Converts percent to 0-10000: 37 gives 3700. Because percent * 10000 is a multiple of
            // 100, the +50 never changes the result. The value is kept so that connectInputDevice
            // and openMike reapply it whenever a recording mixer opens.
            mikeBoost = (percent * 10000 + 50) / 100;
            mixer.setControlValue(8, mikeBoost);
        }
    }

    /**
     * Sets the microphone gain value.
     *
     * @param  percent The microphone gain value from 0-100%.
     */
    @Override
    public void setMikeGain(int percent)
    {
        final int MAX_GAIN = 100;
        final int MIN_GAIN = 0;

        if((percent < MIN_GAIN) || (percent > MAX_GAIN))
            throw new IllegalArgumentException();

        // Outside simulation, the gain is written only while control 7 is nonzero. Otherwise a
        // valid call changes nothing.
        if(simulateMikeGainControl)
        {
            simulatedMikeGain = percent;
            // This is a log-linear mapping from percent to a factor between 0.05 at 0% and 20 at
            // 100%. 50% gives exp((ln 20 + ln 0.05) / 2) = exp(0) = 1.0, matching the initial
            // mikeScaleFactor, and 25% gives about 0.224.
            mikeScaleFactor = (float)Math.exp(percent *
                        (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR) /
                        (MAX_GAIN - MIN_GAIN) + LOG_MIN_SCALE_FACTOR); // log-linear scale
        }
        else if(mixer.getControlValue(7)
                != 0)
        {
            // Converts percent to the 0-10000 control scale: 50 gives 5000.
            int mikeGain = (percent * 10000 + 50) / 100;
            mixer.setControlValue(5, mikeGain);
        }
    }

    /**
     * Sets the component that owns the warning dialogs.
     *
     * @param  who The owner component.
     */
    @Override
    public void setOwner(Component who)
    {
        owner = who;
    }

    /**
     * Selects the specific audio output device corresponding to the given
     * descriptor.
     *
     * @param  deviceDesc The platform specific device descriptor string for the
     *     output device.
     */
    @Override
    public void setOutputDevice(String deviceDesc)
    {
        // Output descriptors carry only a device component, as in "[Dev]". Null or blank selects
        // the default.
        if((deviceDesc == null) || deviceDesc.trim().equals(DEFAULT))
        {
            connectOutputDevice(DEFAULT);
            return;
        }

        int prefixLen = DESC_COMP_PREFIX.length();
        String prefix = deviceDesc.substring(0, prefixLen);

        if(!prefix.equals(DESC_COMP_PREFIX))
        {
            Debug.message(this, "setOutputDevice",
                    "Invalid prefix in device descriptor: \"" + deviceDesc +
                    "\"");
            return;
        }

        int suffixLen = DESC_COMP_SUFFIX.length();
        String suffix = deviceDesc.substring(deviceDesc.length() - suffixLen);

        if(!suffix.equals(DESC_COMP_SUFFIX))
        {
            Debug.message(this, "setOutputDevice",
                    "Invalid suffix in output device descriptor: \"" +
                    deviceDesc + "\"");
            return;
        }

        String deviceName = deviceDesc.substring(prefixLen,
                deviceDesc.length() - suffixLen);
        connectOutputDevice(deviceName);
    }

    /**
     * Sets the speaker volume value.
     *
     * @param  percent The speaker volume value from 0-100%.
     */
    @Override
    public void setSpkrVolume(int percent)
    {
        final int MAX_VOL = 100;
        final int MIN_VOL = 0;

        if((percent < MIN_VOL) || (percent > MAX_VOL))
            throw new IllegalArgumentException();

        if(simulateSpkrVolControl)
        {
            simulatedSpkrVol = percent;
            // Uses the same log-linear mapping as setMikeGain: 0% gives 0.05, 50% gives 1.0 and
            // 100% gives 20.
            spkrScaleFactor = (float)Math.exp(percent *
                        (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR) /
                        (MAX_VOL - MIN_VOL) + LOG_MIN_SCALE_FACTOR); // log-linear scale
        }
        else
        {
            int masterVol = mixer.getControlValue(2);
            int waveVol = mixer.getControlValue(4);

            // A negative reading means the control is absent. The branches here mirror those in
            // getSpkrVolume, so a level that is set reads back through the same controls.
            if((masterVol < 0) && (waveVol < 0))
            {
                // The waveOut volume uses 0-65535, so 50% gives (3,276,750 + 50) / 100 = 32768.
                int newVol = (percent * 65535 + 50) / 100;
                JIWAudio.setWaveOutVolume(newVol);
            }
            else if(masterVol < 0)
            {
                int newVol = (percent * 10000 + 50) / 100;
                mixer.setControlValue(4, newVol);
            }
            else if(waveVol < 0)
            {
                int newVol = (percent * 10000 + 50) / 100;
                mixer.setControlValue(2, newVol);
            }
            else
            {
                int newVol = (percent * 10000 + 50) / 100;

                // A zero request lowers only the wave control and leaves master at its level. A
                // request above the current master raises master to the request and sets wave to
                // full, because wave at most 10000 cannot lift the product above master.
                if(newVol == 0)
                    mixer.setControlValue(4, 0);
                else if(newVol > masterVol)
                {
                    mixer.setControlValue(2, newVol);
                    mixer.setControlValue(4, 10000);
                }
                else
                {
                    // Scales the wave control so that master times wave gives the requested level,
                    // rounded to nearest. For example, master 8000 and 40% give newVol 4000 and
                    // wave (40,000,000 + 4000) / 8000 = 5000, which getSpkrVolume reads back as
                    // 40%. This branch runs only when newVol is positive and no larger than
                    // masterVol, so masterVol is at least 1 and the division is never by zero.
                    mixer.setControlValue(4,
                        (10000 * newVol + (masterVol / 2)) / masterVol);
                }
            }
        }
    }

    /**
     * Returns whether the audio device handles full duplex I/O.
     *
     * @return Whether the audio device handles full duplex I/O.
     */
    @Override
    public boolean supportsFullDuplex()
    {
        return true;
    }

    /**
     * Terminate audio support.
     */
    @Override
    public void terminate()
    {
        mixer.terminate();
    }

    /**
     * Write the given samples to the audio output device starting at the given
     * sample number.
     *
     * @param  samples    The buffer that contains the samples to write.
     * @param  samplesOff The index of the first sample in the buffer.
     * @param  samplesCnt The number of samples to write.
     */
    @Override
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    {
        // While volume is simulated, the caller's buffer is modified in place before it is
        // written.
        if(simulateSpkrVolControl)
        {
            for(int i = 0; i < samplesCnt; i++)
            {
                int sampIdx = samplesOff + i;
                // Uses the same truncate-and-clamp rule as readMike.
                int newSamp = (int)(spkrScaleFactor * samples[sampIdx]);

                if(newSamp < -32768)
                    newSamp = -32768;
                else if(newSamp > 32767)
                    newSamp = 32767;

                samples[sampIdx] = (short)newSamp;
            }
        }

        JIWAudio.writeWaveOut(samples, samplesOff, samplesCnt);
    }
}
