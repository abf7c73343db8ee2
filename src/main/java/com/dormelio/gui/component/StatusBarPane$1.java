/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.dormelio.gui.component;

class StatusBarPane$1
{
}
