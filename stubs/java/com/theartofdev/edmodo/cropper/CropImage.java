// Stand-in for the image cropper's entry point: a builder that starts CropImageActivity for
// result (request code 203).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    // Intent extras between the builder and the activity.
    static final String EXTRA_OUTPUT_URI = "cropper.output_uri";
    static final String EXTRA_ASPECT_X = "cropper.aspect_x";
    static final String EXTRA_ASPECT_Y = "cropper.aspect_y";
    static final String EXTRA_REQUESTED_WIDTH = "cropper.requested_width";
    static final String EXTRA_REQUESTED_HEIGHT = "cropper.requested_height";

    private CropImage() {
    }

    /** A builder for cropping the picture at uri. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private Uri output;
        private int aspectX;
        private int aspectY;
        private int requestedWidth;
        private int requestedHeight;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            this.output = output;
            return this;
        }

        /** The crop keeps this width:height ratio; 0 in either keeps the whole picture. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        /** The crop is scaled to width x height pixels; 0 in either keeps its size. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            this.requestedWidth = width;
            this.requestedHeight = height;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(source);
            if (output != null) {
                intent.putExtra(EXTRA_OUTPUT_URI, output.toString());
            }
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
            intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
