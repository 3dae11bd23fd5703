/*
 * Text input that sets its typeface to Gilroy-Light, fetched through FontCache, from every
 * constructor via init.
 */
package com.obvizo.upshow;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextGilroy extends EditText
{
    public EditTextGilroy(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public EditTextGilroy(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public EditTextGilroy(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        // This step is skipped in the layout editor's edit mode, so the editor preview renders
        // with the default typeface.
        if (!isInEditMode())
        {
            Typeface tf = FontCache.getTypeface("fonts/Gilroy-Light.otf", getContext());
            setTypeface(tf);
        }
    }
}
