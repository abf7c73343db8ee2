/*
 * Loads the whiteboard's palettes on a thread of its own and reports back through static fields of
 * WhiteboardModule. While holding the lock on the added-palettes list, it builds the shared
 * palettes from the module's URL arguments, loads each listed palette file into them and sets the
 * loaded flag. Finally, under its own monitor, it clears the module's loader reference and wakes
 * any threads waiting on it.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.imageLoading.Palettes;

import java.io.File;
import java.util.Iterator;

class PaletteLoader
    implements Runnable
{
    private final WhiteboardModule module;

    PaletteLoader(WhiteboardModule module)
    {
        this.module = module;
    }

    public void run()
    {
        Debug.lockEnter(this, "paletteLoadThread", "paletteLock",
            WhiteboardModule.addedPalettes);

        try {
            // Holding this lock for the whole load makes other code that synchronizes on the list
            // wait until loading ends.
            synchronized (WhiteboardModule.addedPalettes) {
                if (UtilDebug.PALETTE_LOAD.show()) {
                    Debug.message(this, "run",
                        "pkg=com.dormelio.util.imageLoading.palette,urls=" +
                        module.paletteArgumentURLS + ",added=" +
                        WhiteboardModule.addedPalettes);
                }

                // The shared palettes are replaced first, so the added files below load into this
                // new object.
                WhiteboardModule.palettes = Palettes.palettesFactory("com.dormelio.util.imageLoading.palette",
                        module.paletteArgumentURLS, false, null,
                        WhiteboardModule.properties, WhiteboardModule.addedPalettesKey);

                for (Iterator iter = WhiteboardModule.addedPalettes.iterator();
                        iter.hasNext();) {
                    String path = (String)iter.next();
                    File file = new File(path);

                    // Paths that are not regular files, such as a directory or a deleted file, are
                    // skipped instead of failing the load.
                    if (!file.isFile() || !file.exists()) {
                        if (UtilDebug.PALETTE_LOAD.show()) {
                            Debug.message(this, "run", "skipping palette: " +
                                file);
                        }

                        continue;
                    }

                    if (UtilDebug.PALETTE_LOAD.show()) {
                        Debug.message(this, "run", "loading palette: " +
                            file);
                    }

                    WhiteboardModule.palettes.loadPaletteFile(file,
                        true);
                }

                // Reached only after every listed file has loaded.
                WhiteboardModule.palettesLoaded = true;
            }
        } catch (Throwable t) {
            WhiteboardModule.palettesLoaded = false;
            Debug.exception(this, "run", t, false,
                "attempting palette load");
        } finally {
            Debug.lockLeave(this, "paletteLoadThread", "paletteLock",
                WhiteboardModule.addedPalettes);
            Debug.lockEnter(this, "paletteLoadThread", "loaderThreadLock",
                this);

            try {
                // This runs in finally, so waiters on this loader are woken after success or
                // failure.
                synchronized (this) {
                    WhiteboardModule.paletteLoader = null;
                    notifyAll();
                }
            } finally {
                Debug.lockLeave(this, "paletteLoadThread", "loaderThreadLock",
                    this);
            }
        }

        if (UtilDebug.PALETTE_LOAD.show()) {
            Debug.message(this, "run", "exiting...");
        }
    }
}
