/*
 * Callback interface for hearing about new publishers and receiving routed messages.
 */
package com.dormelio.classroom.client.messaging;

public interface MessageListener  {
	void newPublisherAvailable(MessagePublisherMetadata newPublisherInfo);
	void receiveMessage(Message msg);
}
