package com.dormelio.groupware.agenda;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that ignores close requests, leaving the wrapped stream
 * open.
 */
class AgendaInputStream extends FilterInputStream {

    private final Agenda agenda;

    /**
     * Creates a new AgendaInputStream
     * 
     * @param agenda
     * @param in
     */
    AgendaInputStream(Agenda agenda, InputStream in) {
        // Reads pass straight through to the wrapped stream; only close is overridden, so closing
        // this wrapper leaves the wrapped stream readable.
        super(in);
        this.agenda = agenda;
    }

    /**
     * Does nothing, so the underlying stream stays open.
     */
    @Override
    public void close() throws IOException {
    }

}
