package com.obvizo.upshow.Camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Counts and opens the device cameras and works out how their preview has to be turned for the
 * screen.
 */
public class CameraHelper {

    /**
     * The activity is passed again to getCameraDisplayOrientation, so it is not kept here.
     */
    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openFrontCamera() {
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openBackCamera() {
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Opens the first camera with the given facing, or returns null when there is none.
     */
    private Camera openCameraFacing(int facing) {
        CameraInfo2 info = new CameraInfo2();
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return Camera.open(id);
            }
        }
        return null;
    }

    /**
     * Degrees the preview must turn clockwise to stand upright on the screen, from the screen's
     * rotation and the camera's facing and mounting. A front camera's preview is mirrored, so its
     * turn is counted the other way.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
