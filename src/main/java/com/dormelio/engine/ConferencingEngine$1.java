/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dormelio.engine;

class ConferencingEngine$1
{
}
