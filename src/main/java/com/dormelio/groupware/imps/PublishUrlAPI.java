/*
 * Hands a URL string to an implementation for publishing.
 */
package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

public interface PublishUrlAPI extends ImpsAPI {

    public void publishURL(String s );
}
