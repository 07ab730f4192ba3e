/*
 * Zooms by concatenating its own matrix onto the canvas around ImageView's drawing, rather than by
 * switching ImageView to a MATRIX scale type as the library does. Gestures are simpler than the
 * library's in the ways noted at the gesture handlers below.
 */
package com.ortiz.touch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import net.sourceforge.lormerix.adapters.CA;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Stand-in for the TouchImageView library, covering only what this app calls, written from its
 * callers (setInfo, setInfoFlag, replaceImageBitmap and setBitmapInformation are this app's own).
 * An ImageView that zooms (pinch, double tap) and pans, over any Drawable and scale type; the zoom
 * is drawn on top of what ImageView shows, and a new image resets it.
 *
 * Touch rule, as the library's: the view reads every touch itself, then hands each one (down, move,
 * up, a second finger) to a listener given to setOnTouchListener, and what that returns is ignored.
 * A single tap is a click (once the double-tap time has passed) and a long press is a long click.
 * So pinching, double tapping and panning always work, and a caller tells a tap by itself.
 * canScrollHorizontally says whether a zoomed image can still pan, so a ViewPager turns the page
 * only once the image's edge has been reached.
 *
 * When zoomed past the shown bitmap's own pixels, the visible part of a local JPEG, PNG or WebP
 * file is decoded again, sharper, into slot 0 of the list given to setBitmapInformation (kept
 * nowhere else; the owner may clear the slot at any time).
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;
    private static final float DOUBLE_TAP_ZOOM = 3f;

    private Matrix zoom;
    private float scale = 1f;
    private boolean viewChanged;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnTouchListener touchListener;

    private String info;
    private boolean showInfo;
    private Paint textPaint;
    private Paint boxPaint;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Uri uri;
    private ArrayList<Bitmap> zoomedSlot;
    private int maxBitmapSize;
    private Activity activity;
    private RectF sharpRegion;   // part of the image (fractions 0..1) the slot 0 bitmap shows
    private int request;         // counts sharp-region requests; only the latest result is used

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        zoom = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    zoom.postTranslate(-dx, -dy);
                    fit();
                    viewChanged = true;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The zoom changes in one step here, while the library animates its double-tap
                // zoom.
                zoomBy(scale > 1f ? 1f / scale : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
        float textSize = 16 * getResources().getDisplayMetrics().scaledDensity;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        boxPaint = new Paint();
        boxPaint.setColor(0xB0000000);
    }

    /** The listener hears every touch after the view (see the class comment). */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && viewChanged)
            requestSharpRegion();
        if (touchListener != null)
            touchListener.onTouch(this, event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF shown = shownRect();
        if (shown == null || scale <= 1f)
            return false;
        return direction < 0 ? shown.left < -0.5f : shown.right > getWidth() + 0.5f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    public void setInfo(String text) {
        info = text;
        invalidate();
    }

    /** Shows or hides the setInfo text over the image. */
    public void setInfoFlag(boolean show) {
        showInfo = show;
    }

    /** A page added beside pages that show their info (an open action mode) shows its own too. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TouchImageView && parent.getChildAt(i) != this)
                showInfo = ((TouchImageView) parent.getChildAt(i)).showInfo;
        }
    }

    /** Shows a new bitmap (such as the old one turned), fitted to the view with the zoom reset. */
    public void replaceImageBitmap(Bitmap b) {
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(b);
    }

    /** What a sharper bitmap of a zoomed-in part is decoded from, and where it is kept. */
    public void setBitmapInformation(Uri uri, ArrayList<Bitmap> zoomedSlot, int maxBitmapSize, Activity activity) {
        this.uri = uri;
        this.zoomedSlot = zoomedSlot;
        this.maxBitmapSize = maxBitmapSize;
        this.activity = activity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        Bitmap sharp = sharpBitmap();
        RectF base = baseRect();
        if (sharp != null && base != null) {
            RectF dst = new RectF(base.left + sharpRegion.left * base.width(),
                    base.top + sharpRegion.top * base.height(),
                    base.left + sharpRegion.right * base.width(),
                    base.top + sharpRegion.bottom * base.height());
            canvas.drawBitmap(sharp, null, dst, bitmapPaint);
        }
        canvas.restore();
        if (showInfo && info != null)
            drawInfo(canvas);
    }

    /**
     * The info text, one line per '\n', white on a dark box at the top left, below the action
     * mode bar that the viewers lay over the window.
     */
    private void drawInfo(Canvas canvas) {
        String[] lines = info.split("\n");
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float pad = lineHeight / 4;
        float width = 0;
        for (String line : lines)
            width = Math.max(width, textPaint.measureText(line));
        float left = getPaddingLeft() + pad;
        TypedValue bar = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, bar, true);
        float top = getPaddingTop() + TypedValue.complexToDimensionPixelSize(bar.data, getResources().getDisplayMetrics()) + pad;
        canvas.drawRect(left, top, left + width + 2 * pad, top + lines.length * lineHeight + 2 * pad, boxPaint);
        float y = top + pad - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, left + pad, y, textPaint);
            y += lineHeight;
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // A pinch is stopped hard at 1 and MAX_ZOOM. The library instead lets a pinch go a little
        // past its limits and then springs back.
        float target = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
        factor = target / scale;
        scale = target;
        if (scale == 1f) {
            resetZoom();
            return;
        }
        zoom.postScale(factor, factor, focusX, focusY);
        fit();
        viewChanged = true;
        invalidate();
    }

    private void resetZoom() {
        if (zoom == null)   // called from ImageView's constructor
            return;
        zoom.reset();
        scale = 1f;
        viewChanged = false;
        request++;
        sharpRegion = null;
        if (zoomedSlot != null && !zoomedSlot.isEmpty())
            zoomedSlot.set(0, null);
        invalidate();
    }

    /** Keeps the zoomed image centred where it is smaller than the view, else covering it. */
    private void fit() {
        RectF r = shownRect();
        if (r == null)
            return;
        float dx = 0, dy = 0;
        if (r.width() <= getWidth())
            dx = (getWidth() - r.width()) / 2 - r.left;
        else if (r.left > 0)
            dx = -r.left;
        else if (r.right < getWidth())
            dx = getWidth() - r.right;
        if (r.height() <= getHeight())
            dy = (getHeight() - r.height()) / 2 - r.top;
        else if (r.top > 0)
            dy = -r.top;
        else if (r.bottom < getHeight())
            dy = getHeight() - r.bottom;
        zoom.postTranslate(dx, dy);
    }

    /** Where ImageView draws the image, in view coordinates, before the zoom. */
    private RectF baseRect() {
        Drawable d = getDrawable();
        if (d == null)
            return null;
        RectF r = new RectF(d.getBounds());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    private RectF shownRect() {
        RectF r = baseRect();
        if (r != null)
            zoom.mapRect(r);
        return r;
    }

    private Bitmap sharpBitmap() {
        if (sharpRegion == null || zoomedSlot == null || zoomedSlot.isEmpty())
            return null;
        Bitmap b = zoomedSlot.get(0);
        return b == null || b.isRecycled() ? null : b;
    }

    /** Decodes the visible part again when the shown bitmap has fewer pixels than the view shows. */
    private void requestSharpRegion() {
        viewChanged = false;
        Drawable d = getDrawable();
        RectF base = baseRect();
        if (scale <= 1f || uri == null || zoomedSlot == null || zoomedSlot.isEmpty() || activity == null
                || !(d instanceof BitmapDrawable) || base == null || !CA.isLocal(uri.getScheme()))
            return;
        final String path = uri.getPath();
        String ext = Utils.getFileExt(path).toLowerCase();
        if (!Arrays.asList(".jpg", ".jpeg", ".png", ".webp").contains(ext)
                || base.width() * scale <= ((BitmapDrawable) d).getBitmap().getWidth())
            return;
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        Matrix inverse = new Matrix();
        zoom.invert(inverse);
        inverse.mapRect(visible);
        if (!visible.intersect(base))
            return;
        final RectF region = new RectF((visible.left - base.left) / base.width(),
                (visible.top - base.top) / base.height(),
                (visible.right - base.left) / base.width(),
                (visible.bottom - base.top) / base.height());
        final float aspect = base.width() / base.height();
        final int id = ++request;
        final ArrayList<Bitmap> slot = zoomedSlot;
        final int maxSize = maxBitmapSize;
        final Activity owner = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                int w = bounds.outWidth;
                int h = bounds.outHeight;
                if (w <= 0 || h <= 0)
                    return;
                // Orientations 5 to 8 turn the picture by a quarter, swapping its sides. A file
                // that no longer matches the shown image (a turn still being written) is skipped.
                boolean turned = Utils.getOrientation(path) >= ExifInterface.ORIENTATION_TRANSPOSE;
                float fileAspect = turned ? (float) h / w : (float) w / h;
                if (Math.abs(fileAspect - aspect) > aspect * 0.02f)
                    return;
                final Bitmap sharp = Utils.createSizedBitmapRegion(path, region, w, h, maxSize, owner);
                if (sharp == null)
                    return;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != request || slot != zoomedSlot || slot.isEmpty())
                            return;
                        slot.set(0, sharp);
                        sharpRegion = region;
                        invalidate();
                    }
                });
            }
        }, "TouchImageView").start();
    }
}
