/*
 * Shows a colour picker dialog drawn by one custom view. A drag on the hue ring sets the hue and
 * makes it the current colour. A drag on the bar below mixes that hue toward black on the left or
 * white on the right. Releasing a touch on the centre disc sends the current colour to the
 * listener and closes the dialog.
 */
package com.galdatec.painter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a ring of hues, a bar from black through the chosen hue to white, and the
 * colour itself in the centre. A tap on the centre picks the colour shown and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * May be null, in which case picking a colour only closes the dialog.
	 */
	final OnColorChangedListener listener;
	final int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	/**
	 * Called with the picked colour; tells the listener.
	 */
	public void colorChanged(int color) {
		if (listener != null)
			listener.colorChanged(color);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new PickerView(getContext()));
	}

	class PickerView extends View {
		/**
		 * Red at both ends closes the loop, so the sweep has no seam where 0 meets 1.
		 */
		final int[] hues = { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
		final float size;
		final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int hue;
		int color;

		PickerView(Context context) {
			super(context);
			// 240 density-independent pixels, converted to screen pixels; every other measure
			// derives from it.
			size = 240 * context.getResources().getDisplayMetrics().density;
			color = initialColor;
			// The hue starts as the initial colour even when that colour is not a pure hue, so the
			// bar first mixes around it.
			hue = initialColor;
			ringPaint.setStyle(Paint.Style.STROKE);
			// With the ring drawn at radius size/2 - size/16, half of this width reaches exactly
			// size/2, the edge of the square.
			ringPaint.setStrokeWidth(size / 8);
		}

		float ringRadius() {
			return size / 2 - size / 16;
		}

		RectF barRect() {
			return new RectF(size / 16, size + size / 16, size - size / 16, size + size / 4);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The square holds the ring, the bar ends at 5/4 of size, and size/16 more leaves a
			// margin below it; for size 480 the view is 480 by 630.
			setMeasuredDimension((int) size, (int) (size * 5 / 4 + size / 16));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float c = size / 2;
			ringPaint.setShader(new SweepGradient(c, c, hues, null));
			canvas.drawCircle(c, c, ringRadius(), ringPaint);
			centerPaint.setColor(color);
			canvas.drawCircle(c, c, size / 4, centerPaint);
			RectF bar = barRect();
			barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0,
					new int[] { Color.BLACK, hue, Color.WHITE }, null, Shader.TileMode.CLAMP));
			canvas.drawRect(bar, barPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float c = size / 2;
			float x = event.getX();
			float y = event.getY();
			float r = (float) Math.hypot(x - c, y - c);
			RectF bar = barRect();
			// Only the release picks, so a touch that moves over the centre does not close the
			// dialog.
			if (r < size / 4) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					colorChanged(color);
					dismiss();
				}
			} else if (Math.abs(r - ringRadius()) <= size / 8) {
				// The sweep runs clockwise from 3 o'clock, as atan2 does on the screen.
				float unit = (float) (Math.atan2(y - c, x - c) / (2 * Math.PI));
				// atan2 gives -0.5..0.5 turns; the wrap maps it to 0..1, so a touch straight below
				// the centre yields 0.25, halfway between magenta and blue.
				if (unit < 0)
					unit += 1;
				hue = interpolate(hues, unit);
				// Choosing a hue discards any earlier mix from the bar.
				color = hue;
				invalidate();
			} else if (bar.contains(x, y)) {
				color = interpolate(new int[] { Color.BLACK, hue, Color.WHITE }, (x - bar.left) / bar.width());
				invalidate();
			}
			// Returning true for every event keeps the moves of a drag coming to this view.
			return true;
		}

		int interpolate(int[] colors, float unit) {
			float p = Math.max(0, Math.min(1, unit)) * (colors.length - 1);
			// The min puts unit 1 on the last segment with t = 1, giving the last colour instead
			// of reading past the array; with three colours, unit 1 gives p = 2, i = 1, and
			// colors[2].
			int i = Math.min((int) p, colors.length - 2);
			float t = p - i;
			int c0 = colors[i];
			int c1 = colors[i + 1];
			return Color.rgb(Math.round(Color.red(c0) + t * (Color.red(c1) - Color.red(c0))),
					Math.round(Color.green(c0) + t * (Color.green(c1) - Color.green(c0))),
					Math.round(Color.blue(c0) + t * (Color.blue(c1) - Color.blue(c0))));
		}
	}
}
