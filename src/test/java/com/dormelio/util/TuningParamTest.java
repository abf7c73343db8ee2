package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TuningParamTest
{
    @Test
    public void findsParameterInTheTuningClassUnderASearchPrefix() throws Exception
    {
        TuningParam.addSearchPrefix("com.dormelio");

        assertSame(UtilTuning.ObjectPoolSize, TuningParam.get("util.ObjectPoolSize"));
    }

    @Test(expected = UnknownTuningParamException.class)
    public void unknownParameterThrows() throws Exception
    {
        TuningParam.addSearchPrefix("com.dormelio");

        TuningParam.get("util.NoSuchParameter");
    }

    @Test
    public void tuningArgumentSetsTheParameterItNames() throws Exception
    {
        TuningParam.addSearchPrefix("com.dormelio");

        TuningParamReader.read("util.ObjectPoolScavengeInterval=5000");

        assertEquals(5000, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
    }
}
