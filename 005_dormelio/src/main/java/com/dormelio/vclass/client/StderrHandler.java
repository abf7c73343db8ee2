/*
 * Prints each chunk of the child's error output to System.err, decoded with the default charset;
 * start and stop do nothing.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.ProcessUtils;

class StderrHandler implements ProcessUtils.OutputHandler {

    @Override
    public void start() {
    }

    @Override
    public void outputReceived( byte[] data, int pos, int nBytes ) {
        System.err.print( new String( data, pos, nBytes ) );
    }

    @Override
    public void stop() {
    }
    
}
