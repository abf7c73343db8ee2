package com.dormelio.groupware.whiteboard.module.imageloading;

class PropertyTableEntry
{
    /** Key in Properties table. */
    String key;

    /** Data for the image represented by this row. */
    ImageData data;

    public PropertyTableEntry(ImageData data)
    {
        // The key is taken once here, so later changes to the data's file name do not change the
        // key.
        key = data.getSuffixedFileName();
        this.data = data;
    }

    public ImageData getData()
    {
        return data;
    }

    public String getKey()
    {
        return key;
    }

    public String getText()
    {
        return data.getToolTipString();
    }

    public void setText(String text)
    {
        data.setToolTipString(text);
    }
}
