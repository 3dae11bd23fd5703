/*
 * Shows a just-captured photo or video, passed in by path through intent extras. The user can
 * swipe to change the photo's GPUImage filter, place stickers on a StickerView layer, and then
 * save or share the result. Photos are flattened with the sticker layer by overlay. Videos get the
 * sticker layer written to a PNG and burned in with an ffmpeg overlay command run through
 * VideoKit. imageBitmap, stickersView and videoPath are the state that every save and share path
 * reads, and a non-null videoPath selects the video branch throughout. Most user actions also
 * award coins through UPCoinManager and trigger a small rising-coin animation.
 */
package com.obvizo.upshow;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.amplitude.api.Amplitude;
import com.baoyz.actionsheet.ActionSheet;
import com.obvizo.upshow.Camera.StickersAdapter;
import com.obvizo.upshow.Camera.UPFilter;
import com.obvizo.upshow.Camera.UPFilterManager;
import com.obvizo.upshow.Camera.UPSticker;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import processing.ffmpeg.videokit.VideoKit;

public class CapturedImageActivity extends AppCompatActivity {
    /**
     * The filtered photo currently on screen; it is replaced by each filter swipe and read by save
     * and share. It stays null in video mode.
     */
    Bitmap imageBitmap;
    /**
     * Path of the recorded video from the intent; when it is non-null, save, share and the share
     * menu all switch to their video branches.
     */
    String videoPath;
    ImageView imageView;
    VideoView videoView;
    /**
     * Starts as the intent's sticker image path, then is overwritten with the PNG that
     * attachStickersToVideo writes.
     */
    String stickerPath;
    ImageView stickerBackgroundView;
    Bitmap stickerBitmap;
    /**
     * Given the decoded photo once in onCreate; switchFilterTo only swaps its filter and reads a
     * new bitmap back.
     */
    GPUImage gpuImage;
    StickerView stickersView;
    HorizontalGridView stickersGridView;
    StickersAdapter stickersAdapter;
    Button stickersButton;
    /**
     * Minimum horizontal travel, in pixels as reported by MotionEvent.getX, for a touch to count
     * as a filter swipe.
     */
    static final int MIN_DISTANCE = 150;
    /**
     * getOutputMediaFile tells an image from a video by these two values.
     */
    private static int MEDIA_TYPE_IMAGE = 0;
    private static int MEDIA_TYPE_VIDEO = 1;
    /**
     * The same object as this, kept as a field so anonymous listeners can pass the Activity where
     * a Context is needed.
     */
    Context mContext = this;
    /**
     * Coins still to animate in the current addCoins run. It is decremented on the timer thread
     * and checked by animateCoin to stop the timer, and a new addCoins call resets it.
     */
    int coinsToAnimate = 0;
    LinearLayout coinAnimationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag and the no-title feature must be set before setContentView, because
        // window features cannot be requested once content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_captured_image);

        // The extras carry up to three paths; getString returns null for any that is absent, and
        // imagePath versus videoPath picks photo or video mode.
        Bundle bundle = this.getIntent().getExtras();
        String imagePath = bundle.getString("imagePath");
        this.stickerPath = bundle.getString("stickerImagePath");
        this.videoPath = bundle.getString("videoPath");

        // Find the coin animation view
        this.coinAnimationView = (LinearLayout) findViewById(R.id.capturedImageCoinAnimationView);

        // Find the stickers view
        this.stickersView = (StickerView)findViewById(R.id.capturedImageStickerView);
        // ACTION_DOWN records the start x and ACTION_UP compares the end x. Down at 100 and up at
        // 300 gives deltaX 200, which is above 150 and rightward, so the previous filter is
        // applied. Down at 300 and up at 200 gives 100 and is ignored.
        stickersView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        float deltaX = x2 - x1;
                        if (Math.abs(deltaX) > MIN_DISTANCE)
                        {
                            // Left to Right swipe action
                            if (x2 > x1)
                            {
                                Amplitude.getInstance().logEvent("Swiped to change filter on ImageView");
                                switchFilterTo(UPFilterManager.getInstance(mContext).getPreviousFilter());
                                Log.v("Camera Activity", "getPreviousFilter()");
                            }
                            // Right to left swipe action
                            else
                            {
                                Amplitude.getInstance().logEvent("Swiped to change filter on ImageView");
                                switchFilterTo(UPFilterManager.getInstance(mContext).getNextFilter());
                                Log.v("Camera Activity", "getNextFilter()");

                            }
                        }
                        break;
                }
                // Returning false lets the StickerView still run its own touch handling, so
                // sticker gestures keep working while swipes are watched.
                return false;
            }
        });

        // The video view
        this.videoView = (VideoView) findViewById(R.id.capturedVideoView);

        // Get the video
        if(this.videoPath != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(this.videoPath);
            // Looping is set on the MediaPlayer once it is prepared, because VideoView has no
            // looping setter of its own.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
            videoView.start();
            // Counts one video capture toward the video badge checked at the end of onCreate.
            UPCoinManager.getInstance(this.mContext).addVideoPoints(1);
        }

        this.imageView = (ImageView) findViewById(R.id.capturedImageView);
        this.stickerBackgroundView = (ImageView) findViewById(R.id.captureImageStickerImageView);

        // Apply the correct filter
        this.gpuImage = new GPUImage(this);
        // The filter manager's current filter, the same one that swipes step away from with
        // previous and next.
        UPFilter filter = UPFilterManager.getInstance(this).getCurrentFilter();


        // Get the image
        if(imagePath != null) {
            // Hide the video view
            this.videoView.setVisibility(View.GONE);
            // The photo is decoded, filtered once, and stored back into imageBitmap, which is what
            // the ImageView shows and what saves and shares read.
            this.imageBitmap = BitmapFactory.decodeFile(imagePath);
            this.gpuImage.setImage(this.imageBitmap);
            this.gpuImage.setFilter(filter);
            this.imageBitmap = this.gpuImage.getBitmapWithFilterApplied();
            // Counts one photo capture toward the camera badge checked at the end of onCreate.
            UPCoinManager.getInstance(this.mContext).addCameraPoints(1);
        }

        // Set the filtered image
        imageView.setImageBitmap(this.imageBitmap);

        // The stickers grid view
        this.stickersGridView = (HorizontalGridView) findViewById(R.id.capturedImageStickersGridView);
        // The adapter starts with an empty list; fetchStickers fills it once the sticker list
        // arrives.
        this.stickersAdapter = new StickersAdapter(this, new ArrayList<UPSticker>());
        // Set the adapter for the stickers grid view
        this.stickersGridView.setAdapter(stickersAdapter);
        // Picking a sticker adds it to the StickerView, then hides the grid and deselects the
        // toggle. stickersButton is only assigned further down, but this listener can only fire
        // after onCreate has finished.
        this.stickersAdapter.setOnClickListener(new StickersAdapter.OnClickStickerItemListener() {
            @Override
            public void onClick(Drawable item) {
                // Add new sticker
                DrawableSticker drawableSticker = new DrawableSticker(item);
                stickersView.addSticker(drawableSticker);
                stickersGridView.setVisibility(View.INVISIBLE);
                stickersButton.setSelected(false);
                Amplitude.getInstance().logEvent("Sticker added on Imageview");
            }
        });

        // Fetch the stickers
        this.fetchStickers();

        // Get the sticker image
        if(this.stickerPath != null) {
            // Optional background sticker image from the intent, shown in its own ImageView; the
            // save and share paths never read this view.
            this.stickerBitmap = BitmapFactory.decodeFile(stickerPath);
            this.stickerBackgroundView.setImageBitmap(this.stickerBitmap);
            Log.v("Image width", "" + stickerBitmap.getWidth());
            Log.v("Image height", "" + stickerBitmap.getHeight());
        }

        // The save button click listener
        final Button saveButton = (Button) findViewById(R.id.capturedImageSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Saved photo");
                Amplitude.getInstance().logEvent("Saved photo/video");
                // Create and show a progress dialog
                ProgressDialog dialog = ProgressDialog.show(CapturedImageActivity.this, "Working..",
                        "Saving image", true, false);
                // The saved picture is the filtered photo with the sticker layer drawn over it
                // from the top-left corner. A video is saved with its stickers burned in, beside
                // the recording in Pictures/HeadsUP.
                if (videoPath != null) {
                    // The returned output path is not used on this path.
                    attachStickersToVideo();
                } else {
                    saveImage(imageBitmap, stickersView.createBitmap());
                }

                // Dismiss the progress dialog
                dialog.dismiss();
                Toast.makeText(CapturedImageActivity.this, "Image saved to camera roll", Toast.LENGTH_SHORT).show();
                // Hiding the button after one save means each visit to this screen can save at
                // most once.
                saveButton.setVisibility(View.INVISIBLE);
            }
        });

        // The share button click listener
        final Button shareButton = (Button) findViewById(R.id.capturedImageShareButton);
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showShareOptions();
            }
        });

        // The cancel button click listener
        Button cancelButton = (Button) findViewById(R.id.capturedImageCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // For analytics
                Amplitude.getInstance().logEvent("Discarded captured photo/video");
                // Leaves without saving; nothing is written to storage unless save or a share
                // option was used.
                onBackPressed();
            }
        });

        // The sticker button click listener
        this.stickersButton = (Button) findViewById(R.id.captureImageStickerButton);
        stickersButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Stickers button pressed from Imageview");
                // This does that toggle
                stickersButton.setSelected(!stickersButton.isSelected());
                // Check the state of the button
                if(stickersButton.isSelected()) {
                    // Show the sticker grid view
                    stickersGridView.setVisibility(View.VISIBLE);
                } else {
                    stickersGridView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // UPDATE THE COINS
        this.addCoins(4);

        // Check to see if we need to unlock the camera badge
        if(UPCoinManager.getInstance(this.mContext).cameraPostPoints == 10 && imagePath != null) {
            new AlertDialog.Builder(mContext).setIcon(R.drawable.camera_badge)
                    .setTitle("Congratulations!")
                    .setMessage("You unlocked your camera badge and gained an extra 500 coins!")
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            // With 500 coins the animation period in addCoins is 1000 / 500 = 2 ms.
            this.addCoins(500);
        }

        // Check to see if we need to unlock the video badge
        if(UPCoinManager.getInstance(this.mContext).videoPostPoints == 5 && videoPath != null) {
            new AlertDialog.Builder(mContext).setIcon(R.drawable.camera_badge)
                    .setTitle("Congratulations!")
                    .setMessage("You unlocked your video badge and gained an extra 500 coins!")
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            this.addCoins(500);
        }
    }

    // For swiping
    private float x1, x2;

    /**
     * Burns the sticker layer into the video and returns the new file's path. One frame is read
     * only to learn the video's pixel size. The sticker layer is scaled to that size, written as a
     * PNG by the file-writing saveImage, and passed to ffmpeg as a second input. Output goes to a
     * timestamped VID_ file from getOutputMediaFile.
     */
    private String attachStickersToVideo() {
        VideoKit videoKit = new VideoKit();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this.videoPath);
        Bitmap bmFrame = retriever.getFrameAtTime();
        try {
            // release is declared to throw IOException, hence the catch.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int videoWidth = bmFrame.getWidth();
        int videoHeight = bmFrame.getHeight();

        // Get the sticker image
        this.stickerBitmap = this.stickersView.createBitmap();
        // Resize
        this.stickerBitmap = Bitmap.createScaledBitmap(this.stickerBitmap, videoWidth, videoHeight, true);
        // Save sticker image path
        this.stickerPath = this.saveImage(this.stickerBitmap, true);
        // Save sticker overlayed video
        String outputPath = this.getOutputMediaFile(MEDIA_TYPE_VIDEO).getPath();
        // The first input is the recording and the second is the sticker PNG. overlay=10:10 places
        // the PNG's top-left corner at pixel (10, 10) of each frame, and -qscale:v 1 requests the
        // best quality scale. overwriteOutput replaces any file already at outputPath.
        videoKit.createCommand()
                .overwriteOutput()
                .inputPath(this.videoPath)
                .customCommand("-i " + this.stickerPath)
                .outputPath(outputPath)
                .customCommand("-filter_complex overlay=10:10 -qscale:v 1")
                .experimentalFlag()
                .build()
                .execute();
        return outputPath;
    }

    /**
     * Message Board is listed only in photo mode, so the sheet has four options for a photo and
     * three for a video.
     */
    private void showShareOptions() {
        // Add continue button
        ArrayList<String> shareOptions = new ArrayList<String>();
        shareOptions.add("Instagram");
        shareOptions.add("Twitter");
        if(this.videoPath == null) {
            shareOptions.add("Message Board");
        }
        shareOptions.add("More...");

        // Make a string array from the arraylist
        String[] shareOptionsArray = new String[shareOptions.size()];
        shareOptionsArray = shareOptions.toArray(shareOptionsArray);

        // Show the action sheet
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("Cancel")
                .setOtherButtonTitles(shareOptionsArray)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                                                   int index) {

                        // Each chosen option awards 10 coins before its share runs, whether or not
                        // the share succeeds.
                        addCoins(10);
                        if(index == 0) {
                            Amplitude.getInstance().logEvent("Shared photo on Instagram");
                            shareImageOnInstagram();
                        } else if(index == 1) {
                            Amplitude.getInstance().logEvent("Shared photo on Twitter");
                            shareImageOnTwitter();
                        } else if(index == 2 && videoPath == null) {
                            Amplitude.getInstance().logEvent("Shared photo on Message Board");
                            shareImageOnMessageBoard();
                        } else if(index == 2 || index == 3) {
                            Amplitude.getInstance().logEvent("Shared photo on More...");
                            shareImageOnMore();
                        }
                    }
                })
                .show();
    }

    /**
     * Applies a new filter to the photo GPUImage holds, shows the result, and awards 1 coin per
     * swipe. Because imageBitmap is replaced, later saves and shares pick up this filter.
     */
    private void switchFilterTo(GPUImageFilter filter) {
        this.addCoins(1);
        this.gpuImage.setFilter(filter);
        // The filtered bitmap image
        this.imageBitmap = this.gpuImage.getBitmapWithFilterApplied();
        this.imageView.setImageBitmap(this.imageBitmap);
    }

    /**
     * Asks UPUtility for the sticker list and loads it into the grid adapter; a null list leaves
     * the grid as it was.
     */
    private void fetchStickers() {
        UPUtility.getInstance(this).getStickers(new UPUtility.UPStickersCallback() {
            @Override
            public void onResponse(ArrayList<UPSticker> stickers) {
                if(stickers != null) {
                    stickersAdapter.updateObjects(stickers);
                    stickersAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Photo save: flattens the sticker layer onto the photo with overlay, then inserts the result
     * into the device's image MediaStore. The title is the HeadsUP prefix plus a yyyyMMdd_HHmmss
     * timestamp.
     */
    private void saveImage(Bitmap finalizedBitmap, Bitmap stickerBitmap) {
        finalizedBitmap = overlay(finalizedBitmap, stickerBitmap);

        String timestamp = "HeadsUP - " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        MediaStore.Images.Media.insertImage(this.getContentResolver(), finalizedBitmap, timestamp, "Image taken with HeadsUP");
    }

    /**
     * Writes a bitmap to a HeadsUP folder under external storage as Image-n.png, where n is random
     * in 0..9999, and returns the absolute path. isPNG picks PNG or JPEG encoding at quality 90
     * (PNG ignores the quality), and the extension is .png either way. A file already at the drawn
     * name is deleted first, and a write failure is only logged, so the path is returned even
     * then.
     */
    private String saveImage(Bitmap finalizedBitmap, Boolean isPNG) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/HeadsUP");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fileExtension = ".png";
         String fname = "Image-"+ n + fileExtension;
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete ();
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {

            if(isPNG == true) {
                finalizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } else {
                finalizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns a new bitmap with bmp1's size and config: bmp1 is drawn unscaled and bmp2 on top
     * from (0, 0). Any part of bmp2 outside bmp1's bounds is clipped, and neither input is
     * changed.
     */
    private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Checks that the target app's package is installed before anything else. In video mode it
     * burns the stickers in and sends the new file. In photo mode it flattens the image and writes
     * Pictures/instagram.png, replacing any earlier copy. setPackage aims the ACTION_SEND at that
     * one app.
     */
    private void shareImageOnInstagram() {
        if(isAppInstalled("com.instagram.android")) {
            if(this.videoPath != null) {
                String videoFilePath = attachStickersToVideo();
                File videoFile = new File(videoFilePath);
                Intent shareVideoIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareVideoIntent.setType("video/*");
                // The content URI's authority is the app package plus .provider; getUriForFile
                // throws IllegalArgumentException if the file lies outside the paths configured
                // for that authority.
                Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", videoFile);
                shareVideoIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                shareVideoIntent.setPackage("com.instagram.android");
                startActivity(shareVideoIntent);
            } else {
                // Get the bitmaps of the filter and sticker overlay
                Bitmap combinedImageBitmap = overlay(this.imageBitmap, this.stickersView.createBitmap());

                File file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);

                String fileName = "instagram.png";
                File outFile = new File(file, fileName);
                try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                    combinedImageBitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "The picture could not be saved to share it.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                shareIntent.setPackage("com.instagram.android");
                startActivity(shareIntent);
            }
        } else {
            Toast.makeText(this, "You donot have Instagram app installed. Please install Instagram and try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks the package up in PackageManager; a NameNotFoundException means it is not installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Same file preparation as the first share option, but aimed at the com.twitter.android
     * package with a fixed message text. A missing app is not checked beforehand; it surfaces as
     * ActivityNotFoundException from startActivity and is caught below.
     */
    private void shareImageOnTwitter() {
        try {
            if(this.videoPath != null) {
                String videoFilePath = this.attachStickersToVideo();
                File videoFile = new File(videoFilePath);
                Intent shareVideoIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareVideoIntent.setType("video/*");
                shareVideoIntent.setPackage("com.twitter.android");
                shareVideoIntent.putExtra(Intent.EXTRA_TEXT, "This is a share message");
                Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", videoFile);
                shareVideoIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                startActivity(shareVideoIntent);
            } else {
                // Get the bitmaps of the filter and sticker overlay
                Bitmap combinedImageBitmap = overlay(this.imageBitmap, this.stickersView.createBitmap());

                File file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);

                String fileName = "instagram.png";
                File outFile = new File(file, fileName);
                try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                    combinedImageBitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "The picture could not be saved to share it.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent shareImageIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareImageIntent.setType("image/*");
                shareImageIntent.setPackage("com.twitter.android");
                shareImageIntent.putExtra(Intent.EXTRA_TEXT, "This is a share message");
                Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outFile);
                shareImageIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                startActivity(shareImageIntent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't seem to have twitter installed on this device", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Photo only, because the menu never offers this option for a video, so imageBitmap is set
     * here. The flattened image is written at PNG quality 100, handed to UPUtility for upload, and
     * the callback's success flag picks the toast.
     */
    private void shareImageOnMessageBoard() {
        // Get the bitmaps of the filter and sticker overlay
        Bitmap combinedImageBitmap = overlay(this.imageBitmap, this.stickersView.createBitmap());

        File file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        String fileName = "instagram.png";
        File outFile = new File(file, fileName);
        try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
            combinedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(CapturedImageActivity.this, "There was an error uploading the image", Toast.LENGTH_SHORT).show();
            return;
        }
        // Let the UTILITY class handle saving the image to message board
        UPUtility.getInstance(this).saveImageToMessageBoard(outFile, new UPUtility.UPSaveMessageBoardCallback() {
            @Override
            public void OnResponse(Boolean success) {
                if(success) {
                    Toast.makeText(CapturedImageActivity.this, "Your image was successfully uploaded to message board", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CapturedImageActivity.this, "There was an error uploading the image", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The ACTION_SEND has no target package, so the system lets the user choose any app that
     * accepts the type; the file preparation matches the other shares.
     */
    private void shareImageOnMore() {

        if(this.videoPath != null) {
            String videoFilePath = this.attachStickersToVideo();
            File videoFile = new File(videoFilePath);
            Intent shareVideoIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareVideoIntent.setType("video/*");
            shareVideoIntent.putExtra(Intent.EXTRA_TEXT, "This is a share message");
            Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", videoFile);
            shareVideoIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
            startActivity(shareVideoIntent);
        } else {
            // Get the bitmaps of the filter and sticker overlay
            Bitmap combinedImageBitmap = overlay(this.imageBitmap, this.stickersView.createBitmap());

            File file = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            String fileName = "instagram.png";
            File outFile = new File(file, fileName);
            try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                combinedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "The picture could not be saved to share it.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent shareImageIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareImageIntent.setType("image/*");
            shareImageIntent.putExtra(Intent.EXTRA_TEXT, "This is a share message");
            Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outFile);
            shareImageIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
            startActivity(shareImageIntent);
        }
    }

    /**
     * Adds coins to the stored balance, then animates one coin per unit across about one second:
     * the timer fires at once and then every 1000 / coins ms. For example, 4 coins gives a 250 ms
     * period, the runs take the count from 4 down to 0, and animateCoin cancels the timer at 0.
     */
    private void addCoins(int coins) {
        // Add coins
        UPCoinManager.getInstance(this).addCoins(coins);
        this.coinsToAnimate = coins;
        // Animate coins
        final Timer t = new Timer();
        //Set the schedule function and rate
        if(this.coinsToAnimate > 0) {
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Decremented on the timer thread before the UI work is posted, so animateCoin
                    // sees a count that already includes this tick.
                    coinsToAnimate --;
                    //Called once per period, so all coins are animated within about one second
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateCoin(t);
                        }
                    });
                }
            }, /*Set how long before to start calling the TimerTask (in milliseconds)*/0, /*Set the amount of time between each execution (in milliseconds)*/1000/ coinsToAnimate);
        }
    }

    /**
     * Adds one 30 dp coin button at the bottom of the container and slides it up by the
     * container's height over 250 ms. At density 2.0, 30 * 2.0 + 0.5 rounds down to 60 pixels.
     */
    private void animateCoin(Timer t) {
        Button myButton = new Button(this);
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (30 * scale + 0.5f);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(pixels, pixels);
        params.gravity= Gravity.BOTTOM;
        myButton.setLayoutParams(params);
        myButton.setBackgroundResource(R.drawable.coin_badge);

        this.coinAnimationView.addView(myButton);

        Animation animation = new TranslateAnimation(
                0.0f, 0.0f,      // fromXDelta,toXDelta
                0.0f, -coinAnimationView.getHeight());                  // fromYDelta,toYDelta
        animation.setDuration(250);
        // fillAfter holds the coin at the top after the slide, instead of snapping back, until the
        // end listener removes it.
        animation.setFillAfter(true);
        myButton.startAnimation(animation);
        // Add an animation listener
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing each finished coin keeps the container from filling up with spent
                // buttons.
                coinAnimationView.removeView(myButton);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Cancel the timer
        if(this.coinsToAnimate <= 0) {
            t.cancel();
        }
    }

    /**
     * Builds, without creating the file, a timestamped path in Pictures/HeadsUP: IMG_ with .jpg
     * for MEDIA_TYPE_IMAGE, or VID_ with .mp4 for MEDIA_TYPE_VIDEO. Returns null if the folder
     * cannot be made or the type is neither value. The timestamp has one-second resolution, so two
     * calls in the same second give the same path.
     */
    private static File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HeadsUP");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
}
