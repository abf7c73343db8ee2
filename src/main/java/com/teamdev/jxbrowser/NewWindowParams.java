/*
 * Carries the parent browser, requested bounds, target name and URL for a new window in final
 * fields set once by the constructor.
 */
package com.teamdev.jxbrowser;

import java.awt.Rectangle;

public class NewWindowParams {

    private final Browser parent;
    private final Rectangle bounds;
    private final String targetName;
    private final String url;

    public NewWindowParams(Browser parent, Rectangle bounds, String targetName, String url) {
        this.parent = parent;
        // The Rectangle is stored as given and getBounds returns that same object, so a change
        // made to it by either side is visible to the other.
        this.bounds = bounds;
        this.targetName = targetName;
        this.url = url;
    }

    public Browser getParent() {
        return parent;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getUrl() {
        return url;
    }

    public String toString() {
        return "NewWindowParams{parent=" + parent + ", bounds=" + bounds + ", targetName='" + targetName + '\'' + ", url='" + url + '\'' + '}';
    }
}
