/*
 * Frame layout that draws a CrossfadeImage renderer behind its children; images, size changes and
 * drawing all go through the renderer.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ui.CrossfadeImage;

public class DConstraintLayout_new extends FrameLayout {
    private CrossfadeImage renderer;

    public DConstraintLayout_new(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initRenderer();
    }

    private void initRenderer() {
        // Without this call a layout skips onDraw, which is where the renderer draws.
        setWillNotDraw(false);
        renderer = new CrossfadeImage(this, 2222L);
    }

    public void setBitmap(Bitmap bitmap) {
        renderer.setImage(bitmap);
    }

    public CrossfadeImage getRenderer() {
        return renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the children are drawn, so the image stays beneath them.
        renderer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.setBounds(w, h, oldw, oldh);
    }
}
