/*
 * Unlike the library view, the colour, corner and text style are fixed here, and setPrimaryText is
 * the only setter; the text size is always a quarter of the view's smaller side.
 */
package jp.shts.android.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for TriangleLabelView (jp.shts.android.library), which Maven Central does not serve:
 * only the members this app calls. Draws a filled triangle in the view's top-left corner with the
 * primary text written along its diagonal.
 */
public class TriangleLabelView extends View {
    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private String primaryText = "";

    public TriangleLabelView(Context context) {
        this(context, null);
    }

    public TriangleLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trianglePaint.setColor(Color.parseColor("#E5007E"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setPrimaryText(String text) {
        primaryText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        triangle.reset();
        triangle.moveTo(0, 0);
        triangle.lineTo(width, 0);
        triangle.lineTo(0, height);
        triangle.close();
        canvas.drawPath(triangle, trianglePaint);

        // The text sits on the line halfway between the corner and the diagonal, turned to follow it.
        textPaint.setTextSize(Math.min(width, height) / 4f);
        canvas.save();
        canvas.rotate(-45, width / 4f, height / 4f);
        canvas.drawText(primaryText, width / 4f, height / 4f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.restore();
    }
}
