package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Java mapping of a Mac OS X Core Audio module audio device.</p>
 *
 */
public class CoreAudioDevice
{
    /**
     * Both CoreAudio classes load the same native library in their static initialisers. Every
     * native method below needs it loaded first, so a load failure surfaces as an error when the
     * class initialises.
     */
    static
    {
        // load the core audio native library.
        System.loadLibrary("vcCoreAudio");
    }

    /** Unknown device type constant. */
    public static final int DEV_TYPE_UNKNOWN = 0;

    /** Builtin device type constant. */
    public static final int DEV_TYPE_BUILTIN = 1;

    /** PCI device type constant. */
    public static final int DEV_TYPE_PCI = 2;

    /** Universal Serial Bus device type constant. */
    public static final int DEV_TYPE_USB = 3;

    /** FireWire device type constant. */
    public static final int DEV_TYPE_FIREWIRE = 4;

    /** BlueTooth device type constant. */
    public static final int DEV_TYPE_WIRELESS = 5;

    /** last device type constant. */
    public static final int DEV_TYPE_LAST = DEV_TYPE_WIRELESS;

    /** Device type names. */
    private static final String[] DEV_TYPE_NAME = new String[] {
        "Unknown", "Builtin", "PCI", "USB", "FireWire", "BlueTooth"
    };

    /** Device ID. */
    private int devID;

    /** Persistent Unique Identifier. */
    private String devUID;

    /** Device type. */
    private int devType;

    /** Device default sample rate. */
    private float devRate;

    /** Human readable description. */
    private String desc;

    /**
     * Creates a device object.
     *
     * @param   id              Device ID.
     * @param   uid             Device Persistent UID.
     * @param   type            Device Type.
     * @param   rate            Device native sample rate.
     * @param   info            Human readable description.
     */
    CoreAudioDevice(int id, String uid, int type, float rate, String info)
    {
        devID = id;
        devUID = uid;
        // Out-of-range type codes are stored as DEV_TYPE_UNKNOWN. This keeps getDeviceType within
        // 0..DEV_TYPE_LAST and valid as an index into DEV_TYPE_NAME; for example, a code of 9 or
        // -1 is stored as 0.
        if (type < 0 || type > DEV_TYPE_LAST) type = DEV_TYPE_UNKNOWN;
        devType = type;
        devRate = rate;
        desc = info;
    }

    /**
     * Check if the specified object is equal to this object.
     *
     * @param   obj             Object.
     *
     * @return  True if the objects are the same.
     */
    public boolean
    equals(Object obj)
    {
        // Equality rests on devID alone. Two objects with the same ID are equal even if their UID,
        // type, rate or description differ.
        return ((obj != null) && ((obj == this) ||
                ((obj instanceof CoreAudioDevice) &&
                (devID == ((CoreAudioDevice)obj).devID))));
    }

    /**
     * Compute the hash code for this object.
     *
     * @return  The object's hash code.
     */
    public int
    hashCode()
    {
        // The hash uses only devID, matching equals, so equal devices always hash alike.
        return (devID);
    }

    /**
     * Returns a string representation of the device information.
     *
     * @return  Device information string.
     */
    public String
    toString()
    {
        return (desc);
    }

    /**
     * <p>Get the unique persistent device identifier.</p>
     *
     * @return  Unique device identifier.
     */
    public String
    getPersistentUID()
    {
        return (devUID);
    }

    /**
     * <p>Get the device type.</p>
     *
     * @return  Device type.
     */
    public int
    getDeviceType()
    {
        return (devType);
    }

    /**
     * <p>Get the device native sample rate.</p>
     *
     * @return  Device native sample rate.
     */
    float
    getNominalRate()
    {
        return (devRate);
    }

    /**
     * <p>Get the device id.</p>
     *
     * @return  Device identifier.
     */
    int
    getDeviceID()
    {
        return (devID);
    }

    /**
     * Check if the device ordinal currently refers to a valid audio input / output
     * device.
     *
     * @param   forInput        Device used for input.
     *
     * @return  true if currently valid.
     */
    boolean
    isCurrentlyValid(boolean forInput)
    {
        return (isDeviceValidNative(devID, forInput));
    }

    /**
     * Enumerates the available audio devices.
     *
     * @return  The array of available audio devices.
     */
    public static CoreAudioDevice[]
    enumerateInputDevices()
    {
        List list = new ArrayList();
        // The native call adds one device per input device to the list and returns the count. A
        // negative count means enumeration failed, and an empty array is returned instead.
        final int count = enumerateInputDevicesNative(list);
        if (count < 0)
        {
            Debug.message(CoreAudioDevice.class,
                "enumerateInputDevices", "enumerate return count is " + count);
            return (new CoreAudioDevice[0]);
        }
        if (AudioDebug.GENERAL.show())
        {
            Debug.message(CoreAudioDevice.class,
                "enumerateInputDevices", list.toString());
        }
        // The array is sized from the native count rather than the list. If the list holds more
        // elements, toArray allocates a larger array. If it holds fewer, the entries past the
        // list's end are null.
        return ((CoreAudioDevice[]) list.toArray(new CoreAudioDevice[count]));
    }

    /**
     * Returns the default system input device.
     * <p>
     * NOTE: If no input device exists, returns null.
     * </p>
     *
     * @return  The CoreAudioDevice object for the system input device,
     *          or null if there is no system input.
     */
    public static CoreAudioDevice
    getDefaultInputDevice()
    {
        // The default ID is read before enumerating and then matched against the fresh list. Null
        // is returned when enumeration fails or no enumerated device carries that ID.
        int dftID = getDefaultInputDeviceNative();
        List list = new ArrayList();
        final int count = enumerateInputDevicesNative(list);
        if (count < 0)
        {
            Debug.message(CoreAudioDevice.class,
                "getDefaultInputDevice", "enumerate return count is " + count);
            return (null);
        }
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
            CoreAudioDevice dev = (CoreAudioDevice) it.next();
            if (dev.getDeviceID() == dftID) return dev;
        }
        return (null);
    }

    /**
     * Returns an input device with the specified Persistent UID.
     *
     * @param   uid             Device Persistent UID.
     *
     * @return  The CoreAudioDevice object with the specified Persistent UID,
     *          or null if persistent uid was not found.
     */
    public static CoreAudioDevice
    getPersistentInputDevice(String uid)
    {
        // A null UID returns null without enumerating, so uid is non-null from here on.
        if (uid == null) return (null);
        List list = new ArrayList();
        final int count = enumerateInputDevicesNative(list);
        if (count < 0)
        {
            Debug.message(CoreAudioDevice.class,
                "getPersistentInputDevice", "enumerate return count is " + count);
            return (null);
        }
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
            CoreAudioDevice dev = (CoreAudioDevice) it.next();
            if (AudioDebug.GENERAL.show())
            {
                Debug.message(CoreAudioDevice.class, "",
                    "Checking " + dev + " vs. " + uid);
            }
            // Calling equals on the non-null uid lets devices whose UID is null simply fail to
            // match. The first device with an equal UID wins.
            if (uid.equals(dev.getPersistentUID())) return dev;
        }
        return (null);
    }

    /**
     * Returns the default system input device.
     *
     * @return  The device ID for the system input device.
     */
    static int
    getDefaultInputDeviceID()
    {
        return (getDefaultInputDeviceNative());
    }

    /**
     * Get the device type name for device type.
     *
     * @param   type            Device type code.
     *
     * @return  Device type name string.
     */
    static String
    getDeviceTypeName(int type)
    {
        // Any code outside the name table, negatives included, maps to "Unknown" instead of
        // throwing. The table has one entry per constant, from DEV_TYPE_UNKNOWN to DEV_TYPE_LAST.
        if (type >= 0 && type < DEV_TYPE_NAME.length)
        {
            return (DEV_TYPE_NAME[type]);
        }
        else return (DEV_TYPE_NAME[DEV_TYPE_UNKNOWN]);
    }

    /**
     * <p>Add a device element.</p>
     *
     * @param   devs            Device collection.
     * @param   id              Device ID.
     * @param   uid             Device Persistent UID.
     * @param   type            Device Type.
     * @param   rate            Device native sample rate.
     * @param   info            Human readable description.
     */
    private static void
    addDevice(Collection devs, int id, String uid, int type, float rate, String info)
    {
        // This private method has no Java caller here. It is the callback the native enumeration
        // uses to fill the list. The description is trimmed before storing, so info must not be
        // null.
        CoreAudioDevice dev = new CoreAudioDevice(id, uid, type, rate, info.trim());
        devs.add(dev);
    }

    /**
     * Is device valid.
     *
     * @param   devID           Device ID.
     * @param   forInput        Device used for input.
     *
     * @return  true if currently valid.
     */
    private static native boolean
    isDeviceValidNative(int devID, boolean forInput);

    /**
     * Enumerate audio input devices.
     *
     * @param   devs            <code>CoreAudioDevice</code> Collection to which
     *                          <code>CoreAudioDevice</code> elements are added
     *                          for the available audio input devices.
     *
     * @return  Number of devices detected.
     */
    private static native int
    enumerateInputDevicesNative(Collection devs);

    /**
     * Get the System Input device Id.
     *
     * @return  The device ID for the system input device.
     */
    private static native int
    getDefaultInputDeviceNative();

    /**
     * Debug testing of CoreAudio.
     *
     * @param   args            Command line arguments.
     */
    public static void
    main(String[] args)
    {
        int dftDev = getDefaultInputDeviceID();
        CoreAudioDevice[] devList = enumerateInputDevices();
        System.err.println(devList.length + " devices found, default=" +
            Integer.toHexString(dftDev) + ":");
        for (int ix = 0; ix < devList.length; ix++)
        {
            // A '*' marks the default input device, and device IDs are printed in hex to match the
            // header line.
            System.err.println((devList[ix].devID == dftDev ? '*' : ' ') +
                Integer.toHexString(devList[ix].devID) + "\t" +
                devList[ix].devUID + "\t" +
                devList[ix].devRate + "\t" +
                getDeviceTypeName(devList[ix].getDeviceType()) + "\t" +
                devList[ix]);
        }
    }
}
