/*
 * Tests the screen that shows a captured photo or video: filter swipes, stickers, saving to the
 * gallery, sharing to the message board, and burning stickers into a video with ffmpeg. Gallery
 * plays the device media store in memory, mapping each row id to a JPEG file in the cache. The
 * jpeg, swipe, tapFirstSticker and share helpers are shared with the camera screen tests. Each
 * test starts with the seed credentials stored.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.obvizo.upshow.Camera.StickersAdapter;
import com.obvizo.upshow.Camera.UPFilter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CapturedImageActivityTest extends AppTestBase {

    /** The device's media store, which Robolectric lacks: rows in memory, each with its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Rows in the order they were inserted; the row at position n, counting from 1, has id n.
         */
        public final List<ContentValues> rows = new ArrayList<>();

        public File file(Uri uri) {
            // Builds the file name from the URI's trailing numeric id, so id 1 gives media-1.jpg
            // and any two URIs with the same id share one file.
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri) + ".jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so the first insert returns uri/1 and the second uri/2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed as a ContentResolver passes it; "w" opens the file for
            // writing, creating it and truncating it.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Whatever the query, returns one row holding the file path in DATA, so any media URI
            // can be turned into a path.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            cursor.addRow(new Object[] { file(uri).getPath() });
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed but stores nothing.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** A real JPEG of the given size. */
    public static byte[] jpeg(int width, int height) throws Exception {
        // An RGB image without alpha, all black because a new raster holds zeros.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Sends only a down and an up event at y 100 with no moves between them, so from 300 to 50 is
     * a leftward swipe.
     */
    public static void swipe(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** Waits for the first server sticker to load into the grid and taps it. */
    public static void tapFirstSticker(RecyclerView grid) {
        // The thumbnail loads asynchronously, so both the holder and its drawable must exist
        // before the tap.
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null
                && thumbnail(grid).getDrawable() != null);
        thumbnail(grid).performClick();
    }

    private static ImageView thumbnail(RecyclerView grid) {
        return ((StickersAdapter.StickerHolder) grid.findViewHolderForAdapterPosition(0)).thumbnailView;
    }

    /** Opens the share sheet, taps the option and says whether Message Board was offered. */
    static boolean share(CapturedImageActivity activity, String option) {
        View screen = activity.getWindow().getDecorView();
        activity.findViewById(R.id.capturedImageShareButton).performClick();
        // The appearance of "More..." is taken as the sign that the sheet is up.
        waitFor(() -> findText(screen, "More...") != null);
        boolean messageBoard = findText(screen, "Message Board") != null;
        // findText returns null when the option is not shown, and the click then throws a
        // NullPointerException.
        findText(screen, option).performClick();
        return messageBoard;
    }

    private CapturedImageActivity openPhoto() throws Exception {
        // Writes a fresh 64x48 JPEG each time and opens the screen with its path as the imagePath
        // extra.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), jpeg(64, 48));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapturedImageActivity.class);
        intent.putExtra("imagePath", photo.getPath());
        return Robolectric.buildActivity(CapturedImageActivity.class, intent).setup().get();
    }

    @Before
    public void setUpDevice() throws Exception {
        login();
    }

    @Test
    public void swipeStickerAndSavePutPhotoIntoGallery() throws Exception {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        CapturedImageActivity activity = openPhoto();
        // Opening a photo credits one camera post point.
        assertEquals(1, UPCoinManager.getInstance(activity).cameraPostPoints);

        swipe(activity.stickersView, 300, 50);
        // Reads GPUImage's private filter to learn which filter the swipe selected.
        Field filter = GPUImage.class.getDeclaredField("mFilter");
        filter.setAccessible(true);
        assertEquals("Anchorage", ((UPFilter) filter.get(activity.gpuImage)).filterName);

        activity.stickersButton.performClick();
        assertEquals(View.VISIBLE, activity.stickersGridView.getVisibility());
        tapFirstSticker(activity.stickersGridView);
        assertEquals(View.INVISIBLE, activity.stickersGridView.getVisibility());

        View save = activity.findViewById(R.id.capturedImageSaveButton);
        save.performClick();
        // Saving inserts exactly one row, so its picture is the file for id 1, as Gallery.insert
        // and Gallery.file give it.
        assertEquals(1, gallery.rows.size());
        assertTrue(gallery.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("HeadsUP - "));
        Bitmap saved = BitmapFactory.decodeFile(gallery.file(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)).getPath());
        // The saved picture keeps the photo's 64x48 size.
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
        assertEquals("Image saved to camera roll", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, save.getVisibility());
        // 4 for opening, 1 for the swipe.
        assertEquals(5, UPCoinManager.getInstance(activity).coins);
    }

    @Test
    public void messageBoardShareUploadsPictureToServer() throws Exception {
        CapturedImageActivity activity = openPhoto();
        // The message board must be offered for a photo; tapping it starts the upload.
        assertTrue(share(activity, "Message Board"));
        waitFor(() -> "Your image was successfully uploaded to message board".equals(ShadowToast.getTextOfLatestToast()));

        List<UPMessage> messages = new ArrayList<>();
        // Reads the board back from the server; the answer arrives as the looper runs, and waitFor
        // drives the looper.
        UPUtility.getInstance(activity).getMessages(new UPUtility.UPMessageboardCallback() {
            @Override
            public void onResponse(ArrayList<UPMessage> list) {
                messages.addAll(list);
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        waitFor(() -> !messages.isEmpty());
        // The first message's picture is fetched straight from its URL and must match
        // instagram.png in Pictures byte for byte.
        byte[] uploaded = new URL(messages.get(0).image_url).openStream().readAllBytes();
        File shared = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "instagram.png");
        assertArrayEquals(Files.readAllBytes(shared.toPath()), uploaded);
    }

    @Test
    public void videoShareBurnsStickersInWithFfmpeg() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File video = new File(dir, "clip.mp4");
        // Makes a one-second black 160x120 clip with the ffmpeg found at /usr/bin/ffmpeg, writing
        // its output to a log in the cache.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i",
                "color=c=black:s=160x120:d=1", "-pix_fmt", "yuv420p", video.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "ffmpeg.log")).start();
        // Exit status 0 means the clip was written.
        assertEquals(0, ffmpeg.waitFor());
        // Robolectric decodes no video: the frame that the retriever would read from it.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1,
                Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapturedImageActivity.class);
        intent.putExtra("videoPath", video.getPath());
        CapturedImageActivity activity = Robolectric.buildActivity(CapturedImageActivity.class, intent).setup().get();
        // Opening a video credits a video post point instead of a camera one.
        assertEquals(1, UPCoinManager.getInstance(activity).videoPostPoints);
        activity.stickersButton.performClick();
        tapFirstSticker(activity.stickersGridView);
        File headsUp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HeadsUP");
        activity.findViewById(R.id.capturedImageSaveButton).performClick();
        assertEquals("Image saved to camera roll", ShadowToast.getTextOfLatestToast());
        // Saving a video puts exactly one VID_ file into Pictures/HeadsUP.
        assertEquals(1, headsUp.listFiles((folder, name) -> name.startsWith("VID_")).length);

        // The message board is not offered for a video.
        assertFalse(share(activity, "More..."));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream goes out through the app's FileProvider authority, and its last segment is
        // the file's name under HeadsUP.
        assertEquals("com.obvizo.upshow.provider", stream.getAuthority());
        File out = new File(headsUp, stream.getLastPathSegment());
        assertTrue(out.getName().startsWith("VID_"));
        // A size unlike the source's shows that the file was written anew with the sticker.
        assertNotEquals(video.length(), out.length());
        // ffmpeg decodes the whole output to a null sink and prints only errors, so empty output
        // and exit status 0 mean the file decodes without errors.
        Process probe = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-i", out.getPath(), "-f", "null", "-")
                .redirectErrorStream(true).start();
        assertEquals("", new String(probe.getInputStream().readAllBytes()).trim());
        assertEquals(0, probe.waitFor());
    }
}
