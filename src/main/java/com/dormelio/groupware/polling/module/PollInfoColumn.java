/*
 * Empty deprecated class with no members or behaviour.
 */
package com.dormelio.groupware.polling.module;

@Deprecated
public class PollInfoColumn
{
}
