/*
 * Accepts names starting with RN and ending in .jar, matched case-sensitively, such as RNcore.jar;
 * the directory argument is not consulted.
 */
package com.dormelio.vclass.client;

import java.io.File;
import java.io.FilenameFilter;

class RNJarFilter implements FilenameFilter {

    @Override
    public boolean accept( File d, String nm ) {
        if ( !nm.startsWith( "RN" ) ) {
            return false;
        }
        if ( !nm.endsWith( ".jar" ) ) {
            return false;
        }
        return true;
    }
    
}
