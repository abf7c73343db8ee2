package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Describes a CoreAudio device available for input from Native Java.
 */
public class CoreAudioDevice
{
    /**
     * Loads the native library once, when the class initializes. All the native methods below
     * depend on it, and if it can't be found the class fails to initialize with
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("vcCoreAudio");
    }

    /**
     * Device type flag for a device of unknown source.
     */
    public static final int DEV_TYPE_UNKNOWN = 0;
    /**
     * Device type flag for a device of builtin source.
     */
    public static final int DEV_TYPE_BUILTIN = 1;
    /**
     * Device type flag for a PCI device.
     */
    public static final int DEV_TYPE_PCI = 2;
    /**
     * Device type flag for a USB device.
     */
    public static final int DEV_TYPE_USB = 3;
    /**
     * Device type flag for a FireWire device.
     */
    public static final int DEV_TYPE_FIREWIRE = 4;
    /**
     * Device type flag for a wireless device.
     */
    public static final int DEV_TYPE_WIRELESS = 5;
    /**
     * Last type value.
     */
    public static final int DEV_TYPE_LAST = DEV_TYPE_WIRELESS;

    private int devID;
    private String devUID;
    private int devType;
    private float devRate;
    private String desc;

    /**
     * Indexed by the DEV_TYPE_* values, so entry order must stay in step with those constants.
     */
    private static final String[] DEV_TYPE_NAME = new String[] {
        "Unknown",
        "Builtin",
        "PCI",
        "USB",
        "FireWire",
        "BlueTooth"
    };

    /**
     * Constructs an instance with the specified device ID and description.
     *
     * @param id   the integer device ID of the device, as provided by
     *             CoreAudio.
     * @param uid  the persistent UID of the device
     * @param type the type of device
     * @param rate the nominal sample rate of the device, in Hz
     * @param desc a human-readable description of the device.
     */
    CoreAudioDevice(int id, String uid, int type, float rate, String desc)
    {
        devID = id;
        devUID = uid;
        // Out-of-range type codes are folded to DEV_TYPE_UNKNOWN, so getDeviceType() always
        // returns 0 .. DEV_TYPE_LAST.
        if((type < DEV_TYPE_UNKNOWN) || (type > DEV_TYPE_LAST))
            type = DEV_TYPE_UNKNOWN;

        devType = type;
        devRate = rate;
        this.desc = desc;
    }

    /**
     * Equality uses the CoreAudio device ID only. UID, type, rate and description are ignored, so
     * instances from separate enumerations with the same ID compare equal.
     */
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        if(obj == this)
            return true;

        if(obj instanceof CoreAudioDevice)
            return devID == ((CoreAudioDevice)obj).devID;
        else
            return false;
    }

    /**
     * Hashes on the device ID alone, matching equals().
     */
    public int hashCode()
    {
        return devID;
    }

    /**
     * Returns the trimmed description, which is what lists and debug output show for a device.
     */
    public String toString()
    {
        return desc;
    }

    /**
     * Supplies the persistent string UID of this device.
     *
     * @return the UID of this device
     */
    public String getPersistentUID()
    {
        return devUID;
    }

    /**
     * Supplies the device type of this device.
     *
     * @return the device type code, one of the DEV_TYPE_* constants.
     */
    public int getDeviceType()
    {
        return devType;
    }

    /**
     * Supplies the nominal sample rate of this device.
     *
     * @return the nominal sample rate of this device, in Hz
     */
    float getNominalRate()
    {
        return devRate;
    }

    /**
     * Supplies the device ID of this device.
     *
     * @return the device ID of this device.
     */
    int getDeviceID()
    {
        return devID;
    }

    /**
     * Indicates whether this device is currently valid and ready for use.
     *
     * @param input whether to check for input (as opposed to output)
     *
     * @return true if the device is currently valid.
     */
    boolean isCurrentlyValid(boolean input)
    {
        return isDeviceValidNative(devID, input);
    }

    /**
     * Enumerates the devices that can be used for input.
     *
     * @return the enumerated devices
     */
    public static CoreAudioDevice[] enumerateInputDevices()
    {
        // The native code fills this list through addDevice(). The returned count is checked
        // separately from the list's size.
        ArrayList list = new ArrayList();

        int nDevices = enumerateInputDevicesNative(list);

        // A negative count means enumeration failed. Callers get an empty array, never null.
        if(nDevices < 0)
        {
            Debug.message(CoreAudioDevice.class, "enumerateInputDevices",
                          "enumerate return count is " + nDevices);
            return new CoreAudioDevice[0];
        }

        if(AudioDebug.GENERAL.show())
            Debug.message(CoreAudioDevice.class, "enumerateInputDevices",
                          list.toString());

        // If nDevices differs from the list size, toArray() returns an array of the larger length,
        // with nulls after the last device when nDevices is larger.
        return (CoreAudioDevice[])list.toArray(new CoreAudioDevice[nDevices]);
    }

    /**
     * Determines the device that is currently set as the system default for 
     * input.
     *
     * @return the default input device, if any
     */
    public static CoreAudioDevice getDefaultInputDevice()
    {
        // Finds the default by ID among freshly enumerated devices. Returns null if enumeration
        // fails or no input device has that ID.
        int dftID = getDefaultInputDeviceNative();

        ArrayList list = new ArrayList();

        int nDevices = enumerateInputDevicesNative(list);

        if(nDevices < 0)
        {
            Debug.message(CoreAudioDevice.class, "getDefaultInputDevice",
                          "enumerate return count is " + nDevices);
            return null;
        }

        for(Iterator it = list.iterator(); it.hasNext(); )
        {
            CoreAudioDevice dev = (CoreAudioDevice)it.next();
            if(dev.getDeviceID() == dftID)
            {
                return dev;
            }
        }

        return null;
    }

    /**
     * Finds the device with the given persistent UID.
     *
     * @param uid the UID to find, may be null
     *
     * @return the specified input device, if any.
     */
    public static CoreAudioDevice getPersistentInputDevice(String uid)
    {
        // A null UID matches nothing and skips enumeration.
        if(uid == null)
            return null;

        ArrayList list = new ArrayList();

        int nDevices = enumerateInputDevicesNative(list);

        if(nDevices < 0)
        {
            Debug.message(CoreAudioDevice.class, "getPersistentInputDevice",
                          "enumerate return count is " + nDevices);
            return null;
        }

        for(Iterator it = list.iterator(); it.hasNext(); )
        {
            CoreAudioDevice dev = (CoreAudioDevice)it.next();
            if(AudioDebug.GENERAL.show())
                Debug.message(CoreAudioDevice.class, "",
                              "Checking " + dev + " vs. " + uid);
            // Calling equals() on the argument means a device with a null UID simply doesn't
            // match.
            if(uid.equals(dev.getPersistentUID()))
            {
                return dev;
            }
        }

        return null;
    }

    /**
     * Supplies the device ID of the default input device, if any.
     *
     * @return the device ID of the default input device, if any
     */
    static int getDefaultInputDeviceID()
    {
        return getDefaultInputDeviceNative();
    }

    /**
     * Supplies a readable name for the indicated device type.
     *
     * @param type the device type code, one of the DEV_TYPE_* constants
     *
     * @return the associated readable device type name.
     */
    static String getDeviceTypeName(int type)
    {
        // Any code outside the name table, including negatives, maps to "Unknown".
        if((type >= 0) && (type < DEV_TYPE_NAME.length))
            return DEV_TYPE_NAME[type];
        else
            return DEV_TYPE_NAME[DEV_TYPE_UNKNOWN];
    }

    /**
     * Adds a device having the indicated id and description to the given
     * list.  This method is specifically for the JNI layer to call.
     *
     * @param list the list for which to add the data
     * @param id   the device ID to add
     * @param uid  the persistent UID of the device
     * @param type the device type code to add
     * @param rate the nominal sample rate of the device
     * @param info the device descriptor to add
     */
    private static void addDevice(Collection list, int id, String uid,
                                  int type, float rate, String info)
    {
        // JNI callback. info must be non-null, since it is trimmed before storing.
        CoreAudioDevice dev = new CoreAudioDevice(id, uid, type, rate, info.trim());
        list.add(dev);
    }

    /**
     * Enumerates available devices, adding them to the given list.
     *
     * @param list the list to which to add enumerated devices
     *
     * @return the number of devices added to the list
     */
    private static native int enumerateInputDevicesNative(Collection list);

    /**
     * Determines which device is the currently assigned default input.
     *
     * @return the device ID of the default input device.
     */
    private static native int getDefaultInputDeviceNative();

    /**
     * Indicates whether the indicated device is currently valid and ready 
     * for use.
     *
     * @param id the ID of the device to check
     * @param input whether to check for an input device instead of output
     *
     * @return true if the device is valid and ready for use.
     */
    private static native boolean isDeviceValidNative(int id, boolean input);

    /**
     * Diagnostic listing: device IDs in hex, with '*' marking the default input device.
     */
    public static void main(String[] args)
    {
        int dftDev = getDefaultInputDeviceID();
        CoreAudioDevice[] devList = enumerateInputDevices();
        System.err.println(devList.length + " devices found, default=" + 
                           Integer.toHexString(dftDev) + ":");
        for(int ix = 0; ix < devList.length; ix++)
        {
            System.err.println((devList[ix].devID == dftDev ? '*' : ' ') +
                               Integer.toHexString(devList[ix].devID) + "\t" +
                               devList[ix].devUID + "\t" + 
                               devList[ix].devRate + "\t" +
                               getDeviceTypeName(devList[ix].getDeviceType()) + "\t" +
                               devList[ix]);
        }
    }
}
