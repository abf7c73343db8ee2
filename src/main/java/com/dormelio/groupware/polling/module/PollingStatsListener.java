/*
 * Receives the per-response counts whenever polling statistics are recomputed.
 */
package com.dormelio.groupware.polling.module;

import java.util.Map;

public interface PollingStatsListener
{
    public void resultsUpdate(Map<Character, Integer> data);
}
