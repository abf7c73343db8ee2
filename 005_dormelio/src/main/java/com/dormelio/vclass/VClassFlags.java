/*
 * Holds the vclass debug flags, each obtained once from Debug under its own "vclass." name when
 * the class loads and shared as constants.
 */
package com.dormelio.vclass;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class VClassFlags {

	public static final DebugFlag ABOUT  = Debug.getDebugFlag( "vclass.about" ),
                                DEBUG  = Debug.getDebugFlag( "vclass.debug" ),
                           MEMORY = Debug.getDebugFlag( "vclass.memory" ),
                                MODULE = Debug.getDebugFlag( "vclass.module" );
}
