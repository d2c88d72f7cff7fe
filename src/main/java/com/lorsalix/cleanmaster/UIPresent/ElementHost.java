/*
 * Holds the View through which UIElement objects draw and receive touches, keeping the elements in
 * insertion order. addElement stores an element and sets its host back-reference. drawAll and
 * dispatchTouch then forward the canvas or event to each element in that order. Both return false
 * and do nothing when the view is null.
 */
package com.lorsalix.cleanmaster.UIPresent;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

public class ElementHost {

    private View view;
    private ArrayList<UIElement> elements = new ArrayList<UIElement>();
    private ArrayList<Animation> animations = new ArrayList<Animation>();

    public ElementHost(View view) {
        this.view = view;
    }
    public View getView() { return view; }

    public void addElement(UIElement element) {
        elements.add(element);
        element.setHost(this);
    }

    public boolean drawAll(Canvas canvas) {
        if (view == null) return false;
        for (UIElement e : elements) {
            e.onDraw(canvas);
        }
        return true;
    }

    public boolean dispatchTouch(MotionEvent event) {
        if (view == null) return false;
        // Every element receives the event, and their return values are ignored.
        for (UIElement e : elements) {
            e.onTouch(event);
        }
        return true;
    }
}
