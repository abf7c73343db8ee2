/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in the shared calculator. The calculator's protocol leaves the default of its
 * permission, every member's "calculatorAccess" (CalculatorProtocol(boolean
 * dftAccess)), to the server, and nothing in the client gives it to anyone;
 * without it the shared calculator (com.dormelio.groupware.calculator
 * SharedCalculatorContext.isWritable) takes no input. A conference opens with it
 * on for every member, as it opens with chat on.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.JinxProtocolProp;

import java.util.List;

/**
 * The server's part in the shared calculator.
 */
class SharedCalculator
{
    /** The per-member calculator permission (CalculatorProtocol.ACCESS_PROPERTY). */
    static final String ACCESS_PROPERTY = "calculatorAccess";

    /**
     * Declares the calculator permission on: the value every member starts with.
     *
     * @param properties the properties the server declares
     */
    static void openAccess(List<JinxProtocolProp> properties)
    {
        for (int i = 0; i < properties.size(); i++)
        {
            JinxProtocolProp p = properties.get(i);
            if (ACCESS_PROPERTY.equals(p.getName()))
                properties.set(i, new JinxProtocolProp(p.getName(), p.getScope(), Boolean.TRUE));
        }
    }
}
