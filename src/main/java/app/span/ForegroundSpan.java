/*
 * Text colour span that keeps its colour in its own field, so setColor can recolour text after the
 * span is created. The getter, drawing and parceling all read that field.
 */
package app.span;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class ForegroundSpan extends ForegroundColorSpan {

    private int color;

    /**
     * @param color the color of the text
     */
    public ForegroundSpan(int color) {
        super(color);
        this.color = color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void writeColor(Parcel dest, int flags) {
        dest.writeInt(this.color);
    }

    @Override
    public int getForegroundColor() {
        return this.color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Sets the paint colour from the field, so a changed colour shows on the next draw.
        tp.setColor(this.color);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the single colour int, through writeColor.
        writeColor(dest, flags);
    }
}
