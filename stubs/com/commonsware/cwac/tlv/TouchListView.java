/*
 * Unlike the library, this stub draws the dragged row's picture itself in dispatchDraw and shifts
 * the other rows only as they are drawn, while the library floats that picture in a separate
 * window over the list. It also gives only the two-argument constructor and setDropListener, with
 * none of the library's drag or remove listeners.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.sourceforge.lormerix.R;

/**
 * Stand-in for the CWAC TouchListView library, covering only what this app calls, written from
 * its callers. A ListView whose rows are dragged by their grabber view (attribute grabber) to a
 * new place. While a row is dragged, its picture follows the finger on the dragndrop_background
 * colour, and the other rows move aside to open a gap as tall as the dragged row where it would
 * land; the list scrolls while the finger is near its top or bottom. On release the DropListener
 * hears drop(from, to) once, with adapter positions; the listener reorders the adapter itself.
 * Without a listener, or on a hidden or disabled grabber, no drag starts, and touches elsewhere in
 * a row reach the row's own views as usual. normal_height, expanded_height and remove_mode are
 * accepted and not needed: the gap takes the dragged row's own height, so rows may be of any
 * height, and this app removes no rows by gesture.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final int grabberId;
    private final int dragBackground;

    private Bitmap dragImage;    // the dragged row's picture; null when no drag is going on
    private int dragFrom;        // adapter position of the dragged row
    private int dragTo;          // adapter position it lands on when released now
    private int dragLeft;        // left and top of the picture, in list coordinates
    private int dragTop;
    private int grabOffset;      // finger y minus the picture's top
    private int gap;             // how far the rows move aside
    private int lastY;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (dragImage == null)
                return;
            int edge = getHeight() / 6;
            int step = 0;
            if (lastY < edge)
                step = -Math.max(1, gap / 4);
            else if (lastY > getHeight() - edge)
                step = Math.max(1, gap / 4);
            if (step != 0 && canScrollList(step)) {
                scrollListBy(step);
                updateDropPosition();
            }
            postDelayed(this, 40);
        }
    };

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
        grabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.grabber);
        dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
        a.recycle();
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null && startDrag(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    /** Starts a drag when the touch is on the grabber of a row. */
    private boolean startDrag(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row.findViewById(grabberId);
        if (grabber == null || !grabber.isShown() || !grabber.isEnabled() || grabber.getAlpha() == 0)
            return false;
        Rect hit = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
        offsetDescendantRectToMyCoords(grabber, hit);
        if (!hit.contains(x, y) || row.getWidth() <= 0 || row.getHeight() <= 0)
            return false;

        dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dragImage);
        canvas.drawColor(dragBackground);
        row.draw(canvas);
        gap = row.getHeight() + getDividerHeight();
        dragFrom = position;
        dragTo = position;
        dragLeft = row.getLeft();
        dragTop = row.getTop();
        grabOffset = y - dragTop;
        lastY = y;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        post(autoScroll);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragImage == null)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            lastY = (int) ev.getY();
            dragTop = lastY - grabOffset;
            updateDropPosition();
            break;
        case MotionEvent.ACTION_UP:
            lastY = (int) ev.getY();
            dragTop = lastY - grabOffset;
            updateDropPosition();
            endDrag(true);
            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag(false);
            break;
        }
        return true;
    }

    /** The row under the middle of the dragged picture is where the dragged row lands. */
    private void updateDropPosition() {
        int count = getChildCount();
        if (count > 0) {
            int middle = dragTop + dragImage.getHeight() / 2;
            if (middle < getChildAt(0).getTop()) {
                dragTo = getFirstVisiblePosition();
            } else if (middle >= getChildAt(count - 1).getBottom()) {
                dragTo = getLastVisiblePosition();
            } else {
                int position = pointToPosition(getWidth() / 2, middle);
                if (position != INVALID_POSITION)
                    dragTo = position;
            }
        }
        invalidate();
    }

    private void endDrag(boolean drop) {
        removeCallbacks(autoScroll);
        dragImage = null;
        invalidate();
        if (drop && dropListener != null)
            dropListener.drop(dragFrom, dragTo);
    }

    /** While dragging, the dragged row is left out and the rows between it and the gap move. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (dragImage == null)
            return super.drawChild(canvas, child, drawingTime);
        int position = getFirstVisiblePosition() + indexOfChild(child);
        if (position == dragFrom)
            return false;
        int shift = 0;
        if (dragFrom < position && position <= dragTo)
            shift = -gap;
        else if (dragTo <= position && position < dragFrom)
            shift = gap;
        canvas.save();
        canvas.translate(0, shift);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null)
            canvas.drawBitmap(dragImage, dragLeft, dragTop, null);
    }
}
