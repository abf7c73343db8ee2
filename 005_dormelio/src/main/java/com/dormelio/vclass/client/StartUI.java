package com.dormelio.vclass.client;

import javax.swing.JFrame;

/**
 * Runnable task that sets the overall layout of VClass, hides the
 * splash screen and optionally shows the version/licensing screen.
 */
class StartUI
    implements Runnable
{

    //~ Instance fields --------------------------------------------------------

    /** Top level frame. */
    JFrame top;

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a razzle dazzle task.
     *
     * @param   top  Top level frame.
     */
    public StartUI(VClass owner, JFrame top)
    {
        this.owner = owner;
        this.top = top;
    }

    //~ Methods ----------------------------------------------------------------

    public void run()
    {
        // Layout is done before the splash closes, so the window is arranged when first seen.
        owner.initialLayout();

        //~ Clear the splash screen.
        if (owner.splash.isShowing()) {
            owner.splash.setVisible(false);
        }

        /*
         * Get the version of the last run and compare to the version now.
         * If the version has changed, turn on the version information screen.
         */
        if (owner.verMgr.isNewerThan(owner.props.getProperty("vclass.lastVersion", "0.0"))) {
            // When no last version is stored, the current version is compared against "0.0".
            VClassLicense license =
            new VClassLicense(top, owner.i18n.getString("VClass.licenseTitle"), owner.branding.getString("VClass.licensePath"));
            // The outer window is enabled only after this call returns.
            license.show();
        }

        //~ Enable the outer window.
        owner.setEnabled(true);
    }

    private final VClass owner;
}
