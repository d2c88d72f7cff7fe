/*
 * Draws an extra copy of the topmost expanded group's header over an ExpandableListView and
 * handles taps on that copy. Each dispatchDraw first lets the list draw its rows, then
 * updateHeader finds the group at the top, rebinds the header view through the adapter and works
 * out how far the next group pushes it up, and the copy is drawn at that offset. The fields
 * header, headerGroup and headerOffset are refreshed on every frame and read by
 * dispatchTouchEvent. That method decides on ACTION_DOWN whether the pinned header was hit and
 * acts on ACTION_UP, using findClickable to pick the view inside the header to click.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose topmost expanded group keeps its header pinned at the top while its
 * children scroll under it; the next group's header pushes it out. A tap on the pinned header
 * clicks the clickable view under it (e.g. its check box), elsewhere collapses the group.
 */
public class UIStickyHeaderExpandableListView extends ExpandableListView
{
    private View        header          = null;     // view of the pinned group header
    private int         headerGroup     = -1;       // group shown pinned, -1 for none
    private int         headerOffset    = 0;        // negative while pushed up by the next group
    /**
     * Set on an ACTION_DOWN inside the pinned header; cleared once the finger moves past the touch
     * slop or once the tap has been handled.
     */
    private boolean     headerTouched   = false;
    /**
     * Y of the last ACTION_DOWN, the base for the slop check on ACTION_MOVE.
     */
    private float       downY;

    public UIStickyHeaderExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The rows are drawn first so the header copy lands over them, and updateHeader runs here
        // because it reads the children laid out for this frame.
        super.dispatchDraw(canvas);
        updateHeader();
        if (headerGroup >= 0) {
            canvas.save();
            canvas.translate(getPaddingLeft(), headerOffset);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private void updateHeader()
    {
        // Reset first, so every early return below leaves no header drawn and no header touch
        // possible.
        headerGroup = -1;
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        long packed = getExpandableListPosition(first);
        // The group of the first visible row, whether that row is the group's header or one of its
        // children.
        int group = getPackedPositionGroup(packed);
        // Nothing to pin above a group header that is still wholly in view
        if (group < 0 || !isGroupExpanded(group)
                || (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // Passing the previous header as convertView lets the adapter rebind one view instead of
        // inflating a new one on every frame.
        header = adapter.getGroupView(group, true, header, this);
        if (header == null) {
            return;
        }
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The header is measured at the list's inner width with free height and laid out at 0,0;
        // dispatchDraw adds the left padding and the offset by translating the canvas.
        header.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        headerOffset = 0;
        if (group + 1 < adapter.getGroupCount()) {
            // This is the next group header's index among the visible children: its flat position
            // minus the first visible position. Outside 0 to childCount-1 it is off screen and
            // does not push.
            int next = getFlatListPosition(getPackedPositionForGroup(group + 1)) - first;
            if (next >= 0 && next < getChildCount() && getChildAt(next).getTop() < header.getMeasuredHeight()) {
                // For example, a header 60 high and a next group header whose top is at 40 give an
                // offset of -20, so the pinned copy is drawn 20 pixels higher and slides out as
                // the next one rises.
                headerOffset = getChildAt(next).getTop() - header.getMeasuredHeight();
            }
        }
        headerGroup = group;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // The hit area is the header as drawn, from the list's top down to offset plus
                // height; with offset -20 and height 60, touches above y 40 count.
                headerTouched = headerGroup >= 0 && ev.getY() < headerOffset + header.getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag scrolls the list as usual
                if (Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    headerTouched = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (headerTouched && headerGroup >= 0) {
                    headerTouched = false;
                    // The row under the header gets no click
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    // The coordinates are turned back into the header's own by removing the left
                    // padding and the offset used when drawing.
                    View target = findClickable(header, (int) ev.getX() - getPaddingLeft(), (int) ev.getY() - headerOffset);
                    if (target != null) {
                        target.performClick();
                    } else {
                        // When no clickable child is hit, the group is collapsed and selected,
                        // which brings its own header back into place in the list.
                        collapseGroup(headerGroup);
                        setSelectedGroup(headerGroup);
                    }
                    // Redraws at once so the pinned copy reflects the click or the collapse.
                    invalidate();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The deepest visible clickable view at (x, y), given relative to view, or null. */
    private static View findClickable(View view, int x, int y)
    {
        // Children are tried last to first, the order in which later ones are drawn on top, and
        // each recursion shifts x and y into that child's coordinates.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    View found = findClickable(child, x - child.getLeft(), y - child.getTop());
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        // Reached when no child gave a hit; a view that is not clickable and has no clickable
        // descendant under the point yields null.
        return view.isClickable() ? view : null;
    }
}
