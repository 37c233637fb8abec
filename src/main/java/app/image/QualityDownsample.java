/*
 * Decodes images for Glide without ever enlarging them. When both source sides exceed the target,
 * it shrinks by the smaller ratio, so the result still covers the target on both sides.
 */
package app.image;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class QualityDownsample extends DownsampleStrategy {

    public static final DownsampleStrategy INSTANCE = new QualityDownsample();

    QualityDownsample() {
    }

    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        if (sourceWidth > targetWidth && sourceHeight > targetHeight) {
            // Example: a 1000x500 source with a 200x200 target gives ratios 0.2 and 0.4; max picks
            // 0.4, so the 400x200 result still fills the 200-pixel height.
            return Math.max(
                    (float) targetWidth / sourceWidth,
                    (float) targetHeight / sourceHeight);
        }
        return 1f;
    }

    @Override
    public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth,
                                   int requestedHeight) {
        // Always asks Glide to round the sample size in favour of quality rather than memory.
        return SampleSizeRounding.QUALITY;
    }
}
