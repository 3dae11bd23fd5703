// Stand-in, own code from the app's callers, for the sticker library's StickerIconEvent (no
// registry serves it): what a drag on a sticker icon does.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public interface StickerIconEvent {
    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
