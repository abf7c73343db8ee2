package com.dormelio.groupware.quiz.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.groupware.quiz.QuizPart;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * One row of a QuestionPanel grid, holding an icon, an optional check box, a text editor and
 * viewer, a stats bar with counts and an extra editor panel. Components left null are never added.
 * The listener methods throw unless a subclass overrides them.
 */
abstract class QuizLine
    implements ActionListener, ItemListener, DocumentListener, QuizListener
{
    protected static final Color LTGREY = new Color(229, 229, 229);
    protected static final Color LTBLUE = new Color(221, 231, 246);
    protected static final Color LTYELLOW = new Color(255, 243, 183);
    protected static final Color GREEN = new Color( 40, 169,  64);
    protected static final Color RED = new Color(255,  40,   0);

    /**
     * The HTML_PREFIX, TABLE_PREFIX, TABLE_SEPARATOR, TABLE_SUFFIX, EMPTY and HTML_SUFFIX
     * fragments are joined in getHTML. TABLE_PREFIX leaves the left cell open, TABLE_SEPARATOR
     * closes it and opens the right cell, and TABLE_SUFFIX closes the right cell.
     */
    private static final String[] HTML_PREFIX =
    {
        "<html>\n",
        "<head></head>\n",
        "<body>\n"
    };

    private static final String[] TABLE_PREFIX =
    {
        "<table width=100% cols=2 cellspacing=2>\n",
        "<tr>\n",
        "<td bgcolor=#999999 width=50%>",
        "<font color=#ffffff><b>",
        QuestionPanel.yourAnswer + "</b></font></td>\n",
        "<td bgcolor=#999999 width=50%>",
        "<font color=#ffffff><b>",
        QuestionPanel.correctAnswer  + "</b></font></td>\n",
        "</tr>\n",
        "<tr>\n",
        "<td bgcolor=#fff3b7 width=50%>"
    };

    private static final String[] TABLE_SEPARATOR =
    {
        "</td>\n",
        "<td bgcolor=#c2e2b0 width=50%>"
    };

    private static final String[] TABLE_SUFFIX =
    {
        "</td>\n",
        "</tr>\n",
        "</table>\n"
    };

    private static final String[] EMPTY =
    {
        "<table width=100% cols=1>\n",
        "<tr>\n",
        "<td bgcolor=#ffffff color=#ffffff>empty</td>\n",
        "</tr>\n",
        "</table>\n"
    };

    private static final String[] HTML_SUFFIX =
    {
        "</body>\n",
        "</html>\n"
    };

    private static final int NE = GridBagConstraints.NORTHEAST;
    private static final int NW = GridBagConstraints.NORTHWEST;
    private static final int BOTH = GridBagConstraints.BOTH;
    private static final int NONE = GridBagConstraints.NONE;
    private static final int WIDTH = GridBagConstraints.HORIZONTAL;

    private QuestionPanel panel = null;
    private int row = -1;
    private int leading = 0;

    protected int mode = 0;
    protected JLabel icon = null;
    protected JCheckBox box = null;
    protected JProgressBar bar = null;
    protected JLabel counts = null;
    protected JPanel editor = null;

    private QuizPart part = null;
    private String pre = null;
    private String post = null;
    private Color textViewColor = LTGREY;
    private Color textEditColor = LTBLUE;
    private JEditorPane textEdit = null;
    private JEditorPane textView = null;
    /**
     * Cached left and right text. Index 0 is never null, because isDifferent stores "" for a null
     * left value; index 1 may become null.
     */
    private String[] prev = { "", "" };
    private boolean created = false;
    /**
     * Last pair passed to updateStats; repeating the same pair is skipped.
     */
    private int lastCount = -1;
    private int lastTotal = -1;

    /**
     * Create an instance.
     *
     * @param panel the component to add to
     * @param row the row to add at
     * @param part the quiz info
     */

    public QuizLine(QuestionPanel panel, int row, QuizPart part)
    {
        this.panel = panel;
        this.row = row;
        // Nothing is added to the panel until addComponents(int) is called.
        this.part = part;
    }

    /**
     * Dispose this component
     */

    public void dispose()
    {
        if (textEdit != null)
        {
            // Detaches this line so the editor's document no longer calls textModified.
            textEdit.getDocument().removeDocumentListener(this);
        }
    }

    /**
     * Get the part.
     *
     * @return the part
     */

    public QuizPart getPart()
    {
        return part;
    }

    /**
     * Replace the part.
     *
     * @param newPart the new part
     */

    public void setPart(QuizPart newPart)
    {
        part = newPart;
    }

    /**
     * Set the quiz part's HTML pre/postamble.
     *
     * @param pre the preamble
     * @param post the postamble
     */

    protected void setHtmlFormatting(String pre, String post)
    {
        this.pre = pre;
        this.post = post;
    }

    /**
     * Add the components.
     * 
     * @param leading the leading pixels
     */
    
    protected void addComponents(int leading)
    {
        // Kept so setRow can re-add the components with the same top inset.
        this.leading = leading;
        addComponents();
    }

    /**
     * Add the components.
     */

    private void addComponents()
    {
        // Grid columns are 0 icon, 1 check box, 2 text, 3 bar, 4 counts. Without a check box the
        // text spans columns 1-2. Editor and viewer share one cell; setTextEditable keeps only one
        // of them visible.
        addComponent(icon, 0, 1, 0.0,  NE, 0, leading);

        if (box != null)
        {
            addComponent(box, 1, 1, 0.0,  NE, 0, leading);
            addComponent(textEdit, 2, 1, 1.0,  NW, BOTH, leading);
            addComponent(textView, 2, 1, 1.0,  NW, BOTH, leading);
        }

        else
        {
            addComponent(textEdit, 1, 2, 1.0,  NW, BOTH, leading);
            addComponent(textView, 1, 2, 1.0,  NW, BOTH, leading);
        }

        addComponent(bar, 3, 1, 0.0,  NW, WIDTH, leading);
        addComponent(counts, 4, 1, 0.0,  NW, WIDTH, leading);
        addComponent(editor, 3, 2, 0.0,  NW, 0, leading);
        // Tells addTextComponent that text panes created from now on must be added at once.
        created = true;
    }

    /**
     * Add a component to the panel.
     *
     * @param c the component to add
     * @param col the column to start at
     * @param nCol number of columns to span
     * @param wt the weightx
     * @param anchor the anchor
     * @param fill the fill mode
     * @param above amount of extra space above
     */

    private void addComponent(Component c, int col, int nCol, double wt,
        int anchor, int fill, int above)
    {
        // Lets subclasses create only the components they use.
        if (c == null)
        {
            return;
        }

        // The top inset is 2 plus the leading, so a leading of 6 gives 8 pixels.
        panel.add(c, new GridBagConstraint(col, row, nCol, 1, wt, 1.0,
            anchor, fill, new Insets(2 + above, 2, 2, 2), 0, 0));
    }

    /**
     * Remove the components.
     */

    protected void removeComponents()
    {
        if (icon != null)
        {
            panel.remove(icon);
        }

        if (box != null)
        {
            panel.remove(box);
        }

        if (textEdit != null)
        {
            panel.remove(textEdit);
        }

        if (textView != null)
        {
            panel.remove(textView);
        }

        if (bar != null)
        {
            panel.remove(bar);
        }

        if (counts != null)
        {
            panel.remove(counts);
        }

        if (editor != null)
        {
            panel.remove(editor);
        }
    }

    /**
     * Set the row position.
     *
     * @param newRow the new position
     */

    public void setRow(int newRow)
    {
        // Constraints are fixed when a component is added, so moving a row means removing and
        // re-adding everything.
        removeComponents();
        row = newRow;
        addComponents();
    }

    /**
     * Set the editing mode.
     *
     * @param newMode the new mode
     */

    public abstract void setMode(int newMode);

    /**
     * Add the component for viewing or editing free-form text.
     *
     * @param editable true if editable
     */

    protected void addTextComponent(boolean editable)
    {
        Component c = null;

        // Each pane is created at most once. The editor is plain text and reports changes; the
        // viewer is read-only HTML.
        if (editable)
        {
            if (textEdit != null)
            {
                return;
            }

            textEdit = new JEditorPane("text/plain", "");
            textEdit.setEditable(true);
            textEdit.setMargin(new Insets(2, 4, 2, 4));
            textEdit.setBackground(textEditColor);
            textEdit.getDocument().addDocumentListener(this);
            c = textEdit;
        }

        else
        {
            if (textView != null)
            {
                return;
            }

            textView = new JEditorPane("text/html", "");
            textView.setMargin(new Insets(0, 0, 0, 0));
            textView.setEditable(false);
            textView.setBackground(textViewColor);
            c = textView;
        }

        // Before addComponents has run, the pane is placed later by addComponents itself.
        if (created)
        {
            if (box == null)
            {
                addComponent(c, 1, 2, 1.0,  NW, BOTH, leading);
            }

            else
            {
                addComponent(c, 2, 1, 1.0,  NW, BOTH, leading);
            }
        }
    }

    /**
     * Request that the text area gets the focus.
     */

    public void setFocus()
    {
        // Only a shown editor is given focus; its whole text is selected.
        if (textEdit != null && textEdit.isVisible())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    textEdit.grabFocus();
                    textEdit.selectAll();
                }
            });
        }
    }

    protected void setTextColors(Color view, Color edit)
    {
        // Stored so that panes created later pick up these colors.
        textEditColor = edit;
        textViewColor = view;

        if (textEdit != null)
        {
            textEdit.setBackground(edit);
        }

        if (textView != null)
        {
            textView.setBackground(view);
        }
    }

    /**
     * Switch between the free-form text editor and viewer.
     *
     * @param editable true if editable
     * @param visible whether the shown component is visible
     */

    protected void setTextEditable(boolean editable, boolean visible)
    {
        // Creates the requested pane first, so the dereference below cannot see null.
        addTextComponent(editable);

        if (editable)
        {
            if (textView != null)
            {
                textView.setVisible(false);
            }

            textEdit.setVisible(visible);
        }

        else
        {
            if (textEdit != null)
            {
                textEdit.setVisible(false);
            }

            textView.setVisible(visible);
        }
    }

    /**
     * Update the text.
     *
     * @param left the left-hand text
     * @param right the right-hand test
     */

    protected void updateText(String left, String right)
    {
        boolean update = false;
        // |= does not short-circuit, so both cached values are refreshed even when the left one
        // already differs.
        update |= isDifferent(0, left);
        update |= isDifferent(1, right);

        if (!update)
        {
            return;
        }

        try
        {
            if (textEdit != null)
            {
                // Listener is detached around setText so a programmatic change does not run
                // textModified or textChanged as if typed.
                textEdit.getDocument().removeDocumentListener(this);
                textEdit.setText(left);
                textEdit.getDocument().addDocumentListener(this);
            }

            if (textView != null)
            {
                textView.setText(getHTML(left, right));
            }
        }

        catch (Throwable t)
        {
            // Failures are only logged. The cache is already updated, so repeating the same text
            // will not retry.
            Debug.exception(this, "updateTest", t, true);
        }
    }

    /**
     * Get the editor text.
     *
     * @return the text
     */

    protected String getText()
    {
        // Reflects both updateText and typing in the editor; never null.
        return prev[0];
    }

    /**
     * Get the associated HTML string.
     *
     * @param left the left-hand text
     * @param right the right-hand text
     * @return the HTML text
     */

    private String getHTML(String left, String right)
    {
        StringBuffer buf = new StringBuffer();
        // A table appears only when both sides are non-null: left in the yellow cell, right in the
        // green cell. Each side is wrapped in pre and post. When both sides are "", the table and
        // the EMPTY placeholder are both emitted.
        boolean table = (left != null && right != null);
        boolean empty = (left == null || left.equals("")) &&
            (right == null || right.equals(""));
        append(buf, HTML_PREFIX);

        if (table)
        {
            append(buf, TABLE_PREFIX);
        }

        if (pre != null)
        {
            buf.append(pre);
        }

        if (left != null)
        {
            QuizPart.textToHtml(buf, left, "");
        }

        if (post != null)
        {
            buf.append(post);
        }

        if (table)
        {
            append(buf, TABLE_SEPARATOR);
        }

        if (pre != null)
        {
            buf.append(pre);
        }

        if (right != null)
        {
            QuizPart.textToHtml(buf, right, "");
        }

        if (post != null)
        {
            buf.append(post);
        }

        if (table)
        {
            append(buf, TABLE_SUFFIX);
        }

        if (empty)
        {
            append(buf, EMPTY);
        }

        append(buf, HTML_SUFFIX);
        return buf.toString();
    }

    /**
     * Append the lines of the array to the buffer.
     *
     * @param buf the buffer
     * @param lines the lines
     */

    private void append(StringBuffer buf, String[] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            buf.append(lines[i]);
        }
    }

    /**
     * Create the stats bar and counts components.
     */

    protected void createStatsComponents()
    {
        bar = new JProgressBar(JProgressBar.HORIZONTAL);
        // The basic UI is set so the fixed colors and border apply whatever look and feel is
        // installed.
        bar.setUI(new BasicProgressBarUI());
        bar.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        bar.setForeground(Color.darkGray);
        bar.setBackground(Color.lightGray);
        bar.setPreferredSize(new Dimension(100, 15));
        bar.setMinimumSize(new Dimension(100, 15));
        bar.setMaximumSize(new Dimension(100, 15));
        counts = new JLabel("");
        updateStats(-1, -1);
    }

    /**
     * Update the stats.
     *
     * @param count count that meet criteria
     * @param total total of possibilities
     */

    protected void updateStats(int count, int total)
    {
        if (count == lastCount && total == lastTotal)
        {
            return;
        }

        lastCount = count;
        lastTotal = total;

        if (total > 0)
        {
            bar.setMaximum(total);
            bar.setValue(count);

            // Integer division truncates, e.g. 2 of 3 gives 66.
            int percent = (count * 100) / total;
            Object[] args = {
                new Integer(percent),
                new Integer(count),
                new Integer(total)
                };
            counts.setText(MessageFormat.format(QuestionPanel.statsFmt, args));
        }

        else
        {
            // A total of zero or less shows an empty bar and no counts text.
            bar.setMaximum(1);
            bar.setValue(0);
            counts.setText("");
        }
    }

    /**
     * Test if a value is different than the previous value. If different,
     * replace the previous value with the new value.
     *
     * @param idx the index of th previous array (either 0 or 1)
     * @param value the new value
     * @return true if they were different
     */

    private boolean isDifferent(int idx, String value)
    {
        // Returns true and stores the value only on a change. Null counts as a change from
        // non-null, and two nulls are equal.
        if (value == null  && prev[idx] != null)
        {
            prev[idx] = idx > 0? null : "";
            return true;
        }

        else if (value != null && prev[idx] == null)
        {
            prev[idx] = value;
            return true;
        }

        else if (value == null || prev[idx].equals(value))
        {
            return false;
        }

        prev[idx] = value;
        return true;
    }

    /**
     * Is this text different from the current editor text?
     *
     * @param value the text to compare to
     * @return true if there are differences
     */

    protected boolean isDifferent(String value)
    {
        if (value == null)
        {
            // Null compares as "", matching how a null left value is cached.
            value = "";
        }

        return !prev[0].equals(value);
    }

    /**
     * Hide everything.
     */

    protected void hideAll()
    {
        if (icon != null)
        {
            icon.setVisible(false);
        }

        if (box != null)
        {
            box.setVisible(false);
        }

        if (textEdit != null)
        {
            textEdit.setVisible(false);
        }

        if (textView != null)
        {
            textView.setVisible(false);
        }

        if (bar != null)
        {
            bar.setVisible(false);
        }

        if (counts != null)
        {
            counts.setVisible(false);
        }

        if (editor != null)
        {
            editor.setVisible(false);
        }
    }

    /**
     * Read data from the model.
     */

    public abstract void readData();

    /**
     * Write to model.
     */

    public abstract void writeData();

    /**
     * Change of Quiz instance.
     *
     * @param e the event that caused the update
     */

    public void onQuizChange(QuizEvent e)
    {
        // Default handlers throw, so a subclass must override each listener it registers for.
        throw new UnsupportedOperationException("onQuizChange not overridden");
    }

    /**
     * Handle button action event.
     *
     * @param e the event
     */

    public void actionPerformed(ActionEvent e)
    {
        throw new UnsupportedOperationException("actionPerformed not overridden");
    }

    /**
     * Handle check box state change event.
     *
     * @param e the event
     */

    public void itemStateChanged(ItemEvent e)
    {
        throw new UnsupportedOperationException("itemStateChanged not overridden");
    }

    /**
     * Handle text change event.
     *
     * @param e the event
     */

    public void textChanged(DocumentEvent e)
    {
        throw new UnsupportedOperationException("textChanged not overridden");
    }

    /**
     * Handle document event.
     *
     * @param e the event
     */

    private void textModified(DocumentEvent e)
    {
        // Keeps the cache current while typing, so getText needs no updateText call.
        prev[0] = textEdit.getText();

        if (prev[0] == null)
        {
            prev[0] = "";
        }

        if (textView != null)
        {
            // The viewer shows the left text only, because a null right side suppresses the table.
            textView.setText(getHTML(prev[0], null));
        }

        // Subclass hook runs after the cache and viewer are updated.
        textChanged(e);
    }

    /**
     * All three document events are handled alike.
     */
    public void insertUpdate(DocumentEvent e)
    {
        textModified(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
        textModified(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
        textModified(e);
    }

    public void updated()
    {
    }
}
