package gpuimagestub;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the OpenGL renderer of GPUImage (jp.co.cyberagent.android.gpuimage 1.4.0) under
 * Robolectric, which has no OpenGL. Named in src/test/resources/robolectric.properties.
 * The device reports OpenGL ES 2.0, so GPUImage's own constructor accepts it, and
 * getBitmapWithFilterApplied hands back the image it was given, unfiltered. The rest of GPUImage
 * runs as it is.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {
    @RealObject
    private GPUImage realGPUImage;

    @Implementation
    protected void __constructor__(Context context) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
        Shadow.invokeConstructor(GPUImage.class, realGPUImage,
                ClassParameter.from(Context.class, context));
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap;
    }
}
