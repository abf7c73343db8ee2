package com.dormelio.groupware.agenda.module;

import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * {@code DurationEditor} is a component that allows editing of time duration
 * values stored as the number of seconds in a {@link SpinnerNumberModel}
 * (having the intrinsic data type {@code int}) in a {@link JSpinner} component.
 * The formatted value of the time duration is shown in h':'mm':'ss format
 * using a single-line text component with a unique user interface allowing
 * editing with mouse clicks or arrow keys when one of the fields is
 * highlighted.
 */
class DurationEditor extends JTextField implements ChangeListener
{
    /**
     * Field identifier for the hours field. Used for calling
     * {@link #setCurrentField(int)} to change the current field of date
     * insertion.
     *
     * @see #setCurrentField(int)
     */
    public static final int HOURS_FIELD = 1;
    /**
     * Field identifier for the minutes field. Used for calling
     * {@link #setCurrentField(int)} to change the current field of date
     * insertion.
     *
     * @see #setCurrentField(int)
     */
    public static final int MINUTES_FIELD = 2;
    /**
     * Field identifier for the seconds field. used for calling
     * {@link #setCurrentField(int)} to change the current field of date
     * insertion.
     *
     * @see #setCurrentField(int)
     */
    public static final int SECONDS_FIELD = 3;
    
    /**
     * Lowest value accepted by the editor, regardless of the spinner model's
     * minimum.
     * 
     * @see SpinnerNumberModel#getMinimum()
     * @see #getEffectiveMinimum()
     */
    public static final int MIN_VALUE = 0;
    /**
     * Highest value accepted by the editor, regardless of the spinner model's
     * maximum.
     * 
     * @see SpinnerNumberModel#getMaximum()
     * @see #getEffectiveMaximum()
     */
    public static final int MAX_VALUE = Integer.MAX_VALUE;
    
    /**
     * {@link NumberFormat} used for formatting hours for display. This instance
     * is shared by all {@code DurationEditor} components.
     */
    private static NumberFormat hoursFormat;
    /**
     * {@link NumberFormat} used for formatting minutes for display. This
     * instance is shared by all {@code DurationEditor} components.
     */
    private static NumberFormat minutesFormat;
    /**
     * {@link NumberFormat} used for formatting seconds for display. This
     * instance is shared by all {@code DurationEditor} components.
     */
    private static NumberFormat secondsFormat;
    
    static
    {
        // Seconds are always two digits and never grouped, so 5 shows as "05". The digit entry in
        // appendDigit relies on this fixed width when it drops the leading digit.
        secondsFormat = NumberFormat.getIntegerInstance();
        secondsFormat.setMinimumIntegerDigits(2);
        secondsFormat.setGroupingUsed(false);
        
        // Minutes use this same instance, so any setting changed on one format also applies to the
        // other.
        minutesFormat = secondsFormat;
        
        // Hours have no padding and no grouping, so the field grows with the value. 9 hours shows
        // as "9" and 12345 hours as "12345", with no separator for appendDigit to trip over when
        // it parses the text.
        hoursFormat = NumberFormat.getIntegerInstance();
        hoursFormat.setMinimumIntegerDigits(1);
        hoursFormat.setGroupingUsed(false);
    }
    
    /**
     * Reference to the parent {@link JSpinner}.
     */
    private JSpinner spinner;

    /**
     * Set to the field number to which new digits are appended relative to the
     * current rightmost position in the corresponding number in the editor's
     * seconds model number. 1s value denotes the hours, 2s value denotes the
     * minutes, 3s value denotes the seconds of the model value. The default
     * field is the seconds field.
     * 
     * @see #setCurrentField(int)
     */
    private int currentField = SECONDS_FIELD;

    /**
     * Creates a new {@code DurationEditor} component for the specified spinner.
     * The model of the specified spinner must be a {@link SpinnerNumberModel}
     * and the new editor is registered with it as a change listener.
     * 
     * @param spinner the spinner that the newly created editor will serve
     * @throws IllegalArgumentException if the spinner model is not a
     *             {@code SpinnerNumberModel}
     */
    public DurationEditor(JSpinner spinner)
    {
        // Placeholder text and a width of six columns; syncEditorValue writes the real text once
        // the model has been checked.
        super("0:00:00", 6);
        
        setHorizontalAlignment(RIGHT);
        // Clicks choose a field instead of placing a caret, so the text cursor is not shown.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        this.spinner = spinner;

        // Checked before the model is used; every later cast to SpinnerNumberModel depends on it.
        if (!(spinner.getModel() instanceof SpinnerNumberModel))
        {
            throw new IllegalArgumentException(
                "Spinner model must be instance of SpinnerNumberModel");
        }

        // Registered first, so any model change, including the step-size change made just below,
        // redraws the text through stateChanged.
        getSpinnerModel().addChangeListener(this);
        syncCurrentField();
        syncModelStepSize();
        syncEditorValue();
    }

    /**
     * Gets the current field at which new digits are appended relative to the
     * current rightmost position in the corresponding time number in the
     * editor's time model. 1s value denotes the hours, 2s value denotes the
     * minutes, 3s value denotes the seconds of the model value. The default
     * field is the seconds field.
     * 
     * @return the current field number
     * @see #setCurrentField(int)
     */
    public int getCurrentField()
    {
        return currentField;
    }

    /**
     * Sets the current field at which new digits are appended relative to the
     * current rightmost position in the corresponding time number in the
     * editor's time model. 1s value denotes the hours, 2s value denotes the
     * minutes, 3s value denotes the seconds of the model value. The default
     * field is the seconds field.
     * 
     * @param currentField the field for editing between 1 (the hours field) and
     *            3 (the seconds field), inclusive
     * @see #getCurrentField()
     */
    public void setCurrentField(int currentField)
    {
        // There is no range check: a value outside 1 to 3 leaves both the selection and the step
        // size as they were.
        this.currentField = currentField;

        syncCurrentField();
        syncModelStepSize();
    }

    /**
     * Synchronizes the selected text in the editor with the specified editor
     * field.
     * 
     * @see #getCurrentField()
     */
    protected void syncCurrentField()
    {
        // The hours width varies, so the later fields move with it. For "12:05:09" n is 2, the
        // minutes span 3 to 5 and the seconds span 6 to 8.
        int n = getHoursFieldLength();

        switch (currentField)
        {
            case HOURS_FIELD:
                select(0, n);
                break;

            case MINUTES_FIELD:
                select(n + 1, n + 3);
                break;

            case SECONDS_FIELD:
                select(n + 4, n + 6);
                break;
        }
    }

    /**
     * Synchronizes the step size of the spinner's time model with the specified
     * editor field.
     * 
     * @see #getCurrentField()
     */
    protected void syncModelStepSize()
    {
        SpinnerNumberModel m = getSpinnerModel();

        // getNextValue and getPreviousValue step by this amount, so Up and Down change only the
        // selected field by one hour, one minute or one second. The model fires a change event
        // when the step size changes.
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

    /**
     * Synchronizes the time format specified by the {@linkplain #hoursFormat}
     * hours format and the {@linkplain #minutesFormat}/
     * {@linkplain #secondsFormat} minutes/seconds format with the number value
     * in the editor's field model.
     */
    protected void syncEditorValue()
    {
        int val = (((Number) getSpinnerModel().getValue()).intValue());

        // Example: 3725 seconds gives h 1, m 2, s 5 and the text "1:02:05". Minutes and seconds
        // stay within 0 to 59, and hours have no upper limit.
        int h = (val / 3600);
        int m = (val % 3600) / 60;
        int s = (val % 3600) % 60;

        StringBuffer b = new StringBuffer();
        b.append(hoursFormat.format(h));
        b.append(':');
        b.append(minutesFormat.format(m));
        b.append(':');
        b.append(secondsFormat.format(s));

        // setText drops the selection, so the current field has to be selected again afterwards.
        setText(b.toString());

        syncCurrentField();
    }

    /**
     * Selects a smaller field next to the current editor field for editing and
     * updates the text field selection handles.
     */
    protected void selectNextField()
    {
        // "Next" moves left toward the hours and stops at the hours field.
        if (currentField > HOURS_FIELD)
        {
            setCurrentField(currentField - 1);
        }
    }

    /**
     * Selects a larger field next to the current editor field for editing and
     * updates the text field selection handles.
     */
    protected void selectPreviousField()
    {
        // "Previous" moves right toward the seconds and stops at the seconds field.
        if (currentField < SECONDS_FIELD)
        {
            setCurrentField(currentField + 1);
        }
    }

    /**
     * Increments the value in the editor based on the current field.
     */
    protected void increment()
    {
        SpinnerNumberModel m = getSpinnerModel();
        Number val = (Number) m.getNextValue();

        // getNextValue returns null past the model maximum, and the extra check also applies the
        // editor's own ceiling. A step that goes out of range is dropped, not clamped.
        if (val != null && val.intValue() <= getEffectiveMaximum().intValue())
        {
            m.setValue(val);
        }
    }

    /**
     * Decrements the value in the editor based on the current field.
     */
    protected void decrement()
    {
        SpinnerNumberModel m = getSpinnerModel();
        Number val = (Number) m.getPreviousValue();

        // getPreviousValue returns null below the model minimum. A step under the effective
        // minimum is dropped and the value is left unchanged.
        if (val != null && val.intValue() >= getEffectiveMinimum().intValue())
        {
            m.setValue(val);
        }
    }

    /**
     * Appends the specified digit to the current field of the editor.
     * 
     * @param digit the digit to append in the editor
     */
    protected void appendDigit(char digit)
    {
        try
        {
            SpinnerNumberModel nm = getSpinnerModel();
            int val = (((Number) nm.getValue()).intValue());

            int h = (val / 3600);
            int m = (val % 3600) / 60;
            int s = (val % 3600) % 60;

            switch (currentField)
            {
                case HOURS_FIELD:
                    // The digit is appended to the whole hours number. 1 hour plus '2' gives 12,
                    // and 0 plus '5' parses "05" as 5.
                    h = Integer.parseInt(hoursFormat.format(h) + digit);

                    if ((h * 3600 + m * 60 + s) > getEffectiveMaximum()
                        .intValue())
                    {
                        // Past the maximum, the leading digit of the new number is dropped and the
                        // latest digits are kept, so 12 becomes 2.
                        h = Integer.parseInt(hoursFormat.format(h).substring(1));
                    }

                    break;

                case MINUTES_FIELD:
                    // The field acts as a two-digit shift register: the tens digit is dropped and
                    // the new digit is appended, so 05 plus '2' gives 52.
                    m = Integer.parseInt(minutesFormat.format(m).substring(1)
                        + digit);

                    long newVal = h * 3600 + m * 60 + s;

                    // A result over 59 or over the maximum restarts the field with only the typed
                    // digit. 07 plus '3' would be 73, so it becomes 3.
                    if ((m > 59)
                        || ((h * 3600 + m * 60 + s) > getEffectiveMaximum()
                            .intValue()))
                    {
                        m = Integer.parseInt(String.valueOf(digit));
                    }

                    break;

                case SECONDS_FIELD:
                    // Seconds follow the same shift rule, so 05 plus '2' gives 52.
                    s = Integer.parseInt(secondsFormat.format(s).substring(1)
                        + digit);

                    if ((s > 59)
                        || ((h * 3600 + m * 60 + s) > getEffectiveMaximum()
                            .intValue()))
                    {
                        s = Integer.parseInt(String.valueOf(digit));
                    }

                    break;
            }

            // A value still outside the effective bounds after the fallbacks above is discarded,
            // and the model keeps its old value.
            long newVal = h * 3600 + m * 60 + s;

            if ((newVal >= getEffectiveMinimum().intValue())
                && (newVal <= getEffectiveMaximum().intValue()))
            {
                nm.setValue(new Integer((int) newVal));
            }
        }
        catch (NumberFormatException ex)
        {
            // Ignore exception
        }
    }

    /**
     * Convenience routine returning the {@link SpinnerNumberModel} of the
     * parent spinner. The model of the parent spinner must be a
     * {@code SpinnerNumberModel}.
     * 
     * @return the model of the parent spinner, casted to
     *         {@code SpinnerNumberModel}
     */
    protected SpinnerNumberModel getSpinnerModel()
    {
        return (SpinnerNumberModel) spinner.getModel();
    }

    /**
     * Convenience routine returning the minimum value supported by the spinner
     * model which is equal to the global {@link #MIN_VALUE} or the minimum
     * value set by the spinner model, whichever greater.
     * 
     * @return the limited effective minimum number model value
     */
    protected Number getEffectiveMinimum()
    {
        Number min = (Number) getSpinnerModel().getMinimum();

        // Never below 0, even when the model allows negative values, so the hour/minute/second
        // split never sees negative seconds.
        return min == null ? MIN_VALUE : Math.max(min.intValue(), MIN_VALUE);
    }

    /**
     * Convenience routine returning the maximum value supported by the spinner
     * model which is equal to the global {@link #MAX_VALUE} or the maximum
     * value set by the spinner model, whichever smaller.
     * 
     * @return the limited effective maximum number model value
     */
    protected Number getEffectiveMaximum()
    {
        Number max = (Number) getSpinnerModel().getMaximum();

        // Because MAX_VALUE is Integer.MAX_VALUE, this only converts the model bound to an int.
        return max == null ? MAX_VALUE : Math.min(max.intValue(), MAX_VALUE);
    }

    /**
     * Returns the length of the hours field in the formatted text according to
     * the {@link #hoursFormat} number format.
     * 
     * @return the currently formatted text hours field length
     */
    private int getHoursFieldLength()
    {
        // Measured from the model value rather than from the current text.
        int val = (((Number) getSpinnerModel().getValue()).intValue());

        int h = (val / 3600);

        return hoursFormat.format(h).length();
    }

    /**
     * Overrides {@linkplain JComponent#processMouseEvent(MouseEvent)} to detect
     * the current field activation.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            int n = getHoursFieldLength();
            // pos is the caret position in "h:mm:ss" nearest the click. With n hour digits, 0 to n
            // picks hours, n+2 to n+3 picks minutes, and n+5 or more picks seconds. Positions n+1
            // and n+4, just after a colon, keep the current field.
            int pos = getUI().viewToModel(this, e.getPoint());

            if (pos <= n)
            {
                setCurrentField(HOURS_FIELD);
            }
            else if (pos >= n + 2 && pos <= n + 3)
            {
                setCurrentField(MINUTES_FIELD);
            }
            else if (pos >= n + 5)
            {
                setCurrentField(SECONDS_FIELD);
            }

            requestFocus();

            // The press is not passed on, so the caret never moves and no text selection starts.
            // Other mouse events still reach the superclass.
            return;
        }

        super.processMouseEvent(e);
    }

    /**
     * Overrides {@linkplain JComponent#processMouseMotionEvent(MouseEvent)} to
     * suppress text mouse selection.
     */
    protected void processMouseMotionEvent(MouseEvent e)
    {
        // A drag would stretch the text selection across fields, so drags are dropped.
        if (e.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            return;
        }

        super.processMouseMotionEvent(e);
    }

    /**
     * Overrides {@linkplain JComponent#processKeyEvent(KeyEvent)} to handle
     * field navigation, stepping and digit entry.
     */
    protected void processKeyEvent(KeyEvent e)
    {
        int id = e.getID();

        // super is never called, so no key edits the text directly. Every change goes through the
        // model and is redrawn by stateChanged.
        if (id == KeyEvent.KEY_PRESSED)
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_LEFT:
                    selectNextField();
                    break;

                case KeyEvent.VK_RIGHT:
                    selectPreviousField();
                    break;

                case KeyEvent.VK_UP:
                    increment();
                    break;

                case KeyEvent.VK_DOWN:
                    decrement();
                    break;
            }
        }
        else if (id == KeyEvent.KEY_TYPED)
        {
            char ch = e.getKeyChar();

            // Only digits are handled; every other typed character is ignored.
            if (Character.isDigit(ch))
            {
                appendDigit(ch);
            }
        }
    }

    /**
     * Overrides {@linkplain JComponent#processFocusEvent(FocusEvent)} to detect
     * when the editor gained focus and sync the active field (denoted by the
     * selection handles).
     */
    protected void processFocusEvent(FocusEvent e)
    {
        if (e.getID() == FocusEvent.FOCUS_GAINED)
        {
            // Gaining focus can move the caret or the selection, so the field highlight is
            // restored before the default handling runs.
            syncCurrentField();
        }

        super.processFocusEvent(e);
    }

    /**
     * React to change of the spinner's model value by updating the time values
     * in the editor.
     */
    public void stateChanged(ChangeEvent e)
    {
        // Any model change, including values set from outside and step-size changes, rewrites the
        // whole text.
        syncEditorValue();
    }
}
