/*
 * Declares an empty package-private class with no members.
 */
package com.dormelio.util.imageLoading;

class PaletteBuilderPane$1
{
}
