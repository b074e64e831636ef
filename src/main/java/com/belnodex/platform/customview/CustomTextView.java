/*
 * TextView that sets its typeface from a font name, taken either from the res-auto "font"
 * attribute during inflation or from a later setFont call; each time the Typeface is loaded
 * through FontCache.
 */
package com.belnodex.platform.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belnodex.platform.util.FontCache;

/**
 * TextView che applica il font indicato dall'attributo 'font' della vista
 * oppure impostato tramite {@link #setFont(String)}.
 */
public class CustomTextView extends TextView {

	/**
	 * Built from code with no attributes, so no font is applied until setFont is called.
	 */
	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttribute(attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFontAttribute(attrs);
	}

	/**
	 * Estraggo l'attributo presente nella vista dichiarato come { http://schemas.android.com/apk/res-auto:font="myriad.ttf" }
	 */
	private void applyFontAttribute(AttributeSet attrs) {
		// Skipped in the layout editor preview, where the view keeps its default typeface. A
		// missing attribute also leaves the typeface unchanged.
		if (!isInEditMode()) {
			String font = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "font");
			if (font != null) {
				Typeface typeface = FontCache.loadTypeface(getContext(), font);
				setTypeface(typeface);
			}
		}
	}

	public void setFont(String fontLocation) {
		if (fontLocation != null) {
			Typeface typeface = FontCache.loadTypeface(getContext(), fontLocation);
			setTypeface(typeface);
		}
	}
}
