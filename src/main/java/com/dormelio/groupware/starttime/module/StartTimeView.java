/*
 * Contract for start-time displays: initialized once, then updated with formatted text.
 */
package com.dormelio.groupware.starttime.module;

public interface StartTimeView {

	void init() throws Exception;

	void update(String value);

}
