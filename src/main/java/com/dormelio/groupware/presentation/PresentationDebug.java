package com.dormelio.groupware.presentation;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Constants used to guard debugging code for the presentation package and module.
 *
 */
public class PresentationDebug
{
    /**
     * Debug flag for the "presentation.log" property.
     */
    public static final DebugFlag LOG = Debug.getDebugFlag("presentation.log");


    /**
     * Debug flag for the "presentation.mode" property.
     */
    public static final DebugFlag MODE = Debug.getDebugFlag("presentation.mode");
}
