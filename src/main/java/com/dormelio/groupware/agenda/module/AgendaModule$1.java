/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.dormelio.groupware.agenda.module;

class AgendaModule$1
{
}
