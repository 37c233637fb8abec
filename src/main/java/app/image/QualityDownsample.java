package app.image;

import e2.m_2;

public class QualityDownsample extends m_2 {

    public static final m_2 INSTANCE = new QualityDownsample();

    QualityDownsample() {
    }

    @Override
    public float b(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        if (sourceWidth > targetWidth && sourceHeight > targetHeight) {
            return Math.max(
                    (float) targetWidth / sourceWidth,
                    (float) targetHeight / sourceHeight);
        }
        // Sources smaller on either side are left at full size, never enlarged.
        return 1f;
    }

    @Override
    public g_2 a(int sourceWidth, int sourceHeight, int requestedWidth,
                                   int requestedHeight) {
        return g_2.QUALITY;
    }
}
