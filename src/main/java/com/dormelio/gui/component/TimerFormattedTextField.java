package com.dormelio.gui.component;

import java.awt.Font;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A text field that edits a time span in whole seconds, shown as
 * <code>m:ss</code>, or <code>h:mm:ss</code> from an hour up.
 */
public class TimerFormattedTextField extends JFormattedTextField
{
    /** Turns seconds (a Number) into text and back. */
    private static class SecondsFormatter extends JFormattedTextField.AbstractFormatter
    {
        public Object stringToValue(String text) throws ParseException
        {
            String[] parts = text.trim().split(":");
            if (parts.length > 3)
                throw new ParseException(text, 0);
            long seconds = 0;
            for (int i = 0; i < parts.length; i++)
            {
                try
                {
                    int n = Integer.parseInt(parts[i].trim());
                    if (n < 0 || (i > 0 && n > 59))
                        throw new ParseException(text, 0);
                    seconds = seconds * 60 + n;
                }
                catch (NumberFormatException ex)
                {
                    throw new ParseException(text, 0);
                }
            }
            return Long.valueOf(seconds);
        }

        public String valueToString(Object value)
        {
            if (value == null)
                return "";
            long s = ((Number) value).longValue();
            long h = s / 3600;
            long m = (s / 60) % 60;
            long sec = s % 60;
            return (h > 0) ? String.format("%d:%02d:%02d", h, m, sec)
                           : String.format("%d:%02d", m, sec);
        }
    }

    /**
     * @param font the font to derive the field's font from
     * @param size the point size of the field's font
     * @param style the style of the field's font
     */
    public TimerFormattedTextField(Font font, float size, int style)
    {
        super(new DefaultFormatterFactory(new SecondsFormatter()), Long.valueOf(0));
        setFont(font.deriveFont(style, size));
        setColumns(6);
        setHorizontalAlignment(CENTER);
    }

    /**
     * @return the time span entered, in seconds; the last valid one if the
     *         text is not a time span
     */
    public long getTotalSeconds()
    {
        try
        {
            commitEdit();
        }
        catch (ParseException ex)
        {
            // keeps the last valid value
        }
        Object value = getValue();
        return (value instanceof Number) ? ((Number) value).longValue() : 0L;
    }
}
