/*
 * Runs a drawing board with a background picture, pen and eraser strokes, and decals that can be
 * dragged. Strokes are painted onto an offscreen transparent bitmap that onSizeChanged creates.
 * drawBoard stacks white, the background fitted to the centre, that bitmap and the decals in the
 * order they were added, and it serves both onDraw and buildBitmap. A touch either drags the
 * topmost decal under the finger or builds a stroke. Each finished stroke joins mStrokes. undo
 * moves the last stroke to mRemovedStrokes and redo moves it back. The Callback is told after
 * undo, redo, clear and each finished stroke.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing board: a background picture, pen/eraser strokes on a transparent layer (the eraser
 * clears that layer) and draggable decals on top, everything on white.
 */
public class DecalView extends View {

    public enum Mode { DRAW, ERASER }

    public interface Callback {
        void onUndoRedoStatusChanged();
    }

    /**
     * Keeps the paint chosen when the stroke began, so later mode or size changes do not alter
     * strokes that are replayed.
     */
    private static class Stroke {
        Path path;
        Paint paint;
    }

    /**
     * rect is in view coordinates and the bitmap is scaled into it when drawn. Dragging only
     * offsets rect.
     */
    private static class Decal {
        Bitmap bitmap;
        RectF rect;
    }

    private Mode mMode = Mode.DRAW;
    /**
     * Stroke widths in pixels, taken as given. They are read only when a stroke starts, in
     * newStrokePaint.
     */
    private int mPenSize = 20, mEraserSize = 20;
    private Callback mCallback;
    private final List<Stroke> mStrokes = new ArrayList<>();
    /**
     * Redo stack, most recently undone stroke last. A new finished stroke empties it, and so does
     * clear.
     */
    private final List<Stroke> mRemovedStrokes = new ArrayList<>();
    private final List<Decal> mDecals = new ArrayList<>();
    private Bitmap mBgBitmap;
    /**
     * Holds only strokes on transparent pixels, so an eraser stroke reveals the background and
     * decals stay untouched. It stays null until the view has a non-zero size, which is why every
     * draw onto mBufferCanvas is guarded.
     */
    private Bitmap mBufferBitmap;
    private Canvas mBufferCanvas;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * The stroke being drawn between ACTION_DOWN and ACTION_UP. It is not yet in mStrokes.
     */
    private Stroke mStroke;
    private Decal mDragDecal;
    /**
     * The previous touch point, stored at the end of every event.
     */
    private float mLastX, mLastY;

    public DecalView(Context context) {
        super(context);
    }

    public DecalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setPenRawSize(int size) {
        mPenSize = size;
    }

    public void setEraserSize(int size) {
        mEraserSize = size;
    }

    public void setBackground(Bitmap bitmap) {
        mBgBitmap = bitmap;
        invalidate();
    }

    /** Adds a decal centred on the board, scaled down to fit its width if wider. */
    public void addDecal(Bitmap bitmap) {
        Decal decal = new Decal();
        decal.bitmap = bitmap;
        // Example: on a 400-pixel-wide view, an 800x200 bitmap becomes 400x100. Before layout the
        // width is 0, so no scaling happens and the position is computed from 0.
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (getWidth() > 0 && w > getWidth()) {
            h = h * getWidth() / w;
            w = getWidth();
        }
        // Continuing the example on a 400x600 view: left 0, top 250.
        float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        decal.rect = new RectF(left, top, left + w, top + h);
        mDecals.add(decal);
        invalidate();
    }

    public boolean canUndo() {
        return !mStrokes.isEmpty();
    }

    public boolean canRedo() {
        return !mRemovedStrokes.isEmpty();
    }

    public void undo() {
        if (mStrokes.isEmpty()) return;
        // An eraser stroke cannot be un-painted, so removing a stroke means wiping the buffer and
        // replaying every stroke that remains, in order.
        mRemovedStrokes.add(mStrokes.remove(mStrokes.size() - 1));
        redrawBuffer();
        notifyStatus();
    }

    public void redo() {
        if (mRemovedStrokes.isEmpty()) return;
        Stroke stroke = mRemovedStrokes.remove(mRemovedStrokes.size() - 1);
        mStrokes.add(stroke);
        // Painting on top is enough here, because the restored stroke was the last one when it was
        // undone, and any new stroke would have cleared the redo stack.
        if (mBufferCanvas != null) mBufferCanvas.drawPath(stroke.path, stroke.paint);
        invalidate();
        notifyStatus();
    }

    /** Empties the board: strokes (and their history), decals and the background picture. */
    public void clear() {
        mStrokes.clear();
        mRemovedStrokes.clear();
        mDecals.clear();
        mBgBitmap = null;
        redrawBuffer();
        notifyStatus();
    }

    /** What the board shows, rendered into a new bitmap of the view's size. */
    public Bitmap buildBitmap() {
        // Needs the view laid out: Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawBoard(new Canvas(bitmap));
        return bitmap;
    }

    private void notifyStatus() {
        if (mCallback != null) mCallback.onUndoRedoStatusChanged();
    }

    private void redrawBuffer() {
        if (mBufferBitmap != null) {
            mBufferBitmap.eraseColor(Color.TRANSPARENT);
            for (Stroke stroke : mStrokes) {
                mBufferCanvas.drawPath(stroke.path, stroke.paint);
            }
        }
        invalidate();
    }

    private void drawBoard(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (mBgBitmap != null) {
            // fit centre, keeping the picture's proportions
            float scale = Math.min((float) getWidth() / mBgBitmap.getWidth(), (float) getHeight() / mBgBitmap.getHeight());
            // Example: on a 400x600 view, an 800x400 picture gets scale min(0.5, 1.5) = 0.5. It is
            // drawn at 400x200 with left 0 and top 200.
            float w = mBgBitmap.getWidth() * scale, h = mBgBitmap.getHeight() * scale;
            float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
            canvas.drawBitmap(mBgBitmap, null, new RectF(left, top, left + w, top + h), mBitmapPaint);
        }
        // Drawn at 0,0 without scaling, because the buffer has the view's size.
        if (mBufferBitmap != null) canvas.drawBitmap(mBufferBitmap, 0, 0, null);
        // Decals that were added later draw on top. The search in ACTION_DOWN walks the list
        // backwards to match this.
        for (Decal decal : mDecals) {
            canvas.drawBitmap(decal.bitmap, null, decal.rect, mBitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped so createBitmap never gets 0. Each resize starts a fresh buffer,
        // and the strokes are replayed at their original coordinates without rescaling.
        if (w > 0 && h > 0) {
            mBufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBufferCanvas = new Canvas(mBufferBitmap);
            redrawBuffer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBoard(canvas);
    }

    private Paint newStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.BLACK);
        if (mMode == Mode.ERASER) {
            paint.setStrokeWidth(mEraserSize);
            // CLEAR zeroes the buffer pixels under the path, so the black colour has no effect for
            // the eraser.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(mPenSize);
        }
        return paint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDragDecal = null;
                mStroke = null;
                // the topmost decal under the finger is dragged instead of drawing
                for (int i = mDecals.size() - 1; i >= 0; i--) {
                    if (mDecals.get(i).rect.contains(x, y)) {
                        mDragDecal = mDecals.get(i);
                        break;
                    }
                }
                // A stroke starts only when no decal was hit.
                if (mDragDecal == null) {
                    mStroke = new Stroke();
                    mStroke.path = new Path();
                    mStroke.paint = newStrokePaint();
                    mStroke.path.moveTo(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragDecal != null) {
                    // Moves by the finger's change since the previous event.
                    mDragDecal.rect.offset(x - mLastX, y - mLastY);
                } else if (mStroke != null) {
                    // Uses the previous point as the control point and the midpoint as the end,
                    // which smooths the line. Example: last point (10,10) and now (20,30) gives a
                    // curve ending at (15,20). The whole path is repainted onto the buffer on each
                    // move.
                    mStroke.path.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                    if (mBufferCanvas != null) mBufferCanvas.drawPath(mStroke.path, mStroke.paint);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mStroke != null) {
                    // Joins the last midpoint to the point where the finger lifted.
                    mStroke.path.lineTo(x, y);
                    if (mBufferCanvas != null) mBufferCanvas.drawPath(mStroke.path, mStroke.paint);
                    mStrokes.add(mStroke);
                    // A new stroke makes the undone strokes unreachable, so they are discarded.
                    mRemovedStrokes.clear();
                    mStroke = null;
                    notifyStatus();
                }
                mDragDecal = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // an unfinished stroke is dropped
                mStroke = null;
                mDragDecal = null;
                // Wiping the buffer and replaying mStrokes removes the pixels the cancelled stroke
                // already painted during moves. A dragged decal keeps its new place.
                redrawBuffer();
                break;
        }
        // Stored on ACTION_DOWN as well, so the first move measures from the touch point.
        mLastX = x;
        mLastY = y;
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
