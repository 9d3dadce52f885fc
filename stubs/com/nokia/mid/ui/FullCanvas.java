/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas (a device API that no registry
 * serves): a plain Canvas that asks the host for full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
