/*
 * Builds a borderless image button with a centred icon and the theme's borderless selectable
 * background, or with no background when the theme does not resolve that attribute.
 */
package app.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;

/** The borderless icon buttons that dialogs put in their button row (addImageButtons). */
public abstract class ItemViews {
	public static ImageButton findImageButton(Context context, int drawableId) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(drawableId);
		button.setScaleType(ImageView.ScaleType.CENTER);
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
			button.setBackgroundResource(value.resourceId);
		} else {
			button.setBackground(null);
		}
		return button;
	}
}
