package com.obvizo.upshow.Camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A pass-through filter that, placed last in the filter chain, draws each frame on screen and,
 * while recording, draws it again into an H.264 encoder's input surface. The encoder's EGL context
 * shares GPUImage's, so the frame texture and the program are used as they are. The MP4 is written
 * by a MediaMuxer at the path given to startRecording.
 */
public class GPUImageMovieWriter extends GPUImageFilter {
    private static final String TAG = "GPUImageMovieWriter";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 4000000;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private String mOutputPath;
    private int mWidth;
    private int mHeight;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    private boolean mMuxerStarted;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mInputSurface;

    /**
     * The encoder is set up on the GL thread at the next frame, where GPUImage's context is
     * current. A stop before that frame cancels it.
     */
    public synchronized void startRecording(final String outputPath, final int width, final int height) {
        mOutputPath = outputPath;
        mWidth = width;
        mHeight = height;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                synchronized (GPUImageMovieWriter.this) {
                    if (outputPath.equals(mOutputPath) && mEncoder == null) {
                        try {
                            prepareEncoder();
                        } catch (Exception e) {
                            Log.e(TAG, "Could not start recording", e);
                            releaseEncoder();
                        }
                    }
                }
            }
        });
    }

    /**
     * Ends the stream and finishes the file before returning, so the video can be opened at once.
     */
    public synchronized void stopRecording() {
        mOutputPath = null;
        if (mEncoder != null) {
            try {
                mEncoder.signalEndOfInputStream();
                drainEncoder(true);
            } catch (Exception e) {
                Log.e(TAG, "Could not finish recording", e);
            }
            releaseEncoder();
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        synchronized (this) {
            if (mEncoder == null || !isInitialized()) {
                return;
            }
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext context = EGL14.eglGetCurrentContext();

            EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            drainEncoder(false);
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, System.nanoTime());
            EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);

            EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        }
    }

    private void prepareEncoder() throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;

        mEGLDisplay = EGL14.eglGetCurrentDisplay();
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] == 0) {
            throw new IllegalStateException("No recordable EGL config");
        }
        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.eglGetCurrentContext(),
                contextAttribs, 0);
        int[] surfaceAttribs = { EGL14.EGL_NONE };
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mInputSurface,
                surfaceAttribs, 0);
        if (mEGLContext == EGL14.EGL_NO_CONTEXT || mEGLSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("EGL error " + EGL14.eglGetError());
        }
    }

    /**
     * Hands the encoded output to the muxer. At the end of the stream it waits for the last
     * buffer; otherwise it takes only what is ready.
     */
    private void drainEncoder(boolean endOfStream) {
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Encoder was not running", e);
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Muxer could not finish the file", e);
                }
            }
            mMuxer.release();
            mMuxer = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            }
            if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            }
        }
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }
}
