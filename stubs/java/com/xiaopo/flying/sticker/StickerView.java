// Stand-in, own code from the app's callers, for the sticker library's StickerView (no registry
// serves it): a FrameLayout drawing the stickers added to it. A drag moves the one under the
// finger; a drag on an icon at a corner of the one handled goes to that icon's event.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {
    private static final int ICON_RADIUS = 30;
    private final List<Sticker> stickers = new ArrayList<>();
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private boolean locked, constrained;
    private Sticker current;
    private BitmapStickerIcon currentIcon;
    private final Matrix downMatrix = new Matrix();
    private float downX, downY;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = icons;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** Adds the sticker centred in the view, shrunk to fit, as the one handled. */
    public StickerView addSticker(Sticker sticker) {
        float scale = 1f;
        if (getWidth() > 0 && getHeight() > 0) {
            scale = Math.min(1f, Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()));
        }
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2, (getHeight() - sticker.getHeight() * scale) / 2);
        stickers.add(sticker);
        current = sticker;
        invalidate();
        return this;
    }

    /** The stickers alone, drawn on a transparent bitmap of the view's size. */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        return bitmap;
    }

    void removeCurrentSticker() {
        stickers.remove(current);
        current = null;
        invalidate();
    }

    /** Scales the handled sticker about its centre by the finger's distance from it now over that at the touch down. */
    void zoomCurrentSticker(MotionEvent event) {
        float[] c = mapped(current.getWidth() / 2f, current.getHeight() / 2f);
        double from = Math.hypot(downX - c[0], downY - c[1]);
        if (from > 0) {
            float scale = (float) (Math.hypot(event.getX() - c[0], event.getY() - c[1]) / from);
            current.matrix.set(downMatrix);
            current.matrix.postScale(scale, scale, c[0], c[1]);
            invalidate();
        }
    }

    /** The view point of the handled sticker's own point (x, y). */
    private float[] mapped(float x, float y) {
        float[] p = {x, y};
        current.matrix.mapPoints(p);
        return p;
    }

    private float[] iconPoint(BitmapStickerIcon icon) {
        return mapped(icon.gravity % 2 == 0 ? 0 : current.getWidth(), icon.gravity < 2 ? 0 : current.getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (!locked && current != null) {
            for (BitmapStickerIcon icon : icons) {
                float[] p = iconPoint(icon);
                icon.drawable.setBounds((int) p[0] - ICON_RADIUS, (int) p[1] - ICON_RADIUS, (int) p[0] + ICON_RADIUS, (int) p[1] + ICON_RADIUS);
                icon.drawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            currentIcon = null;
            for (int i = 0; current != null && i < icons.size(); i++) {
                float[] p = iconPoint(icons.get(i));
                if (Math.hypot(downX - p[0], downY - p[1]) <= ICON_RADIUS) {
                    currentIcon = icons.get(i);
                }
            }
            if (currentIcon == null) {
                current = null;
                Matrix inverse = new Matrix();
                for (Sticker sticker : stickers) {
                    float[] p = {downX, downY};
                    sticker.matrix.invert(inverse);
                    inverse.mapPoints(p);
                    if (p[0] >= 0 && p[1] >= 0 && p[0] <= sticker.getWidth() && p[1] <= sticker.getHeight()) {
                        current = sticker;
                    }
                }
            }
            if (current != null) {
                downMatrix.set(current.matrix);
            }
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && currentIcon != null) {
            currentIcon.iconEvent.onActionMove(this, event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && current != null) {
            current.matrix.set(downMatrix);
            current.matrix.postTranslate(event.getX() - downX, event.getY() - downY);
            if (constrained) {
                // Keeps the sticker's centre inside the view.
                float[] c = mapped(current.getWidth() / 2f, current.getHeight() / 2f);
                current.matrix.postTranslate(Math.max(0, Math.min(getWidth(), c[0])) - c[0], Math.max(0, Math.min(getHeight(), c[1])) - c[1]);
            }
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && currentIcon != null) {
            currentIcon.iconEvent.onActionUp(this, event);
            currentIcon = null;
        }
        return true;
    }
}
