package com.dormelio.jinx;

/**
 * Reading and setting the properties of a property store, such as the client
 * list, a client group or a client.
 *
 * @see AbstractPropertyStore
 */
public interface PropertyAccessAPI
{
    public Object getProperty(String prop);

    public boolean getProperty(String prop, boolean dft);

    public byte getProperty(String prop, byte dft);

    public char getProperty(String prop, char dft);

    public short getProperty(String prop, short dft);

    public int getProperty(String prop, int dft);

    public long getProperty(String prop, long dft);

    public String getProperty(String prop, String dft);

    public void setProperty(String prop, Object value);

    public void setProperty(String prop, boolean value);

    public void setProperty(String prop, byte value);

    public void setProperty(String prop, char value);

    public void setProperty(String prop, short value);

    public void setProperty(String prop, int value);

    public void setProperty(String prop, long value);
}
