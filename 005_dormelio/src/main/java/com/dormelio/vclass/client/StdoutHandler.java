/*
 * Prints each chunk of the child's standard output to System.out, decoded with the default
 * charset; start and stop do nothing.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.ProcessUtils;

class StdoutHandler implements ProcessUtils.OutputHandler {

    @Override
    public void start() {
    }

    @Override
    public void outputReceived( byte[] data, int pos, int nBytes ) {
        System.out.print( new String( data, pos, nBytes ) );
    }

    @Override
    public void stop() {
    }

}
