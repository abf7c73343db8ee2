/*
 * Holds a pen stroke as a flat array of x,y short pairs and keeps it in step with its PenToolModel
 * parent. setPath copies the points and computes their bounding box through calculateOriginalSize;
 * when the stroke is being created or the tool still sits at 0,0, the tool is moved and sized to
 * that box and the points are shifted so the box corner is 0,0. calculateScale later compares the
 * tool's current size with that original box. The path travels as a binary count followed by
 * shorts, or as a Path element with a len attribute and comma-separated text.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;

/**
 * Path Attribute
 */
public class ToolPath extends AbstractAttribute
    implements Cloneable
{
    /** The path point x,y sequence I.E. x1, y1, x2, y2, x3, y3, etc...*/
    protected short[] path;
    /**
     * Width and height of the bounding box as last computed by calculateOriginalSize; zero when
     * there is no path.
     */
    protected int originalWidth;
    protected int originalHeight;
    /**
     * Top-left corner of that box; normalizePath subtracts it from every point.
     */
    protected Point originalLocation = null;
    /**
     * True while the stored points still carry the offset in originalLocation.
     */
    protected boolean pathNotNormalized = false;
    /**
     * Ratios set by calculateScale; 1 until it runs.
     */
    protected float scaleX = 1;
    protected float scaleY = 1;

    public ToolPath(WhiteboardContext context)
    {
        super(context, "Path");
        path = null;
    }

    public ToolPath(WhiteboardContext context, WBElement element, ProgressUpdate progress)
    {
        this(context);
    }

    public ToolPath(WhiteboardContext context, DataInputStream istr)
    {
        this(context);
    }


    /**
     * Clone this attribute and its path
     *
     * @return the new attribute
     *
     * @throws CloneNotSupportedException if error
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so the array and Point are duplicated here to keep
        // the clone's edits from reaching this path.
        ToolPath toolPath = (ToolPath) super.clone();
        if (path != null)
            toolPath.path = path.clone();
        if (originalLocation != null)
            toolPath.originalLocation = new Point(originalLocation);
        return toolPath;
    }

    /**
     * Delete this attribute prior to removing the attribute from the tool
     */
    public void delete()
    {
        path = null;
        super.delete();
    }

    /**
     * Is there a path?
     */
    public boolean hasPath()
    {
        return path != null;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this attribute.
     */
    public short[] getPath()
    {
        return path;
    }

    public void setPath(short[] newPath, int size, boolean creating)
    {
        // Listeners get the visible-change notice before the points are replaced, then the changed
        // flag, sizing and attribute notices after.
        notifyVisibleChange();
        // only the first size entries of newPath are used, since the caller's
        // allocation may be larger than its data.
        // Copying into a new allocation drops the reference to the caller's array
        path = new short[size];
        // size must lie between 0 and newPath.length, otherwise the allocation or the copy throws.
        System.arraycopy(newPath, 0, path, 0, size);
        calculateOriginalSize(creating);
        setAttributeChanged();
        notifySizingChange();
        notifyAttributeChange();
    }

    public int getOriginalWidth()
    {
        return originalWidth;
    }

    public int getOriginalHeight()
    {
        return originalHeight;
    }

    public Point getOriginalLocation()
    {
        return originalLocation;
    }

    /**
     * Example: path {5,10, 25,40} gives location (5,10), width 20, height 30 and pathNotNormalized
     * true. The loop condition i+1 < length ignores an odd trailing value.
     */
    public void calculateOriginalSize(boolean creating)
    {
        if (path == null) {
            originalWidth = 0;
            originalHeight = 0;
            return;
        }

        int minX=Integer.MAX_VALUE, minY=Integer.MAX_VALUE, maxX=Integer.MIN_VALUE, maxY=Integer.MIN_VALUE;
        for (int i = 0; i + 1 < path.length; i += 2) {
            minX = path[i] < minX ? path[i] : minX;
            maxX = path[i] > maxX ? path[i] : maxX;
            minY = path[i+1] < minY ? path[i+1] : minY;
            maxY = path[i+1] > maxY ? path[i+1] : maxY;
        }

        originalLocation = new Point(minX, minY);
        originalWidth = maxX - minX;
        originalHeight = maxY - minY;
        pathNotNormalized = (minX != 0 || minY != 0);

        PenToolModel penTool = (PenToolModel) parent;
        // With creating true, or a tool still at 0,0, the tool is placed on the box and the points
        // shifted; otherwise the tool keeps its bounds and the points keep their offset.
        if (creating  || (penTool.getBounds().x == 0 && penTool.getBounds().y == 0)) {
            penTool.setLocation(minX, minY);
            penTool.setSize(maxX - minX, maxY - minY);

            // normalize the path since the bounding box and the normalized path
            // should now be in sync
            normalizePath();
        }
    }

    public void normalizePath()
    {
        // After one shift the flag is cleared, so a second call leaves the points alone.
        if (!pathNotNormalized)
            return;

        int minX = originalLocation.x;
        int minY = originalLocation.y;
        // With location (5,10), {5,10, 25,40} becomes {0,0, 20,30}.
        for (int i = 0; i + 1 < path.length; i += 2) {
            path[i] -= minX;
            path[i + 1] -= minY;
        }

        pathNotNormalized = false;
    }

    public void calculateScale()
    {
        if (!hasPath())
            return;

        PenToolModel penTool = (PenToolModel) parent;
        try {
            // Example: tool width 40 over original width 20 gives 2.0. A zero original width gives
            // 1.0 instead of dividing by zero; any exception sets the scale to 0.
            scaleX = (float) (getOriginalWidth() == 0 ? 1.0 : penTool.getSize().getWidth() / getOriginalWidth());
        } catch (Exception ex) {
            scaleX = 0;
        }
        try {
            scaleY = (float) (getOriginalHeight() == 0 ? 1.0 : penTool.getSize().getHeight() / getOriginalHeight());
        } catch (Exception ex) {
            scaleY = 0;
        }
    }

    public float getScaleX()
    {
        return scaleX;
    }

    public float getScaleY()
    {
        return scaleY;
    }

    /**
     * Merge the changes from this attribute with the current attribute.
     *
     * @param newAttribute new attribute to use
     */
    public void merge(AbstractAttribute newAttribute)
    {
        if (newAttribute instanceof ToolPath) {
            // Notifications that setPath would send are held back during the merge, then
            // suppression is cleared.
            setAttributeNotificationSuppression();
            ToolPath newPath = (ToolPath) newAttribute;
            // A new attribute without a path leaves the current path unchanged.
            if (newPath.getPath() != null)
                setPath(newPath.getPath(), newPath.getPath().length, false);
            clearAttributeNotificationSuppression(true);
        }
    }

    /**
     * Stream in input stream and convert it to object attributes
     *
     * @param istr input stream
     *
     * @return the template to register
     *
     * @throws Exception if error
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);
        notifyVisibleChange();
        // Format is an int count followed by that many shorts; a negative count is rejected before
        // any allocation.
        int size = WBUtils.readInt(istr, "ToolPath size");
        if (size < 0)
            throw new IOException("ToolPath: Invalid size " + size);
        short[] path = readPath(istr, size, "ToolPath val");

        // creating is false, so the tool moves only if it still sits at 0,0.
        setPath(path, path.length, false);
        notifySizingChange();
        return null;
    }

    /**
     * Read in stream and convert it to a string representation
     *
     * @param istr input stream
     *
     * @return the string
     */
    public String streamToString(WBInputStream istr)
    {
        try {
            short[] path = null;
            int size = WBUtils.readInt(istr, "ToolPath size string");
            // A count of zero or less prints a null path; a read array prints in Java's default
            // array form, not its values.
            if (size > 0)
                path = readPath(istr, size, "ToolPath string val");
            else
                path = null;
            return getName() + ": Size=" + size + ", path=" + path;
        } catch (IOException ioe) {
            return getName() + " IOException: " + ioe.getMessage();
        }
    }

    private static short[] readPath(WBInputStream istr, int size, String label) throws IOException
    {
        // The first allocation is capped at 1024 and doubled as values arrive, so a large declared
        // count costs memory only as data is actually read. Example: size 3000 grows 1024, 2048,
        // 3000; each grow is capped at size, so the result has exactly size entries.
        short[] values = new short[Math.min(size, 1024)];
        for (int i = 0; i < size; i++) {
            if (i == values.length) {
                short[] grown = new short[(int) Math.min((long) size, 2L * values.length)];
                System.arraycopy(values, 0, grown, 0, i);
                values = grown;
            }
            values[i] = WBUtils.readShort(istr, label);
        }
        return values;
    }

    /**
     * Write object to stream
     *
     * @param ostr output stream
     *
     * @throws Exception if error
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        // A null path is written as count 0 and reads back as an empty array, not null.
        int len = path == null ? 0 : path.length;
        ostr.writeInt(len);
        for (int i = 0; i < len; i++)
            ostr.writeShort(path[i]);
    }

    /**
     * Elements to object and register template if needed
     *
     * @param element root element
     * @param progress progress update
     *
     * @return the template to register
     *
     * @throws Exception error processing the object
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
    {
        // Without len, the count is separators plus one: '3,4;5' has two separators and gives 3
        // values, while text with no separator gives 0.
        String penLen = element.getAttributeValue("len");
        StringBuffer penString = new StringBuffer(element.getText());
        int size = 0;
        if (penLen != null) {
            try {
                size = Integer.parseInt(penLen);
            } catch (Exception ex) {
                throw new Exception("ToolPath: Invalid len= value: " + ex.getMessage());
            }
            if (size < 0)
                throw new Exception("ToolPath: Invalid len= value: " + penLen);
        } else {
            for (int i = 0; i < penString.length(); i++)
                if (penString.charAt(i) == ',' || penString.charAt(i) == ';')
                    size++;
            if (size > 0)
                size++;
        }
        // A count of 0 leaves the current path unchanged.
        if (size != 0) {
            short[] path = new short[size];
            int indx = 0;
            int pos = 0;
            char c;
            // Fields past size are ignored; if the text holds fewer fields than len, the remaining
            // entries stay 0.
            while (indx < penString.length() && pos < size) {
                path[pos] = 0;
                // Commas and semicolons both end a field; characters other than digits are
                // skipped, and an empty field stays 0.
                while (indx < penString.length() && penString.charAt(indx) != ',' && penString.charAt(indx) != ';') {
                    short digit = 0;
                    if (Character.isDigit(c = penString.charAt(indx))) {
                        switch (c) {
                            case '0':
                                digit = 0;
                                break;
                            case '1':
                                digit = 1;
                                break;
                            case '2':
                                digit = 2;
                                break;
                            case '3':
                                digit = 3;
                                break;
                            case '4':
                                digit = 4;
                                break;
                            case '5':
                                digit = 5;
                                break;
                            case '6':
                                digit = 6;
                                break;
                            case '7':
                                digit = 7;
                                break;
                            case '8':
                                digit = 8;
                                break;
                            case '9':
                                digit = 9;
                                break;
                        }

                        // Digits accumulate in decimal, so '3' then '1' gives 31; the short cast
                        // wraps values beyond the short range.
                        path[pos] = (short) ((path[pos] * 10) + digit);

                    }
                    indx++;
                }
                // Steps over the separator that ended this field.
                indx++;
                pos++;
            }
            setPath(path, path.length, false);
        }
        return null;
    }

    /**
     * Object to element
     *
     * @param parent parent (base) element
     * @param progress progress update
     *
     * @return the element that was added to the parent
     */
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        WBElement element = new WBElement("Path");
        // add attribute name
        int pathLength = path == null ? 0 : path.length;
        element.setAttribute(new Attribute("len", Integer.toString(pathLength)));
        StringBuffer pathString = new StringBuffer(4 * pathLength);
        for (int i = 0; i < pathLength; i++) {
            // Zero values are written as empty fields, which elementToObject reads back as 0:
            // {0,7} becomes ',7'.
            if (path[i] != 0)
                pathString.append(Integer.toString(path[i]));
            if (i < path.length - 1)
                pathString.append(",");
        }
        element.setText(pathString.toString());

        // add me to the root element
        parent.addContent(element);
        return element;
    }


    public String toString()
    {
        // The array is appended in Java's default array form, not its values.
        if (getPath() != null)
            return super.toString() + getPath().toString();
        return super.toString() + ": NULL PATH";
    }
}
