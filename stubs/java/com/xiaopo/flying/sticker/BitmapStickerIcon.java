// Stand-in, own code from the app's callers, for the sticker library's BitmapStickerIcon (no
// registry serves it): an icon at a corner of the sticker being handled (gravity 0 top left,
// 1 top right, 2 bottom left, 3 bottom right).
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class BitmapStickerIcon {
    final Drawable drawable;
    final int gravity;
    StickerIconEvent iconEvent;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }
}
