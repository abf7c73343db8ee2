// Stand-in for the JNIWrapper native-call layer (commercial, served by no registry): only the
// members that the jxbrowser parts 219-221 call. There is no native layer here.
package com.jniwrapper;

public class UInt16 extends Parameter
{
    private int value;

    public UInt16(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
