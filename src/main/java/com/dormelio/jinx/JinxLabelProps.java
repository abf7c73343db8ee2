package com.dormelio.jinx;

/**
 * The conference labels (session, participant, group) of {@link JinxServerProps},
 * under the name some callers import them by.
 */
public class JinxLabelProps extends JinxServerProps
{
    protected JinxLabelProps()
    {
    }
}
