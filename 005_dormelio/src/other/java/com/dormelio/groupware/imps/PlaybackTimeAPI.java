/*
 * Declares an IMPS API that lets a requester suspend or resume time compression.
 */
package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

public interface PlaybackTimeAPI extends ImpsAPI
{
    void suspendTimeCompression(Object requester);
    void resumeTimeCompression(Object requester);
}
