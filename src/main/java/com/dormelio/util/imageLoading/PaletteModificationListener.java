package com.dormelio.util.imageLoading;

/**
 * Used to signal when a palette has been changed and needs to be saved.
 */
public interface PaletteModificationListener
{
    /**
     * Takes no arguments, so a listener learns only that something changed, not what.
     */
    public void paletteChanged();
}
