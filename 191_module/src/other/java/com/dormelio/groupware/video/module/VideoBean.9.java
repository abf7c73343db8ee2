/*
 * A singleton video module bean holds the local camera and transmit settings, copies them to and
 * from preference keys built from a prefix, and drives camera start, stop, preview, snapshot and
 * restart actions. Camera enumeration and camera restarts run on one SerializerThread, so device
 * calls happen one at a time; failure dialogs from a restart are handed back to Swing. Choices
 * that affect other participants are sent out in one of two ways. Follow-moderator state and the
 * main-view filmer go out as channel data bytes. Maximum filmers and encoding mode go out as
 * shared client properties, and only when the local user holds the chair. Most load/save pairs
 * move one field to or from one key made of the prefix plus a fixed suffix.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import javax.swing.JOptionPane;

@Singleton
public class VideoBean extends ApplicationBean_Video implements ChannelDataListener, ChannelListener,
        ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener {

    /**
     * Key prefix used by the instance wrappers such as isHideAutomatic, displayUserName() and
     * disconnectOnClose(); the public and static preference methods take their own prefix argument
     * instead.
     */
    private String                       prefix                   = null;
    private Preferences                  preferences;
    private DialogParentProvider         dialogParentProvider;
    private ChairProtocol                chairProtocol;
    /**
     * Static because the static getters getPreferredShowFrameRate and getPreferredShowTransmitSize
     * read it; it must be non-null before either is called.
     */
    private static ContentCapture        contentCapture;
    /**
     * When null, publishToWhiteboard returns at once without touching the view.
     */
    private ImageAcceptAPI               snapshotAPI              = null;
    /**
     * When null, setFollowSpeaker only records the selection and does not re-apply the current
     * speaker.
     */
    private FollowTheSpeakerAPI          followTheSpeakerAPI      = null;
    private VideoPublisher               videoPublisher;
    /**
     * The follow moderator value last received from or sent to the network, compared in
     * setFollowModerator.
     */
    private boolean                      followModeratorFromNetwork;

    /**
     * This translation interface is used to translate messages.
     */
    private final I18n            i18n                    = I18n.create(this);

    // State:
    private volatile boolean             ignoreTransmitHotkey     = false;
    /**
     * Volatile flag read by setFollowModerator; while it is true the main-view filmer address is
     * not broadcast.
     */
    private volatile boolean             reservingMainView        = false;
    private boolean                      followModeratorSelected  = false;
    private boolean                      followSpeakerSelected    = true;
    /**
     * Dereferenced without a null check by publishToWhiteboard and setFollowModerator, so it must
     * be set before either runs.
     */
    private ViewInf                      mainView                 = null;
    /**
     * Set to true by startPreview and to false by setPreviewing(true), so it records which path
     * started the current preview.
     */
    private boolean                      previewForPropertiesDialog = false;
    /**
     * Single worker thread for camera device work; getCameraList waits on it and restartCamera
     * queues onto it, so enumeration and restarts never overlap.
     */
    private SerializerThread             serialThread             = new SerializerThread("Video Access Thread");
    private ImageAcceptData              snapshotData             = null;
    /**
     * Guards the close/disconnect/connect/open sequence in restartCamera, so the two camera flags
     * move together with the device calls.
     */
    private Object                       stateLock                = new Object();

    // General:
    private VideoSupport                 videoSupport             = null;
    /**
     * Parallel to cameraNameList: the same index names the same camera. Both are rebuilt by
     * getCameraList, and the index methods read only the handle list.
     */
    private String[]                     cameraHandleList;
    private String[]                     cameraNameList;
    private String                       currentCameraHandle      = null;
    private String                       currentCameraName        = null;
    private boolean                      displayUserName          = true;
    private boolean                      disconnectOnClose        = false;
    /**
     * Kept within 1..maxFilmersLimit by the clamping in getPreferredMaxFilmers and
     * setPreferredMaxFilmers.
     */
    private int                          maxFilmers               = 1;
    private int                          maxFilmersLimit          = 6;
    /**
     * Volatile because the serial thread writes these flags while the Swing thread reads them, for
     * example in the restart failure handler.
     */
    private volatile boolean             cameraIsConnected        = false;
    private volatile boolean             cameraIsOpen             = false;

    // Transmitting setup: frame size:
    private volatile int                 captureHeight;
    private volatile int                 captureWidth;
    /**
     * Size code that restartCamera turns into captureWidth and captureHeight through
     * VideoFrame.getWidth/getHeight before reopening the camera.
     */
    private volatile int                 captureRes;
    private volatile int                 transmitWidth;
    private volatile int                 transmitHeight;
    private String[]                     transmitSizeList;
    /**
     * List index 0..2, stored as "s", "m" or "l" by setPreferredTransmitSize.
     */
    private int                          transmitSize;
    private boolean                      displayTransmitSize      = false;

    // Transmitting setup: frame rate:
    private int                          maximumFrameRate         = 10;
    private boolean                      displayFrameRate         = false;

    // Transmitting setup: encoding mode:
    private String[]                     encodingModeList;
    /**
     * Internal mode value (1, 3, 4 or 5), not the menu index; getPreferredEncodingMode and
     * setPreferredEncodingMode convert between the two.
     */
    private int                          encodingMode             = 1;

    // Transmitting setup: quality:
    private String QualityDesc0Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC0);
    private String QualityDesc1Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC1);
    private String QualityDesc2Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC2);
    private String QualityDesc3Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC3);
    private String QualityDesc4Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC4);
    private String QualityDesc5Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC5);
    /**
     * Order matches the indices handled by maximumQualityIndexToString, so index q here and that
     * method give the same text.
     */
    private String[]                     QualityList              = { QualityDesc0Text,
            QualityDesc1Text, QualityDesc2Text, QualityDesc3Text, QualityDesc4Text, QualityDesc5Text };
    private String                       QualityDefault           = QualityDesc0Text;


    /**
     * Captures the main view pane as a whiteboard image with its name overlay hidden. The name
     * text and the display-name flag are saved first and put back afterwards, so the live view
     * looks unchanged once the capture is done.
     */
    public void publishToWhiteboard()
    {
        if (snapshotAPI == null)
            return;
        snapshotData = new ImageAcceptData((byte) 8, (byte) 0, (byte) 0);
        mainView.viewPane.setFrameText(null);
        String nameText = mainView.viewPane.getNameText();
        mainView.viewPane.setNameText(null);
        boolean displayName = mainView.viewPane.getDisplayName();
        mainView.viewPane.setDisplayName(false);
        // setImage returns the data object to use from now on. Any exception it carries is shown
        // in an asynchronous error dialog rather than being thrown.
        snapshotData = snapshotAPI.setImage(mainView.viewPane,
                i18n.getString(StringsProperties.VIDEOBEAN_SNAPSHOTTITLE), snapshotData);
        mainView.viewPane.setNameText(nameText);
        mainView.viewPane.setDisplayName(displayName);
        if (snapshotData.getException() != null)
            ModalDialog.showMessageDialogAsync(-1, dialogParentProvider.getDialogParent(),
                    snapshotData.getException().getMessage(),
                    i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                    JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Example: if followModeratorFromNetwork is false and follow is true, byte 22 is sent with
     * value 1. If the main view has a filmer (filmerAddr is not -32767) and no reservation is in
     * progress, byte 21 is then sent with that address so others switch to the same filmer. A
     * second call with true returns early.
     */
    public void setFollowModerator(boolean follow)
    {
        // Update the main channel.
        followModeratorSelected = follow;
        // If the choice matches the value last received from or sent to the network, nothing is
        // sent, so applying a remote change does not echo it back out.
        if (followModeratorSelected == followModeratorFromNetwork)
            return;
        followModeratorFromNetwork = follow;
        fireChannelData((byte) 22, follow ? (byte) 1 : (byte) 0);
        // Skipped while reservingMainView is set, so a filmer address that is still being reserved
        // is not announced.
        if (follow && (mainView.filmerAddr != -32767) && !reservingMainView)
            fireChannelData((byte) 21, mainView.filmerAddr);
    }


    /**
     * On a real change with the API present, the current speaker is passed to speakerChanged at
     * once, so the view updates without waiting for the next speaker event.
     */
    public void setFollowSpeaker(boolean followSpeaker)
    {
        // Do nothing if unchanged.
        if (followSpeaker == followSpeakerSelected)
            return;

        // Update the selection.
        followSpeakerSelected = followSpeaker;

        if (followTheSpeakerAPI != null)
            speakerChanged(followTheSpeakerAPI.getSpeaker());
    }


    /**
     * Returns the status of the start or stop command. The video on/off message is published only
     * when that command reports success, so a failed start announces nothing.
     */
    public boolean setTransmitting(boolean transmitting)
    {
        boolean status = false;
        if (transmitting) {
            status = startTransmitVideoCmd();
            if (status)
                videoPublisher.sendVideoOnMessage(i18n.getString(StringsProperties.VIDEOPUBLISHER_VIDEO_ON), true);
        } else {
            status = stopVideoCmd();
            if (status)
                videoPublisher.sendVideoOffMessage(i18n.getString(StringsProperties.VIDEOPUBLISHER_VIDEO_OFF), true);
        }
        return status;
    }


    /**
     * Turning preview off goes through the same stopVideoCmd used to stop transmitting.
     */
    public void setPreviewing(boolean previewing)
    {
        if (previewing) {
            previewForPropertiesDialog = false;
            startVideoPreviewCmd();
        } else {
            stopVideoCmd();
        }
    }


    /**
     * Marks the preview as belonging to the properties dialog before requesting state code 9, so
     * the flag is already set when the state change is handled.
     */
    public void startPreview()
    {
        previewForPropertiesDialog = true;
        updateState(9, null);
    }


    public void stopPreview()
    {
        updateState(10, null);
    }


    /**
     * False when no chair is found in clients, so every chair-only setter ignores the change in
     * that case.
     */
    public boolean isChair()
    {
        Chair chair = chairProtocol.fetchChair(clients);
        return ((chair != null) && chair.isMe());
    }


    public boolean isHideAutomatic()
    {
        return getPreferredCloseAutomatically(prefix, preferences);
    }


    public boolean isShowAutomatic()
    {
        return getPreferredOpenAutomatically(prefix, preferences);
    }


    /**
     * Defaults to false, so the module is not hidden automatically unless the setting exists.
     */
    static boolean getPreferredCloseAutomatically(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".autoHide", false);
    }


    /**
     * Defaults to true, unlike the auto-hide setting.
     */
    static boolean getPreferredOpenAutomatically(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".autoShow", true);
    }


    /**
     * True only when the preference is on and content capture is echoing or not capturing.
     * Example: preference true, capturing and not echoing gives false.
     */
    static boolean getPreferredShowFrameRate(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".defaultDisplayFrameRate", false)
                && (contentCapture.isEchoingData() || !contentCapture.isCapturingData());
    }


    static boolean getPreferredShowTransmitSize(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".displayTransmitSize", false)
                && (contentCapture.isEchoingData() || !contentCapture.isCapturingData());
    }


    /**
     * Any Throwable while reading the handle or resolving its display name resets both fields to
     * null and is logged. A null videoSupport leaves the name null but keeps the handle.
     */
    private void loadPreferenceCamera(String prefix, Preferences preferences)
    {
        try {
            currentCameraHandle = preferences.getSetting(prefix + ".defaultCamera", null);
            currentCameraName = null;
            if (videoSupport != null)
                currentCameraName = videoSupport.getDisplayName(currentCameraHandle);
        } catch (Throwable t) {
            currentCameraHandle = null;
            currentCameraName = null;
            LogSupport.exception(this, "loadPreferenceCamera", t, true);
        }
        // The != compares references, so the handle is added in parentheses unless getDisplayName
        // returned the very same object. With a null name and a non-null handle, both are printed.
        if (VideoDebug.GENERAL.show())
            LogSupport.message(this, "loadPreferenceCamera",
                    "default camera: " + currentCameraName
                            + (currentCameraHandle != currentCameraName ? " (" + currentCameraHandle
                                    + ")" : ""));
    }


    /**
     * A null handle is not written, so having no camera selected keeps the stored choice.
     */
    private void savePreferenceCamera(String prefix, Preferences preferences)
    {
        if (currentCameraHandle != null)
            preferences.setSetting(prefix + ".defaultCamera", currentCameraHandle);
    }


    /**
     * Blocks until the serial thread has enumerated. The handle list is reset to empty first, so a
     * failing enumerate yields empty lists instead of stale ones. When videoSupport is null, or
     * the task throws, the previous name list (possibly null) is returned.
     */
    public String[] getCameraList()
    {
        try {
            serialThread.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    if (videoSupport == null)
                        return;
                    cameraHandleList = new String[] {};
                    try {
                        cameraHandleList = videoSupport.enumerate();
                    } catch (Throwable t) {
                        LogSupport.exception(this, "selectCameraPrivate", t, false);
                    }
                    // Built at the same length as the handle list, so the two arrays stay
                    // index-aligned.
                    cameraNameList = new String[cameraHandleList.length];
                    for (int ix = 0; ix < cameraHandleList.length; ix++)
                        cameraNameList[ix] = videoSupport.getDisplayName(cameraHandleList[ix]);
                }
            });
        } catch (InvocationTargetException e) {
            // Return whatever name list is currently available.
        }
        return cameraNameList;
    }


    public int getDefaultCameraIndex()
    {
        return 0;
    }


    /**
     * Reads the handle list from the last getCameraList call. It returns -1 when there are no
     * cameras, the matching index when the stored handle is present, and 0 (the first camera) when
     * it is not.
     */
    public int getPreferredCameraIndex(String prefix, Preferences preferences)
    {
        String cameraHandle = preferences.getSetting(prefix + ".defaultCamera", null);
        if ((cameraHandleList == null) || (cameraHandleList.length == 0))
            return -1;
        for (int ix = 0; ix < cameraHandleList.length; ix++) {
            if (cameraHandleList[ix].equals(cameraHandle))
                return ix;
        }
        return 0;
    }


    /**
     * preferredCamera must be a valid index into the handle list from the last getCameraList call.
     * With no list, nothing is written.
     */
    public void setPreferredCameraIndex(String prefix, Preferences preferences,
            int preferredCamera)
    {
        if ((cameraHandleList != null) && (cameraHandleList.length > 0))
            preferences
                    .setSetting(prefix + ".defaultCamera", cameraHandleList[preferredCamera]);
    }


    private void loadPreferenceDisplayUserName(String prefix, Preferences preferences)
    {
        displayUserName = getPreferredDisplayUserName(prefix, preferences);
    }


    private void savePreferenceDisplayUserName(String prefix, Preferences preferences)
    {
        setPreferredDisplayUserName(prefix, preferences, displayUserName);
    }


    /**
     * Reads the preference directly instead of the displayUserName field, so it reflects settings
     * saved since the last load.
     */
    private boolean displayUserName()
    {
        return getPreferredDisplayUserName(prefix, preferences);
    }


    public boolean getDefaultDisplayUserName()
    {
        return true;
    }


    /**
     * Defaults to true when the key is absent, matching getDefaultDisplayUserName.
     */
    public boolean getPreferredDisplayUserName(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".displayUserName", true);
    }


    public void setPreferredDisplayUserName(String prefix, Preferences preferences,
            boolean preferredDisplayUserName)
    {
        preferences.setSetting(prefix + ".displayUserName", preferredDisplayUserName);
    }


    private void loadPreferenceDisconnectOnClose(String prefix, Preferences preferences)
    {
        disconnectOnClose = getPreferredDisconnectOnClose(prefix, preferences);
    }


    private void savePreferenceDisconnectOnClose(String prefix, Preferences preferences)
    {
        setPreferredDisconnectOnClose(prefix, preferences, disconnectOnClose);
    }


    /**
     * Like displayUserName(), this reads the stored preference rather than the field.
     */
    private boolean disconnectOnClose()
    {
        return getPreferredDisconnectOnClose(prefix, preferences);
    }


    public boolean getDefaultDisconnectOnClose()
    {
        return false;
    }


    public boolean getPreferredDisconnectOnClose(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".disconnectOnClose", false);
    }


    public void setPreferredDisconnectOnClose(String prefix, Preferences preferences,
            boolean disconnect)
    {
        preferences.setSetting(prefix + ".disconnectOnClose", disconnect);
    }


    public int getMaxFilmersLimit()
    {
        return maxFilmersLimit;
    }


    public int getDefaultMaxFilmers()
    {
        return maxFilmers;
    }


    /**
     * Ignores its arguments and clamps the current field into 1..maxFilmersLimit. Example: 9 gives
     * 6 and 0 gives 1.
     */
    public int getPreferredMaxFilmers(String prefix, Preferences preferences)
    {
        return ((maxFilmers > maxFilmersLimit) ? maxFilmersLimit
                : ((maxFilmers < 1) ? 1 : maxFilmers));
    }


    /**
     * Clamps first and then acts only when the value changed and the local user is chair.
     * Non-chair changes are dropped without notice. Example: 10 clamps to 6, and if maxFilmers is
     * already 6 nothing is sent.
     */
    public void setPreferredMaxFilmers(String prefix, Preferences preferences,
            int preferredMaxFilmers)
    {
        preferredMaxFilmers = (preferredMaxFilmers > maxFilmersLimit) ? maxFilmersLimit
                : ((preferredMaxFilmers < 1) ? 1 : preferredMaxFilmers);
        if (preferredMaxFilmers != maxFilmers) {
            if (!isChair())
                return;
            maxFilmers = preferredMaxFilmers;
            // Shared as the "videoMaxTalkers" client property so other participants see the new
            // limit.
            clients.setProperty("videoMaxTalkers", new Integer(maxFilmers));
        }
    }


    /**
     * Turns the size index into transmit width and height through VideoFrame, so all three fields
     * stay consistent.
     */
    private void loadPreferenceTransmitSize(String prefix, Preferences preferences)
    {
        transmitSize = getPreferredTransmitSize(prefix, preferences);
        transmitWidth = VideoFrame.getWidth(transmitSize);
        transmitHeight = VideoFrame.getHeight(transmitSize);
    }


    private void savePreferenceTransmitSize(String prefix, Preferences preferences)
    {
        setPreferredTransmitSize(prefix, preferences, transmitSize);
    }


    /**
     * Rebuilt on each call from the current translations; index 0..2 matches transmitSize.
     */
    public String[] getTransmitSizeList()
    {
        transmitSizeList = new String[3];
        transmitSizeList[0] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM0);
        transmitSizeList[1] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM1);
        transmitSizeList[2] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM2);
        return transmitSizeList;
    }


    public int getDefaultTransmitSize()
    {
        return 2; // Large transmit size
    }


    /**
     * Ignores its arguments and returns the large size index 2, the same as
     * getDefaultTransmitSize.
     */
    public int getPreferredTransmitSize(String prefix, Preferences preferences)
    {
        return 2;
    }


    /**
     * 0 maps to "s", 1 to "m", and any other value, including out-of-range ones, to "l".
     */
    public void setPreferredTransmitSize(String prefix, Preferences preferences,
            int preferredTransmitSize)
    {
        preferences.setSetting(prefix + ".transmitSize", (preferredTransmitSize == 0) ? "s"
                : (preferredTransmitSize == 1) ? "m" : "l");
    }


    private void loadPreferenceDisplayTransmitSize(String prefix, Preferences preferences)
    {
        displayTransmitSize = getPreferredDisplayTransmitSize(prefix, preferences);
    }


    private void savePreferenceDisplayTransmitSize(String prefix, Preferences preferences)
    {
        setPreferredDisplayTransmitSize(prefix, preferences, displayTransmitSize);
    }


    public boolean getDefaultDisplayTransmitSize()
    {
        return false;
    }


    public boolean getPreferredDisplayTransmitSize(String prefix, Preferences preferences)
    {
        return false;
    }


    public void setPreferredDisplayTransmitSize(String prefix, Preferences preferences,
            boolean preferredDisplayTransmitSize)
    {
        preferences.setSetting(prefix + ".displayTransmitSize", preferredDisplayTransmitSize);
    }


    private void loadPreferenceMaximumFrameRate(String prefix, Preferences preferences)
    {
        maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);
    }


    private void savePreferenceMaximumFrameRate(String prefix, Preferences preferences)
    {
        setPreferredMaximumFrameRate(prefix, preferences, maximumFrameRate);
    }


    public int getMaximumFrameRateLimit()
    {
        return 30;
    }


    public int getDefaultMaximumFrameRate()
    {
        return 10;
    }


    /**
     * Falls back to 10 frames per second when the key is absent, matching
     * getDefaultMaximumFrameRate.
     */
    public int getPreferredMaximumFrameRate(String prefix, Preferences preferences)
    {
        return preferences.getIntegerSetting(prefix + ".defaultMaxFrameRate", 10);
    }


    public void setPreferredMaximumFrameRate(String prefix, Preferences preferences,
            int preferredMaximumFrameRate)
    {
        preferences.setSetting(prefix + ".defaultMaxFrameRate", preferredMaximumFrameRate);
    }


    private void loadPreferenceDisplayFrameRate(String prefix, Preferences preferences)
    {
        displayFrameRate = getPreferredDisplayFrameRate(prefix, preferences);
    }


    private void savePreferenceDisplayFrameRate(String prefix, Preferences preferences)
    {
        setPreferredDisplayFrameRate(prefix, preferences, displayFrameRate);
    }


    public boolean getDefaultDisplayFrameRate()
    {
        return false;
    }


    public boolean getPreferredDisplayFrameRate(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".defaultDisplayFrameRate", false);
    }


    public void setPreferredDisplayFrameRate(String prefix, Preferences preferences,
            boolean preferredDisplayFrameRate)
    {
        preferences.setSetting(prefix + ".defaultDisplayFrameRate", preferredDisplayFrameRate);
    }


    /**
     * Rebuilt on each call; positions 0..3 are the menu indices used by the encoding mode getter
     * and setter.
     */
    public String[] getEncodingModeList()
    {
        encodingModeList = new String[4];
        encodingModeList[0] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_CLASSIC);
        encodingModeList[1] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQSMALL);
        encodingModeList[2] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQMEDIUM);
        encodingModeList[3] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQLARGE);
        return encodingModeList;
    }


    public int getDefaultEncodingMode()
    {
        return 1;
    }


    // Maps the internal encoding mode to its index in the encoding mode list.
    public int getPreferredEncodingMode(String prefix, Preferences preferences)
    {
        // Maps mode 3, 4 and 5 to indices 1, 2 and 3; mode 1 and any other value give index 0.
        switch (encodingMode) {
        case 3:
            return 1;
        case 4:
            return 2;
        case 5:
            return 3;
        default:
            return 0;
        }
    }


    /**
     * Only the chair can change the mode. It converts menu index 1..3 to modes 3..5 and publishes
     * the result as the "encodingMode" client property.
     */
    public void setPreferredEncodingMode(String prefix, Preferences preferences,
            int preferredEncodingMode)
    {
        if (encodingMode != getPreferredEncodingMode(prefix, preferences)) {
            if (!isChair())
                return;
            // Set before the switch so index 0, or any index outside 1..3, falls back to mode 1.
            encodingMode = 1;
            switch (preferredEncodingMode) {
            case 1:
                encodingMode = 3;
                break;
            case 2:
                encodingMode = 4;
                break;
            case 3:
                encodingMode = 5;
                break;
            }
            clients.setProperty("encodingMode", new Integer(encodingMode));
        }
    }


    public String[] getQualityList()
    {
        return QualityList;
    }


    public String getDefaultQuality()
    {
        return QualityDefault;
    }


    /**
     * Any q outside 0..5 falls through to the first quality text, which is also the starting
     * value.
     */
    public String maximumQualityIndexToString(int q)
    {
        String maximumQuality = QualityDesc0Text;
        switch (q) {
        case 0:
            maximumQuality = QualityDesc0Text;
            break;
        case 1:
            maximumQuality = QualityDesc1Text;
            break;
        case 2:
            maximumQuality = QualityDesc2Text;
            break;
        case 3:
            maximumQuality = QualityDesc3Text;
            break;
        case 4:
            maximumQuality = QualityDesc4Text;
            break;
        case 5:
            maximumQuality = QualityDesc5Text;
            break;
        }
        return maximumQuality;
    }


    /*
     * Restarts the currently selected camera with possible connection closed and re-opened
     * if directed. This method does its work asynchronously on the serial thread.
     */
    private void restartCamera(final boolean disconnect)
    {
        serialThread.invokeLater(new Runnable()
        {
            public void run()
            {
                // Lock tracing brackets the synchronized block; the matching leave call runs after
                // the block ends, including after a caught failure.
                Debug.lockEnter(this, "restartCamera", "stateLock", stateLock);
                synchronized (stateLock) {
                    try {
                        if (cameraIsOpen) {
                            videoSupport.close();
                            cameraIsOpen = false;
                            if (disconnect) {
                                videoSupport.disconnect();
                                cameraIsConnected = false;
                                videoSupport.connect(currentCameraHandle);
                                cameraIsConnected = true;
                            }
                            // Capture size comes from captureRes every time, so a changed
                            // resolution code takes effect on restart.
                            captureWidth = VideoFrame.getWidth(captureRes);
                            captureHeight = VideoFrame.getHeight(captureRes);
                            videoSupport.open(captureWidth, captureHeight, maximumFrameRate);
                            cameraIsOpen = true;
                        }
                    } catch (final Throwable t) {
                        // Reports state code 17 from the serial thread and then shows the dialog
                        // on Swing. The dialog names the camera and the Throwable text.
                        updateState(17, null);
                        SwingRunnerSupport.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Set while the modal dialog is open so the transmit hotkey is
                                // ignored until the user closes it.
                                ignoreTransmitHotkey = true;
                                ModalDialog.showMessageDialog(dialogParentProvider.getDialogParent(),
                                        i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                                                new Object[] { currentCameraName, t.toString() }),
                                        i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                                        JOptionPane.ERROR_MESSAGE);
                                ignoreTransmitHotkey = false;
                                // Runs after the dialog closes. A connection left open by the
                                // failed restart is closed; a failure here is only logged.
                                if (cameraIsConnected) {
                                    try {
                                        videoSupport.disconnect();
                                        cameraIsConnected = false;
                                    } catch (Throwable tc) {
                                        LogSupport.exception(this, "run", tc, false);
                                    }
                                }
                            }
                        });
                    }
                }
                Debug.lockLeave(this, "restartCamera", "stateLock", stateLock);
            }
        });
    }
}
