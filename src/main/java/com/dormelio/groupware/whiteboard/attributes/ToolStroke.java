/*
 * Holds the line width, end cap, join, miter limit and dash pattern of a whiteboard stroke, and
 * builds a platform stroke object from them on demand. After construction, values change through
 * the two setStroke methods, and merge and the binary and XML readers all end in the first of
 * them. Each setStroke call clears the cached stroke and fires the change notifications. getStroke
 * rebuilds the cache with dash lengths widened for the line width. The binary reader and writer
 * share one field order after the base attribute's data, while the XML form stores only values
 * that differ from the defaults and at most two dash entries.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.compatibility.CompatibleStroke;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.awt.BasicStroke;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jdom.Attribute;

public class ToolStroke extends AbstractAttribute implements Cloneable
{
    /**
     * Defaults are width 2.0, round cap and join, miter 10 and no dashes. objectToElement omits
     * any value equal to these and elementToObject starts from the same numbers, so an XML round
     * trip restores them.
     */
    float lineWidth  = 2.0f;
    int   endCap     = BasicStroke.CAP_ROUND;
    int   lineJoin   = BasicStroke.JOIN_ROUND;
    float miterLimit = 10f;
    /**
     * A null array means no dash pattern: objectToStream writes a dash count of 0 for it and
     * objectToElement leaves out both dash attributes. The stored values are the raw dash lengths;
     * only getStroke widens them, when it builds the cached stroke.
     */
    float[] dashArray = null;
    float dashPhase = 0;

    // Cached stroke, rebuilt lazily by getStroke()
    Object stroke = null;

    private static final String toolName = "ToolStroke";

    public ToolStroke ()
    {
        this (null);
    }

    public ToolStroke (WhiteboardContext context)
    {
        this(context, toolName);
    }

    public ToolStroke (WhiteboardContext context, String name)
    {
        super (context, name);
        editorUIName = "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolStrokeEditorUI";
    }

    public ToolStroke (WhiteboardContext context, float width)
    {
        this(context);
        lineWidth = width;
    }

    public ToolStroke (WhiteboardContext context, float width,
                       int cap, int join, float miterLimit)
    {
        this(context);
        lineWidth = width;
        endCap = cap;
        lineJoin = join;
        this.miterLimit = miterLimit;
    }

    public ToolStroke (WhiteboardContext context, float width,
                       int cap, int join)
    {
        // The miter limit passed here is 10, the same value as the field default.
        this (context, width, cap, join, 10);
    }

    public ToolStroke (WhiteboardContext context, float width, int cap, int join,
                       float miterLimit, float[] dash, float dash_phase)
    {
        this (context, width, cap, join, miterLimit);
        // The dash array is kept by reference, so later changes the caller makes to that array
        // also change the stored dash values.
        dashArray = dash;
        dashPhase = dash_phase;
    }

    public ToolStroke (WhiteboardContext context, WBElement element,
                       ProgressUpdate progress)
    {
        this(context);
    }

    public ToolStroke (WhiteboardContext context, DataInputStream istr)
    {
        this(context);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        ToolStroke str = (ToolStroke)super.clone();
        // The dash array is cloned so that edits to one copy's dashes do not reach the other; the
        // cached stroke field is not reset here.
        str.dashArray = (dashArray == null) ? null : dashArray.clone();
        return str;
    }

    @Override
    public void delete()
    {
        super.delete ();
    }

    public void setStroke(float width, int cap, int join,
                          float miterLimit, float[] dash_array, float
                          dash_phase)
    {
        // notifyVisibleChange runs while the old values are still set; the sizing and attribute
        // notifications follow once the new values are stored.
        notifyVisibleChange();
        lineWidth = width;
        endCap = cap;
        lineJoin = join;
        this.miterLimit = miterLimit;
        // The array is stored without copying, which is why merge passes a cloned array.
        dashArray = dash_array;
        dashPhase = dash_phase;
        // Clearing the cache makes the next getStroke call rebuild the stroke from the new values.
        stroke = null;
        setAttributeChanged();
        notifySizingChange();
        notifyAttributeChange();
    }

    public void setStroke(Object str)
    {
        notifyVisibleChange();
        // Each value is read out of the given stroke object through CompatibleStroke, and the dash
        // array it returns is stored as it is.
        lineWidth = CompatibleStroke.getLineWidth(str);
        endCap = CompatibleStroke.getEndCap(str);
        lineJoin = CompatibleStroke.getLineJoin(str);
        miterLimit = CompatibleStroke.getMiterLimit(str);
        dashArray = CompatibleStroke.getDashArray(str);
        dashPhase = CompatibleStroke.getDashPhase(str);
        stroke = null;
        setAttributeChanged();
        notifySizingChange();
        notifyAttributeChange();
    }

    /**
     * Calculate actual dashes for stroke, depending on cap format and line
     * width.
     */
    private float[] calculateDashes(float width, int cap, float[] dashArray)
    {
        // Null or empty input is returned unchanged, so a line without dashes still has no dash
        // array.
        if (dashArray == null || dashArray.length == 0)
        {
            return dashArray;
        }

        // Each on/off pair is widened: the on length grows by the width, and the off length grows
        // by twice the width unless the cap is butt, in which case it grows by the width. With
        // width 2 and dashes {4, 3}, a round or square cap gives {6, 7} and a butt cap gives {6,
        // 5}. In an odd-length array the last entry has no partner, so its slot in the new array
        // stays 0.
        float[] newDashes = new float[dashArray.length];
        for (int i=1; i < dashArray.length; i+=2)
        {
            newDashes[i-1] = dashArray[i-1] + width;
            if (cap != BasicStroke.CAP_BUTT)
            {
                newDashes[i] = dashArray[i] + width * 2;
            }
            else
            {
                newDashes[i] = dashArray[i] + width;
            }
        }

        return newDashes;
    }

    /**
     * Reads count dash values, growing the array as values actually arrive.
     */
    private static float[] readDashes(WBInputStream istr, int count) throws IOException
    {
        // The first allocation holds at most 16 entries, and the array doubles only when it is
        // full, capped at count, so the array grows only as values are read. With count 40 the
        // capacity goes 16, 32, 40. The long arithmetic keeps the doubling from overflowing int.
        float[] dashes = new float[Math.min(count, 16)];
        for (int i = 0; i < count; i++)
        {
            if (i == dashes.length)
            {
                dashes = Arrays.copyOf(dashes,
                        (int)Math.min((long)count, (long)dashes.length * 2));
            }
            dashes[i] = WBUtils.readFloat(istr, "ToolStroke dash");
        }
        return dashes;
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        float[] dash_array = null;

        // The base attribute's data is read first, matching objectToStream, which writes it before
        // the stroke fields.
        super.streamToObject(istr);
        float width  = WBUtils.readFloat(
                istr, "ToolStroke width");
        int cap      = WBUtils.readInt(
                istr, "ToolStroke cap");
        int join     = WBUtils.readInt(
                istr, "ToolStroke join");
        float mitre  = WBUtils.readFloat(
                istr, "ToolStroke mitre");
        // After the base data the layout is: width float, cap int, join int, miter float, dash
        // count int, then, only when the count is positive, that many dash floats followed by the
        // phase float.
        int count =  WBUtils.readInt(
                istr, "ToolStroke count");
        if (count > 0)
        {
            dash_array = readDashes(istr, count);
            // The phase is written to the field here and then passed on to setStroke, which stores
            // it again along with the other values.
            dashPhase = WBUtils.readFloat(istr, "ToolStroke phase");
        }
        else
        {
            dashPhase = 0;
        }

        // Going through setStroke clears the cached stroke and fires the change notifications.
        setStroke(width, cap, join, mitre, dash_array, dashPhase);
        return null;
    }

    public String streamToString(WBInputStream istr)
    {
        // Parses the same field layout as streamToObject but only formats it, leaving this
        // object's fields unchanged. A read failure is reported in the returned string instead of
        // being thrown.
        try
        {
            float width  = WBUtils.readFloat(
                                       istr, "ToolStroke width");
            int cap      = WBUtils.readInt(
                                       istr, "ToolStroke cap");
            int join     = WBUtils.readInt(
                                       istr, "ToolStroke join");
            float mitre  = WBUtils.readFloat(
                                       istr, "ToolStroke mitre");
            int count =  WBUtils.readInt(
                                       istr, "ToolStroke count");
            float[] dash_array = null;
            float dash_phase = 0.0f;

            if (count > 0)
            {
                dash_array = readDashes(istr, count);
                dash_phase = WBUtils.readFloat(istr, "ToolStroke phase");
            }

            // Dash values appear only when at least two were read, and then only the first two are
            // shown.
            return getName() + ": Width=" + width +
                   ", Cap=" + cap + ", Join=" + join +
                   ", Miter=" + mitre + (count > 1 ? ", Dash=(" + dash_array[0] +
                   ", " + dash_array[1] + ")" : "") + ", Phase=" +
                   dash_phase;
        }
        catch (IOException ioe)
        {
            return getName() + " IOException: " + ioe.getMessage();
        }
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        // The write order must match what streamToObject and streamToString read: base data,
        // width, cap, join, miter, dash count, dashes, phase.
        super.objectToStream(ostr);
        ostr.writeFloat  (lineWidth);
        ostr.writeInt    (endCap);
        ostr.writeInt    (lineJoin);
        ostr.writeFloat  (miterLimit);
        if (dashArray == null)
        {
            // A null dash array is sent as a count of 0 with no phase, which the readers turn back
            // into no dashes and phase 0.
            ostr.writeInt (0);
        }
        else
        {
            ostr.writeInt (dashArray.length);
            for (int i=0; i<dashArray.length; i++)
            {
                ostr.writeFloat  (dashArray[i]);
            }
            // The phase follows the dash values whenever the array is non-null.
            ostr.writeFloat(dashPhase);
        }
    }

    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
    {
        // These locals shadow the fields and start at the same defaults, so an attribute that is
        // missing or empty keeps its default; all values are applied together by setStroke at the
        // end.
        float lineWidth = 2;
        int endCap = BasicStroke.CAP_ROUND;
        int lineJoin = BasicStroke.JOIN_ROUND;
        float miterLimit = 10;
        float[] dashArray = null;
        float dashPhase = 0;

        String s = element.getAttributeValue("WIDTH");
        if (s != null && !(s.equals("")))
        {
            // Float.valueOf and Integer.valueOf throw NumberFormatException on text they cannot
            // parse, and that exception leaves the method before setStroke runs.
            lineWidth = Float.valueOf(s).floatValue();
        }
        s = element.getAttributeValue("CAP");
        if (s != null && !(s.equals("")))
        {
            endCap = Integer.valueOf(s).intValue();
        }
        s = element.getAttributeValue("JOIN");
        if (s != null && !(s.equals("")))
        {
            lineJoin = Integer.valueOf(s).intValue();
        }
        s = element.getAttributeValue("MITER");
        if (s != null && !(s.equals("")))
        {
            miterLimit = Float.valueOf(s).floatValue();
        }
        s = element.getAttributeValue("DASHARRAY");
        // The text "null" counts as no dash pattern, matching what dashArrayToXML returns for a
        // null array.
        if (s != null && !(s.equals("")) && !(s.equalsIgnoreCase("null")))
        {
            // Exactly two dash values are read, split at the first comma: "4.0,3.0" gives {4.0,
            // 3.0}.
            dashArray = new float[2];
            dashArray[0] = Float.valueOf(s.substring(0, s.indexOf(','))).floatValue();
            s = s.substring(s.indexOf(',') + 1);
            dashArray[1] = Float.valueOf(s).floatValue();
        }
        s = element.getAttributeValue("DASHPHASE");
        if (s != null && !(s.equals("")))
        {
            // The phase is read even when no dash array was given.
            dashPhase = Float.valueOf(s).floatValue();
        }
        setStroke(lineWidth, endCap, lineJoin, miterLimit, dashArray, dashPhase);

        return null;
    }

    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        // The new element is named after this attribute and added to parent; the method itself
        // returns null.
        WBElement ts = new WBElement(getName());

        if (lineWidth != 2)
        {
            ts.setAttribute(new Attribute("WIDTH", Float.toString(lineWidth)));
        }
        if (endCap != BasicStroke.CAP_ROUND)
        {
            ts.setAttribute(new Attribute("CAP", Integer.toString(endCap)));
        }
        if (lineJoin != BasicStroke.JOIN_ROUND)
        {
            ts.setAttribute(new Attribute("JOIN", Integer.toString(lineJoin)));
        }
        if (miterLimit != 10)
        {
            ts.setAttribute(new Attribute("MITER", Float.toString(miterLimit)));
        }
        if (dashArray != null)
        {
            // Only the first two dash entries are written, as "dash0,dash1", and the phase is
            // written only together with the array.
            ts.setAttribute(new Attribute("DASHARRAY", dashArrayToXML(dashArray)));
            ts.setAttribute(new Attribute("DASHPHASE", Float.toString(dashPhase)));
        }

        parent.addContent(ts);
        return null;
    }

    @Override
    public String toString()
    {
        try
        {
            // Shows the first two dash entries when a dash array is set. Any exception while
            // formatting is caught and reported in the returned string instead.
            return super.toString() +
                   ": Width=" + getWidth() +
                   ", Cap=" + getCap() + ", Join=" + getLineJoin() +
                   ", Miter=" + getMiterLimit() + (getDashArray() != null ?
                                                   (", Dash=(" +
                                                    getDashArray()[0] +
                                                    ", " + getDashArray()[1] +
                                                    ")") : "") +
                   ", Phase=" +
                   getDashPhase();
        }
        catch (Exception ex)
        {
            return super.toString() + ": Exception in toString: " +
                   ex.getMessage();
        }
    }

    /**
     * Formats the first two dashes as "dash0,dash1" for XML.
     */
    private String dashArrayToXML(float[] dashes)
    {
        if (dashes == null)
        {
            return "null";
        }

        return Float.toString(dashes[0]) + "," + Float.toString(dashes[1]);
    }

    public void merge(AbstractAttribute newAttribute)
    {
        if (newAttribute instanceof ToolStroke)
        {
            // setStroke runs between the suppression set and clear calls, so its notifications
            // happen inside that bracket.
            setAttributeNotificationSuppression();
            ToolStroke newStroke = (ToolStroke)newAttribute;
            // All values are copied from the other attribute's stored fields. Attributes
            // that are not ToolStroke are ignored.
            setStroke(newStroke.lineWidth, newStroke.endCap, newStroke.lineJoin,
                      newStroke.miterLimit,
                      (newStroke.dashArray == null) ? null : newStroke.dashArray.clone(),
                      newStroke.dashPhase);
            clearAttributeNotificationSuppression(true);
        }
    }

    // Getter methods
    public Object getStroke()
    {
        // The stroke is built only when the cache is empty, which is the case at first use and
        // after each setStroke call. It receives the widened dashes from calculateDashes, while
        // dashArray keeps the raw ones.
        if (stroke == null)
        {
            stroke = CompatibleStroke.makeStroke
                     (lineWidth, endCap, lineJoin, miterLimit,
                      calculateDashes(lineWidth, endCap, dashArray),
                      dashPhase);
        }
        return stroke;
    }

    public float getWidth() { return lineWidth; }

    public int getCap() { return endCap; }

    public int getLineJoin() { return lineJoin; }

    public float getMiterLimit() { return miterLimit; }

    /**
     * Returns the stored array itself, not a copy.
     */
    public float[] getDashArray() { return dashArray; }

    public float getDashPhase() { return dashPhase; }

}
