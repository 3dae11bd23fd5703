/*
 * Builds the enter-code screen under Robolectric and checks that its text field, and a freshly
 * made bold field, draw with the two distinct Gilroy typefaces that FontCache returns for their
 * font paths.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterCodeActivityTest {

    @Test
    public void opensItsLayoutWithGilroyFieldsInTheirFonts() {
        EnterCodeActivity screen = Robolectric.buildActivity(EnterCodeActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.isShown());
        // field stays null when the layout has no EditTextGilroy child, and the assertSame below
        // would then end in a NullPointerException rather than an assertion failure; with several
        // matches the last one wins.
        EditTextGilroy field = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditTextGilroy) {
                field = (EditTextGilroy) layout.getChildAt(i);
            }
        }
        Typeface light = FontCache.getTypeface("fonts/Gilroy-Light.otf", screen);
        Typeface bold = FontCache.getTypeface("fonts/Gilroy-ExtraBold.otf", screen);
        assertNotNull(light);
        assertNotNull(bold);
        // Both assertSame checks need FontCache to return the same Typeface object for a repeated
        // path, so assertNotSame first rules out both paths yielding one shared object.
        assertNotSame(light, bold);
        assertSame(light, field.getTypeface());
        assertSame(bold, new EditTextGilroyBold(screen).getTypeface());
    }
}
