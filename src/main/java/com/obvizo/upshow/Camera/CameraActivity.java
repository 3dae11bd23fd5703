/*
 * Runs a full-screen portrait camera screen: the live preview goes through GPUImage, with the
 * chosen UPFilter followed by a GPUImageMovieWriter, while a StickerView overlay lets the user
 * place stickers picked from a fetched list. A tap takes a photo and a long press records video
 * for as long as the press lasts, up to about ten seconds. Either way the camera output and a
 * snapshot of the sticker layer are saved to files and their paths are handed to
 * CapturedImageActivity. Most actions credit coins through UPCoinManager and float coin badges up
 * the screen. The didUploadImage flag ties the gallery pick in onActivityResult to onResume,
 * onPostResume and onPause, which skip the camera and open the picked image instead.
 */
package com.obvizo.upshow.Camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.obvizo.upshow.CapturedImageActivity;
import com.obvizo.upshow.R;
import com.obvizo.upshow.UPCoinManager;
import com.obvizo.upshow.UPUtility;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class CameraActivity extends Activity implements View.OnClickListener {
    private static final String LOG_TAG = "CameraActivity";
    /**
     * Type codes for getOutputMediaFile: 1 gives an IMG_*.jpg name, 2 gives a VID_*.mp4 name, and
     * any other value gives null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    Context context = this;
    private GPUImage mGPUImage;
    private CameraHelper mCameraHelper;
    private CameraLoader mCamera;
    private UPFilter mFilter;
    private GPUImageMovieWriter mMovieWriter;

    StickerView stickersView;
    Button cancelButton = null;
    Button cameraButton = null;
    Button shuffleButton = null;
    Button uploadButton = null;
    Button stickersButton = null;
    Button filtersButton = null;

    HorizontalGridView stickerGridView;
    StickersAdapter stickersAdapter;

    HorizontalGridView filtersGridView;
    FiltersAdapter filtersAdapter;

    Bitmap imageBitmap = null;
    /**
     * Built when the instance is constructed, before onCreate runs, so its timestamped name
     * reflects creation time; it is null when the HeadsUP directory cannot be made.
     */
    final File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
    Intent capturedImageIntent = null;

    private UPFilterManager filterManager;
    /**
     * The filter grid reports a tapped position, and that position goes straight to
     * getFilterWithIndex, so the order of this list decides which filter each thumbnail selects.
     */
    final ArrayList<Drawable> filterThumbnails = new ArrayList<>();

    LinearLayout coinAnimationView;
    /**
     * Badges still to float for the latest addCoins call; the timer thread decrements it and
     * animateCoin reads it on the UI thread, and each new addCoins call overwrites it.
     */
    int coinsToAnimate = 0;

    /**
     * Set only by a successful gallery pick; while true, resume skips the camera and opens the
     * picked image, and the next onPause clears it.
     */
    Boolean didUploadImage = false;


    // Recording
    private boolean mIsRecording = false;
    ProgressBar progressBar;
    Timer videoProgressTimer;
    /**
     * Counted in 100 ms timer ticks, so 100 means about ten seconds; it is reset to 0 only in
     * onResume.
     */
    int recordingTime = 0;
    Handler videoProgressHandler;
    File videoRecordFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        didUploadImage = false;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, or Android throws, so this call
        // stays above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);

        filterManager = UPFilterManager.getInstance(context);

        // Initialize buttons
        cancelButton = (Button) this.findViewById(R.id.cancelButton);
        cameraButton = (Button) this.findViewById(R.id.cameraButton);
        shuffleButton = (Button) this.findViewById(R.id.shuffleButton);
        uploadButton = (Button) this.findViewById(R.id.uploadButton);
        stickersButton = (Button) this.findViewById(R.id.stickerButton);
        coinAnimationView = (LinearLayout) this.findViewById(R.id.cameraCoinAnimationView);
        // The sticker grid starts visible and the filter grid starts GONE (set further down), so
        // the stickers button starts selected to match.
        stickersButton.setSelected(true);
        filtersButton = (Button) this.findViewById(R.id.filterButton);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mGPUImage = new GPUImage(this);
        mGPUImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));

        mMovieWriter = new GPUImageMovieWriter();
        // Until the first switchFilterTo call the writer is the only filter; switchFilterTo later
        // puts it behind the chosen filter in a group.
        mGPUImage.setFilter(mMovieWriter);

        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        // Set up video progress
        progressBar = (ProgressBar)this.findViewById(R.id.videoProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        videoProgressTimer = new Timer();


        // Stickers View
        stickersView = (StickerView) findViewById(R.id.stickersView);
        // A horizontal swipe switches filters: x is taken on DOWN and on UP, and a move of more
        // than MIN_DISTANCE pixels picks a direction. For example, DOWN at 400 and UP at 200 gives
        // deltaX -200, and since |200| > 150 with x2 < x1 that is a right-to-left swipe, so the
        // next filter is chosen. The listener returns false, so the StickerView still handles the
        // touch itself and stickers can be dragged.
        stickersView.setOnTouchListener(new View.OnTouchListener()        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        float deltaX = x2 - x1;

                        if (Math.abs(deltaX) > MIN_DISTANCE) {
                            // Left to Right swipe action
                            if (x2 > x1)
                            {
                                Amplitude.getInstance().logEvent("Swiped to change filter from camera");
                                switchFilterTo(UPFilterManager.getInstance(context).getPreviousFilter());
                                Log.v("Camera Activity", "getPreviousFilter()");
                            }
                            // Right to left swipe action
                            else
                            {
                                Amplitude.getInstance().logEvent("Swiped to change filter from camera");
                                switchFilterTo(UPFilterManager.getInstance(context).getNextFilter());
                                Log.v("Camera Activity", "getNextFilter()");
                            }
                        }
                        break;
                }
                return false;
            }
        });


        BitmapStickerIcon deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp),
                0);
        deleteIcon.setIconEvent(new DeleteIconEvent());
        BitmapStickerIcon zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this,
                R.drawable.sticker_ic_scale_white_18dp),
                3);
        zoomIcon.setIconEvent(new ZoomIconEvent());
        stickersView.setBackgroundColor(Color.TRANSPARENT);

        // The delete and zoom icons are drawn at the StickerView's icon positions given by the
        // numbers passed above; each icon's event object decides what a touch on it does.
        stickersView.setIcons(Arrays.asList(deleteIcon, zoomIcon));
        stickersView.setLocked(false);
        stickersView.setConstrained(true);


        // Sticker grid view
        stickerGridView = (HorizontalGridView) findViewById(R.id.stickersGridView);
        // The list starts empty; fetchStickers fills it when the server response arrives.
        stickersAdapter = new StickersAdapter(context, new ArrayList<UPSticker>());
        stickerGridView.setAdapter(stickersAdapter);

        stickersAdapter.setOnClickListener(new StickersAdapter.OnClickStickerItemListener() {
            @Override
            public void onClick(Drawable stickerDrawable) {
                // Picking a sticker drops it onto the overlay and closes the grid, and the button
                // is deselected so the next tap on it reopens the grid.
                stickersView.addSticker(new DrawableSticker(stickerDrawable));
                stickerGridView.setVisibility(View.INVISIBLE);
                stickersButton.setSelected(false);
            }
        });


        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerGridView.setLayoutManager(layoutManager2);
        stickerGridView.setHasFixedSize(true);

        // Filter grid view
        addFilterThumbnails();

        filtersGridView = (HorizontalGridView) findViewById(R.id.filtersGridView);
        filtersAdapter = new FiltersAdapter(context, filterThumbnails);
        filtersGridView.setAdapter(filtersAdapter);

        filtersAdapter.setOnClickListener(new FiltersAdapter.OnClickFilterItemListener() {
            @Override
            public void onClick(int index) {
                UPFilter filter = filterManager.getFilterWithIndex(index);
                switchFilterTo(filter);
            }
        });


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filtersGridView.setLayoutManager(layoutManager);
        filtersGridView.setHasFixedSize(true);
        filtersGridView.setVisibility(View.GONE);

        // The request is asynchronous; the grid stays empty until the callback delivers a non-null
        // list.
        fetchStickers();

        // One request, code 0, asks for whichever is missing: a second request while the first is
        // pending would be dropped. The camera opens in onResume only once CAMERA is granted, and
        // resume runs again after the dialog closes.
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }


        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 0);
        }

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Amplitude.getInstance().logEvent("Shuffle button pressed");
                UPFilter filter = filterManager.getRandomFilter();
                switchFilterTo(filter);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This replaces the filter group with the bare filter, taking the movie writer out
                // of the chain until the next switchFilterTo.
                mGPUImage.setFilter(mFilter);
                // Nothing happens if no camera is open, for example when permission was denied or
                // opening failed.
                if (mCamera.mCameraInstance != null) {
                    // In continuous-picture focus mode the camera keeps itself focused, so the
                    // shot is taken at once. Otherwise an autofocus pass runs first, and the
                    // picture is taken whether focusing succeeded or not.
                    if (mCamera.mCameraInstance.getParameters()
                            .getFocusMode()
                            .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePicture();
                    } else {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    }
                }
            }
        });

        cameraButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press only starts recording; the touch listener below stops it when the
                // finger lifts.
                onClickRecord((Button) v);
                return true;
            }
        });

        // The event is passed to the button's own onTouchEvent so click and long-click detection
        // keep working even though this listener returns true. On ACTION_UP, if recording is
        // active, recording stops, so a recording lasts as long as the press. A plain tap never
        // started recording, so its UP does nothing here.
        cameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the button handle its regular behavior.
                v.onTouchEvent(event);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mIsRecording) {
                        onClickRecord((Button) v);
                    }
                }
                return true;
            }
        });


        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Upload button pressed");
                addCoins(3);
                // Request code 1 is the one onActivityResult checks for; the picked image is
                // opened from onPostResume, not here.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,1);
            }
        });

        stickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Stickers button pressed on camera page");
                addCoins(3);
                // The stickers and filters buttons keep at most one grid open: selecting one hides
                // the other grid and deselects its button.
                stickersButton.setSelected(!stickersButton.isSelected());
                if (stickersButton.isSelected()) {
                    stickerGridView.setVisibility(View.VISIBLE);
                    filtersGridView.setVisibility(View.GONE);
                    filtersButton.setSelected(false);
                }
                else {
                    stickerGridView.setVisibility(View.GONE);
                }
            }
        });

        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Flters button pressed");
                addCoins(3);
                filtersButton.setSelected(!filtersButton.isSelected());
                if (filtersButton.isSelected()) {
                    filtersGridView.setVisibility(View.VISIBLE);
                    stickerGridView.setVisibility(View.GONE);
                    stickersButton.setSelected(false);
                }
                else {
                    filtersGridView.setVisibility(View.GONE);
                }
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraActivity.this.onBackPressed();
            }
        });

        Button switchCamButton = (Button) findViewById(R.id.changeCameraButton);
        switchCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCoins(1);
                // Each switch also credits one coin before the camera is released and reopened.
                mCamera.switchCamera();
            }
        });
    }


    /**
     * Toggles recording on the shared mIsRecording flag. Stopping cancels the tick timer, ends the
     * writer, renders the StickerView into an ARGB_8888 bitmap the size of the view, saves it as
     * PNG, and opens CapturedImageActivity with both paths. Starting needs a writable video file;
     * without one a toast is shown and recording stays off.
     */
    private void onClickRecord(final Button btn) {
        if (mIsRecording) {
            videoProgressTimer.cancel();
            progressBar.setVisibility(View.INVISIBLE);
            mIsRecording = false;
            mMovieWriter.stopRecording();

            // The sticker layer is captured separately from the video so the next screen receives
            // it as its own image file.
            Bitmap stickersViewImage =
                    Bitmap.createBitmap(stickersView.getWidth(), stickersView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(stickersViewImage);
            stickersView.draw(canvas);

            Intent videoIntent = new Intent(context, CapturedImageActivity.class);
            videoIntent.putExtra("videoPath", videoRecordFile.getAbsolutePath());
            videoIntent.putExtra("stickerImagePath",saveImage(stickersViewImage,true));
            startActivity(videoIntent);
        } else {
            videoRecordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (videoRecordFile == null) {
                Toast.makeText(context,
                        "HeadsUP needs permission to write on your external storage to be able to record videos.", Toast.LENGTH_SHORT).show();
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            mIsRecording = true;
            // Recording writes to the file's absolute path with the size pair 540 and 960, a 9:16
            // ratio that fits the locked portrait screen.
            mMovieWriter.startRecording(videoRecordFile.getAbsolutePath(), 540, 960);
            videoProgressTimer.cancel();
            videoProgressTimer = new Timer();
            // Ticks every 1000/10 = 100 ms, one progress step per tick. At 100 ticks, about 10
            // seconds, the tick calls onClickRecord again, which stops recording; a tick queued
            // after that stop finds the recording over and starts nothing. A cancelled
            // Timer cannot be rescheduled, so each recording gets a fresh one.
            videoProgressTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer thread; the progress bar and the stop check are
                        // moved onto the UI thread because views may only be touched there.
                        recordingTime += 1;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(recordingTime);
                                if (recordingTime >= 100 && mIsRecording) {
                                    onClickRecord(btn);
                                }
                            }
                        });
                    }
                },
                0,1000/10
            );
        }
    }

    /**
     * Loads 42 thumbnails in a fixed alphabetical order; that order is what the filter grid's
     * tapped index refers to.
     */
    private void addFilterThumbnails() {
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_amsterdam));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_anchorage));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_athens));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_bali));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_bangkok));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_barcelona));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_beijing));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_buenos_aires));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_cairo));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_chicago));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_copenhagen));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_delhi));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_dubai));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_dublin));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_florence));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_ho_chi_minh));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_hong_kong));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_jerusalem));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_johannesburg));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_kiev));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_kuala_lumpur));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_las_vegas));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_lima));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_london));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_los_angeles));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_madrid));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_mecca));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_melbourne));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_miami));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_moscow));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_munich));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_new_york));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_oslo));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_paris));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_prague));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_rome));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_san_francisco));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_sao_paulo));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_shanghai));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_stockholm));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_vancouver));
        filterThumbnails.add(getResources().getDrawable(R.drawable.thumbnail_vienna));
    }

    private String getRealPathFromURI(Uri contentUri) {
        // Queries the content URI and reads the DATA column from the first row, giving a
        // file-system path that CapturedImageActivity receives as imagePath.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                capturedImageIntent = new Intent(context, CapturedImageActivity.class);
                capturedImageIntent.putExtra("imagePath", getRealPathFromURI(selectedImage));
                didUploadImage = true;
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // This opens the camera without a permission check; getCameraInstance catches the failure
        // and leaves the instance null, and CameraLoader.onResume skips an already open camera, so
        // the later call in onResume does no harm.
        mCamera.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops progress ticks so no queued task calls back into the finished activity's views.
        videoProgressTimer.cancel();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // On a normal return the current filter is applied again and one coin is credited;
        // switchFilterTo credits another, so each plain resume adds two coins.
        if (!didUploadImage) {
            mFilter = UPFilterManager.getInstance(context).getCurrentFilter();
            switchFilterTo(mFilter);
            addCoins(1);
        }
        else {
            // The gallery path opens the picked image instead of resuming the preview.
            startActivity(capturedImageIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera is reopened only on a normal resume with CAMERA granted, so returning from
        // the gallery picker leaves it as it is.
        if (!didUploadImage) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCamera.onResume();
            }
        }
        // Progress resets here so the bar and the 100-tick limit start from zero after the
        // activity comes back.
        recordingTime = 0;
        progressBar.setProgress(0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving ends a recording: its timer stops, and the next press starts a new one.
        if (mIsRecording) {
            mMovieWriter.stopRecording();
            videoProgressTimer.cancel();
            progressBar.setVisibility(View.INVISIBLE);
            mIsRecording = false;
        }

        // The camera is released only on the normal path with permission; on the gallery path the
        // flag is cleared, so the next resume behaves normally again.
        if (!didUploadImage) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCamera.onPause();
            }
        }
        else {
            didUploadImage = false;
        }
    }


    /**
     * Wraps the chosen filter and the movie writer in a new group with the writer last, after the
     * filter. Every call credits one coin, including swipes, shuffles, grid taps and each resume.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        addCoins(1);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(filter);
        filterGroup.addFilter(mMovieWriter);
        mGPUImage.setFilter(filterGroup);
    }


    private void takePicture() {
        // Before saving, WRITE_EXTERNAL_STORAGE is checked on API 16 and above; if it is missing,
        // a toast is shown and nothing is captured or credited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context,
                        "HeadsUP needs permission to write on your external storage to be able to take pictures.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Ten coins are credited when the capture is requested, before the picture callback runs.
        addCoins(10);
        mCamera.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                // The sticker overlay is snapshotted at the moment the picture arrives, so
                // stickers moved after that are not included.
                Bitmap stickersViewImage =
                        Bitmap.createBitmap(stickersView.getWidth(), stickersView.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(stickersViewImage);
                stickersView.draw(canvas);

                // The saved photo is decoded straight from the camera's JPEG bytes; no GPUImage
                // filter is applied to it in this callback.
                imageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();

                // The raw frame is turned upright for the portrait screen: the back camera turns
                // 90 degrees, and the front camera turns -90 and is then mirrored on x so it
                // matches the mirrored preview.
                if (mCamera.mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    matrix.postRotate(-90);
                    matrix.postScale(-1f,1f);
                }
                else {
                    matrix.postRotate(90);
                }
                Amplitude.getInstance().logEvent("Captured photo");

                imageBitmap = Bitmap.createBitmap(
                        imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);


                Intent photoIntent = new Intent(context, CapturedImageActivity.class);
                // The photo is saved as JPEG and the stickers as PNG, so the sticker layer keeps
                // its transparency; the two files arrive as separate extras.
                photoIntent.putExtra("imagePath",saveImage(imageBitmap,false));
                photoIntent.putExtra("stickerImagePath",saveImage(stickersViewImage,true));
                startActivity(photoIntent);
            }
        });
    }


    private void fetchStickers() {
        UPUtility.getInstance(context).getStickers(new UPUtility.UPStickersCallback() {
            @Override
            public void onResponse(ArrayList<UPSticker> stickers) {
                // A null response leaves the current sticker list untouched.
                if (stickers != null) {
                    stickersAdapter.updateObjects(stickers);
                    stickersAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Holds the open Camera and its id. The id starts at 1, which getCameraInstance treats as
     * front-facing, since only 0 (CAMERA_FACING_BACK) opens the back camera. The field is null
     * whenever no camera is open.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 1;
        private Camera mCameraInstance;

        /**
         * onStart and onResume both call this; a camera that is already open stays as it is, since
         * a second open of it fails.
         */
        public void onResume() {
            if (mCameraInstance == null) {
                setUpCamera(mCurrentCameraId);
            }
        }

        /**
         * Releasing on pause lets other apps open the camera; onResume reopens it because the
         * field is nulled on release.
         */
        public void onPause() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();

            // Cycles the id modulo the camera count: with two cameras 1 becomes 0 and 0 becomes 1,
            // and with one camera (1+1)%1 gives 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            if(mCurrentCameraId == 0) {
                Amplitude.getInstance().logEvent("Switched to back camera");
            }
            else {
                Amplitude.getInstance().logEvent("Switched to front camera");
            }
            setUpCamera(mCurrentCameraId);
            if (mCameraInstance!=null) {
                // The preview is started explicitly here because the camera is switched while the
                // screen stays up.
                mCameraInstance.startPreview();
            }
        }

        /**
         * Opens the camera, switches on continuous-picture focus when supported (the capture
         * button relies on this to skip autofocus), then gives GPUImage the display orientation
         * and a horizontal flip for front-facing cameras. It reads mCurrentCameraId, which equals
         * id at both call sites.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance!=null) {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                mCameraInstance.setParameters(parameters);

                Log.v("CameraActivity","here 1");
                int orientation = mCameraHelper.getCameraDisplayOrientation(CameraActivity.this, mCurrentCameraId);

                Log.v("CameraActivity","here 2");
                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();

                Log.v("CameraActivity","here 3");
                mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
                Log.v("CameraActivity","here 4");
                boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                Log.v("CameraActivity","here 5");
                mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
                Log.v("CameraActivity","here 6");
            }
        }

        /**
         * Any exception from opening is printed and swallowed, so callers see a failed open only
         * as null and must check for it.
         */
        private Camera getCameraInstance(final int id) {
            Camera camera = null;
            try {
                if (id == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = mCameraHelper.openBackCamera();
                }
                else {
                    camera = mCameraHelper.openFrontCamera();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return camera;
        }

        private void releaseCamera() {
            if (mCameraInstance != null) {
                // The preview callback is cleared before release so no frame is delivered to a
                // released camera, and the field is nulled so the next onResume opens a new one.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }
    }


    // HELPER METHODS

    private String saveImage(Bitmap finalImage, Boolean isPng) {
        // Saves under saved_images with a random name from Image-0 to Image-9999, always with a
        // .png extension even when JPEG data is written. An existing file with the same name is
        // deleted and replaced. A write error is only printed, and the path is returned anyway.
        // PNG ignores the quality value of 90, while JPEG uses it.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/saved_images");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" +n+ ".png";
        File file = new File (myDir, fname);
        if (file.exists()) file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {

            if (isPng) {
                finalImage.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
            else
            {
                finalImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();

    }

    /** Create a file for saving an image or video */
    private static File getOutputMediaFile(int type){
        // Returns a File object without creating the file; the timestamp has one-second
        // resolution, so two calls in the same second get the same name. It returns null when the
        // HeadsUP directory cannot be created or the type is unknown.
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

    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        // The result has bmp1's size and config; bmp2 is drawn over it from the top-left corner,
        // and any part of bmp2 outside bmp1's bounds is clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }


    // Coin Animations

    private void addCoins(final int coins) {
        // Credits the coins, then floats one badge per timer tick, with the first tick immediate
        // and a period of 1000/coins ms: 3 coins tick every 333 ms and 10 coins every 100 ms, so
        // each batch takes about a second. For 3 coins the counter goes 2, 1, 0, and animateCoin
        // stops the timer once it reads 0 or less. Zero or fewer coins schedule nothing, which
        // also keeps the division from running with 0. Each call makes its own Timer but shares
        // coinsToAnimate.
        UPCoinManager.getInstance(this).addCoins(coins);
        coinsToAnimate = coins;


        final Timer coinTimer = new Timer();
        if (coinsToAnimate > 0) {

            coinTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            coinsToAnimate -= 1;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animateCoin(coinTimer);
                                }
                            });
                        }
                    },
                    0, 1000/coins
            );
        }
    }

    /**
     * Adds a 30 dp coin badge at the bottom of the container, slides it up by the container's
     * height in 250 ms, and removes it when the slide ends. The size is rounded from density: at
     * 2.0, 30*2+0.5 gives 60 px. setFillAfter keeps the badge at the top until it is removed.
     */
    private void animateCoin(Timer timer) {
        final Button myButton = new Button(this);
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (30 * scale + 0.5f);

        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(pixels,pixels);
        layout.gravity = Gravity.BOTTOM;
        myButton.setLayoutParams(layout);
        myButton.setBackgroundResource(R.drawable.coin_badge);
        coinAnimationView.addView(myButton);

        Animation animation = new TranslateAnimation(0, 0, 0, -coinAnimationView.getHeight());
        animation.setDuration(250);
        animation.setFillAfter(true);

        myButton.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                coinAnimationView.removeView(myButton);
            }
        });

        // This is the only place a coin timer is stopped, so the counter reaching zero is what
        // ends a batch.
        if (coinsToAnimate <= 0) {timer.cancel();}
    }

    /**
     * Touch x positions from the stickers view's swipe listener, in pixels; MIN_DISTANCE is the
     * movement threshold those positions must exceed.
     */
    private float x1;
    private float x2;
    static final int MIN_DISTANCE = 150;

    @Override
    public void onClick(View v) {

    }
}
