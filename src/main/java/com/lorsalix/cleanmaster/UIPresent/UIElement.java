/*
 * Base class for the drawable, touchable pieces hosted by ElementHost. Each piece holds a Paint
 * and a UUID in its ElementInfo, a back-reference to its host and an optional Listener. Subclasses
 * implement onDraw and onTouch. setHost, called from ElementHost.addElement, notifies the listener
 * when one is present.
 */
package com.lorsalix.cleanmaster.UIPresent;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.UUID;

public abstract class UIElement {

    public static class ElementInfo {
        public Paint paint;
        public UUID uuid;
        public ElementInfo(Paint paint, UUID uuid) {
            this.paint = paint;
            this.uuid = uuid;
        }
    }

    public static abstract class Listener {
        public abstract void onChange();
    }

    private ElementHost host;
    private ElementInfo info;
    private Listener listener;

    public UIElement(ElementInfo info) {this.info = info;}
    public ElementHost getHost() { return host; }
    public void setHost(ElementHost host) {
        this.host = host;
        if (listener != null) {
            listener.onChange();
        }
    }
    abstract public boolean onDraw(Canvas canvas);
    abstract public boolean onTouch(MotionEvent event);
    public ElementInfo getInfo() { return info; }
}
