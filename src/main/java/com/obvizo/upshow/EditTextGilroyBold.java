/*
 * Gives an EditText a custom typeface loaded through FontCache. Every constructor calls init,
 * which skips the asset load while the view is drawn in a layout editor's edit mode.
 */
package com.obvizo.upshow;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

// EditText drawn with the Gilroy ExtraBold font

public class EditTextGilroyBold extends EditText {
    public EditTextGilroyBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditTextGilroyBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextGilroyBold(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            // getTypeface returns null when the asset cannot be loaded, and setTypeface then keeps
            // the default font.
            Typeface tf = FontCache.getTypeface("fonts/Gilroy-ExtraBold.otf", getContext());
            setTypeface(tf);
        }
    }
}
