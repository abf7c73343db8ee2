package com.dormelio.gui.swing;

import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Extension to {@link JTableHeader} whose default renderer is wrapped in an
 * {@link IconHeaderRenderer}.
 */
public class CTableHeader
        extends JTableHeader
{
    /**
     * Construct with null column model. A column model must be set with {@link
     * #setColumnModel} before using this.
     */
    public CTableHeader()
    {
        this(null);
    }

    /**
     * Construct with a column model.
     */
    public CTableHeader(TableColumnModel columnModel)
    {
        super(columnModel);
    }

    /**
     * Change the user interface delegate for the UI class. We need to make
     * sure the current renderer is the default renderer. go through the
     * setDefaultRenderer to make sure we get it wrapped.
     *
     * @param ui The new UI delegate.
     */
    public void setUI(TableHeaderUI ui)
    {
        // Setting the same UI again skips both the reset and the re-wrap.
        if (this.ui != ui) {
            // Resetting to a plain renderer first lets the new UI see the unwrapped one. The wrap
            // below then stays one layer deep instead of wrapping the previous wrapper on every UI
            // change.
            setDefaultRenderer(createDefaultRenderer());
            super.setUI(ui);
            setDefaultRenderer(new IconHeaderRenderer(getDefaultRenderer()));
        } else
            super.setUI(ui);
    }

    /**
     * Used for providing header value information. This class contains the
     * header renderer value and its associated tooltip, if any.
     */
    public class CTableHeaderValue
    {
        /**
         * As a non-static inner class, an instance needs an enclosing header and is created as
         * header.new CTableHeaderValue(...).
         */
        private Object headerValue;
        private String tooltip;

        public CTableHeaderValue(Object headerValue, String tooltip)
        {
            this.headerValue = headerValue;
            this.tooltip = tooltip;
        }

        public void setHeaderValue(Object headerValue)
        {
            this.headerValue = headerValue;
        }

        public Object getHeaderValue()
        {
            return headerValue;
        }

        public void setTooltip(String tooltip)
        {
            this.tooltip = tooltip;
        }

        public String getTooltip()
        {
            return tooltip;
        }
    }
}
