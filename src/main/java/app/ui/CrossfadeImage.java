/*
 * Paints a fade between the previous bitmap and a new one onto a host view's canvas, with a
 * ValueAnimator driving progress from 0 up to maxAlpha. setImage records the newest bitmap, but
 * only the first call or the end of a running fade moves it into the fading-in slot, so images
 * that arrive mid-fade wait and only the latest is shown next. A null image becomes a 1x1
 * sentinel, drawn as a placeholder drawable or a tinted rectangle. The host view must call
 * setBounds and draw; draw, setImage, setAlpha and animation end synchronize on the instance.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.diff.DrawableProvider;

public class CrossfadeImage implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
	/**
	 * Sentinel for "no image", compared by identity only; it is never painted as a bitmap, and
	 * computeCropRect leaves the source rect untouched for it.
	 */
	private final static Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

	private final Paint backgroundPaint;

	private Drawable drawable;
	private Bitmap currentBitmap;
	private Bitmap fromBitmap;
	private Bitmap toBitmap;

	private final View view;
	private long duration;

	private boolean centerCrop = false;
	private int color = Color.TRANSPARENT;
	private int alpha = 0;
	private boolean crossFade = true;

	private final Rect dstRect = new Rect();
	private final Rect fromRect = new Rect();
	private final Rect toRect = new Rect();

	private final Paint bitmapPaint;
	private boolean first = true;
	/**
	 * Animated alpha of the incoming image, 0..maxAlpha; the outgoing image is drawn at maxAlpha -
	 * progress unless crossFade keeps it opaque.
	 */
	private int progress = 0;

	private ValueAnimator animator = null;
	/**
	 * Set by onAnimationCancel so that onAnimationEnd, which Android also calls after a cancel,
	 * does not advance to a queued image.
	 */
	private boolean cancelled = false;

	private int maxAlpha = 255;

	public CrossfadeImage(View view, long duration) {
		this.view = view;
		this.duration = duration;
		this.backgroundPaint = new Paint();
		this.backgroundPaint.setColor(this.color);

		this.bitmapPaint = new Paint();
		this.bitmapPaint.setFilterBitmap(true);
	}

	private synchronized void startAnimation(int initialValue) {
		cancelled = false;
		this.animator = ValueAnimator.ofInt(initialValue, this.maxAlpha);
		this.animator.setDuration(duration);
		this.animator.addUpdateListener(this);
		this.animator.addListener(this);
		this.animator.start();
	}

	private void drawPlaceholder(Canvas canvas, int alpha) {
		if (this.drawable != null) {
			this.drawable.setAlpha(alpha);
			this.drawable.draw(canvas);
		} else {
			// Scales the placeholder colour's own alpha by alpha/maxAlpha: colour alpha 128 with
			// alpha 64 and maxAlpha 255 gives 128 * 0.251 = 32.
			backgroundPaint.setAlpha((int) (((float) alpha / (float) maxAlpha) * this.alpha));
			canvas.drawRect(this.dstRect, backgroundPaint);
		}
	}

	private void computeCropRect(Bitmap bitmap, Rect dest) {
		if (bitmap != null) {
			if (bitmap == EMPTY_BITMAP) {
				return;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int x1, y1, y2;
			// A 200x100 bitmap with centerCrop gives size 100 and x1 50, so the rect is (50, 0,
			// 150, 100), the centred square; w and h end up as right and bottom.
			if (this.centerCrop && w != h) {
				final int size = Math.min(w, h);
				y1 = (int) ((h - size) * 0.5f);
				y2 = y1 + size;
				h = y2;
				x1 = (int) ((w - size) * 0.5f);
				w = x1 + size;
			} else {
				x1 = y1 = 0;
			}
			dest.set(x1, y1, w, h);
		}
	}

	private void setBitmap(final Bitmap bm, boolean isAnimation) {
		synchronized (this) {
			if (bm == null) {
				currentBitmap = EMPTY_BITMAP;
			} else {
				if (!bm.isRecycled() && bm.hasAlpha() && !bm.isPremultiplied()) {
					bm.setPremultiplied(true);
				}
				currentBitmap = bm;
			}
			// Other calls only replace currentBitmap, and onAnimationEnd picks that up when the
			// running fade finishes.
			if (isAnimation || first) {
				first = false;
				fromBitmap = toBitmap;
				toBitmap = currentBitmap;
				computeCropRect(fromBitmap, this.fromRect);
				computeCropRect(toBitmap, this.toRect);
				startAnimation(0);
			}
		}
	}

	public void setAlpha(int alpha) {
		synchronized (this) {
			boolean wasRunning = false;
			if (this.animator != null && this.animator.isRunning()) {
				this.animator.cancel();
				wasRunning = true;
			}
			this.maxAlpha = alpha;
			if (wasRunning) {
				// Restarting from the current progress keeps the fade continuous toward the new
				// ceiling instead of jumping back to 0.
				startAnimation(progress);
			} else {
				// When idle, the incoming image is shown fully at the new maximum.
				progress = alpha;
				view.postInvalidateOnAnimation();
			}
		}
	}

	public void draw(Canvas canvas) {
		synchronized (this) {
			if (this.fromBitmap != null && !this.fromBitmap.isRecycled()) {
				final int alpha = maxAlpha - progress;
				int fromAlpha = alpha;
				// With crossFade on and a real incoming bitmap, the old image stays opaque
				// underneath while the new one fades in over it, so the background never shows
				// through.
				if (crossFade) {
					if (this.toBitmap != null && !this.toBitmap.isRecycled() && this.toBitmap != EMPTY_BITMAP) {
						fromAlpha = maxAlpha;
					}
				}
				if (this.fromBitmap == EMPTY_BITMAP) {
					drawPlaceholder(canvas, fromAlpha);
				} else {
					this.bitmapPaint.setAlpha(fromAlpha);
					try {
						canvas.drawBitmap(this.fromBitmap, this.fromRect, this.dstRect, this.bitmapPaint);
					} catch (RuntimeException ignored) {
					}
				}
			}
			if (this.toBitmap != null && !this.toBitmap.isRecycled()) {
				if (this.toBitmap == EMPTY_BITMAP) {
					drawPlaceholder(canvas, progress);
				} else {
					this.bitmapPaint.setAlpha(progress);
					if (!this.toBitmap.isRecycled()) {
						try {
							canvas.drawBitmap(this.toBitmap, this.toRect, this.dstRect, this.bitmapPaint);
						} catch (RuntimeException ignored) {
						}
					}
				}
			}
		}
	}

	public void setImage(Bitmap bitmap) {
		setBitmap(bitmap, false);
	}

	/**
	 * grow and direction are ignored; the placeholder drawable is resized along with the
	 * destination rect.
	 */
	public void setBounds(int width, int height, int grow, int direction) {
		this.dstRect.set(0, 0, width, height);
		if (this.drawable != null) {
			this.drawable.setBounds(0, 0, width, height);
		}
	}

	public CrossfadeImage setCrossFade(boolean crossFade) {
		this.crossFade = crossFade;
		return this;
	}

	public CrossfadeImage setPlaceholderResource(int alpha, int drawable) {
		return setPlaceholder(alpha, drawable > 0 ? DrawableProvider.loadDrawable(this.view.getContext(), drawable) : null);
	}

	public CrossfadeImage setPlaceholder(int alpha, Drawable drawable) {
		this.backgroundPaint.setColor(this.color = (alpha));
		// Top byte of the ARGB colour, used as the placeholder rectangle's full-strength alpha.
		this.alpha = (alpha & 0xff000000) >>> 24;
		this.drawable = drawable;
		if (drawable != null) {
			drawable.setBounds(0, 0, this.view.getWidth(), this.view.getHeight());
		}
		return this;
	}

	public CrossfadeImage setDuration2(long duration) {
		this.duration = duration;
		return this;
	}

	public CrossfadeImage setCenterCrop(boolean centerCrop) {
		this.centerCrop = centerCrop;
		return this;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		progress = (int) animation.getAnimatedValue();
		this.view.postInvalidateOnAnimation();
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		synchronized (this) {
			if (this.animator == animation) {
				this.animator = null;
			}
			if (cancelled) {
				return;
			}
			// A newer image arrived during the fade, so fade it in next from the one just shown;
			// otherwise drop the outgoing image and reset first so the next setImage fades at
			// once.
			if (this.currentBitmap != toBitmap) {
				setBitmap(this.currentBitmap, true);
			} else {
				this.fromBitmap = null;
				first = true;
			}
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		cancelled = true;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
