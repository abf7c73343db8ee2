package com.dormelio.framework.moduleloading.alpha;

import com.dormelio.framework.moduleloading.ModuleContainerTest;

/**
 * A module for ModuleContainerTest, found by its name "Alpha".
 */
public class AlphaModule extends ModuleContainerTest.RecordingModule
{
}
