package com.dormelio.compatibility;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Compatibility constraints - wrapper for <code>java.awt.GridBagConstraints</code>
 * that takes every field in one constructor call.
 */
public class GridBagConstraint
    extends GridBagConstraints
{
    public GridBagConstraint(int gridx, int gridy, int gridwidth, int gridheight,
        double weightx, double weighty, int anchor, int fill, Insets insets,
        int ipadx, int ipady)
    {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
            insets, ipadx, ipady);
    }
}
