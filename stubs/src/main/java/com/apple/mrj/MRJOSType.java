/*
 * Stand-in for Apple's MRJ toolkit (com.apple.mrj) of the classic Mac OS Java runtime,
 * which no registry serves and which this machine does not have.
 */
package com.apple.mrj;

public class MRJOSType
{
    private final String code;

    public MRJOSType(String code)
    {
        this.code = code;
    }

    public String toString()
    {
        return code;
    }
}
