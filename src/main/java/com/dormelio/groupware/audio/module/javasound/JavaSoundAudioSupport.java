package com.dormelio.groupware.audio.module.javasound;

import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;
import com.dormelio.gui.swing.CTree;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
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
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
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
 * The JavaSound implementation of
 * {@link com.dormelio.groupware.audio.module.AudioSupport}.
 * 
 * <P>
 * On Solaris a much shorter microphone capture buffer
 * (SOLARIS_MIKE_BUFFER_SECS) is used than on other platforms
 * (MIKE_BUFFER_SECS).
 */
public class JavaSoundAudioSupport implements AudioSupport
{

	private static final String DEFAULT = "";
	private static final String DESC_COMP_PREFIX = "[";
	private static final String DESC_COMP_SUFFIX = "]";
	/**
	 * Scale factor for mapping percentages to gain (scale factor). This is
	 * useful for gain controls when a linear interpolation between the minimum
	 * and maximum values produces not useful results. In particular, gain
	 * values in decibels need to be mapped to values suitable for the sound
	 * system - the percentage, however, is linear.
	 */
	private static final float LOG_MAX_SCALE_FACTOR = (float) Math.log(20.0);
	/**
	 * Together with LOG_MAX_SCALE_FACTOR this gives a simulated scale factor of exp(p * (ln 20 -
	 * ln 0.05) / 100 + ln 0.05) for a percentage p. So 0 gives 0.05, 50 gives 1.0 (samples
	 * unchanged) and 100 gives 20.
	 */
	private static final float LOG_MIN_SCALE_FACTOR = (float) Math.log(0.05);
	/**
	 * Line buffer bytes are bufferSecs * rate * frame size. For example, 4 s at 8000 Hz, 16-bit
	 * mono (2-byte frames) is 64000 bytes, while the Solaris 0.10 s is 1600 bytes.
	 */
	private static final float MIKE_BUFFER_SECS = 4.0f;
	private static final float SOLARIS_MIKE_BUFFER_SECS = 0.10f;
	private static final float SPKR_BUFFER_SECS = 4.0f;
	/**
	 * false is little-endian, so little-endian is tried before big-endian for every rate and
	 * channel count.
	 */
	private static final boolean STD_AUDIO_BYTE_ORDER[] = { false, true };
	/**
	 * Mono is tried before stereo, so stereo is opened only when no mono format works.
	 */
	private static final int STD_AUDIO_CHNLS[] = { 1, 2 };
	/**
	 * Must stay in ascending order: openDataLine scans it upward for higher rates and downward for
	 * lower ones.
	 */
	private static final float STD_AUDIO_RATES[] = { 8000.0f, 11025.0f,
			16000.0f, 22050.0f, 32000.0f, 44100.0f, 48000.0f };
	private I18n i18n = new I18n(this);
	private String inputDeviceName = DEFAULT;
	private TargetDataLine mike = null;
	private Object mikeLock = new Object();
	private AudioFormat mikeFmt = null;
	private int mikeGain = 50;
	private String outputDeviceName = DEFAULT;
	private boolean simulateMikeGainControl = false;
	private boolean simulateSpkrVolControl = false;
	private float simulatedMikeGainScaleFactor = 1.0f;
	private float simulatedSpkrVolScaleFactor = 1.0f;
	private SourceDataLine spkr = null;
	private AudioFormat spkrFmt = null;
	private Object spkrLock = new Object();
	private int spkrVolume = 50;

	/**
	 * Close the microphone stream. This applies only to implementations
	 * supporting microphone operations. The implementation should ignore this
	 * request if it is not supported or if the microphone is not open.
	 */
	public void closeMike()
	{
		Debug.lockEnter(this, "closeMike", "mikeLock", mikeLock);
		synchronized (mikeLock)
		{
			if (mike != null)
			{
				// Stopping before flushing keeps new data from being captured while buffered data
				// is discarded.
				mike.stop();
				mike.flush();
				mike.close();
				mike = null;
			}
		}
		Debug.lockLeave(this, "closeMike", "mikeLock", mikeLock);
	}

	/**
	 * Close the speaker stream. This applies only to implementations supporting
	 * speaker operations. The implementation should ignore this request if it
	 * is not supported or if the speaker is not open.
	 */
	public void closeSpkr()
	{
		Debug.lockEnter(this, "closeSpkr", "spkrLock", spkrLock);
		synchronized (spkrLock)
		{
			if (spkr != null)
			{
				// drain() blocks until queued audio has played, so it must come before stop(), or
				// the tail of the output is cut off.
				spkr.drain();
				spkr.stop();
				spkr.close();
				spkr = null;
				spkrFmt = null;
			}
		}
		Debug.lockLeave(this, "closeSpkr", "spkrLock", spkrLock);
	}

	private JPanel createTextPanel(StringsProperties textI18nTag)
	{
		MultilineLabel label = new MultilineLabel(i18n.getString(textI18nTag));
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		innerPanel.add(label);
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
		// Glue above and below keeps the text vertically centered in the space it gets.
		outerPanel.add(Box.createGlue());
		outerPanel.add(innerPanel);
		outerPanel.add(Box.createGlue());
		return outerPanel;
	}

	/**
	 * Empty the microphone buffer of queued up data. If the microphone is not
	 * open, flush() is a non-operation.
	 */
	public void flushMike()
	{
		Debug.lockEnter(this, "flushMike", "mikeLock", mikeLock);
		synchronized (mikeLock)
		{
			if (mike != null)
			{
				mike.flush();
			}
		}
		Debug.lockLeave(this, "flushMike", "mikeLock", mikeLock);
	}

	/**
	 * Empty the speaker buffer of queued up data. If the speaker is not open,
	 * flush() is a non-operation.
	 */
	public void flushSpkr()
	{
		Debug.lockEnter(this, "flushSpkr", "spkrLock", spkrLock);
		synchronized (spkrLock)
		{
			if (spkr != null)
			{
				spkr.flush();
			}
		}
		Debug.lockLeave(this, "flushSpkr", "spkrLock", spkrLock);
	}

	private JComponent getDeviceSelectionPanel(final JButton okBtn,
		final char deviceType)
	{
		// 'I' builds the input (capture) list and 'O' the output (playback) list.
		if (deviceType != 'I' && deviceType != 'O')
		{
			throw new IllegalArgumentException("deviceType invalid: "
				+ deviceType);
		}

		// The root is hidden. Each device becomes a direct child of it and is always a leaf.
		final DefaultMutableTreeNode treeData = new DefaultMutableTreeNode(
			deviceType == 'I' ? "Audio Input Devices"
				: "Audio Output Devices");
		TreePath currentPath = populateDeviceDataTree(treeData, deviceType);
		final DefaultTreeModel treeModel = new DefaultTreeModel(treeData);
		final CTree treeViewer = new CTree(treeModel);
		treeViewer.setRootVisible(false);
		treeViewer.setVisibleRowCount(15);
		treeViewer.setShowsRootHandles(true);
		treeViewer.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeViewer.setExpandsSelectedPaths(true);
		treeViewer.expandAll();
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		treeViewer.setCellRenderer(renderer);
		if (currentPath != null)
		{
			treeViewer.getSelectionModel().setSelectionPath(currentPath);
			okBtn.setEnabled(true);
		}
		else
		{
			okBtn.setEnabled(false);
		}
		treeViewer.addMouseListener(new MouseAdapter()
		{

			public void mousePressed(MouseEvent me)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeViewer
					.getLastSelectedPathComponent();
				if (node == null)
					return;
				// A double-click on a device both selects it and confirms, as if OK had been
				// pressed.
				if ((me.getClickCount() == 2) && node.isLeaf())
				{
					okBtn.setEnabled(true);
					okBtn.doClick();
				}
			}
		});
		treeViewer.addTreeSelectionListener(new TreeSelectionListener()
		{

			public void valueChanged(TreeSelectionEvent e)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeViewer
					.getLastSelectedPathComponent();
				if (node == null)
					return;
				// OK is enabled only for device nodes (leaves).
				okBtn.setEnabled(node.isLeaf());
			}
		});

		JScrollPane scrollPane = new JScrollPane(treeViewer,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		JButton refreshBtn = new JButton(
			i18n.getString(StringsProperties.JSA_REFRESH_BTN_NAME));
		refreshBtn.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent ae)
			{
				TreePath currentPath = populateDeviceDataTree(treeData,
					deviceType);
				// The model must be told the children were replaced, or the tree keeps showing the
				// old rows.
				treeModel.nodeStructureChanged(treeData);
				treeViewer.expandAll();
				if (currentPath != null)
				{
					treeViewer.getSelectionModel().setSelectionPath(
						currentPath);
					okBtn.setEnabled(true);
				}
				else
				{
					okBtn.setEnabled(false);
				}
				treeViewer.requestFocus();
			}
		});
		JPanel refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
			12, 12));
		refreshPanel.add(refreshBtn);

		final JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BorderLayout());
		selectionPanel.add(
			createTextPanel((deviceType == 'I'
				? StringsProperties.JSA_INPUT_SELECTION_TEXT
				: StringsProperties.JSA_OUTPUT_SELECTION_TEXT)),
			BorderLayout.NORTH);
		selectionPanel.add(refreshPanel, BorderLayout.CENTER);
		selectionPanel.add(scrollPane, BorderLayout.SOUTH);
		// Focus given to the panel is passed to the tree so that keyboard navigation works at
		// once.
		selectionPanel.addFocusListener(new FocusAdapter()
		{

			public void focusGained(FocusEvent e)
			{
				treeViewer.requestFocus();
			}
		});

		final ActionListener okBtnListener = new ActionListener()
		{

			public void actionPerformed(ActionEvent ae)
			{
				TreePath selectionPath = treeViewer.getSelectionPath();
				if (selectionPath == null)
					return;
				// Path index 0 is the hidden root and index 1 is the device node. A path with only
				// the root yields DEFAULT.
				int componentCnt = selectionPath.getPathCount();
				DefaultMutableTreeNode component1 = (componentCnt <= 1)
					? null
					: (DefaultMutableTreeNode) selectionPath.getPathComponent(1);
				@SuppressWarnings("unused")
				DefaultMutableTreeNode component2 = (componentCnt <= 2)
					? null
					: (DefaultMutableTreeNode) selectionPath.getPathComponent(2);
				String deviceDisplayName = (component1 == null) ? DEFAULT
					: component1.toString();
				if (deviceType == 'I')
				{
					inputDeviceName = deviceDisplayName;
				}
				else
				{
					outputDeviceName = deviceDisplayName;
				}
			}
		};
		// Only listen to the OK button while this panel is showing.
		selectionPanel.addHierarchyListener(new HierarchyListener()
		{

			public void hierarchyChanged(HierarchyEvent he)
			{
				long flags = he.getChangeFlags();
				if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					if (selectionPanel.isShowing())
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
	 * Return the name of the input device, if supported. The implementation
	 * should return <code>null</code> if device selection is not supported.
	 * 
	 * <P>
	 * Since the returned format is determined by the implementation, the format
	 * should be applied to a subsequent invocation of
	 * {@link #setInputDevice(String)}. For example, supporter "A", may return
	 * "[Device1]" while supporter "B" may just return "Device1".
	 * 
	 * @return descriptor for input device; null if not supported
	 */
	public String getInputDevice()
	{
		String deviceDesc;
		if (inputDeviceName != null && !inputDeviceName.equals(DEFAULT))
		{
			deviceDesc = DESC_COMP_PREFIX + inputDeviceName + DESC_COMP_SUFFIX;
		}
		else
		{
			deviceDesc = null;
		}

		return deviceDesc;
	}

	/**
	 * Return a component for selecting the input device. If the implementation
	 * does not support input device selection, <code>null</code> should be
	 * returned.
	 * 
	 * <P>
	 * In order to support this call, either
	 * {@link #isInputDeviceSelectionSupported()} must return
	 * <code>true</code> or some means of determining if the device is supported
	 * must be available. If the selected device is valid, the given
	 * <code>okBtn</code> should be enabled. The parent/owner of the calling
	 * component will apply the device when the given <code>okBtn</code> is
	 * activated.
	 * 
	 * @param okBtn
	 *            button to enable when the component state is such that an
	 *            input device can be selected
	 * @return component for selecting an input device
	 */
	public DeviceSelectionPanel getInputDeviceSelectionPanel(JButton okBtn,
		ActionListener okBtnActionListener)
	{
		return new DeviceSelectionPanel(okBtn, okBtnActionListener)
		{
			public void setup(JButton btnOk, ActionListener btnOkActionListener)
			{
				selectionPanel = getDeviceSelectionPanel(btnOk, 'I');
				btnOk.addActionListener(btnOkActionListener);
			}

			/**
			 * The panel's OK button has already stored the device chosen; the microphone opens
			 * on it next time.
			 */
			public void apply()
			{
			}
		};
	}

	/**
	 * Return the display names of the mixers that have capture lines; they are also the names
	 * the input device is set with.
	 */
	public String[] getInputDeviceList()
	{
		return getDeviceList('I');
	}

	public String getInputDeviceDisplayName(String deviceName)
	{
		return deviceName;
	}

	/**
	 * Return the number of samples captured and not yet read.
	 */
	public int getLatentInputSamplesCount()
	{
		synchronized (mikeLock)
		{
			return (mike == null) ? 0 : mike.available() / mikeFmt.getFrameSize();
		}
	}

	private String[] getDeviceList(char deviceType)
	{
		DefaultMutableTreeNode devices = new DefaultMutableTreeNode();
		populateDeviceDataTree(devices, deviceType);
		String[] names = new String[devices.getChildCount()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = devices.getChildAt(i).toString();
		}
		return names;
	}

	/**
	 * Return the boost level for the microphone. The value returned should be
	 * in the range [0,100] where zero is un-boosted (i.e., 0 dB) and 100 is
	 * full boost (e.g., 20dB). If mike boost is not supported, -1 must be
	 * returned.
	 * 
	 * @return boost level (percentage from un-boosted to full boost); -1 if not
	 *         supported
	 */
	public int getMikeBoost()
	{
		return -1;
	}

	/**
	 * Return the microphone gain. <em>This may be a simulated mike gain in some implementations.</em>
	 * The value returned should be in the range [0,100].
	 * 
	 * @return microphone gain
	 */
	public int getMikeGain()
	{
		if (mike != null)
		{
			try
			{
				// Maps the control's current value linearly onto [0,100], rounded by +0.5. For
				// example, min -80 dB, max 6 dB and value -37 dB gives 100 * 43 / 86 = 50. The
				// scale factor is recomputed from that percentage so a simulated gain matches the
				// reported one. Any failure, such as no MASTER_GAIN control, leaves the last
				// stored percentage unchanged.
				FloatControl ctrl = (FloatControl) mike
					.getControl(FloatControl.Type.MASTER_GAIN);
				mikeGain = (int) (100.0f * (ctrl.getValue() - ctrl.getMinimum()) / (ctrl
					.getMaximum() - ctrl.getMinimum()) + 0.5);
				simulatedMikeGainScaleFactor = (float) Math.exp(mikeGain
					* (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR) / 100.0f
					+ LOG_MIN_SCALE_FACTOR);
			}
			catch (Throwable t)
			{
			}
		}

		return mikeGain;
	}

	private String getMixerDisplayName(Mixer.Info mixerInfo)
	{
		String mixerName = mixerInfo.getName();
		String mixerDesc = mixerInfo.getDescription();
		// The display name is "name (description)", or whichever of the two is non-null. It must
		// match what populateDeviceDataTree shows, since selections are matched by this string.
		String mixerDisplayName = (mixerDesc == null) ? mixerName
			: ((mixerName == null) ? mixerDesc : mixerName + " ("
				+ mixerDesc + ")");
		return mixerDisplayName;
	}

	private Mixer.Info getMixerInfo(String displayName, char lineType)
	{
		if (lineType != 'S' && lineType != 'T')
		{
			throw new IllegalArgumentException("Invalid lineType: " + lineType);
		}
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		for (int i = 0; i < mixerInfos.length; i++)
		{
			// Mixers with neither name nor description are skipped, as they have no display name.
			// DEFAULT matches any mixer, so the first one qualifies. 'S' asks for source
			// (playback) lines and 'T' for target (capture) lines.
			if ((mixerInfos[i].getName() == null && mixerInfos[i]
				.getDescription() == null)
				|| !(displayName.equals(DEFAULT) || displayName
					.equals(getMixerDisplayName(mixerInfos[i]))))
				continue;
			Mixer mixer = AudioSystem.getMixer(mixerInfos[i]);
			Line.Info[] lineInfos = (lineType == 'S')
				? mixer.getSourceLineInfo()
				: mixer.getTargetLineInfo();
			for (int j = 0; j < lineInfos.length; j++)
			{
				// A mixer qualifies once it offers at least one DataLine of the requested kind.
				if (lineInfos[j] instanceof DataLine.Info)
				{
					return mixerInfos[i];
				}
			}
		}
		return null;
	}

	/**
	 * Return the name of the output device, if supported. The implementation
	 * should return <code>null</code> if device selection is not supported.
	 * 
	 * <P>
	 * Since the returned format is determined by the implementation, the format
	 * should be applied to a subsequent invocation of
	 * {@link #setOutputDevice(String)}. For example, supporter "A", may return
	 * "[Device1]" while supporter "B" may just return "Device1".
	 * 
	 * @return descriptor for output device; null if not supported
	 */
	public String getOutputDevice()
	{
		String deviceDesc;
		if (outputDeviceName != null && !outputDeviceName.trim().equals(DEFAULT))
		{
			deviceDesc = DESC_COMP_PREFIX + outputDeviceName
				+ DESC_COMP_SUFFIX;
		}
		else
		{
			deviceDesc = null;
		}

		return deviceDesc;
	}

	/**
	 * Return a component for selecting the output device. If the
	 * implementation does not support output device selection, <code>null</code>
	 * should be returned.
	 * 
	 * <P>
	 * In order to support this call, either
	 * {@link #isOutputDeviceSelectionSupported()} must return <code>true</code>
	 * or some means of determining if the device is supported must be
	 * available. If the selected device is valid, the given <code>okBtn</code>
	 * should be enabled. The parent/owner of the calling component will apply
	 * the device when the given <code>okBtn</code> is activated.
	 * 
	 * @param okBtn
	 *            button to enable when the component state is such that an
	 *            output device can be selected
	 * @return component for selecting an output device
	 */
	public DeviceSelectionPanel getOutputDeviceSelectionPanel(JButton okBtn,
		ActionListener okBtnActionListener)
	{
		return new DeviceSelectionPanel(okBtn, okBtnActionListener)
		{
			public void setup(JButton btnOk, ActionListener btnOkActionListener)
			{
				selectionPanel = getDeviceSelectionPanel(btnOk, 'O');
				btnOk.addActionListener(btnOkActionListener);
			}

			/**
			 * The panel's OK button has already stored the device chosen; the speaker opens on
			 * it next time.
			 */
			public void apply()
			{
			}
		};
	}

	/**
	 * Return the display names of the mixers that have playback lines; they are also the names
	 * the output device is set with.
	 */
	public String[] getOutputDeviceList()
	{
		return getDeviceList('O');
	}

	public String getOutputDeviceDisplayName(String deviceName)
	{
		return deviceName;
	}

	/**
	 * Return the number of samples written and not yet played.
	 */
	public int getLatentOutputSamplesCount()
	{
		synchronized (spkrLock)
		{
			return (spkr == null) ? 0
				: (spkr.getBufferSize() - spkr.available()) / spkrFmt.getFrameSize();
		}
	}

	/**
	 * Return the speaker volume. <em>This may be a simulated value in some implementations</em>. The value returned should be
	 * in the range [0,100].
	 * 
	 * @return speaker volume
	 */
	public int getSpkrVolume()
	{
		if (spkr != null)
		{
			try
			{
				FloatControl ctrl = (FloatControl) spkr
					.getControl(FloatControl.Type.MASTER_GAIN);
				spkrVolume = (int) (100.0f * (ctrl.getValue() - ctrl.getMinimum()) / (ctrl
					.getMaximum() - ctrl.getMinimum()) + 0.5);
				simulatedSpkrVolScaleFactor = (float) Math.exp(spkrVolume
					* (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR) / 100.0f
					+ LOG_MIN_SCALE_FACTOR);
			}
			catch (Throwable t)
			{
			}
		}

		return spkrVolume;
	}

	/**
	 * Initialize this supporter. This method must be called first. It allows
	 * the implementation to perform most resource intensive/critical work after
	 * the application UI has been presented.
	 */
	public void initialize()
	{
		// No initialization required for this implementation.
	}

	/**
	 * Indicate whether the implementation supports input device selection. If
	 * device selection is supported, {@link #getInputDevice()} will return the
	 * current device (or null if none selected) and
	 * {@link #getInputDeviceSelectionPanel(JButton)} will return a selection
	 * component.
	 * 
	 * @return true if implementation supports input device selection
	 */
	public boolean isInputDeviceSelectionSupported()
	{
		return true;
	}

	/**
	 * Indicate whether the implementation supports output device selection. If
	 * device selection is supported, {@link #getOutputDevice()} will return the
	 * current device (or null if none selected) and
	 * {@link #getOutputDeviceSelectionPanel(JButton)} will return a selection
	 * component.
	 * 
	 * @return true if implementation supports output device selection
	 */
	public boolean isOutputDeviceSelectionSupported()
	{
		return true;
	}

	private DataLine openDataLine(char lineType, Mixer.Info mixerInfo,
		int desiredRate, float bufferSecs)
	{
		final int BitsPerSamp = 16;
		final boolean SampsSigned = true;

		if (lineType != 'S' && lineType != 'T')
		{
			throw new IllegalArgumentException("Invalid lineType: " + lineType);
		}
		if (mixerInfo == null)
		{
			throw new IllegalArgumentException("null mixerInfo");
		}

		// Try the desired rate first, then higher standard rates in ascending
		// order, then lower standard rates in descending order.
		for (int c = 0; c < STD_AUDIO_CHNLS.length; c++)
		{
			for (int b = 0; b < STD_AUDIO_BYTE_ORDER.length; b++)
			{
				AudioFormat fmt = new AudioFormat(desiredRate, BitsPerSamp,
					STD_AUDIO_CHNLS[c], SampsSigned, STD_AUDIO_BYTE_ORDER[b]);
				int bufferSize = (int) (bufferSecs * desiredRate
					* fmt.getFrameSize() + 0.5f);
				try
				{
					if (lineType == 'S')
					{
						SourceDataLine sourceDataLine = AudioSystem
							.getSourceDataLine(fmt, mixerInfo);
						sourceDataLine.open(fmt, bufferSize);
						return sourceDataLine;
					}
					TargetDataLine targetDataLine = AudioSystem
						.getTargetDataLine(fmt, mixerInfo);
					targetDataLine.open(fmt, bufferSize);
					return targetDataLine;
				}
				catch (Throwable t)
				{
				}
			}
		}
		for (int r = 0; r < STD_AUDIO_RATES.length; r++)
		{
			// Rates equal to the desired one were already tried in the first pass.
			if (STD_AUDIO_RATES[r] <= desiredRate)
			{
				continue;
			}
			for (int c = 0; c < STD_AUDIO_CHNLS.length; c++)
			{
				for (int b = 0; b < STD_AUDIO_BYTE_ORDER.length; b++)
				{
					AudioFormat fmt = new AudioFormat(STD_AUDIO_RATES[r],
						BitsPerSamp, STD_AUDIO_CHNLS[c], SampsSigned,
						STD_AUDIO_BYTE_ORDER[b]);
					int bufferSize = (int) (bufferSecs * desiredRate
						* fmt.getFrameSize() + 0.5f);
					try
					{
						if (lineType == 'S')
						{
							SourceDataLine sourceDataLine = AudioSystem
								.getSourceDataLine(fmt, mixerInfo);
							sourceDataLine.open(fmt, bufferSize);
							return sourceDataLine;
						}
						TargetDataLine targetDataLine = AudioSystem
							.getTargetDataLine(fmt, mixerInfo);
						targetDataLine.open(fmt, bufferSize);
						return targetDataLine;
					}
					catch (Throwable t)
					{
					}
				}
			}
		}
		for (int r = STD_AUDIO_RATES.length - 1; r >= 0; r--)
		{
			if (STD_AUDIO_RATES[r] >= desiredRate)
			{
				continue;
			}
			for (int c = 0; c < STD_AUDIO_CHNLS.length; c++)
			{
				for (int b = 0; b < STD_AUDIO_BYTE_ORDER.length; b++)
				{
					AudioFormat fmt = new AudioFormat(STD_AUDIO_RATES[r],
						BitsPerSamp, STD_AUDIO_CHNLS[c], SampsSigned,
						STD_AUDIO_BYTE_ORDER[b]);
					int bufferSize = (int) (bufferSecs * desiredRate
						* fmt.getFrameSize() + 0.5f);
					try
					{
						if (lineType == 'S')
						{
							SourceDataLine sourceDataLine = AudioSystem
								.getSourceDataLine(fmt, mixerInfo);
							sourceDataLine.open(fmt, bufferSize);
							return sourceDataLine;
						}
						TargetDataLine targetDataLine = AudioSystem
							.getTargetDataLine(fmt, mixerInfo);
						targetDataLine.open(fmt, bufferSize);
						return targetDataLine;
					}
					catch (Throwable t)
					{
					}
				}
			}
		}

		// openMike and openSpkr turn this into a localized RuntimeException.
		throw new IllegalArgumentException("Cannot find suitable data line");
	}

	/**
	 * Open the microphone. This applies only to implementations supporting
	 * microphone operations. The implementation should ignore this request if
	 * it is not supported. If the microphone is open already, then the actual
	 * rate should be returned.
	 * 
	 * @param desiredRate
	 *            audio sample rate for microphone data
	 * 
	 * @return actual audio sample rate for microphone data
	 */
	public int openMike(int desiredRate)
	{
		Debug.lockEnter(this, "openMike", "mikeLock", mikeLock);
		synchronized (mikeLock)
		{
			float bufferSecs;
			// 211 identifies Solaris
			if (Platform.getOS() == 211)
			{
				bufferSecs = SOLARIS_MIKE_BUFFER_SECS;
			}
			else
			{
				bufferSecs = MIKE_BUFFER_SECS;
			}
			Mixer.Info mixerInfo = null;
			// A named device is looked up first. If no mixer with that display name offers a
			// capture line, the first mixer that does is used instead.
			if (!inputDeviceName.equals(DEFAULT))
			{
				mixerInfo = getMixerInfo(inputDeviceName, 'T');
			}
			if (mixerInfo == null)
			{
				mixerInfo = getMixerInfo("", 'T');
			}
			if (mixerInfo == null)
			{
				throw new RuntimeException("Cannot find a suitable mixer");
			}
			closeMike();
			try
			{
				mike = (TargetDataLine) openDataLine('T', mixerInfo,
					desiredRate, bufferSecs);
				// The line must be started and assigned before setMikeGain, which needs a non-null
				// mike to reach the MASTER_GAIN control and to decide whether gain is simulated.
				mike.start();
				setMikeGain(mikeGain);
			}
			catch (Throwable t)
			{
				throw new RuntimeException(i18n.getString(
					StringsProperties.JSA_CANT_OPEN_MIC,
					new Object[] { t.toString() }));
			}
			// The opened format may differ from the request in rate, channels and byte order.
			// Callers must use the returned rate, and readMike relies on mikeFmt matching the
			// line.
			mikeFmt = mike.getFormat();
			desiredRate = (int) mikeFmt.getSampleRate();
			// Records the mixer actually in use, including after a fallback, so getInputDevice and
			// the selection tree reflect it.
			inputDeviceName = getMixerDisplayName(mixerInfo);
		}
		Debug.lockLeave(this, "openMike", "mikeLock", mikeLock);
		return desiredRate;
	}

	/**
	 * Open the speaker. This applies only to implementations supporting speaker
	 * operations. The implementation should ignore this request if it is not
	 * supported. If the speaker is open already, then the actual rate should be
	 * returned.
	 * 
	 * @param desiredRate
	 *            audio sample rate for speaker data
	 * 
	 * @return actual audio sample rate for speaker data
	 */
	public int openSpkr(int desiredRate)
	{
		Debug.lockEnter(this, "openSpkr", "spkrLock", spkrLock);
		synchronized (spkrLock)
		{
			Mixer.Info mixerInfo = null;
			if (!outputDeviceName.equals(DEFAULT))
			{
				// As for the mike: the named mixer first, then the first mixer with a playback
				// data line.
				mixerInfo = getMixerInfo(outputDeviceName, 'S');
			}
			if (mixerInfo == null)
			{
				mixerInfo = getMixerInfo("", 'S');
			}
			if (mixerInfo == null)
			{
				throw new RuntimeException("Cannot find a suitable mixer");
			}
			closeSpkr();
			try
			{
				spkr = (SourceDataLine) openDataLine('S', mixerInfo,
					desiredRate, SPKR_BUFFER_SECS);
				spkr.start();
				// Reapplies the stored volume to the new line and decides whether writeSpkr scales
				// samples in software.
				setSpkrVolume(spkrVolume);
			}
			catch (Throwable t)
			{
				throw new RuntimeException(i18n.getString(
					StringsProperties.JSA_CANT_OPEN_SPKR,
					new Object[] { t.toString() }));
			}
			spkrFmt = spkr.getFormat();
			desiredRate = (int) spkrFmt.getSampleRate();
			// Stores the mixer actually opened, so getOutputDevice reports it even after a
			// fallback.
			outputDeviceName = getMixerDisplayName(mixerInfo);
		}
		Debug.lockLeave(this, "openSpkr", "spkrLock", spkrLock);

		return desiredRate;
	}

	private TreePath populateDeviceDataTree(DefaultMutableTreeNode treeData,
		char deviceType)
	{
		TreePath currentPath = null;
		if (deviceType != 'I' && deviceType != 'O')
		{
			throw new IllegalArgumentException("deviceType invalid: "
				+ deviceType);
		}

		// Cleared first so that a refresh rebuilds the list instead of appending duplicates.
		treeData.removeAllChildren();
		ArrayList<Mixer.Info> suitableMixerInfos = new ArrayList<Mixer.Info>();
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		for (int i = 0; i < mixerInfos.length; i++)
		{
			if (mixerInfos[i].getName() == null
				&& mixerInfos[i].getDescription() == null)
			{
				continue;
			}
			Mixer mixer = AudioSystem.getMixer(mixerInfos[i]);
			Line.Info[] lineInfos;
			if (deviceType == 'I')
			{
				lineInfos = mixer.getTargetLineInfo();
			}
			else
			{
				lineInfos = mixer.getSourceLineInfo();
			}
			for (int j = 0; j < lineInfos.length; j++)
			{
				if (lineInfos[j] instanceof DataLine.Info)
				{
					suitableMixerInfos.add(mixerInfos[i]);
					// break keeps each mixer in the list once, however many data lines it has.
					break;
				}
			}
		}
		for (int i = 0; i < suitableMixerInfos.size(); i++)
		{
			Mixer.Info mixerInfo = suitableMixerInfos.get(i);
			String mixerDisplayName = getMixerDisplayName(mixerInfo);
			DefaultMutableTreeNode deviceNode = new DefaultMutableTreeNode(
				mixerDisplayName);
			treeData.add(deviceNode);
			boolean isCurrentDevice;
			if (deviceType == 'I')
			{
				isCurrentDevice = (inputDeviceName != null && inputDeviceName
					.equals(mixerDisplayName));
			}
			else
			{
				isCurrentDevice = (outputDeviceName != null && outputDeviceName
					.equals(mixerDisplayName));
			}
			// If two mixers share a display name, the last one is the one preselected.
			if (isCurrentDevice)
			{
				currentPath = new TreePath(deviceNode.getPath());
			}
		}
		return currentPath;
	}

	/**
	 * Read data from the microphone. The implementation should ignore this
	 * request if it does not support microphone operations or if the microphone
	 * is closed.
	 * 
	 * @param samples
	 *            array for receiving microphone data
	 * @param offset
	 *            offset to first sample in array
	 * @param length
	 *            length to read (in samples)
	 */
	public void readMike(short[] samples, int offset, int length)
	{
		Debug.lockEnter(this, "readMike", "mikeLock", mikeLock);
		synchronized (mikeLock)
		{
			// When the mike is closed the call returns before validating its arguments.
			if (mike == null)
			{
				return;
			}

			// NOTE: Buffer size will always be a multiple of the frame size.
			if (samples == null || offset < 0 || (offset + length) > samples.length)
			{
				throw new IllegalArgumentException();
			}
			// One frame is read per requested sample: 2 bytes for mono, 4 for stereo.
			byte[] buffer = new byte[length * mikeFmt.getFrameSize()];
			try
			{
				int readCnt = 0;
				// Reads only what is already available and never waits for more. If fewer bytes
				// arrive, the rest of the buffer stays zero and the trailing samples come out as
				// 0.
				while (readCnt < buffer.length && mike.available() > 0)
				{
					readCnt += mike.read(buffer, readCnt, buffer.length
						- readCnt);
				}
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.getMessage());
			}
			int channelCnt = mikeFmt.getChannels();
			int i = 0;
			boolean isBigEndian = mikeFmt.isBigEndian();
			for (int o = offset; o < (offset + length); o++)
			{
				float value = 0;
				for (int c = 0; c < channelCnt; c++)
				{
					if (isBigEndian)
					{
						// Builds a signed 16-bit value: the low byte is masked to 0..255 and the
						// high byte keeps its sign through the shift. For example, bytes 0xFF 0x80
						// (big-endian) give 0x80FF = -32513.
						value += (((buffer[i + 1] & 0xff) | (buffer[i] << 8)));
						i += 2;
					}
					else
					{
						value += (((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
						i += 2;
					}
				}
				// Stereo frames are averaged down to one sample.
				if (channelCnt > 1)
				{
					value /= channelCnt;
				}
				if (simulateMikeGainControl)
				{
					value *= simulatedMikeGainScaleFactor;
				}
				// Clamped because a simulated factor of up to 20 can push a sample far past 16
				// bits, e.g. 20000 * 20.
				if (value < Short.MIN_VALUE)
				{
					samples[o] = Short.MIN_VALUE;
				}
				else if (value > Short.MAX_VALUE)
				{
					samples[o] = Short.MAX_VALUE;
				}
				else
				{
					samples[o] = (short) value;
				}
			}
		}
		Debug.lockLeave(this, "readMike", "mikeLock", mikeLock);
	}

	/**
	 * Set the name of the input device.
	 * 
	 * <P>
	 * For this implementation, <code>deviceDesc</code> may be one of:
	 * <ul>
	 * <li><code>null</code>
	 * <li>a <code>String</code> whose trimmed value is the empty string
	 * <li>a <code>String</code> with the format &quot;[&lt;deviceName&gt;]&quot;
	 * </ul>
	 * Otherwise, the request is ignored.
	 * 
	 * <P>
	 * The format for specifying the mixer name uses the same delimiters as
	 * those used by {@link #getInputDevice()}. In particular, "[MIXERNAME]"
	 * will select the mixer device whose display name (its name, its
	 * description, or "name (description)") is <code>MIXERNAME</code>.
	 * 
	 * @param deviceDesc
	 *            new device descriptor
	 */
	public void setInputDevice(String deviceDesc)
	{
		if (deviceDesc == null || deviceDesc.trim().equals(DEFAULT))
		{
			inputDeviceName = DEFAULT;
		}
		else
		{
			// Strips one leading "[" and one trailing "]": "[Mic]" becomes "Mic" and "[]" becomes
			// DEFAULT. Anything not wrapped this way is logged and ignored, keeping the previous
			// name. Whitespace is only checked for the empty case, so " [Mic]" is rejected.
			int prefixLen = DESC_COMP_PREFIX.length();
			String prefix = deviceDesc.substring(0, prefixLen);
			if (!prefix.equals(DESC_COMP_PREFIX))
			{
				Debug.message(this, "setInputDevice",
					"Invalid prefix in device descriptor: \"" + deviceDesc
						+ "\"");
				return;
			}
			int suffixLen = DESC_COMP_SUFFIX.length();
			String suffix = deviceDesc.substring(deviceDesc.length()
				- suffixLen);
			if (!suffix.equals(DESC_COMP_SUFFIX))
			{
				Debug.message(this, "setInputDevice",
					"Invalid suffix in input device descriptor: \""
						+ deviceDesc + "\"");
				return;
			}
			inputDeviceName = deviceDesc.substring(prefixLen, deviceDesc
				.length()
				- suffixLen);
		}
	}

	/**
	 * Set the boost for the microphone. The value should be in the range
	 * [0,100] where zero is un-boosted (i.e., 0 dB) and 100 is full boost
	 * (e.g., 20dB). If mike boost is not supported, then the request is
	 * ignored.
	 * 
	 * @param percent
	 *            microphone boost setting (percent of full supported boost)
	 */
	public void setMikeBoost(int percent)
	{
		// Only the range is checked; boost is not supported here, matching getMikeBoost returning
		// -1.
		if (percent < 0 || percent > 100)
			throw new IllegalArgumentException();
		return;
	}

	/**
	 * Set the microphone gain. This may be a simulated mike gain in some implementations. The value should be in the range
	 * [0,100].
	 * 
	 * Some implementations may not provide real gain control. In this case, it
	 * should be simulated. Basically, multiply the appropriate scale factor to
	 * the value.
	 * 
	 * @param percent
	 *            microphone gain (percentage of max gain)
	 */
	public void setMikeGain(int percent)
	{
		// The percentage and scale factor are stored even while the mike is closed, and openMike
		// applies them later. With the mike closed, the simulation flag keeps its previous value.
		if (percent >= 0 && percent <= 100)
		{
			mikeGain = percent;
			simulatedMikeGainScaleFactor = (float) Math
				.exp(percent * (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR)
					/ 100.0f + LOG_MIN_SCALE_FACTOR);
			if (mike != null)
			{
				try
				{
					FloatControl ctrl = (FloatControl) mike
						.getControl(FloatControl.Type.MASTER_GAIN);
					// Linear mapping onto the control's range: with min -80 dB and max 6 dB, 50
					// sets -37 dB. If the control is missing or rejects the value, readMike
					// multiplies samples by the scale factor instead.
					ctrl.setValue(percent
						* (ctrl.getMaximum() - ctrl.getMinimum()) / 100.0f
						+ ctrl.getMinimum());
					simulateMikeGainControl = false;
				}
				catch (Throwable t)
				{
					// Can't control mike gain directly.
					simulateMikeGainControl = true;
				}
			}
			return;
		}
		throw new IllegalArgumentException("percent invalid: " + percent);
	}

	/**
	 * Set the name of the output device.
	 * 
	 * <P>
	 * For this implementation, <code>deviceDesc</code> may be one of:
	 * <ul>
	 * <li><code>null</code>
	 * <li>a <code>String</code> whose trimmed value is the empty string
	 * <li>a <code>String</code> with the format &quot;[&lt;deviceName&gt;]&quot;
	 * </ul>
	 * Otherwise, the request is ignored.
	 * 
	 * <P>
	 * The format for specifying the mixer name uses the same delimiters as
	 * those used by {@link #getOutputDevice()}. In particular, "[MIXERNAME]"
	 * will select the mixer device whose display name (its name, its
	 * description, or "name (description)") is <code>MIXERNAME</code>.
	 * 
	 * @param deviceDesc
	 *            device name
	 */
	public void setOutputDevice(String deviceDesc)
	{
		if (deviceDesc == null || deviceDesc.trim().equals(DEFAULT))
		{
			outputDeviceName = DEFAULT;
		}
		else
		{
			// Same parsing as setInputDevice: "[Speakers]" becomes "Speakers"; anything else is
			// logged and leaves the name unchanged.
			int prefixLen = DESC_COMP_PREFIX.length();
			String prefix = deviceDesc.substring(0, prefixLen);
			if (!prefix.equals(DESC_COMP_PREFIX))
			{
				Debug.message(this, "setOutputDevice",
					"Invalid prefix in device descriptor: \"" + deviceDesc
						+ "\"");
				return;
			}
			int suffixLen = DESC_COMP_SUFFIX.length();
			String suffix = deviceDesc.substring(deviceDesc.length()
				- suffixLen);
			if (!suffix.equals(DESC_COMP_SUFFIX))
			{
				Debug.message(this, "setOutputDevice",
					"Invalid suffix in output device descriptor: \""
						+ deviceDesc + "\"");
				return;
			}
			outputDeviceName = deviceDesc.substring(prefixLen, deviceDesc
				.length()
				- suffixLen);
		}
	}

	/**
	 * Set the owner for this supporter. If this audio supporter displays
	 * message dialogs, it should display them with the given
	 * <code>owner</code> Component.
	 * 
	 * @param owner
	 *            owner for display dialogs
	 */
	public void setOwner(Component owner)
	{
		return;
	}

	/**
	 * Set the speaker volume. The value should be in the range [0,100].
	 * 
	 * Some implementations may not provide real volume control. In this case,
	 * it should be simulated. Basically, multiply the appropriate scale factor
	 * to the value.
	 * 
	 * @param percent
	 *            speaker volume (percentage of max volume)
	 */
	public void setSpkrVolume(int percent)
	{
		if (percent >= 0 && percent <= 100)
		{
			spkrVolume = percent;
			simulatedSpkrVolScaleFactor = (float) Math
				.exp(percent * (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR)
					/ 100.0f + LOG_MIN_SCALE_FACTOR);
			if (spkr != null)
			{
				try
				{
					FloatControl ctrl = (FloatControl) spkr
						.getControl(FloatControl.Type.MASTER_GAIN);
					// Same linear mapping as the mike. On failure, writeSpkr scales samples in
					// software.
					ctrl.setValue(percent
						* (ctrl.getMaximum() - ctrl.getMinimum()) / 100.0f
						+ ctrl.getMinimum());
					simulateSpkrVolControl = false;
				}
				catch (Throwable t)
				{
					// Can't control spkr volume directly.
					simulateSpkrVolControl = true;
				}
			}
			return;
		}
		throw new IllegalArgumentException("percent invalid: " + percent);
	}

	/**
	 * This specifies whether this implementation truly supports full duplex
	 * operation. It basically indicates whether full duplex is enabled, or
	 * display related parameters (e.g., input level) should be updated only on
	 * activity changes (i.e., when mike is turned off).
	 * 
	 * @return true, if the implementation truly supports full duplex operation;
	 *         otherwise false.
	 */
	public boolean supportsFullDuplex()
	{
		// Full duplex is reported only when the platform reports a Java version of 1.5 or later.
		return Platform.checkJavaVersion("1.5+");
	}

	/**
	 * Perform cleanup for this supporter. Any devices, including mike and
	 * speaker should be closed.
	 */
	public void terminate()
	{
		Debug.lockEnter(this, "terminate", "mikeLock", mikeLock);
		synchronized (mikeLock)
		{
			if (mike != null)
			{
				// closeMike acquires mikeLock again. Java monitors are reentrant, so the nested
				// acquire does not block. The mike lock is released before the speaker lock is
				// taken, so the two are never held together.
				closeMike();
			}
		}
		Debug.lockLeave(this, "terminate", "mikeLock", mikeLock);

		Debug.lockEnter(this, "terminate", "spkrLock", spkrLock);
		synchronized (spkrLock)
		{
			if (spkr != null)
			{
				closeSpkr();
			}
		}
		Debug.lockLeave(this, "terminate", "spkrLock", spkrLock);
	}

	/**
	 * Write data to the speaker. The implementation should ignore this request
	 * if it does not support speaker operations or if the speaker is closed.
	 * 
	 * @param samples
	 *            array containing data to write to speaker
	 * @param offset
	 *            offset to first sample in array
	 * @param length
	 *            length to write (in samples)
	 */
	public void writeSpkr(short[] samples, int offset, int length)
	{
		Debug.lockEnter(this, "writeSpkr", "spkrLock", spkrLock);
		synchronized (spkrLock)
		{
			if (spkr == null)
			{
				return;
			}
			byte[] buffer = new byte[length * spkrFmt.getFrameSize()];
			int channelCnt = spkrFmt.getChannels();
			boolean isBigEndian = spkrFmt.isBigEndian();
			int o = 0;
			if (samples == null || offset < 0 || (offset + length) > samples.length)
			{
				throw new IllegalArgumentException();
			}

			for (int i = offset; i < offset + length; i++)
			{
				// The sample is an int widened from a short, so only a scaled value can leave the
				// 16-bit range and need clamping.
				int sample = samples[i];
				if (simulateSpkrVolControl)
				{
					float scaledSample = sample * simulatedSpkrVolScaleFactor;
					if (scaledSample < Short.MIN_VALUE)
					{
						sample = Short.MIN_VALUE;
					}
					else if (scaledSample > Short.MAX_VALUE)
					{
						sample = Short.MAX_VALUE;
					}
					else
					{
						sample = (short) scaledSample;
					}
				}
				// The same sample is written to every channel, so a stereo line plays the mono
				// stream on both sides.
				for (int c = 0; c < channelCnt; c++)
				{
					if (isBigEndian)
					{
						buffer[o++] = (byte) ((sample >> 8) & 0xff);
						buffer[o++] = (byte) (sample & 0xff);
					}
					else
					{
						buffer[o++] = (byte) (sample & 0xff);
						buffer[o++] = (byte) ((sample >> 8) & 0xff);
					}
				}
			}
			// SourceDataLine.write blocks until all bytes are queued, so this call can wait while
			// holding spkrLock.
			spkr.write(buffer, 0, buffer.length);
		}
		Debug.lockLeave(this, "writeSpkr", "spkrLock", spkrLock);
	}

}
