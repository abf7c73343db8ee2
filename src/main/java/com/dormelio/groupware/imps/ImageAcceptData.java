package com.dormelio.groupware.imps;

/**
 * This class encapsulates passing data between a image source and a
 * consumer by the ImageAcceptAPI.
 */
public class ImageAcceptData implements Cloneable
{
    public static final byte INSERT_BEFORE_CURRENT_SCREEN   = 0;
    public static final byte INSERT_AFTER_CURRENT_SCREEN    = 1;
    public static final byte INSERT_AT_END_OF_SCREENS       = 2;
    public static final byte INSERT_AS_SUBTOPIC             = 3;
    public static final byte INSERT_REPLACE_SPECIFIED_SCREEN = 4;
                                                    //  Whiteboard screenUID
    public static final byte INSERT_REPLACE_SPECIFIED_BACKGROUND = 5;
                                                    //  Whiteboard backgroundUID
    public static final byte INSERT_ADD_TO_SPECIFIED_BACKGROUND = 6;
                                                    //  Whiteboard backgroundUID
    public static final byte INSERT_REPLACE_IMAGE           = 7;
                                                    //  Whiteboard imageUID
    public static final byte INSERT_FOREGROUND_IMAGE        = 8;
    public static final byte MAX_INSERTION_MODE = INSERT_FOREGROUND_IMAGE;

    /**
     * Used by the no-argument constructor, together with ORIENTATION_CENTER and
     * SIZE_AS_LOW_AS_DEFAULT.
     */
    public static final byte DEFAULT_INSERTION_MODE = INSERT_AFTER_CURRENT_SCREEN;

    /**
     * Orientation codes run 0 to 7 and then 9; no constant here takes the value 8.
     */
    public static final byte ORIENTATION_CENTER      = 0;
    public static final byte ORIENTATION_UPPER_LEFT  = 1;
    public static final byte ORIENTATION_UPPER_CENTER = 2;
    public static final byte ORIENTATION_UPPER_RIGHT = 3;
    public static final byte ORIENTATION_CENTER_RIGHT = 4;
    public static final byte ORIENTATION_LOWER_RIGHT = 5;
    public static final byte ORIENTATION_LOWER_CENTER = 6;
    public static final byte ORIENTATION_LOWER_LEFT  = 7;
    public static final byte ORIENTATION_CENTER_LEFT = 9;
    public static final byte MAX_ORIENTATION_MODE = ORIENTATION_CENTER_LEFT;

    public static final byte SIZE_TO_DEFAULT   = 0;
    public static final byte SIZE_TO_SPECIFIED = 1;
    public static final byte SIZE_AS_LOW_AS_DEFAULT    = 2;
    public static final byte SIZE_AS_HIGH_AS_SPECIFIED = 3;
    public static final byte MAX_SIZE_MODE = SIZE_AS_HIGH_AS_SPECIFIED;

    // An indicator that the operation succeeded.
    private boolean succeeded;

    /**
     * The identifiers are Long objects so that null can mean unset; the three-mode constructor
     * leaves all of them null.
     */
    private Long screenUID;
    private Long backgroundUID;
    private Long imageUID;
    /**
     * Both start at 0 when the three-mode or no-argument constructor is used.
     */
    private int width;
    private int height;
    private byte insertionMode;
    private byte orientationMode;
    private byte sizeMode;

    /**
     * Kept apart from the success flag; a caller may see success() false with no exception, or an
     * exception set independently.
     */
    private Throwable exception = null;

    public ImageAcceptData(Long screenUID,
                          Long backgroundUID,
                          Long imageUID,
                          int width,
                          int height,
                          byte insertionMode,
                          byte orientationMode,
                          byte sizeMode)
    {
        // We assume we failed unless otherwise notified.
        succeeded = false;

        this.screenUID = screenUID;
        this.backgroundUID = backgroundUID;
        this.imageUID = imageUID;
        this.width = width;
        this.height = height;
        this.insertionMode = insertionMode;
        this.orientationMode = orientationMode;
        this.sizeMode = sizeMode;
    }

    public ImageAcceptData(byte insertionMode, byte orientationMode, byte sizeMode)
    {
        // Leaves all three identifiers null and width and height at 0; the modes are stored
        // without any range check.
        this(null, null, null, 0, 0, insertionMode, orientationMode, sizeMode);
    }

    public ImageAcceptData()
    {
        this(DEFAULT_INSERTION_MODE, ORIENTATION_CENTER, SIZE_AS_LOW_AS_DEFAULT);
    }

    /**
     * Implements shallow cloning of ImageAcceptData instances.
     */
    public Object clone()
    {
        // Copies only the eight constructor fields, so the copy starts with success false and no
        // exception. The Long identifiers are shared references.
        return new ImageAcceptData(screenUID, backgroundUID, imageUID, width, height,
                insertionMode, orientationMode, sizeMode);
    }


    /**
     * Indicates whether the operation succeeded or failed.
     * This method always returns false if the operation
     * is not complete, regardless of whether or not it
     * <em>will</em> succeed
     *
     * @return <code>true</code> if the operation succeeded,
     * <code>false</code> otherwise.
     */
    public boolean success()
    { return succeeded; }


    /**
     *  Sets whether or not the operation succeeded (in which
     *  case the source will remove the image from the image
     *  selector and replace it with the next one to offer)
     *
     * @param succeeded The boolean value to set the success flag to.
     */
    public void setSuccess(boolean succeeded)
    { this.succeeded = succeeded; }


    /**
     *  Gets any exception thrown while accepting an image or
     *  <code>null</code> if none was thrown.
     */
    public Throwable getException()
    {
        return exception;
    }

    /**
     *  The importing component passes any exceptions through this
     *  ImageAcceptData object; the source can then check to see
     *  if any exception was passed and react to it.
     *
     * @param e The exception to set.
     */
    public void setException(Throwable e)
    { exception = e; }


    /**
     * Clears only the exception; the success flag, identifiers, size and modes keep their values.
     */
    public void dispose()
    { exception = null; }

    /** Returns the width of the image to create. */
    public int getWidth()
    { return width; }

    /** Returns the height of the image to create. */
    public int getHeight()
    { return height; }

    public Long getScreenId()
    { return screenUID; }

    public Long getBackgroundId()
    { return backgroundUID; }

    public Long getImageId()
    { return imageUID; }

    public byte getInsertionMode()
    { return insertionMode; }

    public byte getOrientationMode()
    { return orientationMode; }

    public byte getSizeMode()
    { return sizeMode; }

    public void setWidth(int w)
    { width = w; }

    public void setHeight(int h)
    { height = h; }

    public void setScreenId(Long id)
    { screenUID = id; }

    public void setBackgroundId(Long id)
    { backgroundUID = id; }

    public void setImageId(Long id)
    { imageUID = id; }

    /**
     * Setters store values unchecked; nothing here compares a mode against the MAX_ constants.
     */
    public void setInsertionMode(byte mode)
    { insertionMode = mode; }

    public void setOrientationMode(byte mode)
    { orientationMode = mode; }

    public void setSizeMode(byte mode)
    { sizeMode = mode; }
}
