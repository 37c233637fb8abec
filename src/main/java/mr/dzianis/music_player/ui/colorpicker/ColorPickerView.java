/*
 * A color picker view that holds the picked color as an HSV triple plus a separate alpha, and
 * shows it as a hue/saturation area, a brightness bar and an alpha bar. onSizeChanged must run
 * before drawing: it builds the content rectangle from the padding and lays out each area with a
 * larger touch rectangle around it. onDraw rebuilds the bar gradients only when hue, saturation or
 * value changed, then draws the areas and the selectors. A touch is routed to the area where it
 * went down, updates hsv or alpha, notifies the listener and redraws; applyColor sets the color
 * from code.
 */
package mr.dzianis.music_player.ui.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.DensityUtils;
import app.util.ViewUtils;

public class ColorPickerView extends View {

    /**
     * fromUser is true for touch changes, where action is the MotionEvent action, and false for
     * changes made through applyColor.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color, boolean fromUser, int action);
    }

    private Paint alphaPaint;
    private Paint backgroundPaint;
    /**
     * The rounded bar shape inside alphaRect; drawAlphaBar shrinks it by a pixel and grows it
     * back, so it is the same size again after each draw.
     */
    private RectF alphaRoundRect;
    private Paint checkerPaint;
    private Rect alphaRect;
    private Rect alphaTouchRect;

    private Paint valuePaint;
    private RectF brightnessRoundRect;
    private Rect brightnessRect;
    private Rect brightnessTouchRect;

    private Paint huePaint;
    private Rect hueRect;
    private Bitmap hueBitmap;
    private Rect hueTouchRect;

    private Paint selectorPaint;
    private Paint borderPaint;
    private Rect contentRect;

    private OnColorChangedListener colorChangedListener;
    /**
     * Only layoutHueRect reads this, to leave room for the brightness bar.
     */
    private boolean barVisible = true;
    /**
     * Chooses whether brightness runs left to right along the bottom or bottom to top along the
     * right edge.
     */
    private boolean horizontalBar = false;
    private int barWidth;
    private int barHeight;
    private int selectorInnerRadius;
    private int selectorRadius;

    private int minPadding;
    private int barGap;

    /**
     * When set, layoutHueRect leaves a row for the alpha bar, and applyColor keeps the incoming
     * alpha if alphaEnabled is also set; initialize turns it on.
     */
    private boolean alphaAllowed = false;
    /**
     * Gates alpha touches and the alpha selector; the alpha bar itself is drawn either way.
     */
    private boolean alphaEnabled = true;
    /**
     * Blocks hue/saturation and brightness touches and hides their selectors, leaving the alpha
     * bar alone.
     */
    private boolean selectorsDisabled = false;
    /**
     * Set by the two setters so that applyColor redraws even when it is handed the same color.
     */
    private boolean needsRedraw = false;

    /**
     * Ranges 0..255 and is combined with hsv by getColor.
     */
    private int alpha = 0;

    /**
     * Hue 0..360, saturation 0..1, value 0..1, written in place by touches and by Color.RGBToHSV
     * in applyColor.
     */
    private final float[] hsv = new float[]{0, 0, 0};
    /**
     * Scratch array reused while drawing, so no array is allocated per frame.
     */
    private final float[] tempHsv = new float[3];

    /**
     * -1 can never match a real component, so the first updateShaders call, and the first after a
     * resize, rebuilds the gradients.
     */
    private float lastHue = -1;
    private float lastSaturation = -1;
    private float lastValue = -1;

    private int borderColor = 0xff6E6E6E;
    /**
     * Where the current gesture went down; null between gestures, which makes handleTouch ignore
     * events.
     */
    private Point touchPoint = null;

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private Point computeAlphaPoint() {
        Rect rect = alphaRect;
        // Alpha 255 sits at the left edge and 0 at the right: with a 200px bar and alpha 128, x is
        // left + (int)(127 / 255 * 200) = left + 99.
        return new Point(rect.left + (int)((255 - alpha) / 255f * rect.width()), rect.top + (int)(rect.height() * 0.5f));
    }

    private Point computeBrightnessPoint() {
        Rect rect = brightnessRect;
        // Horizontally value 0 is at the left; vertically value 1 is at the top, matching
        // updateBrightness.
        if (horizontalBar) {
            return new Point(rect.left + (int)(hsv[2] * rect.width()), rect.top + (int)(rect.height() * 0.5f));
        } else {
            return new Point(rect.left + (int)(rect.width() * 0.5f), rect.top + (int)((1f - hsv[2]) * rect.height()));
        }
    }

    private Bitmap createCheckerBitmap() {
        // Every square is opaque, so a format without alpha is enough; checkerPaint's shader
        // repeats this 2x2 tile of gray and white squares behind the alpha gradient.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        int half = dpToPx(4f);
        int size = half * 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, config);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                paint.setColor(((x + y) % 2 == 0) ? 0xffcccccc : 0xffffffff);
                canvas.drawRect(x * half, y * half, (x + 1) * half, (y + 1) * half, paint);
            }
        }
        return bitmap;
    }

    private int dpToPx(float dp) {
        return DensityUtils.scaleToPxAtLeastOne(dp);
    }

    // mode: 0 = hue/saturation selector, 1 = brightness selector, 2 = alpha selector
    private void drawSelector(Canvas canvas, Point point, int mode) {
        selectorPaint.setStyle(Style.FILL);
        float[] tmp = tempHsv;
        tmp[0] = hsv[0];
        tmp[1] = hsv[1];
        // The hue/saturation selector shows its color at full brightness, and only the alpha
        // selector shows the picked alpha; the others are opaque.
        tmp[2] = mode == 0 ? 1 : hsv[2];
        selectorPaint.setColor(Color.HSVToColor(mode == 2 ? alpha : 255, tmp));
        canvas.drawCircle(point.x, point.y, selectorInnerRadius, selectorPaint);
        selectorPaint.setStyle(Style.STROKE);
        selectorPaint.setColor(0xffffffff);
        canvas.drawCircle(point.x, point.y, selectorInnerRadius, selectorPaint);
    }

    private void drawAlphaBar(Canvas canvas) {
        Rect r = alphaRect;
        borderPaint.setColor(borderColor);
        canvas.drawRect(r.left - 1, r.top - 1, r.right + 1, r.bottom + 1, borderPaint);
        // The checker is drawn one pixel smaller so it stays inside the gradient's edge; passing
        // the width as both radii gives rounded ends.
        alphaRoundRect.inset(1, 1);
        canvas.drawRoundRect(alphaRoundRect, alphaRoundRect.width(), alphaRoundRect.width(), checkerPaint);
        alphaRoundRect.inset(-1, -1);
        canvas.drawRoundRect(alphaRoundRect, alphaRoundRect.width(), alphaRoundRect.width(), alphaPaint);
    }

    private void drawBrightnessBar(Canvas canvas) {
        Rect r = brightnessRect;
        borderPaint.setColor(borderColor);
        canvas.drawRect(r.left - 1, r.top - 1, r.right + 1, r.bottom + 1, borderPaint);
        canvas.drawRoundRect(brightnessRoundRect, brightnessRoundRect.width(), brightnessRoundRect.width(), valuePaint);
    }

    private void drawHueArea(Canvas canvas) {
        Rect r = hueRect;
        borderPaint.setColor(borderColor);
        canvas.drawRect(r.left - 1, r.top - 1, r.right + 1, r.bottom + 1, borderPaint);
        // The bitmap is built once per size, since onSizeChanged clears it, and is then scaled
        // into hueRect on every draw.
        if (hueBitmap == null) {
            int w = r.width();
            int h = r.height();
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Shader hueShader = new LinearGradient(0, 0, w, 0, new int[]{
                0xffff0000, 0xffffff00, 0xff00ff00,
                0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000
            }, null, Shader.TileMode.CLAMP);
            // White from a third of the height down to transparent at the bottom; multiplied with
            // the hue gradient, it keeps the pure hue above that third, while lower down the
            // product turns transparent and the white fill shows through, giving saturation 1 to 0
            // as computeHuePoint and updateHueSaturation assume.
            Shader satValShader = new LinearGradient(0, h * 0.33f, 0, h, new int[]{
                0xffffffff, 0x00000000
            }, null, Shader.TileMode.CLAMP);
            huePaint.setShader(new ComposeShader(satValShader, hueShader, PorterDuff.Mode.MULTIPLY));
            Canvas c = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setStyle(Style.FILL);
            c.drawPaint(paint);
            c.drawRect(0, 0, w, h, huePaint);
            hueBitmap = bmp;
        }
        canvas.drawBitmap(hueBitmap, null, hueRect, null);
    }

    private void updateShaders() {
        // hueUnchanged covers both hue and saturation, since the brightness bar shows every value
        // for that pair; the alpha bar depends on all three components, so it is rebuilt on any
        // change.
        boolean hueUnchanged = hsv[0] == lastHue && hsv[1] == lastSaturation;
        boolean valueUnchanged = hsv[2] == lastValue;
        if (hueUnchanged && valueUnchanged) {
            return;
        }

        float[] tmp = tempHsv;
        tmp[0] = hsv[0];
        lastHue = hsv[0];
        tmp[1] = hsv[1];
        lastSaturation = hsv[1];
        tmp[2] = hsv[2];
        lastValue = hsv[2];

        if (!hueUnchanged) {
            Rect r = hueRect;
            int startColorX = r.left;
            int startColorY = r.top;
            int endColorX = startColorX;
            int endColorY = startColorY;

            if (horizontalBar) {
                endColorX = r.right;
                endColorY = r.bottom;
            } else {
                endColorX = r.left;
                endColorY = r.top;
            }

            // The value gradient runs from black at value 0 to full brightness at value 1,
            // starting at the bottom-left corner and ending at the top-left for a vertical bar or
            // the bottom-right for a horizontal one, matching computeBrightnessPoint.
            tmp[2] = 0f;
            int startColor = Color.HSVToColor(tmp);
            tmp[2] = 1f;
            int endColor = Color.HSVToColor(tmp);
            valuePaint.setShader(new LinearGradient(r.left, r.bottom, endColorX, endColorY, startColor, endColor, Shader.TileMode.CLAMP));
        }

        if (!valueUnchanged || !hueUnchanged) {
            Rect r = alphaRect;
            // The value gradient left tmp[2] at 1, so the current value is restored before the
            // alpha gradient, which runs from opaque at the left to transparent at the right.
            tempHsv[2] = hsv[2];
            alphaPaint.setShader(new LinearGradient(r.left, 0, r.right, 0, Color.HSVToColor(255, tempHsv), Color.HSVToColor(0, tempHsv), Shader.TileMode.CLAMP));
        }
    }

    private Point computeHuePoint() {
        Rect rect = hueRect;
        float width = rect.width();
        // Hue runs left to right over 0..360 and saturation runs from 1 at a third of the height,
        // as drawn, to 0 at the bottom.
        return new Point(rect.left + (int)(hsv[0] * width / 360f), rect.top + (int)((0.33f + (1f - hsv[1]) * 0.67f) * rect.height()));
    }

    private void initialize() {
        // These overwrite the field defaults, so an alpha row is always laid out and the border
        // frames are painted with a fully transparent color.
        alphaAllowed = true;
        borderColor = 0;
        minPadding = dpToPx(12f);
        int selectorStrokeWidth = dpToPx(3f);
        selectorRadius = minPadding;
        // The ring is stroked on selectorInnerRadius, so its outer edge lands near selectorRadius:
        // where 1dp is 1px, 12 - 3 / 2 gives 11.
        selectorInnerRadius = selectorRadius - selectorStrokeWidth / 2;
        barGap = selectorRadius + dpToPx(4f);
        // At that scale the selector diameter of 24 beats 20, so both bar sizes are 24 and barGap
        // is 16.
        barWidth = Math.max(dpToPx(20f), selectorRadius * 2);
        barHeight = Math.max(dpToPx(20f), selectorRadius * 2);
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xff000000);
        backgroundPaint.setStyle(Style.FILL);
        selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectorPaint.setStyle(Style.FILL);
        selectorPaint.setAntiAlias(true);
        selectorPaint.setStrokeWidth(selectorStrokeWidth);
        checkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkerPaint.setShader(new BitmapShader(createCheckerBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // Clipping to an outline rounded by the selector radius also rounds the corners of the
        // black background.
        setOutlineProvider(ViewUtils.roundedOutline(selectorRadius));
        setClipToOutline(true);
    }

    private boolean handleTouch(MotionEvent ev) {
        // With no gesture in progress, as after ACTION_UP or ACTION_CANCEL cleared touchPoint,
        // nothing changes.
        if (touchPoint == null) {
            return false;
        }
        boolean touched = false;
        Point p = touchPoint;
        int x = p.x;
        int y = p.y;
        // The down point picks the area and the current point drives the value, so a drag that
        // leaves the area keeps adjusting it with clamped coordinates; where enlarged touch
        // rectangles overlap, hue wins over brightness and brightness over alpha.
        if (hueTouchRect.contains(x, y)) {
            if (!selectorsDisabled) {
                touched = true;
                updateHueSaturation(ev.getX(), ev.getY());
            }
        } else if (brightnessTouchRect.contains(x, y)) {
            if (!selectorsDisabled) {
                touched = true;
                updateBrightness(ev.getX(), ev.getY());
            }
        } else if (alphaTouchRect.contains(x, y)) {
            if (alphaEnabled) {
                touched = true;
                alpha = alphaFromX(ev.getX(), ev.getY());
            }
        }

        return touched;
    }

    private void notifyColorChanged(boolean fromUser, int action) {
        if (colorChangedListener != null) {
            int color = getColor();
            // Repeated moves that leave the color unchanged are dropped, but a new action with the
            // same color still reaches the listener; lastColor is shared with applyColor.
            if (color != lastColor || action != lastAction) {
                lastColor = color;
                lastAction = action;
                colorChangedListener.onColorChanged(color, fromUser, action);
            }
        }
    }

    private int alphaFromX(float x, float y) {
        Rect r = alphaRect;
        float width = r.width();
        x = Math.max(0, Math.min(x - r.left, width));
        // The left edge gives 255 and the right edge 0: x 50px into a 200px bar gives (int)((1 -
        // 0.25) * 255) = 191.
        return (int)((1 - x / width) * 0xff);
    }

    private void updateBrightness(float x, float y) {
        Rect r = brightnessRect;
        if (horizontalBar) {
            float width = r.width();
            x = Math.max(0, Math.min(x - r.left, width));
            // The clamp keeps value in 0..1; vertically, y 50px into a 200px bar gives 1 - 0.25 =
            // 0.75.
            hsv[2] = x / width;
        } else {
            float height = r.height();
            y = Math.max(0, Math.min(y - r.top, height));
            hsv[2] = 1f - y / height;
        }
    }

    private void updateHueSaturation(float x, float y) {
        Rect r = hueRect;
        float width = r.width();
        float height = r.height();
        x = Math.max(0, Math.min(x - r.left, width));
        y = Math.max(0, Math.min(y - r.top, height));
        // x is clamped first, so hue stays in 0..360: 150px into a 300px area gives 180.
        hsv[0] = 360 * x / width;
        // With a 300px tall area, y = 0 to 99 gives saturation 1, as drawn, and y = 300 gives 0.
        hsv[1] = Math.min(1f, 1 - (y - 0.33f * height) / (0.67f * height));
    }

    private void layoutHueRect() {
        Rect content = contentRect;
        // The one-pixel inset leaves room for the border frame, which each draw method paints one
        // pixel outside its rectangle.
        int left = content.left + 1;
        int top = content.top + 1;
        int right = content.right - 1;
        int bottom = content.bottom - 1;

        // Only half a bar plus the gap is taken, because the bar rectangles reach half their size
        // past the content edge into the padding; where 1dp is 1px that is 12 + 16 = 28px.
        if (barVisible) {
            if (horizontalBar) {
                bottom -= barWidth / 2 + barGap;
            } else {
                right -= barWidth / 2 + barGap;
            }
        }

        if (alphaAllowed) {
            bottom -= barHeight / 2 + barGap;
        }

        hueRect = new Rect(left, top, right, bottom);
        hueTouchRect = new Rect(hueRect);
        // The touch rectangle is larger by the selector radius on every side, so a selector at the
        // area's edge can still be grabbed.
        hueTouchRect.inset(-selectorRadius, -selectorRadius);
    }

    private void layoutAlphaRect() {
        Rect content = contentRect;
        int left, top, right, bottom;
        left = content.left + 1;
        // The alpha bar ends where the vertical brightness column begins, and its rectangle
        // straddles the content bottom, half inside and half in the padding.
        right = content.right - 1 - barWidth / 2 - barGap;
        bottom = content.bottom - 1;
        top = bottom - barHeight / 2;
        bottom = top + barHeight;
        alphaRect = new Rect(left, top, right, bottom);
        alphaTouchRect = new Rect(alphaRect);
        alphaTouchRect.inset(-selectorRadius, 0);
        alphaRoundRect = new RectF(alphaRect);
        // The drawn bar is thinner than its rectangle: 30% of the height comes off the top and the
        // bottom, so a 24px rectangle shows a bar about 9.6px tall, while the selector centers on
        // the full rectangle.
        alphaRoundRect.inset(0, alphaRect.height() * 0.3f);
    }

    private void layoutBrightnessRect() {
        Rect content = contentRect;
        int left, top, right, bottom;
        if (horizontalBar) {
            left = content.left + 1;
            right = content.right - 1;
            bottom = content.bottom - 1;
            top = bottom - barWidth / 2;
            bottom = top + barWidth;
        } else {
            // The vertical bar straddles the right content edge the way the alpha bar straddles
            // the bottom, and its bottom is raised by the same amount layoutHueRect reserves for
            // the alpha row.
            right = content.right - 1;
            left = right - barWidth / 2;
            right = left + barWidth;
            top = content.top + 1;
            bottom = content.bottom - 1;
            bottom -= barHeight / 2 + barGap;
        }
        brightnessRect = new Rect(left, top, right, bottom);
        brightnessTouchRect = new Rect(brightnessRect);
        if (horizontalBar) {
            brightnessTouchRect.inset(-selectorRadius, 0);
        } else {
            brightnessTouchRect.inset(0, -selectorRadius);
        }
        brightnessRoundRect = new RectF(brightnessRect);
        if (horizontalBar) {
            brightnessRoundRect.inset(0, brightnessRect.height() * 0.3f);
        } else {
            brightnessRoundRect.inset(brightnessRect.width() * 0.3f, 0);
        }
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    @Override
    public int getPaddingBottom() {
        // Each side gets at least minPadding, which equals the selector radius, so selectors drawn
        // at area edges stay inside the view; onSizeChanged builds contentRect from these getters.
        return Math.max(super.getPaddingBottom(), minPadding);
    }

    @Override
    public int getPaddingLeft() {
        return Math.max(super.getPaddingLeft(), minPadding);
    }

    @Override
    public int getPaddingRight() {
        return Math.max(super.getPaddingRight(), minPadding);
    }

    @Override
    public int getPaddingTop() {
        return Math.max(super.getPaddingTop(), minPadding);
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        if (alphaEnabled != this.alphaEnabled) {
            this.alphaEnabled = alphaEnabled;
            // No redraw starts here; the change shows on the next applyColor, which redraws even
            // for an unchanged color while needsRedraw is set, or on any other redraw.
            needsRedraw = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding larger than the view leaves an empty content rectangle, and then nothing is
        // drawn.
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // The shaders must be current before the bars that use them are drawn, and the selectors
        // come last so they sit on top.
        updateShaders();
        drawHueArea(canvas);
        drawBrightnessBar(canvas);
        drawAlphaBar(canvas);
        // The alpha bar is drawn even with alpha disabled; only its selector is hidden.
        if (!selectorsDisabled) {
            drawSelector(canvas, computeHuePoint(), 0);
            drawSelector(canvas, computeBrightnessPoint(), 1);
        }
        if (alphaEnabled) {
            drawSelector(canvas, computeAlphaPoint(), 2);
        }
    }

    /**
     * The last color passed to the listener or set quietly by applyColor.
     */
    private int lastColor = 0;
    /**
     * -1 differs from every action passed to notifyColorChanged, so the first notification is
     * never dropped as a repeat.
     */
    private int lastAction = -1;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        contentRect = new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        // Clearing the bitmap and the last hue makes the next draw rebuild the hue bitmap and the
        // bar gradients, whose sizes and coordinates come from the rectangles laid out below.
        hueBitmap = null;
        lastHue = -1;
        layoutHueRect();
        layoutBrightnessRect();
        layoutAlphaRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = false;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // This keeps a scrolling parent from taking over the drag once it starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchPoint = new Point((int)event.getX(), (int)event.getY());
                touched = handleTouch(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touched = handleTouch(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                touched = handleTouch(event);
                // Clearing the point after the final update makes later events without a new
                // ACTION_DOWN do nothing.
                touchPoint = null;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                touched = handleTouch(event);
                touchPoint = null;
                break;
            }
            default: {
                // Other actions, such as extra pointers going down, leave the color alone.
                return super.onTouchEvent(event);
            }
        }
        // Only a change in an active area notifies with fromUser true and consumes the event;
        // otherwise the base View handles it.
        if (touched) {
            notifyColorChanged(true, action);
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    public void setSelectorsDisabled(boolean disableSelectors) {
        if (disableSelectors != selectorsDisabled) {
            selectorsDisabled = disableSelectors;
            needsRedraw = true;
        }
    }

    public void applyColor(int color, boolean notifyListener) {
        if (color != lastColor) {
            // Unless alpha is both allowed and enabled, the incoming alpha is dropped and the
            // color is made opaque.
            alpha = alphaAllowed && alphaEnabled ? Color.alpha(color) : 0xff;
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
            // A quiet update records lastColor here so a later call with the same color returns
            // early; a notifying update records it in notifyColorChanged, and only when a listener
            // is set.
            if (notifyListener) {
                notifyColorChanged(false, 1);
            } else {
                lastColor = color;
            }
        } else {
            // For the same color there is nothing to do unless a setter asked for a redraw.
            if (!needsRedraw) {
                return;
            }
        }
        needsRedraw = false;
        postInvalidateOnAnimation();
    }

    public void setColor(int color) {
        applyColor(color, false);
    }
}
