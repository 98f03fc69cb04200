package evbenor.com.mkslaser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn around the engraving percentage; the printing screen writes the value into the
 * text inside it and into the bar below, so the ring itself stays a plain frame.
 */
public class CircularProgressView extends View {
    /**
     * Anti-aliasing keeps the curved edge of the ring smooth.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 8dp converted to pixels. At density 2 that is 16px.
        ringPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFF1E3A5F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke width to keep
        // the ring inside the view. A 16px stroke gives an 8px inset on each side.
        float half = ringPaint.getStrokeWidth() / 2;
        // The shorter side keeps the ring round and centred in a view that is not square.
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2 + half;
        float top = (getHeight() - side) / 2 + half;
        ringRect.set(left, top, left + side - 2 * half, top + side - 2 * half);
        canvas.drawOval(ringRect, ringPaint);
    }
}
