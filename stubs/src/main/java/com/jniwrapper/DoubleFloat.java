// Stand-in for the JNIWrapper native-call layer (commercial, served by no registry): only the
// members that the jxbrowser parts 219-221 call. There is no native layer here.
package com.jniwrapper;

public class DoubleFloat extends Parameter
{
    private double value;

    public DoubleFloat(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }
}
