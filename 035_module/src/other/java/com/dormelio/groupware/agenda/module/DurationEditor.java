/*
 * Shows a JSpinner's integer value, a count of seconds, as hours, minutes and seconds, and lets
 * the user edit one of those three segments at a time. The current segment decides which
 * characters are selected and the step size of the spinner's SpinnerNumberModel, so the spinner's
 * own buttons move by an hour, a minute or a second. Arrow keys change the segment or step the
 * value, and typed digits shift into the segment. Every model change comes back through
 * stateChanged to redraw the text, so the model is the only store of the value.
 */
package com.dormelio.groupware.agenda.module;

import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for editing time durations.
 */
class DurationEditor
        extends JTextField
        implements ChangeListener
{
    /**
     * Segment numbers; the left and right arrows move by subtracting or adding one, with hours 1
     * and seconds 3.
     */
    public static final int HOURS_FIELD = 1;
    public static final int MINUTES_FIELD = 2;
    public static final int SECONDS_FIELD = 3;
    public static final int MIN_VALUE = 0;
    /**
     * 99 * 3600 + 59 * 60 + 59 = 359999 seconds, shown as 99:59:59; increment and appendDigit
     * never store more, even when the model's maximum is higher.
     */
    public static final int MAX_VALUE = (99 * 3600) + (59 * 60) + 59;

    /**
     * Shared formatter that pads each segment to two digits, so 5 becomes 05; appendDigit relies
     * on that width when it drops the first digit.
     */
    private static NumberFormat fieldFormat = NumberFormat.getIntegerInstance();

    static
    {
        fieldFormat.setMinimumIntegerDigits(2);
    }

    private JSpinner spinner;
    private int currentField = SECONDS_FIELD;

    public DurationEditor(JSpinner spinner)
    {
        super("00:00:00", 6);

        setHorizontalAlignment(RIGHT);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        if (System.getProperty("os.name").startsWith("Windows"))
        {
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        }

        if (!(spinner.getModel() instanceof SpinnerNumberModel))
        {
            throw new IllegalArgumentException(
                    "Spinner model must be instance of SpinnerNumberModel");
        }

        this.spinner = spinner;

        getSpinnerModel().addChangeListener(this);
        syncCurrentField();
        syncModelStepSize();
        syncEditorValue();
    }

    public int getCurrentField()
    {
        return currentField;
    }

    public void setCurrentField(int currentField)
    {
        this.currentField = currentField;
        syncCurrentField();
        syncModelStepSize();
    }

    /**
     * Selects the two characters of the segment in the fixed hh:mm:ss layout.
     */
    protected void syncCurrentField()
    {
        switch (currentField)
        {
            case HOURS_FIELD:
                select(0, 2);
                break;
            case MINUTES_FIELD:
                select(3, 5);
                break;
            case SECONDS_FIELD:
                select(6, 8);
                break;
        }
    }

    /**
     * Sets the seconds per spinner step, so the spinner's buttons, increment and decrement move by
     * 3600, 60 or 1.
     */
    protected void syncModelStepSize()
    {
        SpinnerNumberModel m = getSpinnerModel();

        switch (currentField)
        {
            case HOURS_FIELD:
                m.setStepSize(3600);
                break;
            case MINUTES_FIELD:
                m.setStepSize(60);
                break;
            case SECONDS_FIELD:
                m.setStepSize(1);
                break;
        }
    }

    protected void syncEditorValue()
    {
        // For example, 3725 gives h = 1, m = 125 / 60 = 2 and s = 5, which is written as 01:02:05.
        int val = ((Number)getSpinnerModel().getValue()).intValue();
        int h = val / 3600;
        int m = (val % 3600) / 60;
        int s = (val % 3600) % 60;
        StringBuffer b = new StringBuffer();

        b.append(fieldFormat.format(h));
        b.append(':');
        b.append(fieldFormat.format(m));
        b.append(':');
        b.append(fieldFormat.format(s));

        // A leading zero is replaced by a space, giving " 1:02:05"; replacing rather than removing
        // keeps the segment positions fixed for select and mouse clicks.
        if (b.charAt(0) == '0')
        {
            b.setCharAt(0, ' ');
        }

        setText(b.toString());
        syncCurrentField();
    }

    /**
     * Moves one segment toward hours and stops at hours; the Left arrow calls it.
     */
    protected void selectNextField()
    {
        if (currentField > 1)
        {
            setCurrentField(currentField - 1);
        }
    }

    /**
     * Moves one segment toward seconds and stops at seconds; the Right arrow calls it.
     */
    protected void selectPreviousField()
    {
        if (currentField < 3)
        {
            setCurrentField(currentField + 1);
        }
    }

    protected void increment()
    {
        SpinnerNumberModel m = getSpinnerModel();
        // getNextValue returns null past the model's maximum; a step past MAX_VALUE is refused,
        // not clamped, so from 99:30:00 an hour step does nothing.
        Number val = (Number)m.getNextValue();

        if (val != null)
        {
            if ((val.intValue() <= MAX_VALUE) &&
                (m.getMaximum() == null || val.intValue() <= ((Number)m.getMaximum()).intValue()))
            {
                m.setValue(val);
            }
        }
    }

    protected void decrement()
    {
        SpinnerNumberModel m = getSpinnerModel();
        // A step below zero or the model's minimum is ignored, so 00:00:30 with a minute step
        // stays put.
        Number val = (Number)m.getPreviousValue();

        if (val != null)
        {
            if ((val.intValue() >= MIN_VALUE) &&
                (m.getMinimum() == null || val.intValue() >= ((Number)m.getMinimum()).intValue()))
            {
                m.setValue(val);
            }
        }
    }

    protected void appendDigit(char digit)
    {
        try
        {
            SpinnerNumberModel nm = getSpinnerModel();
            int val = ((Number)nm.getValue()).intValue();
            int h = val / 3600;
            int m = (val % 3600) / 60;
            int s = (val % 3600) % 60;

            switch (currentField)
            {
                case HOURS_FIELD:
                    // Drops the first padded digit and appends the typed one: 01 then '7' gives
                    // 17, and 17 then '5' gives 75.
                    h = Integer.parseInt(
                            fieldFormat.format(h).substring(1) + digit);
                    if (h > 99)
                    {
                        h = Integer.parseInt(String.valueOf(digit));
                    }
                    break;
                case MINUTES_FIELD:
                    m = Integer.parseInt(
                            fieldFormat.format(m).substring(1) + digit);
                    // Minutes above 59 restart from the typed digit: 57 then '8' would give 78, so
                    // the result is 8.
                    if (m > 59)
                    {
                        m = Integer.parseInt(String.valueOf(digit));
                    }
                    break;
                case SECONDS_FIELD:
                    s = Integer.parseInt(
                            fieldFormat.format(s).substring(1) + digit);
                    if (s > 59)
                    {
                        s = Integer.parseInt(String.valueOf(digit));
                    }
                    break;
            }

            // The recombined total is stored only inside both the model's bounds and 0..MAX_VALUE;
            // otherwise the keystroke has no effect.
            val = (h * 3600) + (m * 60) + s;

            int min = nm.getMinimum() == null ? MIN_VALUE : ((Number)nm.getMinimum()).intValue();
            int max = nm.getMaximum() == null ? MAX_VALUE : ((Number)nm.getMaximum()).intValue();

            if ((val >= min) && (val >= 0) &&
                (val <= max) && (val <= MAX_VALUE))
            {
                nm.setValue(new Integer(val));
            }
        }
        catch (NumberFormatException ex)
        {
            /* EOK */
        }
    }

    protected SpinnerNumberModel getSpinnerModel()
    {
        return (SpinnerNumberModel)spinner.getModel();
    }

    /**
     * Presses are not passed to super, so the caret never moves; the click only picks a segment,
     * and positions 3 and 6 keep the current one.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            int pos = getUI().viewToModel(this, e.getPoint());

            if (pos <= 2)
            {
                setCurrentField(HOURS_FIELD);
            }
            else if ((pos >= 4) && (pos <= 5))
            {
                setCurrentField(MINUTES_FIELD);
            }
            else if (pos >= 7)
            {
                setCurrentField(SECONDS_FIELD);
            }

            requestFocus();
        }
        else
        {
            super.processMouseEvent(e);
        }
    }

    /**
     * Drag events are dropped, so the segment selection can't be stretched.
     */
    protected void processMouseMotionEvent(MouseEvent e)
    {
        if (e.getID() != MouseEvent.MOUSE_DRAGGED)
        {
            super.processMouseMotionEvent(e);
        }
    }

    /**
     * super is never called, so Backspace, letters and other keys do nothing; only the arrows and
     * digits act.
     */
    protected void processKeyEvent(KeyEvent e)
    {
        int id = e.getID();

        if (id == KeyEvent.KEY_PRESSED)
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_LEFT:
                    selectNextField();
                    break;
                case KeyEvent.VK_UP:
                    increment();
                    break;
                case KeyEvent.VK_RIGHT:
                    selectPreviousField();
                    break;
                case KeyEvent.VK_DOWN:
                    decrement();
                    break;
            }
        }
        else if (id == KeyEvent.KEY_TYPED)
        {
            char ch = e.getKeyChar();

            if (Character.isDigit(ch))
            {
                appendDigit(ch);
            }
        }
    }

    protected void processFocusEvent(FocusEvent e)
    {
        if (e.getID() == FocusEvent.FOCUS_GAINED)
        {
            syncCurrentField();
        }

        super.processFocusEvent(e);
    }

    public void stateChanged(ChangeEvent e)
    {
        syncEditorValue();
    }
}
