/*
 * Creates at most one shared PICT conversion helper on first request and defines the operations it
 * offers: turning PICT files or bytes into AWT images, optionally at a requested size. Callers
 * must handle a null helper.
 */
package com.dormelio.util.image;

import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

/**
 * Base class for the platform specific PICT conversion helper.
 */
abstract class PICTHelper
{
    /**
     * Separate from instance so that a failed creation, which leaves instance null, is not
     * attempted again.
     */
    private static boolean initialized = false;
    private static PICTHelper instance = null;


    static synchronized PICTHelper getInstance()
    {
        if (!initialized)
        {
            // Set before the attempt, so later calls return the cached result even when
            // construction threw.
            initialized = true;

            PICTHelper helper = null;

            try
            {
                helper = new SIPSHelper();
            }
            catch (Throwable t)
            {
                helper = null;
                LogSupport.exception(PICTHelper.class, "getInstance", t, true, 
                                     "Failed to create SIPSHelper instance.");
            }

            instance = helper;
        }

        return instance;
    }


    abstract boolean isAvailable();

    abstract Image convertToImage(File pictFile) throws IOException;

    abstract Image convertToImage(File pictFile, Dimension size) throws IOException;

    abstract Image convertToImage(byte[] pict) throws IOException;

    abstract Image convertToImage(byte[] pict, Dimension size) throws IOException;
}
