/*
 * Lets native code obtain an image from the gallery, the camera or a web address, crop it to a
 * requested size if one is set, and report the outcome through native callbacks bound to a
 * listener pointer. All state is static, so init and setListener must run before getGalleryImage
 * or getCameraImage. Those calls store the desired size and then either start a picker activity or
 * ask for permissions. The host activity must pass its results to onActivityResult, which
 * dispatches on request code to the gallery, camera or crop handler, or restarts the pick after a
 * permission request code comes back OK. A crop is started only when both desired dimensions are
 * nonzero, and a finished crop ends with a file path plus a thumbnail scaled to those dimensions.
 */
package com.dalnozo.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

// Image Picker module
public class ImagePicker {
    /**
     * Permission request codes, passed to requestPermissions and also accepted by onActivityResult
     * through isImagePickerRequest.
     */
    public static final int REQUEST_STORAGE_PERMISSIONS_CAMERA = 5201;
    public static final int REQUEST_STORAGE_PERMISSIONS_GALLERY = 5202;
    /**
     * Request codes for startActivityForResult; together with the crop library's own code they
     * form the set isImagePickerRequest lets through.
     */
    private static final int RESULT_FROM_CAMERA = 5101;
    private static final int RESULT_FROM_GALLERY = 5100;
    private static final int RESULT_FROM_CROP = 5102;
    public static final int REQUEST_CAMERA_PERMISSIONS = 5203;
    /**
     * File name used by GetTempCroppedImageFilePath for the crop library's output file, which is
     * also where downloaded images are saved.
     */
    private static final String CROPPED_IMAGE_NAME = "CroppedAvatar.jpg";

    /**
     * Error codes handed to onError; 0 is used as a generic failure, for example a cancelled or
     * data-less result.
     */
    private static final int PICK_ERROR = 1;
    private static final int CROP_ERROR = 2;
    private static final int PERMISSION_ERROR = 3;

    /**
     * Supplies the content resolver, permission checks, activity launches and the FileProvider
     * authority; the public pick methods return false while it is null.
     */
    private static Activity m_activity;

    /**
     * Opaque native handle passed back on every callback; onActivityResult ignores all results
     * while it is 0.
     */
    private static long m_nListenerPtr;

    /**
     * When either value is 0, picks skip cropping and NotifyScaledBitmap returns without sending a
     * thumbnail.
     */
    private static int m_dImageWidth; // Image dimensions
    private static int m_dImageHeight;

    /**
     * Last crop request, recorded by SaveCropSettings so that CropAgain can repeat it.
     */
    private static int m_dCropWidth;
    private static int m_dCropHeight;
    /**
     * First holds the MediaStore row the camera writes into, then is replaced by a FileProvider
     * URI of the rotated copy.
     */
    private static Uri m_CameraImageUri;
    private static Uri m_CropUri;
    /**
     * CropAgain does nothing when this is 1, and a cancelled crop reports CROP_ERROR only while it
     * is above 1.
     */
    private static int m_dNumberOfCropAgents = 2;


    /**
     * Implemented natively; each callback receives the listener pointer as its first argument.
     */
    private static native void onError(long pListenerPtr, int error);
    private static native void onFileName(long pListenerPtr, String image);
    private static native void onBitmap(long pListenerPtr, Bitmap image);
    private static native void onThumbnail(long pListenerPtr, Bitmap image);

    public static void init(Activity activity)
    {
        m_activity = activity;
    }
    public static void setListener(long listener)
    {
        m_nListenerPtr = listener;
    }

    private static void setPictureProperties(int desiredWidth, int desiredHeight)
    {
        m_dImageHeight = desiredHeight;
        m_dImageWidth = desiredWidth;
    }

    /**
     * Returns false when there is no activity or when storage permission must be requested first.
     * The pick then resumes in processActivityResultOk if REQUEST_STORAGE_PERMISSIONS_GALLERY
     * comes back with RESULT_OK.
     */
    public static boolean getGalleryImage(int desiredWidth, int desiredHeight) {
        Logger.str("ImagePicker::getGalleryImage()");
        if(m_activity == null) return false;

        setPictureProperties(desiredWidth, desiredHeight);
        if (!hasExtStoragePermission())
        {
            requestExtStoragePermission(REQUEST_STORAGE_PERMISSIONS_GALLERY);
            return false;
        }
        doGetGalleryImage();
        return true;
    }
    /**
     * The permission is checked again because this is also reached from a permission result, which
     * may arrive after the user refused.
     */
    private static void doGetGalleryImage()
    {
        if (m_activity != null && hasExtStoragePermission()) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            m_activity.startActivityForResult(photoPickerIntent, RESULT_FROM_GALLERY);
        }
        else onError(m_nListenerPtr, PERMISSION_ERROR);
    }
    /**
     * Unlike the gallery variant, returns true even when it only asks for permissions. Camera and
     * storage permissions are requested together whenever either is missing.
     */
    public static boolean getCameraImage(int desiredWidth, int desiredHeight) {
        Logger.str("ImagePicker::getCameraImage()");
        if(m_activity == null) return  false;
        setPictureProperties(desiredWidth, desiredHeight);
        if(!hasCameraPermission() || !hasExtStoragePermission())
        {
            requestCameraPermissions(REQUEST_CAMERA_PERMISSIONS);
            return true;
        }
        doGetCameraImage();
        return true;
    }

    /**
     * Inserts an empty MediaStore row so that the camera writes its full-size image to that URI.
     * If the insert throws, the method returns without calling any native callback.
     */
    private static void doGetCameraImage()
    {
        if (m_activity != null && hasExtStoragePermission()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            ContentResolver cr = m_activity.getContentResolver();
            try{
                m_CameraImageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            }catch (Exception ex){
                Logger.str("[E]Exception: " +  ex.getLocalizedMessage());
                return;
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_CameraImageUri);
            m_activity.startActivityForResult(cameraIntent, RESULT_FROM_CAMERA);
        }
        else onError(m_nListenerPtr, PERMISSION_ERROR);
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Unrelated request codes are left for other handlers. Result codes other than OK and
        // CANCELED are ignored.
        if (m_nListenerPtr == 0 || !isImagePickerRequest(requestCode))
            return;
        Logger.str("ImagePicker.onActivityResult: " + resultCode);
        if (resultCode == Activity.RESULT_CANCELED)
            processActivityResultCancelled(requestCode);
        else if (resultCode == Activity.RESULT_OK)
            processActivityResultOk(requestCode, data);
    }

    private static void processActivityResultCancelled(int requestCode)
    {
        // When the count is 1, a cancelled crop matches none of the branches below and ends as the
        // generic error 0.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && m_dNumberOfCropAgents > 1) {
            Logger.str("Crop fail");
            onError(m_nListenerPtr, CROP_ERROR);
        }
        else if (requestCode == REQUEST_CAMERA_PERMISSIONS || requestCode == REQUEST_STORAGE_PERMISSIONS_CAMERA ||
                 requestCode == REQUEST_STORAGE_PERMISSIONS_GALLERY)
        {
            Logger.str("Grant permissions failed");
            onError(m_nListenerPtr, PERMISSION_ERROR);
        }
        else {
            Logger.str("Generic fail");

            onError(m_nListenerPtr, 0);
        }
    }

    private static void processActivityResultOk(int requestCode, Intent data)
    {
        switch(requestCode) {
            case RESULT_FROM_CAMERA:
                processActivityResultFromCamera();
                break;
            case RESULT_FROM_GALLERY:
                processActivityResultFromGallery(data);
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: //user crop
                processActivityResultFromCrop(data);
                break;
            case REQUEST_CAMERA_PERMISSIONS:
            case REQUEST_STORAGE_PERMISSIONS_CAMERA:
                doGetCameraImage();
                break;
            case REQUEST_STORAGE_PERMISSIONS_GALLERY:
                doGetGalleryImage();
                break;
            default:
                Logger.str("[E]ImagePicker::processActivityResultOk() for unknown operation");
        }
    }

    /**
     * The chosen row's DATA path decides the route. Cropping reads the original content URI, not
     * that path.
     */
    private static void processActivityResultFromGallery(Intent data)
    {
        Logger.str("ImagePicker::processActivityResultFromGallery()");
        if (data == null){
            onError(m_nListenerPtr, 0); //neznamy pripad
            return;
        }

        Uri selectedImage = data.getData();

        String picturePath = uriToFilePath(selectedImage);

        Logger.str("File chosen: " + picturePath);

        if(picturePath == null) {
            onError(m_nListenerPtr, PICK_ERROR); //Pick error
            return;
        }
        // A DATA value holding a web address is downloaded first, and DownloadBitmapTask then
        // makes the same crop-or-report choice.
        if(picturePath.startsWith("https://")|| picturePath.startsWith("http://"))
        {
            DownloadImageFromURL(picturePath);
        }
        else if(m_dImageHeight != 0 && m_dImageWidth != 0)
        {
            CropPicture(selectedImage, m_dImageWidth, m_dImageHeight);
        }
        else
        {
            onFileName(m_nListenerPtr, picturePath);
        }

    }

    private static void processActivityResultFromCamera()
    {
        Logger.str("ImagePicker:: processActivityResultFromCamera()");

        // Decodes the full image from the MediaStore row that doGetCameraImage created.
        Bitmap bmp = extractBitmapFromCamera(m_CameraImageUri);

        if(bmp == null)
        {
            Logger.str("Pick error: bmp == null");
            onError(m_nListenerPtr, PICK_ERROR);
            return;
        }

        // EXIF is read here, before m_CameraImageUri is replaced, because the rotated copy written
        // below no longer carries the original orientation tag.
        int rotation = extractRotationFromPictureURI(m_CameraImageUri);

        Logger.str("Bitmap rotation = " + rotation);

        Bitmap realImage = rotateImage(bmp, rotation);

        Logger.str("Bitmap size = " + realImage.getWidth() + "x" + realImage.getHeight());

        Logger.str("Width desired:" + m_dImageWidth + " ; Height desired: " + m_dImageHeight);

        // Kept as a fallback, so that if writing the rotated copy fails the original MediaStore
        // path is reported instead.
        String path = uriToFilePath(m_CameraImageUri);

        try
        {
            // Each capture overwrites rotated.jpg in the shared temporary directory.
            String filePath = GetTempCroppedImageDirectory() + "/rotated.jpg";

            FileOutputStream fos = new FileOutputStream(filePath);

            realImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            // From here on the URI points at the upright copy, so the crop sees correctly oriented
            // pixels.
            m_CameraImageUri = FileProvider.getUriForFile(m_activity, (m_activity).getPackageName() + ".provider", new File(filePath));
            path = filePath;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (m_dImageHeight != 0 && m_dImageWidth != 0){
            // A smaller image is cropped at the desired aspect ratio instead of the desired size.
            // For a desired 800x600 (ratio 1.333) and an image 3000x500, height is short, so the
            // crop is 666x500. For an image 700x2000, width is short, so the crop is 700x525.
            if(realImage.getHeight() < m_dImageHeight || realImage.getWidth() < m_dImageWidth)
            {
                double aspectRatio = (double)m_dImageWidth/(double)m_dImageHeight;
                if(realImage.getHeight() < m_dImageHeight)
                    CropPicture(m_CameraImageUri, (int)((double)realImage.getHeight()*aspectRatio), realImage.getHeight());
                else
                    CropPicture(m_CameraImageUri, realImage.getWidth(), (int)((double)realImage.getWidth()/ aspectRatio));
            }
            else
                CropPicture(m_CameraImageUri, m_dImageWidth, m_dImageHeight);
        }
        else
        {
            // Here at least one dimension is 0, so NotifyScaledBitmap returns early and only the
            // path reaches native code.
            onFileName(m_nListenerPtr, path);
            NotifyScaledBitmap(realImage);
        }
    }

    /**
     * Any failure, including a null URI from a failed insert, is caught and returned as null.
     */
    private static Bitmap extractBitmapFromCamera(Uri imgUri)
    {
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(m_activity.getContentResolver(), imgUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Only the 90, 180 and 270 rotation tags produce an angle. Mirrored or transposed tags,
     * missing tags and any exception while reading give 0.
     */
    private static int extractRotationFromPictureURI(Uri image)
    {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(uriToFilePath(image));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }catch(Exception ex){
            Logger.str(ex.getMessage());
            return 0;

        }
        Logger.str("Orientation enum in ExifInterface = " + orientation);
        switch (orientation){
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface. ORIENTATION_ROTATE_270: return 270;
        }
        return 0;
    }

    /**
     * The settings are saved before the launch so that CropAgain can repeat this exact crop later.
     */
    private static void CropPicture(Uri uri, int aspectWidth, int aspectHeight) {

        SaveCropSettings(uri, aspectWidth, aspectHeight);


        File croppedImageFile = new File( GetTempCroppedImageFilePath() );
        InvokeCrop(croppedImageFile,
                                    uri, aspectWidth, aspectHeight);
    }

    private static String GetTempCroppedImageFilePath()
    {
        return GetTempCroppedImageDirectory().getAbsolutePath() + "/" + CROPPED_IMAGE_NAME;
    }
    /**
     * The directory sits at the root of external storage and is created on demand.
     */
    private static File GetTempCroppedImageDirectory()
    {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()  + "/medmTemp/");
        if(!dir.exists())
            dir.mkdirs();
        return dir;
    }
    /**
     * The file is deleted first because File.delete removes a directory only when it is empty.
     */
    private static void DeleteTempCroppedImageFilePath()
    {
        File croppedImageFile = new File( GetTempCroppedImageFilePath() );
        croppedImageFile.delete();
        croppedImageFile.getParentFile().delete();
    }

    /**
     * Copies rather than moves: the source file stays in place, and the caller deletes it
     * separately.
     */
    private static void MoveFile(File from, File to) throws IOException
    {
        if(!to.exists()) {
            File parent = to.getParentFile();
            parent.mkdirs();
            to.createNewFile();
        }

        FileInputStream fis = new FileInputStream(from);
        FileOutputStream fos = new FileOutputStream(to);
        FileChannel src = fis.getChannel();
        FileChannel dest = fos.getChannel();
        src.transferTo(0, src.size(), dest);
        fis.close();
        fos.close();
    }

    /**
     * Final destination under Utils.getExternalStorageDir, separate from the temporary crop
     * location.
     */
    private static String GetCroppedImageFilePath()
    {
        File croppedImageDirectory = new File(Utils.getExternalStorageDir(m_activity));
        return croppedImageDirectory.  getAbsolutePath() + "/temp/" + "CroppedAvatar.jpg";
    }
    /**
     * The crop result arrives either as a bitmap in the "data" extra or as a file at the output
     * URI chosen in InvokeCrop.
     */
    private static void processActivityResultFromCrop(Intent data)
    {
        Logger.str("ImagePicker::processActivityResultFromCrop()");
        if(data == null)
        {
            onError(m_nListenerPtr, 0);
            return;
        }

        Bitmap result = null;

        Bundle extras = data.getExtras();
        if(extras != null)
            result = extras.getParcelable("data");

        if(result != null)
        {
            onFileName(m_nListenerPtr, GetCroppedImageFilePath());
            NotifyScaledBitmap(result);
            return;
        }
        else{
            try {
                // The temporary file is copied to the final path, then the file and its directory
                // are removed. An IOException is reported as error 0 and nothing else is sent.
                MoveFile(new File(GetTempCroppedImageFilePath()), new File(GetCroppedImageFilePath()));
                DeleteTempCroppedImageFilePath();
            } catch (IOException e){
                e.printStackTrace();
                onError(m_nListenerPtr, 0);
                return;
            }
            String path = GetCroppedImageFilePath();
            onFileName(m_nListenerPtr, path);
            NotifyScaledBitmap(BitmapFactory.decodeFile(path));
        }



    }

    /**
     * Needs both dimensions and the listener to be set. The image is scaled to exactly the desired
     * size without filtering, so the aspect ratio is not kept: 1200x900 scaled to 100x100 is
     * squeezed horizontally.
     */
    private static void NotifyScaledBitmap(Bitmap srcBitmap)
    {
        Logger.str("ImagePicker::NotifyScaledBitmap()");

        if(m_dImageWidth == 0 || m_dImageHeight == 0 || m_nListenerPtr == 0)
        {
            Logger.str("Params error");
            return;
        }

        Bitmap mutBitmap = null;
        // On API 14 and below, the mutable ARGB_8888 copy is built by moving the pixels through an
        // int array.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // We need to recreate the bitmap
            int imageWidth = srcBitmap.getWidth();
            int imageHeight = srcBitmap.getHeight();
            int[] pixels = new int[imageWidth * imageHeight];

            mutBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            srcBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            mutBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        } else {
            mutBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Logger.str("scaledImage config = " + srcBitmap.getConfig());

        mutBitmap = Bitmap.createScaledBitmap(mutBitmap, m_dImageWidth, m_dImageHeight, false);
        onThumbnail(m_nListenerPtr, mutBitmap);
    }


    /**
     * Fetches and decodes the image on a background thread. onPostExecute runs on the main thread,
     * saves the result as JPEG at the temporary crop path, then either crops it or reports the
     * path. When decoding yields null, no callback is made.
     */
    private static class DownloadBitmapTask extends AsyncTask<URL, Void, Bitmap>
    {
        private Exception exception;
        @Override
        protected Bitmap doInBackground(URL... url)
        {

            try {
                // Only the first URL passed to execute is used.
                URLConnection connection = url[0].openConnection();
                if(connection == null) return null;
                InputStream input = connection.getInputStream();
                if(input == null) return null;
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                exception = e;
            } catch (IOException e) {
                e.printStackTrace();
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if(exception != null) Logger.str("[E] Bitmap Download AsyncTask error");
            if(result != null)
            {
                String fileName = GetTempCroppedImageFilePath();
                try {
                    FileOutputStream fos = new FileOutputStream(fileName);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The same crop-or-report choice as the gallery path, but the file name reported
                // is the temporary copy.
                if(m_dImageHeight != 0 && m_dImageWidth != 0)
                {
                    Uri fileUri = FileProvider.getUriForFile(m_activity, (m_activity).getPackageName() + ".provider" ,new File(fileName));
                    CropPicture(fileUri,m_dImageWidth, m_dImageHeight);
                }
                else
                {
                    onFileName(m_nListenerPtr, fileName);
                }

            }
        }
    }

    /**
     * A malformed address is only logged; the listener receives no callback.
     */
    private static void DownloadImageFromURL(String url)
    {
        try {
            URL url1 = new URL(url);
            DownloadBitmapTask dbt = new DownloadBitmapTask();
            dbt.execute(url1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Launches the crop library's activity with the output written through FileProvider. The
     * authority is the package name plus ".provider", so the app must declare a matching provider.
     * Aspect ratio and requested size share the same values, and the result returns under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private static boolean InvokeCrop(File destFile, Uri sourceUri, int aspectX, int aspectY)
    {
        Logger.str("InvokeCrop::" + aspectX + "x" + aspectY);

        Uri destUri = FileProvider.getUriForFile(m_activity, (m_activity).getPackageName() + ".provider" ,destFile);

        CropImage.ActivityBuilder builder = CropImage.activity(sourceUri).setOutputUri(destUri).setAspectRatio(aspectX, aspectY).setRequestedSize(aspectX,aspectY);
        builder.start(m_activity);
        return true;
    }

    //return true unless the intent resolves to the system "android" package
    private static boolean CheckDefaultActivityPresenceForIntent(Context context, Intent intent)
    {
        String cropPackage = context.getPackageManager().resolveActivity(intent, 0).activityInfo.packageName;
        return !cropPackage.equals("android");
    }

    private static void SaveCropSettings(Uri uri, int aspectX, int aspectY)
    {
        m_dCropHeight = aspectY;
        m_dCropWidth = aspectX;
        m_CropUri = uri;
    }

    /**
     * Repeats the last crop with the same source and size, so it is meant for use after
     * CropPicture has run at least once, since m_CropUri starts null.
     */
    public static void CropAgain()
    {
        if(m_dNumberOfCropAgents == 1)
            return;
        CropPicture(m_CropUri, m_dCropWidth, m_dCropHeight);
    }

    /**
     * The source bitmap is recycled here unless it is returned as is; only the returned bitmap may
     * be used after this call.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With filtering on, a 90 or 270 degree turn swaps the dimensions, so 4000x3000 becomes
        // 3000x4000.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
        if (rotated != source)
            source.recycle();
        return rotated;
    }

    /**
     * This reads the MediaStore DATA column of the first row. A missing cursor, row, column or
     * value returns null, which the gallery path reports as PICK_ERROR.
     */
    private static String uriToFilePath(Uri uri)
    {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Queries only the DATA column.
        Cursor cursor = m_activity.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null)
            return null;
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        cursor.close();
        return picturePath;
    }

    private static boolean hasExtStoragePermission(){
        return (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }
    private static boolean hasCameraPermission(){
        return (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns false without asking when the permission is already granted, and true once a request
     * has been sent.
     */
    private static boolean requestExtStoragePermission(int requestCode) {
        Logger.str("requestExtStoragePermission");
        if (ActivityCompat.checkSelfPermission(m_activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(m_activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
        return true;
    }

    /**
     * Both permissions are requested even if one of them is already granted.
     */
    private static boolean requestCameraPermissions(int requestCode) {
        Logger.str("requestCameraPermission");
        ActivityCompat.requestPermissions(m_activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                requestCode);
        return true;
    }

    /**
     * Accepts exactly the six request codes this class issues or waits on.
     */
    private static boolean isImagePickerRequest(int requestCode)
    {
        return requestCode == RESULT_FROM_CAMERA ||
                requestCode == RESULT_FROM_GALLERY ||
                requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE ||
                requestCode == REQUEST_CAMERA_PERMISSIONS ||
                requestCode == REQUEST_STORAGE_PERMISSIONS_CAMERA ||
                requestCode == REQUEST_STORAGE_PERMISSIONS_GALLERY;
    }
}
