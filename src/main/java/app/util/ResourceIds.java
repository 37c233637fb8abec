/*
 * Re-exposes two drawable resource ids under app-level constant names.
 */
package app.util;

import app.music.ui.DrawableIds;

public abstract class ResourceIds {
    public static final int primaryDrawableId = DrawableIds.primary;
    public static final int secondaryDrawableId = DrawableIds.secondary;
}
