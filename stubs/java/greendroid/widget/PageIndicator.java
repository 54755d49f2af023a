/*
 * Stand-in for GreenDroid's PageIndicator, which no registry serves. It draws dotCount dots in a
 * row, the active one in another colour.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotCount = 0;
    private int activeDot = 0;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getDotCount() {
        return dotCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public int getActiveDot() {
        return activeDot;
    }

    public void setActiveDot(int activeDot) {
        this.activeDot = activeDot;
        invalidate();
    }

    private float dotSize() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (dotSize() * (2 * dotCount + 1));
        int height = (int) (dotSize() * 3);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = dotSize();
        float left = (getWidth() - size * (2 * dotCount - 1)) / 2;
        for (int dot = 0; dot < dotCount; dot++) {
            paint.setColor(dot == activeDot ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(left + size * (2 * dot + 0.5f), getHeight() / 2f, size / 2, paint);
        }
    }
}
