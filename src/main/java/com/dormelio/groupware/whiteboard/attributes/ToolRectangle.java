/*
 * Holds a tool's position and size as doubles and keeps an integer Rectangle copy in step with
 * them. A negative width or height marks the rectangle as flipped on that axis, and setSize
 * records this as orientation bits. The normalized bounds, location, size and centroid are
 * computed lazily and cached behind evaluate flags, which the mutators and loaders set back to
 * true. The geometry travels as four floats (x, y, width, height) on the conference stream and as
 * a comma-separated "rect" attribute in XML. elementToObject also reads two older COORDINATES
 * layouts.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.GeometryUtils;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class contains location and size information.
 *
 */
public class ToolRectangle extends AbstractAttribute implements Cloneable
{
    /**
     * Orientation bit flags: H_FLIP and V_FLIP combine by OR, so 1 | 2 gives HV_FLIP (3).
     */
    public static final byte NORMAL = 0;
    public static final byte H_FLIP = 1;
    public static final byte V_FLIP = 2;
    public static final byte HV_FLIP = 3;

    /**
     * Ax, Ay describing the location of the 'A' corner in doubles
     */
    private DPoint dPoint = new DPoint();

    /**
     * Aw, Ah describing the size of the bounding rectangle in doubles
     */
    private DDimension dDim = new DDimension();

    /**
     * x, y, w, h describing the drawn bounding rectangle in integers
     */
    private Rectangle rect = new Rectangle();

    /**
     * Each flag, while true, makes the matching getter recompute its cached value on the next call
     * and then clear the flag.
     */
    private boolean evaluateNormal = true;
    private boolean evaluateNormalLocation = true;
    private boolean evaluateNormalSize = true;

    /**
     * Lazily created caches that stay null until the first getNormal* call; clone resets them to
     * null so a copy never shares them.
     */
    private DPoint normalLocation = null;
    private DDimension normalSize = null;
    private Rectangle normalRectangle  = null;
    private DPoint centroid = new DPoint();
    /**
     * While true, getCentroid recomputes the centre from dPoint and dDim.
     */
    boolean evaluateCentroid = true;

    /**
     * Derived only in setSize, from the signs of the width and height it is given.
     */
    private byte orientation = NORMAL;

    /**
     * With optional true, elementToObject logs no error when the element carries no coordinates.
     */
    public ToolRectangle(WhiteboardContext context, boolean optional)
    {
        super(context, "ToolRect");
        setOptional(optional);
    }

    public ToolRectangle(WhiteboardContext context)
    {
        this(context, false);
    }

    /**
     * Delegates to the context-only constructor; the element and progress are not read here, so
     * the geometry starts from the DPoint and DDimension defaults.
     */
    public ToolRectangle(WhiteboardContext context, WBElement element, ProgressUpdate progress)
    {
        this(context);
    }

    /**
     * The stream is not read here; the geometry starts from the defaults.
     */
    public ToolRectangle(WhiteboardContext context, DataInputStream istr)
    {
        this(context);
    }

    /**
     * super.clone copies field references, so the mutable point, dimension, rectangle and centroid
     * are replaced with copies. The caches are nulled and the flags raised so the clone builds its
     * own cached values.
     */
    public Object clone() throws CloneNotSupportedException
    {
        ToolRectangle rectangle = (ToolRectangle)super.clone();

        rectangle.normalLocation = null;
        rectangle.normalSize = null;
        rectangle.normalRectangle = null;
        rectangle.evaluateNormal = true;
        rectangle.evaluateCentroid = true;
        rectangle.evaluateNormalLocation = true;
        rectangle.evaluateNormalSize = true;
        rectangle.centroid =(DPoint)centroid.clone();
        rectangle.rect = new Rectangle(rect);
        rectangle.dPoint = (DPoint)dPoint.clone();
        rectangle.dDim = (DDimension)dDim.clone();

        return rectangle;
    }

    public void delete()
    {
        super.delete();
    }

    public boolean usesHeader()
    {
        return true;
    }

    /**
     * Other attribute types are ignored. The two setters run between the suppression set and clear
     * calls, and each setter also raises the evaluate flags.
     */
    public void merge(AbstractAttribute newAttribute)
    {
        if(newAttribute instanceof ToolRectangle)
        {
            setAttributeNotificationSuppression();

            ToolRectangle newRectangle = (ToolRectangle)newAttribute;

            evaluateNormal = true;
            evaluateCentroid = true;
            evaluateNormalLocation = true;
            evaluateNormalSize = true;

            setLocation(newRectangle.getLocation());
            setSize(newRectangle.getSize());

            clearAttributeNotificationSuppression(true);
        }
    }

    /**
     * Returns the live internal point. Changing it directly bypasses the rect update and the cache
     * flags that setLocation performs.
     */
    public DPoint getLocation()
    {
        return dPoint;
    }

    /**
     *
     * @param x double
     * @param y double
     */
    public void setLocation(double x, double y)
    {
        setLocation(x, y, true);
    }

    /**
     * The changed check runs before the new values are stored, so it compares against the old
     * location. When notify is false, no notifications are sent at all.
     */
    public void setLocation(double x, double y, boolean notify)
    {
        if(x != dPoint.getX() || y != dPoint.getY())
        {
            setAttributeChanged();
        }
        if(notify)
        {
            notifyVisibleChange();
        }
        dPoint.setX(x);
        dPoint.setY(y);

        // Keeps the integer drawing rectangle in step; DPoint.getIntLocation does the
        // double-to-int conversion.
        rect.setLocation(dPoint.getIntLocation());

        evaluateNormal = true;
        evaluateNormalLocation = true;
        evaluateCentroid = true;

        // Sizing and attribute notifications go out only when the attribute is flagged as changed
        // and notify is true.
        if(isAttributeChanged() && notify)
        {
            notifySizingChange();
            notifyAttributeChange();
        }
    }

    public void setLocation(DPoint dP)
    {
        setLocation(dP.getX(), dP.getY());
    }

    public void setLocation(DPoint dP, boolean notify)
    {
        setLocation(dP.getX(), dP.getY(), notify);
    }

    public DDimension getSize()
    {
        return dDim;
    }

    /**
     *
     * @param width double
     * @param height double
     */
    public void setSize(double width, double height)
    {
        setSize(width, height, true);
    }

    /**
     * Follows the same order as setLocation: it compares against the old size, sends the visible
     * notice, stores the values, updates rect, then raises flags and notifies.
     */
    public void setSize(double width, double height, boolean notify)
    {
        if(width != dDim.getWidth() || height != dDim.getHeight())
        {
            setAttributeChanged();
        }
        if(notify)
        {
            notifyVisibleChange();
        }
        dDim.setWidth(width);
        dDim.setHeight(height);

        rect.setSize(dDim.getIntSize());

        evaluateNormal = true;
        evaluateNormalSize = true;
        evaluateCentroid = true;

        // Negative sizes mean the rectangle is flipped on that axis
        orientation = (byte) 0;
        // The orientation is rebuilt on every call. For example, width -20 and height 5 give
        // H_FLIP (1), and width -20 and height -5 give HV_FLIP (3).
        orientation |= (width < 0.0 ? H_FLIP : 0);
        orientation |= (height < 0.0 ? V_FLIP : 0);

        if(isAttributeChanged() && notify)
        {
            notifySizingChange();
            notifyAttributeChange();
        }
    }

    public void setSize(DDimension dD)
    {
        setSize(dD.getWidth(), dD.getHeight());
    }

    public void setSize(DDimension dD, boolean notify)
    {
        setSize(dD.getWidth(), dD.getHeight(), notify);
    }

    /**
     * getBounds returns the integer drawing rectangle, which may have
     * negative width or height if the rectangle is flipped.
     *
     * @return Rectangle
     */
    public Rectangle getBounds()
    {
        return rect;
    }

    /**
     * Returns a normalized version of the drawing rectangle.
     *
     * @return Rectangle
     */
    public Rectangle getNormalBounds()
    {
        // Passes rect and the previous cache (null on the first call) to
        // GeometryUtils.normalRectangle, and returns whatever that call produces.
        if(evaluateNormal)
        {
            normalRectangle = GeometryUtils.normalRectangle(rect, normalRectangle);
            evaluateNormal = false;
        }
        return normalRectangle;
    }

    /**
     * Moves the origin to the left or top edge when a size is negative. For example, x 10 with
     * width -4 gives a normal x of 6. After the first call, the same DPoint object is updated in
     * place.
     */
    public DPoint getNormalLocation()
    {
        if(evaluateNormalLocation)
        {
            double x = dDim.getWidth() < 0.0 ? dPoint.getX() + dDim.getWidth()
                                             : dPoint.getX();
            double y = dDim.getHeight() < 0.0 ? dPoint.getY() + dDim.getHeight()
                                              : dPoint.getY();

            if(normalLocation == null)
            {
                normalLocation = new DPoint(x, y);
            }
            else
            {
                normalLocation.setX(x);
                normalLocation.setY(y);
            }
            evaluateNormalLocation = false;
        }

        return normalLocation;
    }

    /**
     * Takes absolute values, so width -4 becomes 4. After the first call, the same DDimension
     * object is updated in place.
     */
    public DDimension getNormalSize()
    {
        if(evaluateNormalSize)
        {
            if(normalSize == null)
            {
                normalSize = new DDimension(Math.abs(dDim.getWidth()),
                                            Math.abs(dDim.getHeight()));
            }
            else
            {
                normalSize.setWidth(Math.abs(dDim.getWidth()));
                normalSize.setHeight(Math.abs(dDim.getHeight()));
            }
            evaluateNormalSize = false;
        }

        return normalSize;
    }

    /**
     * Replaces dPoint and dDim with new objects, so a point or size obtained earlier from
     * getLocation or getSize no longer tracks this rectangle. It only marks the attribute changed
     * and sends no visible, sizing or attribute notification.
     */
    public void setBounds(Rectangle rectangle)
    {
        evaluateNormal = true;
        evaluateCentroid = true;
        evaluateNormalLocation = true;
        evaluateNormalSize = true;

        dDim = new DDimension(rectangle.getSize());
        dPoint = new DPoint(rectangle.getLocation());
        rect.setBounds(rectangle);

        setAttributeChanged();
    }

    /**
     * Uses the signed size, so a flipped rectangle still gets its middle. For example, x 10 with
     * width -4 gives a centre x of 8.
     */
    public DPoint getCentroid()
    {
        if(evaluateCentroid)
        {
            centroid.setX(dPoint.getX() + (dDim.getWidth() / 2.0));
            centroid.setY(dPoint.getY() + (dDim.getHeight() / 2.0));
            evaluateCentroid = false;
        }

        return centroid;
    }

    public byte getOrientation()
    {
        return (orientation);
    }

    /**
     * Reads the four floats in the order objectToStream writes them. The location is set without
     * notification and the size with notification, so notifications are sent once, after both
     * values are in place.
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);

        evaluateNormal = true;
        evaluateCentroid = true;
        evaluateNormalLocation = true;
        evaluateNormalSize = true;

        float x = WBUtils.readFloat(istr, "ToolRectangle point x");
        float y = WBUtils.readFloat(istr, "ToolRectangle point y");

        setLocation(new DPoint(x, y), false);

        float w = WBUtils.readFloat(istr, "ToolRectangle dimension width");
        float h = WBUtils.readFloat(istr, "ToolRectangle dimension height");

        setSize(new DDimension(w, h));

        return (null);
    }

    /**
     * Writes after the base class data; casting to float narrows the double precision on the wire.
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
      super.objectToStream(ostr);

        ostr.writeFloat((float)dPoint.getX());
        ostr.writeFloat((float)dPoint.getY());

        ostr.writeFloat((float)dDim.getWidth());
        ostr.writeFloat((float)dDim.getHeight());
    }

    /**
     * Consumes the four floats from the stream to build a readable summary. An IOException becomes
     * a message string instead of being thrown.
     */
    public String streamToString(WBInputStream istr)
    {
        try
        {
            return getName() + " (" + istr.readFloat() + ", " + istr.readFloat() + ", " +
                   istr.readFloat() + ", " + istr.readFloat() + ")";
        }
        catch(IOException ioe)
        {
            return (getName() + " IOException: " + ioe.getMessage());
        }
    }

    /**
     * Prefers the compact "rect" attribute. If it is absent, it falls back to a COORDINATES child
     * element. If neither exists, the geometry is left unchanged.
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
            throws Exception
    {
        evaluateNormal = true;
        evaluateCentroid = true;
        evaluateNormalLocation = true;
        evaluateNormalSize = true;

        double x = 0.0, y = 0.0;
        double width = 0.0, height = 0.0;

        if(element.getAttribute("rect") != null)
        {
            try
            {
                // Parse the comma separated "x,y,width,height" string by hand
                char[] rectChars = element.getAttributeValue("rect").toCharArray();

                // type indexes the field being read (0 to 3). accumulator holds the digits with
                // the decimal point ignored. divisor grows by ten for each digit after '.',
                // because divisorMult switches from 1 to 10 there.
                int type = 0;
                double accumulator = 0.0;
                double divisor = 1.0;
                double divisorMult = 1.0;
                double sign = 1.0;

            	for (int index = 0; index < rectChars.length; index++)
            	{
                	char c = rectChars[index];
                    // Any character other than a digit, '.', ',' or '-' is skipped silently. A
                    // comma resets the number state for the next field, and fields past the fourth
                    // comma are ignored.
                    switch(c)
                    {
                        case ',':
                            type++;
                            accumulator = 0.0;
                            divisor = 1.0;
                            divisorMult = 1.0;
                            sign = 1.0;
                            break;

                        case '.':
                            divisorMult = 10.0;
                            break;

                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            accumulator = (accumulator * 10) + (c - 48);
                            divisor *= divisorMult;
                            break;

                        case '-':
                            sign = -1.0;
                            break;
                    }

                    // The current field is recomputed after every character, so it ends up holding
                    // its value as of its last character. For example, "12.5" builds accumulator
                    // 125 with divisor 10, giving 12.5, and "-3" gives -3.
                    switch(type)
                    {
                        case 0:
                            x = (accumulator / divisor) * sign;
                            break;

                        case 1:
                            y = (accumulator / divisor) * sign;
                            break;

                        case 2:
                            width = (accumulator / divisor) * sign;
                            break;

                        case 3:
                            height = (accumulator / divisor) * sign;
                            break;
                    }
                }

                // Fields that do not appear in the string stay at 0.0. With notify false, loading
                // sends no notifications.
                setLocation(x, y, false);
                setSize(width, height, false);
            }
            catch(Exception e)
            {
                // Any failure while parsing is rethrown with the attribute name prefixed.
                throw new Exception(getName() + " Invalid digits in rect: " +
                                    e.getMessage());
            }
        }
        else
        {
            // Older formats: COORDINATES with X1,Y1 X2,Y2 or the oldest X,Y,W,H
            WBElement cElement;

            // In this layout X2 and Y2 are the opposite corner, and the size is their difference.
            // For example, X1 10 and X2 4 give width -6, which is a horizontal flip.
            if((cElement = (WBElement)element.getChild("COORDINATES")) != null)
            {
                if(cElement.getAttribute("X1") != null) // newer
                {
                    try
                    {
                        x = cElement.getAttribute("X1").getDoubleValue();
                        y = cElement.getAttribute("Y1").getDoubleValue();

                        width = cElement.getAttribute("X2").getDoubleValue();
                        height = cElement.getAttribute("Y2").getDoubleValue();

                        setLocation(x, y, false);
                        setSize(width - x, height - y, false);
                    }
                    catch(Exception e)
                    {
                        throw new Exception(getName() + " Invalid Coordinates X1/Y1, X2/Y2 values: " + e.getMessage());
                    }
                }
                else // oldest
                {
                    // The location is applied before W and H are parsed, so a bad W or H still
                    // leaves the new location in place.
                    try
                    {
                        x = cElement.getAttribute("X").getDoubleValue();
                        y = cElement.getAttribute("Y").getDoubleValue();

                        setLocation(x, y, false);
                    }
                    catch(Exception e)
                    {
                        throw new Exception(getName() + " Invalid digits in X or Y: " + e.getMessage());
                    }

                    try
                    {
                        width = cElement.getAttribute("W").getDoubleValue();
                        height = cElement.getAttribute("H").getDoubleValue();

                        setSize(width, height, false);
                    }
                    catch(Exception e)
                    {
                        throw new Exception(getName() + " Invalid digits in bw or bh: " + e.getMessage());
                    }
                }
            }
            else
            {
                // A missing rectangle is only logged, and only for a non-optional attribute;
                // loading continues without an exception.
                if(!isOptional())
                {
                    Debug.error("Tool: " + getParent().getName() +
                                " has no ToolRectangle, at line: " +
                                (element.getInstanceCount()));
                }
            }
        }

        return (null);
    }

    /**
     * Stores the coordinates on the parent as a compact "rect" attribute.
     *
     * @param parent
     * @param progress
     * @return
     */
    @Override
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        // Writes a single attribute onto the parent and returns null instead of a child element.
        parent.setAttribute("rect", toRectString());

        return(null);
    }

    /**
     * Returns the location and size as a comma delimited string.
     *
     * @return String
     */
    private String toRectString()
    {
        // Produces "x,y,width,height" in the same order elementToObject parses. If an exception
        // occurs, its message is appended after whatever had already been written.
        StringBuffer retString = new StringBuffer(32);

        try
        {
        	retString.append(Utils.doubleToString(dPoint.getX()));
        	retString.append(",");
        	retString.append(Utils.doubleToString(dPoint.getY()));
        	retString.append(",");
        	retString.append(Utils.doubleToString(dDim.getWidth()));
        	retString.append(",");
        	retString.append(Utils.doubleToString(dDim.getHeight()));
        }
        catch(Exception ex)
        {
        	retString.append("Exception: " + ex.getMessage());
        }

        return (retString.toString());
    }

    /**
     * Appends the coordinates, in the same string form as the XML attribute, to the base
     * description.
     */
    public String toString()
    {
        return (super.toString() + " (" + toRectString() + ")");
    }
}
