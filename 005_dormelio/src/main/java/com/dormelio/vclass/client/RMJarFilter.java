/*
 * Accepts RM*.jar names unless a file with the same name but an RN prefix sits in the given
 * directory; RMcore.jar is rejected when RNcore.jar exists.
 */
package com.dormelio.vclass.client;

import java.io.File;
import java.io.FilenameFilter;

class RMJarFilter implements FilenameFilter {

    private final File dir;

    RMJarFilter( File dir ) {
        this.dir = dir;
    }

    @Override
    public boolean accept( File d, String nm ) {
        if ( !nm.startsWith( "RM" ) ) {
            return false;
        }
        if ( !nm.endsWith( ".jar" ) ) {
            return false;
        }

        File expDir = new File( this.dir, "RN" + nm.substring( 2 ) );
        if ( expDir.exists() ) {
            return false;
        }

        return true;
    }

}
