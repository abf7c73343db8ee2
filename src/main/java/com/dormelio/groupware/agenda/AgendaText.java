package com.dormelio.groupware.agenda;

/**
 * <b>AgendaText</b> is an {@link AgendaNode} implementation for a line of text in an agenda.
 */
public class AgendaText
    extends AgendaNode
{
    /** The text. */
    private String text = "";

    /**
     * Get the text.
     *
     * @return The text.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Set the text.
     *
     * @param text
     *                The text.
     */
    public void setText(String text)
    {
        if ((this.text == null && this.text != text) ||
             this.text != text && !this.text.equals(text))
        {
            this.text = text;
            changeItemNotify(this, "text");
        }
    }

    protected String paramString()
    {
        return super.paramString() + ",text=" + text;
    }
}
