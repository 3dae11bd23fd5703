package com.obvizo.upshow.Camera;

import android.content.Context;
import android.graphics.BitmapFactory;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Filter group built from optional resources. A resource id of 0 leaves that stage out, so passing
 * 0 for all three gives an empty group.
 */
public class UPFilter extends GPUImageFilterGroup {

    public String filterName;

    private Context mContext;

    public UPFilter(Context context, String filterName, int lookupTable, int curve, int blend) {
        super();

        this.filterName = filterName;
        mContext = context;

        if (lookupTable != 0) {
            GPUImageLookupFilter lookup = new GPUImageLookupFilter();
            // The lookup table comes from a drawable resource decoded to a bitmap.
            lookup.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), lookupTable));
            addFilter(lookup);
        }

        if (curve != 0) {
            GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
            // The tone curve is read from a raw resource containing a curve file.
            toneCurve.setFromCurveFileInputStream(mContext.getResources().openRawResource(curve));
            addFilter(toneCurve);
        }

        if (blend != 0) {
            GPUImageOverlayBlendFilter overlay = new GPUImageOverlayBlendFilter();
            // The blend picture is a drawable resource laid over the image in overlay mode.
            overlay.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), blend));
            addFilter(overlay);
        }

    }

}
