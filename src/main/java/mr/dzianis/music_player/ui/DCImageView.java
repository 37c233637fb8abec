/*
 * View that passes its image, its size, its alpha and its drawing to a CrossfadeImage renderer
 * created in the constructor.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.ui.CrossfadeImage;

public class DCImageView extends View {
    private CrossfadeImage renderer;

    public DCImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DCImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // Subclasses can override createRenderer; it runs during construction, so every other
        // method can assume renderer is already set.
        createRenderer();
    }

    public void setRendererAlpha(int alpha) {
        renderer.setAlpha(alpha);
    }

    protected void createRenderer() {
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
        renderer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes both the new size and the previous size on to the renderer.
        renderer.setBounds(w, h, oldw, oldh);
    }
}
