// Stand-in for the image cropper's activity. It shows nothing: in onCreate it reads the picture
// at the intent's data uri, crops its centre to the aspect ratio, scales it to the requested size,
// writes a JPEG to the output uri and finishes with RESULT_OK and the output uri as the result
// intent's data. On any failure it finishes with RESULT_CANCELED and no result intent.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap picture = read(intent.getData());
            Bitmap cropped = cropCentre(picture,
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            int width = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
            int height = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
            if (width > 0 && height > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, width, height, true);
            }
            String output = intent.getStringExtra(CropImage.EXTRA_OUTPUT_URI);
            if (output == null) {
                throw new IOException("No output uri");
            }
            Uri outputUri = Uri.parse(output);
            write(cropped, outputUri);
            setResult(RESULT_OK, new Intent().setData(outputUri));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap read(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("No picture uri");
        }
        Bitmap picture;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (picture == null) {
            throw new IOException("Cannot read picture " + source);
        }
        return picture;
    }

    /** The largest centred part with the ratio aspectX:aspectY; the whole picture if either is 0. */
    private static Bitmap cropCentre(Bitmap picture, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return picture;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * aspectY > (long) height * aspectX) {
            cropWidth = (int) Math.max(1, (long) height * aspectX / aspectY);
        } else {
            cropHeight = (int) Math.max(1, (long) width * aspectY / aspectX);
        }
        if (cropWidth == width && cropHeight == height) {
            return picture;
        }
        return Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }

    private void write(Bitmap bitmap, Uri output) throws IOException {
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write " + output);
            }
        }
    }
}
