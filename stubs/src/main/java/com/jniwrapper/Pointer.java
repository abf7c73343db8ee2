// Stand-in for the JNIWrapper native-call layer (commercial, served by no registry): only the
// members that the jxbrowser parts 219-221 call. There is no native layer here.
package com.jniwrapper;

public class Pointer extends Parameter
{
    private final Parameter referent;

    public Pointer(Parameter referent)
    {
        this.referent = referent;
    }

    public static class Void extends Parameter
    {
    }
}
