/*
 * Pairs one raw packet received from a client with the connection it arrived on, so the two can be
 * passed on together as a single unit of work.
 */
package com.dormelio.compatibility.attendeeService;

public class ClientWork {
    private byte[] packet;
    private ClientConnection connection;

    public ClientWork(ClientConnection c, byte[] p) {
        this.connection = c;
        this.packet = p;
    }

    public ClientConnection getClientConneciton() {
        return connection;
    }

    public byte[] getPacket() {
        return packet;
    }

    public String toString() {

        return "ClientWork: " + packet.length + ", connection: " + connection;
    }

}
