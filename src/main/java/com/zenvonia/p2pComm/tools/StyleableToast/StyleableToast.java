/*
 * Builds a toast whose custom view is a single TextView. The constructor copies the Builder's
 * text, text colour and optional typeface onto that view, centres 14 sp text, pads it and gives it
 * a rounded solid background, then puts the view and the chosen duration on a new Toast. Each
 * Builder setter overrides one default and returns the Builder, so calls can be chained. show only
 * displays the toast that was already made.
 */
package com.zenvonia.p2pComm.tools.StyleableToast;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose text sits on a rounded coloured background, with its own text colour and font.
 */
public class StyleableToast
{
	private Toast toast;

	/**
	 * Package-private, so outside code can only get one through Builder.build.
	 */
	StyleableToast(Builder builder)
	{
		Context context = builder.context;
		// Padding and corner radius are given in dp and scaled by density, and the int cast
		// truncates. At density 2.0, the 16 and 10 dp padding become 32 and 20 px, and the radius
		// becomes 40 px.
		float density = context.getResources().getDisplayMetrics().density;
		TextView textView = new TextView(context);
		textView.setText(builder.text);
		textView.setTextColor(builder.textColor);
		textView.setTextSize(14);
		textView.setGravity(Gravity.CENTER);
		// When no typeface was set, the TextView keeps its default font.
		if (builder.typeface != null)
			textView.setTypeface(builder.typeface);
		int padH = (int) (16 * density);
		int padV = (int) (10 * density);
		textView.setPadding(padH, padV, padH, padV);
		GradientDrawable background = new GradientDrawable();
		background.setColor(builder.backgroundColor);
		background.setCornerRadius(20 * density);
		textView.setBackground(background);

		toast = new Toast(context);
		toast.setDuration(builder.length);
		toast.setView(textView);
	}

	public void show()
	{
		toast.show();
	}

	public static class Builder
	{
		private final Context context;
		/**
		 * The defaults are a short duration, empty text, and opaque white text on opaque grey,
		 * written as ARGB ints.
		 */
		private int length = Toast.LENGTH_SHORT;
		private String text = "";
		private int textColor = 0xFFFFFFFF;
		private int backgroundColor = 0xFF555555;
		private Typeface typeface;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder length(int length)
		{
			this.length = length;
			return this;
		}

		public Builder text(String text)
		{
			this.text = text;
			return this;
		}

		public Builder textColor(int color)
		{
			this.textColor = color;
			return this;
		}

		public Builder typeface(Typeface typeface)
		{
			this.typeface = typeface;
			return this;
		}

		public Builder backgroundColor(int color)
		{
			this.backgroundColor = color;
			return this;
		}

		public StyleableToast build()
		{
			return new StyleableToast(this);
		}
	}
}
