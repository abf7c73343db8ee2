package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dormelio.util.io.IOUtilities;

import java.util.MissingResourceException;

import org.junit.Test;

public class I18nTest
{
    /** A class of this package whose superclass lives in com.dormelio.util.io. */
    static class IoChild extends IOUtilities
    {
    }

    @Test
    public void findsKeyInTheBundleOfTheClassPackage()
    {
        I18n i18n = I18n.create(IoChild.class, false);

        assertEquals("Please Confirm", i18n.getString("ModalDialog.dftConfirmTitle"));
    }

    @Test
    public void fallsBackToTheBundleOfTheSuperclassPackage()
    {
        I18n i18n = I18n.create(IoChild.class, false);

        assertEquals("The download ended after 3 of 10 bytes.",
                     i18n.getString("RandomAccessURL.incomplete", "3", "10"));
    }

    @Test
    public void overrideAppliesToItsOwnInstanceOnly()
    {
        I18n branded = I18n.create(IoChild.class, false);
        branded.override("ModalDialog.dftConfirmTitle", "Sure?");

        assertEquals("Sure?", branded.getString("ModalDialog.dftConfirmTitle"));
        assertEquals("Please Confirm", I18n.create(IoChild.class, false).getString("ModalDialog.dftConfirmTitle"));
    }

    @Test
    public void unknownKeyThrowsMissingResourceException()
    {
        I18n i18n = I18n.create(IoChild.class, false);

        try
        {
            i18n.getString("No.such.key");
            fail("getString found an unknown key");
        }
        catch (MissingResourceException expected)
        {
            assertEquals("No.such.key", expected.getKey());
        }

        try
        {
            i18n.getMessage("No.such.key");
            fail("getMessage made a message for an unknown key");
        }
        catch (MissingResourceException expected)
        {
        }
    }
}
