/*
 * A Module that can also return the Client for its session.
 */
package com.dormelio.groupware;

import com.dormelio.jinx.Client;

public interface SessionModule extends Module
{
    Client getSessionClient();
}

// SessionModule
