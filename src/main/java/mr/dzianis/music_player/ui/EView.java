/*
 * A view that takes no space and never shows: it measures to 0 x 0, draws nothing and keeps itself
 * INVISIBLE.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class EView extends View {
    public EView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void forceInvisible() {
        // Goes through super because this class's setVisibility is a final no-op.
        super.setVisibility(INVISIBLE);
    }

    public EView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        forceInvisible();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public final void setVisibility(int visibility) {

    }
}
