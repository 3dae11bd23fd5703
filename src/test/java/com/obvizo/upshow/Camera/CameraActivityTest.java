/*
 * Exercises the camera screen under Robolectric with a camera shadow that focuses at once,
 * delivers a real 64x48 JPEG and refuses to open a camera that is already open until it is
 * released. Each test starts with two cameras, stored credentials, and camera and storage rights
 * granted. Camera 0 faces back, mounted at 90 degrees, and camera 1 faces front at 270. Private
 * fields of the activity and of GPUImage are read by reflection to learn which filter is on
 * screen. The tests cover choosing filters and stickers and the coins they earn, still capture,
 * video recording, gallery import, leaving in the middle of a recording and missing rights.
 */
package com.obvizo.upshow.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obvizo.upshow.AppTestBase;
import com.obvizo.upshow.CapturedImageActivity;
import com.obvizo.upshow.CapturedImageActivityTest;
import com.obvizo.upshow.R;
import com.obvizo.upshow.UPCoinManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Installs the shadow for every test in this class, so each Camera the activity opens goes through
 * it.
 */
@Config(shadows = CameraActivityTest.ShadowDeviceCamera.class)
public class CameraActivityTest extends AppTestBase {

    /**
     * Robolectric's camera, but focusing at once, taking a 64x48 JPEG instead of no bytes and, as a
     * device does, refusing to open a camera that is open until it is released.
     */
    @Implements(Camera.class)
    public static class ShadowDeviceCamera extends ShadowCamera {
        /**
         * Ids of the cameras now open. It is static because open is static, and setUpDevice
         * empties it so that a camera left open by an earlier test does not block the next one.
         */
        static final Set<Integer> inUse = new HashSet<>();
        /**
         * Stored at open so that release knows which id to free.
         */
        private int cameraId;

        @Implementation
        protected static Camera open(int cameraId) {
            // Set.add returns false when the id is already present, which stands for a device
            // refusing a second connection.
            if (!inUse.add(cameraId)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // ShadowCamera.open makes the camera, and this shadow then records the id on that
            // camera's own shadow.
            Camera camera = ShadowCamera.open(cameraId);
            ((ShadowDeviceCamera) Shadow.extract(camera)).cameraId = cameraId;
            return camera;
        }

        @Implementation
        protected void release() {
            super.release();
            inUse.remove(cameraId);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success synchronously, so code that waits for focus runs within the click
            // itself.
            callback.onAutoFocus(true, null);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            try {
                // Only the JPEG callback is called; shutter and raw are ignored. The checked
                // exception from encoding is rethrown unchecked because the overridden method
                // declares none.
                jpeg.onPictureTaken(CapturedImageActivityTest.jpeg(64, 48), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void setUpDevice() throws Exception {
        ShadowDeviceCamera.inUse.clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Ids 0 and 1 become the back and the front camera; the first test shows that the activity
        // opens id 1 first.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stores the seed user's credentials before any activity is built.
        login();
    }

    /**
     * getDeclaredField only sees fields declared on exactly that class, so the declaring type is
     * passed apart from the owner; a wrong name throws NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The GPUImage filter is a group with the chosen UPFilter in slot 0 and the movie writer in
     * slot 1; the assertion fails if that layout changes.
     */
    private static String filterShown(CameraActivity activity) throws Exception {
        Object gpuImage = field(activity, CameraActivity.class, "mGPUImage");
        GPUImageFilterGroup group = (GPUImageFilterGroup) field(gpuImage, GPUImage.class, "mFilter");
        assertTrue(group.getFilters().get(1) instanceof GPUImageMovieWriter);
        return ((UPFilter) group.getFilters().get(0)).filterName;
    }

    /**
     * Takes the next started activity off the shadow's queue, so a second call sees the one after
     * it.
     */
    private static Intent capturedScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CapturedImageActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Assumes the image view holds a BitmapDrawable; any other drawable throws a
     * ClassCastException.
     */
    private static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void filtersStickersAndCameraSwitchEarnCoins() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera, mounted at 270 degrees, shows turned by 90 on the upright screen.
        GPUImageRenderer renderer = (GPUImageRenderer) field(
                field(activity, CameraActivity.class, "mGPUImage"), GPUImage.class, "mRenderer");
        assertEquals(Rotation.ROTATION_90, renderer.getRotation());
        assertEquals("Amsterdam", filterShown(activity));

        activity.filtersButton.performClick();
        assertEquals(42, activity.filtersAdapter.getItemCount());
        // The holder exists only once the grid has been laid out and bound, so the looper is
        // driven until position 3 is there.
        waitFor(() -> activity.filtersGridView.findViewHolderForAdapterPosition(3) != null);
        FiltersAdapter.FilterHolder bali =
                (FiltersAdapter.FilterHolder) activity.filtersGridView.findViewHolderForAdapterPosition(3);
        assertTrue(bali.thumbnailView.getDrawable() != null);
        bali.thumbnailView.performClick();
        assertEquals("Bali", filterShown(activity));
        // A swipe from x 300 to x 50 over the sticker layer steps the filter; here it goes from
        // Bali to Anchorage.
        CapturedImageActivityTest.swipe(activity.stickersView, 300, 50);
        assertEquals("Anchorage", filterShown(activity));
        activity.shuffleButton.performClick();
        // Shuffle picks its filter through the filter manager, so the expected name is read back
        // from there instead of being fixed.
        assertEquals(UPFilterManager.getInstance(activity).getCurrentFilter().filterName, filterShown(activity));
        // Kiev lays its blend picture over its lookup and curve.
        assertTrue(UPFilterManager.getInstance(activity).getFilterWithIndex(19).getFilters().get(2) instanceof GPUImageOverlayBlendFilter);

        activity.stickersButton.performClick();
        assertEquals(View.GONE, activity.filtersGridView.getVisibility());
        // Waits for the server's sticker to load before tapping it; the grid then hides again.
        CapturedImageActivityTest.tapFirstSticker(activity.stickerGridView);
        assertEquals(3, activity.stickersAdapter.getItemCount());
        assertEquals(View.INVISIBLE, activity.stickerGridView.getVisibility());

        activity.findViewById(R.id.changeCameraButton).performClick();
        // Switching opens the back camera, id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // 2 on resume, 3 + 3 for the two grids, 1 each for tap, swipe, shuffle and switch.
        assertEquals(12, UPCoinManager.getInstance(activity).coins);
    }

    @Test
    public void cameraButtonTakesPictureToCapturedImageActivity() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // A click, as opposed to a long press, takes a still: focus and capture both finish inside
        // the click through the shadow.
        activity.cameraButton.performClick();
        Intent intent = capturedScreen(activity);
        // Builds the capture screen from the very intent the camera screen started.
        CapturedImageActivity captured = Robolectric.buildActivity(CapturedImageActivity.class, intent).setup().get();
        // The front camera's 64x48 picture, turned upright for the portrait screen.
        assertEquals(48, shown(captured, R.id.capturedImageView).getWidth());
        assertEquals(64, shown(captured, R.id.capturedImageView).getHeight());
        // The sticker layer comes out at the width of the camera screen's sticker view.
        assertEquals(activity.stickersView.getWidth(), shown(captured, R.id.captureImageStickerImageView).getWidth());
        assertEquals(View.GONE, captured.findViewById(R.id.capturedVideoView).getVisibility());
        assertEquals(1, UPCoinManager.getInstance(activity).cameraPostPoints);
    }

    @Test
    public void longPressRecordsAndGalleryPickOpensCapturedImageActivity() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        activity.cameraButton.performLongClick();
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Lifting the finger after the long press ends the recording and starts the capture screen
        // with the video and sticker paths.
        activity.cameraButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent video = capturedScreen(activity);
        assertTrue(video.getStringExtra("videoPath").matches(".*/Pictures/HeadsUP/VID_.*\\.mp4"));
        assertTrue(new File(video.getStringExtra("stickerImagePath")).isFile());

        // Registers the in-memory store under the "media" authority, which MediaStore URIs use.
        CapturedImageActivityTest.Gallery gallery =
                Robolectric.setupContentProvider(CapturedImageActivityTest.Gallery.class, "media");
        // Row id 7 maps to media-7.jpg in the cache through Gallery.file.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        Files.write(gallery.file(picked).toPath(), CapturedImageActivityTest.jpeg(64, 48));
        activity.uploadButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker covers the screen, so the activity is paused and stopped before the result
        // arrives and resumed afterwards, as on a device.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        controller.restart().resume();
        // The capture screen receives the path that the store's DATA column gives for the picked
        // URI.
        assertEquals(gallery.file(picked).getPath(), capturedScreen(activity).getStringExtra("imagePath"));
    }

    @Test
    public void leavingWhileRecordingEndsItAndTheShutterWorksOnReturn() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        activity.cameraButton.performLongClick();
        // Leaves while the button is still held: the recording must end on pause, so the progress
        // bar is hidden on return.
        controller.pause().stop().restart().resume();
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        activity.cameraButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // The late finger lift then starts nothing, because no recording is running.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A plain click afterwards still takes a photo.
        activity.cameraButton.performClick();
        assertTrue(capturedScreen(activity).hasExtra("imagePath"));
    }

    @Test
    public void withoutRightsItAsksOnceForBothAndRecordsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device without the storage right, the media folder can't be made: it is a link
        // to a place inside a plain file.
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
        // createNewFile must succeed so that the link's target lies under a regular file.
        assertTrue(plain.createNewFile());
        Files.createSymbolicLink(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HeadsUP").toPath(), new File(plain, "HeadsUP").toPath());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Both rights are asked for in a single request, camera first, while the activity is
        // created.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Without the storage right a long press never starts recording; the bar stays hidden and
        // a toast says why.
        activity.cameraButton.performLongClick();
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertEquals("HeadsUP needs permission to write on your external storage to be able to record videos.",
                ShadowToast.getTextOfLatestToast());
    }
}
