package com.dormelio.framework.moduleloading.beta;

import com.dormelio.framework.moduleloading.ModuleContainerTest;

/**
 * A module for ModuleContainerTest, found by its name "Beta".
 */
public class BetaModule extends ModuleContainerTest.RecordingModule
{
}
