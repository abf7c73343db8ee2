/*
 * Receives a reply, either as a string or as an object.
 */
package com.dormelio.classroom.client.messaging;

public interface PublisherCallback {
    void respond(String answer);
    void respond(Object o);
}
