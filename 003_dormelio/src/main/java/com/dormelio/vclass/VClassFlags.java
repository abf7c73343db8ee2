/*
 * Holds the debug flags under the "vclass." prefix as public constants, each fetched once from
 * Debug when the class loads, so callers can test a flag without repeating its name string.
 */
package com.dormelio.vclass;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags that are of interest to the Virtual Classroom product.
 */
public class VClassFlags
{
   /**
    * All nine flags follow the same pattern of "vclass." plus a lowercase area name.
    */
   public static final DebugFlag ABOUT = Debug.getDebugFlag("vclass.about");
   public static final DebugFlag AUXCON = Debug.getDebugFlag("vclass.auxcon");
   public static final DebugFlag DEBUG = Debug.getDebugFlag("vclass.debug");
   public static final DebugFlag DOCK = Debug.getDebugFlag("vclass.dock");
   public static final DebugFlag MEMORY = Debug.getDebugFlag("vclass.memory");
   public static final DebugFlag MODULE = Debug.getDebugFlag("vclass.module");
   public static final DebugFlag LAYOUT = Debug.getDebugFlag("vclass.layout");
   public static final DebugFlag LICENSE = Debug.getDebugFlag("vclass.license");
   public static final DebugFlag RESHAPE = Debug.getDebugFlag("vclass.reshape");
}
