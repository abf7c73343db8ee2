/*
 * Provides a spinner for entering a duration as hh:mm:ss, hh:mm or mm:ss. Its model keeps hours,
 * minutes and seconds as separate ints and gives the spinner its value as a formatted string.
 * Typed text, programmatic setTime calls and arrow-key steps all reach those fields through
 * parseValueForInput, which carries overflowing seconds and minutes upward, borrows on negatives
 * and wraps hours within 0 to 99. The editor is a masked text field that watches its caret to
 * decide which field the arrows change, records that choice in the model, and on each model change
 * rewrites its text and reselects the active field. Static maps keyed by format code hold the
 * masks, caret ranges, token counts and min/max strings the inner classes share, and the model
 * must be installed before the editor is built because the editor constructor checks and reads it.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.FontUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.ShortList;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractSpinnerModel;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * Exposes the duration both as a formatted string value, like any JSpinner, and as total seconds
 * through getTotalSeconds and getTotalSecondsFromText.
 */
public class TimerSpinnerField extends JSpinner
{
    /**
     * Format codes accepted by the constructors; each also keys every per-format static map below,
     * so adding a format needs an entry in each of them.
     */
    public static final short HH_MM_SS_FORMAT = 1;

    public static final short HH_MM_FORMAT = 2;

    public static final short MM_SS_FORMAT = 3;
    /**
     * Editing-field codes kept in the model; the arrow step changes only the field named by the
     * model's current code.
     */
    private static final short HOURS = 1;
    private static final short MINUTES = 2;
    private static final short SECONDS = 3;
    /**
     * Limits used by the wrapping in parseValueForInput: a borrow sets seconds or minutes to 59,
     * hours below zero become 99 and hours above 99 become 0.
     */
    private static final short MAX_HOURS = 99;
    private static final short MAX_MINUTES = 59;
    private static final short MAX_SECONDS = 59;
    /**
     * Keys into the per-format parts maps; each MIN/MAX pair gives the inclusive caret offsets of
     * one field, and a field the format lacks has no entry.
     */
    private static final Short MIN_HOURS_POSITION = ShortList.get((short) 1);
    private static final Short MAX_HOURS_POSITION = ShortList.get((short) 2);
    private static final Short MIN_MINUTES_POSITION = ShortList.get((short) 3);
    private static final Short MAX_MINUTES_POSITION = ShortList.get((short) 4);
    private static final Short MIN_SECONDS_POSITION = ShortList.get((short) 5);
    private static final Short MAX_SECONDS_POSITION = ShortList.get((short) 6);
    /**
     * Mask pattern per format; hh:mm and mm:ss share the same five-character mask, so only the
     * other maps tell their fields apart.
     */
    private static HashMap FORMAT_PATTERN_MAP = new HashMap();
    private static HashMap FORMAT_PARTS_MAP = new HashMap();
    private static HashMap HH_MM_SS_FORMAT_PARTS_MAP = new HashMap();
    private static HashMap HH_MM_FORMAT_PARTS_MAP = new HashMap();
    private static HashMap MM_SS_FORMAT_PARTS_MAP = new HashMap();
    /**
     * Per-format display bounds; the editor reads only their lengths, to size its columns.
     */
    private static HashMap MAX_STRING_VALUES = new HashMap();
    private static HashMap MIN_STRING_VALUES = new HashMap();
    /**
     * Minimum number of colon-separated tokens parseValueForInput needs before it reads any
     * values.
     */
    private static HashMap MIN_FORMAT_FIELDS = new HashMap();

    /**
     * Field the arrows change before the caret has moved; mm:ss starts on minutes because it has
     * no hour field.
     */
    private static HashMap INITIAL_EDITING_FIELD_FORMAT = new HashMap();

    static
    {
        // setup mask formatter patterns.
        FORMAT_PATTERN_MAP.put(ShortList.get((short) HH_MM_SS_FORMAT), "##:##:##");
        FORMAT_PATTERN_MAP.put(ShortList.get((short) HH_MM_FORMAT),
            "##:##");
        FORMAT_PATTERN_MAP.put(ShortList.get((short) MM_SS_FORMAT),
            "##:##");

        INITIAL_EDITING_FIELD_FORMAT.put(ShortList.get(
                (short) HH_MM_SS_FORMAT), ShortList.get((short) HOURS));
        INITIAL_EDITING_FIELD_FORMAT.put(ShortList.get((short) HH_MM_FORMAT),
            ShortList.get((short) HOURS));
        INITIAL_EDITING_FIELD_FORMAT.put(ShortList.get((short) MM_SS_FORMAT),
            ShortList.get((short) MINUTES));

        // hh:mm:ss
        HH_MM_SS_FORMAT_PARTS_MAP.put(MIN_HOURS_POSITION, ShortList.get((short) 0));
        // Ranges are inclusive and take in the caret slot just after a field's last digit, so in
        // 12:34:56 a caret at offset 2 still means hours while offset 3, after the colon, means
        // minutes.
        HH_MM_SS_FORMAT_PARTS_MAP.put(MAX_HOURS_POSITION, ShortList.get((short) 2));

        HH_MM_SS_FORMAT_PARTS_MAP.put(MIN_MINUTES_POSITION, ShortList.get((short) 3));
        HH_MM_SS_FORMAT_PARTS_MAP.put(MAX_MINUTES_POSITION, ShortList.get((short) 5));

        HH_MM_SS_FORMAT_PARTS_MAP.put(MIN_SECONDS_POSITION, ShortList.get((short) 6));
        HH_MM_SS_FORMAT_PARTS_MAP.put(MAX_SECONDS_POSITION, ShortList.get((short) 8));

        // hh:mm
        HH_MM_FORMAT_PARTS_MAP.put(MIN_HOURS_POSITION, ShortList.get((short) 0));
        HH_MM_FORMAT_PARTS_MAP.put(MAX_HOURS_POSITION, ShortList.get((short) 2));

        HH_MM_FORMAT_PARTS_MAP.put(MIN_MINUTES_POSITION, ShortList.get((short) 3));
        HH_MM_FORMAT_PARTS_MAP.put(MAX_MINUTES_POSITION, ShortList.get((short) 5));

        // mm:ss
        MM_SS_FORMAT_PARTS_MAP.put(MIN_MINUTES_POSITION, ShortList.get((short) 0));
        // With no hour keys here, lookups of the hour positions for mm:ss return null, which
        // checkFound treats as no match.
        MM_SS_FORMAT_PARTS_MAP.put(MAX_MINUTES_POSITION, ShortList.get((short) 2));

        MM_SS_FORMAT_PARTS_MAP.put(MIN_SECONDS_POSITION, ShortList.get((short) 3));
        MM_SS_FORMAT_PARTS_MAP.put(MAX_SECONDS_POSITION, ShortList.get((short) 5));

        // formats hashmap, will be used to get the appropriate hash for the selected format.
        FORMAT_PARTS_MAP.put(ShortList.get((short) HH_MM_SS_FORMAT),
            HH_MM_SS_FORMAT_PARTS_MAP);
        FORMAT_PARTS_MAP.put(ShortList.get((short) HH_MM_FORMAT),
            HH_MM_FORMAT_PARTS_MAP);
        FORMAT_PARTS_MAP.put(ShortList.get((short) MM_SS_FORMAT),
            MM_SS_FORMAT_PARTS_MAP);

        // min values
        MIN_STRING_VALUES.put(ShortList.get((short) HH_MM_SS_FORMAT),
            "00:00:00");
        MIN_STRING_VALUES.put(ShortList.get((short) HH_MM_FORMAT),
            "00:00");
        MIN_STRING_VALUES.put(ShortList.get((short) MM_SS_FORMAT),
            "00:00");

        // minimum number of fields required for each format.
        MIN_FORMAT_FIELDS.put(ShortList.get((short) HH_MM_SS_FORMAT),
            ShortList.get((short) 3));
        // Both two-field formats need two tokens, so text such as "12" parses to all zeros.
        MIN_FORMAT_FIELDS.put(ShortList.get((short) HH_MM_FORMAT),
            ShortList.get((short) 2));
        MIN_FORMAT_FIELDS.put(ShortList.get((short) MM_SS_FORMAT),
            ShortList.get((short) 2));

        // max values
        MAX_STRING_VALUES.put(ShortList.get((short) HH_MM_SS_FORMAT),
            "99:59:59");
        MAX_STRING_VALUES.put(ShortList.get((short) HH_MM_FORMAT),
            "99:59");
        MAX_STRING_VALUES.put(ShortList.get((short) MM_SS_FORMAT),
            "59:59");
    }

    /**
     * Format code kept so getTotalSecondsFromText can parse the editor's text the same way the
     * model does.
     */
    private short inputFormat;
    /**
     * The same instance is installed with setEditor; getEditorSize reads this text field's size,
     * not the spinner's.
     */
    private TimerSpinnerFieldEditor editor;

    public static final int SPINNER_EXTRA_WIDTH = 12;

    public Dimension getEditorSize()
    {
        return editor.getSize();
    }

    /**
     * Creates a new TimerSpinnerField object.
     */
    public TimerSpinnerField(short format) throws Exception
    {
        this.inputFormat = format;
        // The model goes in first because the editor constructor rejects a spinner whose model is
        // not a TimerSpinnerFieldModel and reads the model's min and max strings.
        setModel(new TimerSpinnerFieldModel(format, 0, 0, 0));
        // Building the editor registers it as a change listener on this spinner and as a caret
        // listener on itself.
        editor = new TimerSpinnerFieldEditor(this, format);
        setEditor(editor);
        // The model already holds zeros, but setTime fires a state change regardless, so the newly
        // registered editor fills its text with the formatted zero value.
        setValue(0, 0, 0);
    }

    /**
     * Creates a new TimerSpinnerField object.
     */
    public TimerSpinnerField(Font font, short format, int fontSize, int fontStyle)
        throws Exception
    {
        this(format);

        // Two fonts are derived with the same style and size arguments: one from the passed font
        // for the editor, one from the spinner's current font for the spinner itself.
        Font fontEditor = FontUtils.setFontStyleAndSize(font, fontStyle,
                fontSize);
        Font fontRenderer = FontUtils.setFontStyleAndSize(getFont(),
                fontStyle, fontSize);

        ((TimerSpinnerFieldEditor) getEditor()).setFont(fontEditor);
        setFont(fontRenderer);
    }

    /**
     * Sets the default button for the field.
     *
     * @param defaultButton a reference to the default button.
     */
    public void setDefaultButton(JButton defaultButton)
    {
        KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

        final JButton fDefaultButton = defaultButton;

        Action defaultAction =
            new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    fDefaultButton.doClick();
                }
            };

        // Enter is bound in both input maps so the button fires whether the spinner or its editor
        // holds focus. Key listeners run before input-map bindings, and the editor's listener does
        // not consume Enter, so the typed text reaches the model before the click.
        getInputMap().put(enterStroke, defaultAction);
        getEditor().getInputMap().put(enterStroke, defaultAction);
    }

    public void setValue(long totalNumberOfSeconds)
    {
        int hr = 0;
        int min = 0;
        int sec = 0;

        // don't unwrap values for hours over 23:59:59
        final long hourDivisor = (long) 60 * 60;
        // Hours are not capped here; the model's parse wraps them. For example 3725 seconds gives
        // 1 h, 2 min, 5 s; 360000 seconds gives 100 hours, which parseValueForInput turns into 0;
        // and in mm:ss the hours are dropped, so 3725 shows as 02:05.
        hr = (int) (totalNumberOfSeconds / hourDivisor);

        totalNumberOfSeconds %= hourDivisor;
        min = (int) (totalNumberOfSeconds / 60);
        sec = (int) (totalNumberOfSeconds % 60);

        setValue(hr, min, sec);
    }

    /**
     * Attempts to assign focus to the editable portion of the component.
     */
    public void requestFocus()
    {
        ((TimerSpinnerFieldEditor) getEditor()).requestFocus();
    }

    /**
     * Adds a mouse listener to the component. The mouse listener will also be
     * registered with the editor.
     *
     * @param listener the new mouse listener
     */
    public void addMouseListener(MouseListener listener)
    {
        ((TimerSpinnerFieldEditor) getEditor()).addMouseListener(listener);
        // Added to the spinner as well as the text field, because a mouse event on the text field
        // goes to the text field's own listeners.
        super.addMouseListener(listener);
    }

    /**
     * Removes a mouse listener from the component. The mouse listener will
     * also be removed from the editor.
     *
     * @param listener the mouse listener to remove
     */
    public void removeMouseListener(MouseListener listener)
    {
        ((TimerSpinnerFieldEditor) getEditor()).removeMouseListener(listener);
        super.removeMouseListener(listener);
    }

    /**
     * Registers a new document listener for the component.
     *
     * @param listener a new document listener
     */
    public void addDocumentListener(DocumentListener listener)
    {
        ((TimerSpinnerFieldEditor) getEditor()).getDocument().addDocumentListener(listener);
    }

    /**
     * Removes a document listener from the component.
     *
     * @param listener an active document listener
     */
    public void removeDocumentListener(DocumentListener listener)
    {
        ((TimerSpinnerFieldEditor) getEditor()).getDocument().removeDocumentListener(listener);
    }

    /**
     * Values are normalised by the model, so setValue(0, 90, 0) in hh:mm:ss stores 01:30:00.
     */
    public void setValue(int hours, int minutes, int seconds)
    {
        ((TimerSpinnerFieldModel) getModel()).setTime(hours, minutes, seconds);
    }

    /**
     * Computed from the model's stored fields, so text typed but not yet committed is not counted.
     */
    public long getTotalSeconds()
    {
        return ((TimerSpinnerFieldModel) getModel()).getTotalSeconds();
    }

    /**
     * Parses the editor's current text with the same rules as the model but leaves the model
     * untouched; for example 01:02:03 in hh:mm:ss gives 3723.
     */
    public long getTotalSecondsFromText()
    {
        String value = ((TimerSpinnerFieldEditor) getEditor()).getText();
        int[] parts = parseValueForInput(value, this.inputFormat);

        if (parts.length < 3)
        {
            return 0;
        }
        else
        {
            return getTotalSecondsFor(inputFormat, parts[0], parts[1], parts[2]);
        }
    }

    /**
     * Turns text into {hours, minutes, seconds} normalised for the given format; the result always
     * has three elements and is all zeros when the text has too few tokens.
     */
    private static int[] parseValueForInput(String value, short inputFormat)
    {
        int[] parts = new int[3]; // hours, mins, secs
        int hrs = 0;
        int min = 0;
        int sec = 0;

        // StringTokenizer skips empty tokens, so "::05" yields a single token and fails the count
        // check below.
        StringTokenizer st = new StringTokenizer(value, ":", false);
        // inputFormat must be one of the three format codes; for any other code the lookup finds
        // nothing to unbox.
        short minimumTokens = ((Short) MIN_FORMAT_FIELDS.get(ShortList.get(
                    inputFormat))).shortValue();

        if (st.countTokens() < minimumTokens)
        {
            // invalid format / patterns
            return parts;
        }

        int[] tokens = new int[st.countTokens()];
        int index = 0;

        while (st.hasMoreTokens())
        {
            try
            {
                String nextToken = st.nextToken().trim();
                // Each token is trimmed first; parseInt accepts a leading minus, which is how a
                // step below zero from getPreviousOrNext arrives here, and any unparseable token
                // counts as 0.
                tokens[index] = Integer.parseInt(nextToken);
            }
            catch (NumberFormatException e)
            {
                tokens[index] = 0;
            }

            ++index;
        }

        // depending on format, assign to the fields.
        switch (inputFormat)
        {
            case HH_MM_SS_FORMAT:
                hrs = tokens[0];
                min = tokens[1];
                sec = tokens[2];

                break;

            case HH_MM_FORMAT:
                hrs = tokens[0];
                min = tokens[1];

                break;

            case MM_SS_FORMAT:
                // In mm:ss the first token is minutes, not hours.
                min = tokens[0];
                sec = tokens[1];

                break;

            default:
                break;
        }

        // automaticaly parse out into larger field sizes (if field is 60 or more, or less than 0)
        if (sec < 0)
        {
            // A negative seconds value borrows one minute and becomes 59 whatever its size. Traced
            // from a down-step on seconds at 00:00:00: 00:00:-1 becomes 00:-1:59 here, then
            // 00:59:59 with hours at -1, and finally 99:59:59.
            min--;
            sec = MAX_SECONDS;
        }
        else if (sec / 60 > 0)
        {
            // Carries whole minutes out of seconds: 00:00:60 becomes 00:01:00 and 00:00:125
            // becomes 00:02:05.
            min += (sec / 60);
            sec %= 60;
        }

        if (min < 0)
        {
            hrs--;
            min = MAX_MINUTES;
        }
        else if (min / 60 > 0)
        {
            // Same carry one level up, so 00:60:00 becomes 01:00:00; it runs after the seconds
            // carry, which may have pushed minutes to 60.
            hrs += (min / 60);
            min %= 60;
        }

        if (hrs < 0)
        {
            hrs = MAX_HOURS;
        }
        else if (hrs > MAX_HOURS)
        {
            // Hours above 99 wrap to 0 rather than stopping at the limit, so an up-step on hours
            // from 99:00:00 gives 00:00:00.
            hrs = 0;
        }

        // the format will decide which fields to use.
        switch (inputFormat)
        {
            case HH_MM_FORMAT:
                // hh:mm has no seconds field, so any seconds from the text are discarded.
                sec = 0;

                break;

            case MM_SS_FORMAT:
                // mm:ss has no hour field, so any carry into hours is dropped: an up-step on
                // seconds from 59:59 yields 00:00.
                hrs = 0;

                break;

            default:
                break;
        }

        // build the return values
        parts[0] = hrs;
        parts[1] = min;
        parts[2] = sec;

        return parts;
    }

    /**
     * Weights each field by its length in seconds and multiplies the field the format lacks by 0;
     * 01:30 in hh:mm gives 5400 and 01:30 in mm:ss gives 90.
     */
    private static long getTotalSecondsFor(short inputFormat, int hr,
        int min, int sec)
    {
        // 0 to ignore the field
        short includeHours = (inputFormat == HH_MM_SS_FORMAT) ||
            (inputFormat == HH_MM_FORMAT) ? (short) 1 : (short) 0;
        short includeMinutes = ((inputFormat == HH_MM_SS_FORMAT) ||
            (inputFormat == HH_MM_FORMAT) || (inputFormat == MM_SS_FORMAT))
            ? (short) 1 : (short) 0;
        short includeSeconds = ((inputFormat == HH_MM_SS_FORMAT) ||
            (inputFormat == MM_SS_FORMAT)) ? (short) 1 : (short) 0;

        long convertedMinutes = min * 60;
        long convertedHours = hr * 60 * 60;

        return (convertedHours * includeHours) +
        (convertedMinutes * includeMinutes) +
        (sec * includeSeconds);
    }

    /**
     * Masked text field the spinner uses as its editor; it maps the caret to an editing field and
     * mirrors every model change back into its text and selection.
     */
    private class TimerSpinnerFieldEditor extends JFormattedTextField
        implements ChangeListener, CaretListener
    {
        /**
         * Chooses the mask and the caret-range map; the constructor overwrites this default.
         */
        private short timerFormatPattern = HH_MM_SS_FORMAT;
        private JSpinner spinner;
        private CaretListener caretListener = this;
        private ChangeListener changeListener = this;

        /**
         * Creates a new TimerSpinnerFieldEditor object.
         */
        public TimerSpinnerFieldEditor(JSpinner spinner)
            throws ParseException
        {
            this(spinner, HH_MM_SS_FORMAT);
        }

        /**
         * Creates a new TimerSpinnerFieldEditor object.
         */
        public TimerSpinnerFieldEditor(JSpinner spinner, short timerFormat)
            throws ParseException
        {
            // Validation runs before anything is stored or registered, so a rejected spinner gets
            // no listeners.
            if (!(spinner.getModel() instanceof TimerSpinnerFieldModel))
            {
                throw new IllegalArgumentException(
                    "model not a TimerSpinnerFieldModel");
            }
            else
            {
                if ((timerFormat == HH_MM_SS_FORMAT) ||
                        (timerFormat == HH_MM_FORMAT) ||
                        (timerFormat == MM_SS_FORMAT))
                {
                    timerFormatPattern = timerFormat;
                }
                else
                {
                    throw new IllegalArgumentException(
                        "Invalid Timer Format");
                }
            }

            this.spinner = spinner;

            TimerSpinnerFieldModel model = (TimerSpinnerFieldModel) spinner.getModel();
            // Sized to the longer bound string: 8 columns for hh:mm:ss, 5 for the others.
            setColumns(Math.max(model.getMaximum().length(),
                    model.getMinimum().length()));

            MaskFormatter formatter =
                new MaskFormatter((String) FORMAT_PATTERN_MAP.get(
                        ShortList.get(timerFormat)));
            // Only digits can be typed and unfilled slots show 0, so typed text holds no sign;
            // negative values reach the parser only from an arrow step.
            formatter.setValidCharacters("0123456789");
            formatter.setPlaceholder("0");

            DefaultFormatterFactory factory =
                new DefaultFormatterFactory(formatter);
            setFormatterFactory(factory);

            addFocusListener(new FocusAdapter()
                {
                    // Copies the text into the model and then commits it to the formatter; any
                    // failure is ignored, leaving the field as typed.
                    public void focusLost(FocusEvent e)
                    {
                        try
                        {
                            TimerSpinnerFieldModel model = ((TimerSpinnerFieldModel) spinner.getModel());
                            model.setValue(getText());
                            commitEdit();
                        }
                        catch (Exception ex)
                        {
                            // no op on error.
                        }
                    }
                });

            // JSpinner relays the model's change events to its listeners, so this editor hears
            // every value change, including ones it causes itself.
            spinner.addChangeListener(changeListener);
            addCaretListener(caretListener);

            KeyListener kl = new KeyAdapter()
                {
                    // Evaluated once per listener; the arrow keys are handled here only when
                    // Platform reports OS_MAC_OS_X.
                    final boolean HANDLE_UP_DOWN = (Platform.getOS() == Platform.OS_MAC_OS_X);

                    public void keyPressed(KeyEvent e)
                    {
                        // Enter commits the text the same way losing focus does.
                        if (e.getKeyCode() == KeyEvent.VK_ENTER)
                        {
                            try
                            {
                                TimerSpinnerFieldModel model = ((TimerSpinnerFieldModel) spinner.getModel());
                                model.setValue(getText());
                                commitEdit();
                            }
                            catch (Exception ex)
                            {
                                // noop on error
                            }
                        }

                        // on this platform, relay the arrow keys to the
                        // spinner manually and consume them
                        else if (HANDLE_UP_DOWN &&
                                (e.getKeyCode() == KeyEvent.VK_UP))
                        {
                            // getNextValue only builds the stepped string; setValue feeds it back
                            // through the model's parse, which normalises it. Consuming the event
                            // stops any further handling of the key.
                            spinner.setValue(spinner.getNextValue());
                            e.consume();
                        }
                        else if (HANDLE_UP_DOWN &&
                                (e.getKeyCode() == KeyEvent.VK_DOWN))
                        {
                            spinner.setValue(spinner.getPreviousValue());
                            e.consume();
                        }
                    }
                };

            addKeyListener(kl);
        }

        // true if value lies within the [min, max] position range
        private boolean checkFound(Object min, Object max, int value)
        {
            // A missing bound, such as the null returned for a field the format lacks, is not a
            // Short and so counts as not found.
            if ((min instanceof Short) && (max instanceof Short))
            {
                return ((((Short) min).intValue() <= value) &&
                (((Short) max).intValue() >= value));
            }

            return false;
        }

        /**
         * Works out which field the caret is in and, when that changes, stores it in the model and
         * selects that field's digits.
         */
        public void caretUpdate(CaretEvent e)
        {
            final int caretPosition = getCaretPosition();

            HashMap minMaxPositionMap = (HashMap) FORMAT_PARTS_MAP.get(ShortList.get(
                        timerFormatPattern));

            Object min;
            Object max;
            short editingField = HOURS;

            // Hours, minutes and seconds are tried in that order; the ranges do not overlap, so at
            // most one matches.
            min = minMaxPositionMap.get(MIN_HOURS_POSITION);
            max = minMaxPositionMap.get(MAX_HOURS_POSITION);

            if (!checkFound(min, max, caretPosition))
            {
                editingField = MINUTES;
                min = minMaxPositionMap.get(MIN_MINUTES_POSITION);
                max = minMaxPositionMap.get(MAX_MINUTES_POSITION);

                if (!checkFound(min, max, caretPosition))
                {
                    editingField = SECONDS;
                    min = minMaxPositionMap.get(MIN_SECONDS_POSITION);
                    max = minMaxPositionMap.get(MAX_SECONDS_POSITION);

                    if (!checkFound(min, max, caretPosition))
                    {
                        editingField = -1;
                    }
                }
            }

            if (editingField == -1)
            {
                return;
            }

            // The text field has no getModel of its own, so this is the enclosing spinner's model.
            TimerSpinnerFieldModel model = ((TimerSpinnerFieldModel) (getModel()));

            // get the min and max caret positions before we
            // revalidate due to editing field change.
            final int minSelectionPos = ((Short) min).intValue();
            final int maxSelectionPos = ((Short) max).intValue();

            // only refresh the text setting if changing area.
            if (model.getEditingField() != editingField)
            {
                model.setEditingField(editingField);

                // The work is queued through SwingRunnerSupport.invokeLater rather than done
                // inline, and this listener is removed meanwhile so the selection it sets does not
                // re-enter caretUpdate.
                SwingRunnerSupport.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            removeCaretListener(caretListener);

                            try
                            {
                                // Text typed in the old field is committed before the new one is
                                // selected; if that changes the model, stateChanged also reselects
                                // the field.
                                model.setValue(getText());
                                commitEdit();

                                repaint();

                                // For example, moving into the minutes of hh:mm:ss selects offsets
                                // 3 to 5, highlighting both minute digits.
                                setSelectionStart(minSelectionPos);
                                setSelectionEnd(maxSelectionPos);
                                addCaretListener(caretListener);
                            }
                            catch (Exception ex)
                            {
                                // noop on error
                            }
                        }
                    });
            }
        }

        /**
         * Rewrites the text from the model after each change and selects the digits of the field
         * being edited, so the next arrow step's target stays highlighted.
         */
        public void stateChanged(ChangeEvent e)
        {
            // Read now, before the text is replaced, so the caret can be put back afterwards.
            final int currentCaretPosition = getCaretPosition();

            SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        removeCaretListener(caretListener);

                        final TimerSpinnerFieldModel model = ((TimerSpinnerFieldModel) (getModel()));
                        setText(model.getValue().toString());
                        setCaretPosition(currentCaretPosition);

                        repaint();

                        HashMap minMaxPositionMap = (HashMap) FORMAT_PARTS_MAP.get(ShortList.get(
                                    timerFormatPattern));

                        short min = 0;
                        short max = 0;

                        // For an editing field outside the three cases min and max stay 0, leaving
                        // an empty selection at the start.
                        switch (model.getEditingField())
                        {
                            case HOURS:
                                min = ((Short) minMaxPositionMap.get(
                                            MIN_HOURS_POSITION)).shortValue();
                                max = ((Short) minMaxPositionMap.get(
                                            MAX_HOURS_POSITION)).shortValue();

                                break;

                            case MINUTES:
                                min = ((Short) minMaxPositionMap.get(
                                            MIN_MINUTES_POSITION)).shortValue();
                                max = ((Short) minMaxPositionMap.get(
                                            MAX_MINUTES_POSITION)).shortValue();

                                break;

                            case SECONDS:
                                min = ((Short) minMaxPositionMap.get(
                                            MIN_SECONDS_POSITION)).shortValue();
                                max = ((Short) minMaxPositionMap.get(
                                            MAX_SECONDS_POSITION)).shortValue();

                                break;

                            default:
                                break;
                        }

                        setSelectionStart(min);
                        setSelectionEnd(max);
                        addCaretListener(caretListener);
                    }
                });
        }
    }

    /**
     * Spinner model holding the duration as three ints; its value and its next and previous values
     * are strings in the chosen format.
     */
    private class TimerSpinnerFieldModel extends AbstractSpinnerModel
    {
        private short format = HH_MM_SS_FORMAT;

        // timer setting pieces
        private int hours = 0;
        private int minutes = 0;
        private int seconds = 0;
        /**
         * Which field getPreviousOrNext steps; the editor sets it from the caret position.
         */
        private short editingField = HOURS;

        private boolean timeFieldOK(short calendarField)
        {
            return (calendarField == HOURS) || (calendarField == MINUTES) ||
            (calendarField == SECONDS);
        }

        public TimerSpinnerFieldModel(short format, int startHours,
            int startMinutes, int startSeconds)
        {
            if ((format != HH_MM_SS_FORMAT) && (format != HH_MM_FORMAT) &&
                    (format != MM_SS_FORMAT))
            {
                throw new IllegalArgumentException("invalid format");
            }
            else
            {
                this.format = format;
            }

            hours = startHours;
            minutes = startMinutes;
            seconds = startSeconds;

            // Starts on the format's first field, taken from INITIAL_EDITING_FIELD_FORMAT.
            editingField = ((Short) INITIAL_EDITING_FIELD_FORMAT.get(
                        ShortList.get(format))).shortValue();
        }

        public TimerSpinnerFieldModel()
        {
            this(HH_MM_SS_FORMAT, 0, 0, 0);
        }

        /**
         * Round-trips through formatValue and parseValue so programmatic times are normalised
         * exactly like typed text; the state change fires even if nothing changed.
         */
        public void setTime(int hours, int minutes, int seconds)
        {
            parseValue(formatValue(hours, minutes, seconds));
            fireStateChanged();
        }

        public short getEditingField()
        {
            return editingField;
        }

        public void setEditingField(short editingField)
        {
            if (!timeFieldOK(editingField))
            {
                throw new IllegalArgumentException(
                    "invalid editingField");
            }

            if (editingField != this.editingField)
            {
                this.editingField = editingField;
            }
        }

        public String getMaximum()
        {
            return (String) MAX_STRING_VALUES.get(ShortList.get(format));
        }

        public String getMinimum()
        {
            return (String) MIN_STRING_VALUES.get(ShortList.get(format));
        }

        /**
         * Uses the stored fields and ignores the one the format lacks; stored 01:02:03 in hh:mm:ss
         * gives 3723.
         */
        public long getTotalSeconds()
        {
            return getTotalSecondsFor(this.format, this.hours, this.minutes,
                this.seconds);
        }

        /**
         * Left-pads with zeros to the given width; "5" becomes "05", while longer strings such as
         * "-1" or "100" come back unchanged.
         */
        private String prependZero(String orig, int characters)
        {
            while (orig.length() < characters)
            {
                orig = "0" + orig;
            }

            return orig;
        }

        /**
         * Writes only the format's fields, so hours are dropped in mm:ss and seconds in hh:mm.
         */
        private String formatValue(int hr, int min, int sec)
        {
            String formattedValue = "";

            switch (this.format)
            {
                case HH_MM_SS_FORMAT:
                    formattedValue = prependZero("" + hr, 2) + ":" +
                        prependZero("" + min, 2) + ":" +
                        prependZero("" + sec, 2);

                    break;

                case HH_MM_FORMAT:
                    formattedValue = prependZero("" + hr, 2) + ":" +
                        prependZero("" + min, 2);

                    break;

                case MM_SS_FORMAT:
                    formattedValue = prependZero("" + min, 2) + ":" +
                        prependZero("" + sec, 2);

                    break;

                default:
                    return "00:00:00";
            }

            return formattedValue;
        }

        /**
         * Next and previous values are strings built without changing the model; JSpinner stores
         * one only when it is passed to setValue.
         */
        public Object getNextValue()
        {
            return getPreviousOrNext(true);
        }

        public Object getPreviousValue()
        {
            return getPreviousOrNext(false);
        }

        /**
         * Steps only the editing field by one and leaves carrying to the parse. For example,
         * editing minutes at 00:59:30, the next value is 00:60:30, which setValue stores as
         * 01:00:30.
         */
        private String getPreviousOrNext(boolean getNext)
        {
            // storable hours, mins, secs.
            int hrs = this.hours;
            int min = this.minutes;
            int sec = this.seconds;

            // the modifier
            int addValue = getNext ? 1 : -1;

            // setup + or - depending on inputs.
            switch (editingField)
            {
                case HOURS:
                    hrs += addValue;

                    break;

                case MINUTES:
                    min += addValue;

                    break;

                case SECONDS:
                    sec += addValue;

                    break;

                default:
                    break;
            }

            // format the output.
            return formatValue(hrs, min, sec);
        }

        public Object getValue()
        {
            return formatValue(hours, minutes, seconds);
        }

        public void setValue(Object value)
        {
            // Only strings are accepted; null or any other type throws. An event fires only when
            // the parsed time differs from the stored one.
            if ((value != null) && (value instanceof String))
            {
                if (parseValue((String) value))
                {
                    fireStateChanged();
                }
            }
            else
            {
                throw new IllegalArgumentException("invalid clock value: " + value);
            }
        }

        /**
         * Stores the parsed fields and returns true only when at least one of them changed.
         */
        private boolean parseValue(String value)
        {
            int[] parts = parseValueForInput(value, this.format);

            if (parts.length < 3)
            {
                return false;
            }
            else
            {
                int hrs = parts[0];
                int min = parts[1];
                int sec = parts[2];

                // Unchanged values fire no event, as when committing text that already matches the
                // model.
                if ((hrs == this.hours) && (min == this.minutes) &&
                        (sec == this.seconds))
                {
                    return false;
                }
                else
                {
                    this.hours = hrs;
                    this.minutes = min;
                    this.seconds = sec;

                    return true;
                }
            }
        }
    }
}
