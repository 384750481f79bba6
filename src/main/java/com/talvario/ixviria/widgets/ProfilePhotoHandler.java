/*
 * Drives a fragment's profile photo: a tap on the photo or its caption opens a three-item chooser,
 * which leads to camera capture, a gallery pick or deletion, each after the runtime permissions it
 * needs. Permission and activity replies come back through onRequestPermissionsResult and
 * onActivityResult, which route on the private request codes. For a captured or picked image, the
 * handler shrinks it, rotates it, encodes it as Base64 PNG and pushes it through the model's
 * account manager. photoInit must run before setProfilePhotoImage, because both the click handling
 * and the Glide target use the views it stores.
 */
package com.talvario.ixviria.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ProfilePhotoRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ProfilePhotoHandler {
    public static final String TAG = "ProfilePhotoHandler";

    /**
     * Host fragment. It supplies the context, the model and the startActivityForResult and
     * requestPermissions calls, so its own result callbacks have to pass their arguments on to
     * this handler.
     */
    public DwFragment mFragment;
    public RoundedImageView mProfilePhoto;
    public TextView mUnderPhotoText;
    /**
     * Shown by setProfilePhotoImage whenever it gets a null path; setDefaultPhoto replaces it.
     */
    public int mDefaultPhotoResId = R.drawable.photo_default;

    public ProfilePhotoHandler(DwFragment fragment) {
        mFragment = fragment;
        // Builds the external storage root followed by a "profile" folder and a trailing
        // separator.
        PROFILE_PHOTO_PATH = new StringBuilder().append(Environment.getExternalStorageDirectory()).append(File.separator).append("profile").append(File.separator).toString();
    }

    /**
     * Encodes as PNG, where the quality of 100 has no effect, then as Base64 with the default
     * flags, which wrap lines. The result is the payload sent in ProfilePhotoRequest.
     */
    public String bitmapToString(Bitmap photo) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] arr = stream.toByteArray();
        return Base64.encodeToString(arr,
                Base64.DEFAULT);
    }

    /**
     * Asks for confirmation first; only the positive button changes the shown image and the server
     * copy.
     */
    public void deletePicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());

        // A null path makes setProfilePhotoImage show the default drawable. An empty photo
        // removes the stored one on the server.
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            setProfilePhotoImage(null);
            mFragment.getModel().getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(""), null);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.setTitle(R.string.delete_profile_picture_dialog_title);
        builder.create().show();
    }

    public Bitmap downsampleBitmap(String picturePath) {
        Bitmap original = BitmapFactory.decodeFile(picturePath);
        if (original == null) {
            return null;
        }

        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        // The first decode served only to read the size; recycle frees its pixels before the
        // second, scaled decode.
        original.recycle();
        // Integer ratio of the width to the 500 px target, e.g. 3000 px wide gives 6.
        int ratio = originalWidth / 500;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inDensity = 1;
        options.inTargetDensity = 1;
        // Finds the largest power of two not above ratio: for 6 the loop goes 1, 2, 4 and stops
        // because 8 > 6.
        while (options.inSampleSize * 2 <= ratio) {
            options.inSampleSize *= 2;
        }

        // When subsampling alone misses the ratio, the decoder also scales by
        // inTargetDensity/inDensity, here 4/6, so 3000 px becomes 3000/4*4/6 = 500.
        if (options.inSampleSize != ratio) {
            options.inTargetDensity = options.inSampleSize;
            options.inDensity = ratio;
        }

        // Size after subsampling only. Example 3000x2000: outW 750 and outH 500, so the width
        // branch sets densities 500/750 and the result is 500x333. Example 800x1200: ratio 1, no
        // subsampling, the height branch applies and 500/1200 gives 333x500.
        int outW = originalWidth / options.inSampleSize;
        int outH = originalHeight / options.inSampleSize;
        if (outW > 500 || outH > 500) {
            // Both sides carry the same factor 500, so this is just outW > outH; a square image
            // takes the height branch.
            if (outW * 500 > outH * 500) {
                // scale to width so final width will be <= 500
                options.inTargetDensity = 500;
                options.inDensity = outW;
            } else {
                // scale to height so final height will be <= 500
                options.inTargetDensity = 500;
                options.inDensity = outH;
            }
        }

        // Decodes with the chosen options. Setting density 0 afterwards (Bitmap.DENSITY_NONE)
        // stops the bitmap from being scaled again by screen density when it is drawn.
        Bitmap decoded = BitmapFactory.decodeFile(picturePath, options);

        // removing density
        decoded.setDensity(0);

        return decoded;
    }

    /**
     * Reads the file path from the media DATA column of the first row. The decode and the EXIF
     * read both need a path, not a Uri.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Request codes for startActivityForResult and requestPermissions; their distinct values let
     * the two result callbacks tell camera, gallery and permission replies apart.
     */
    private final int SELECT_PICTURE_RESULT_CODE = 22;

    private final int CAMERA_REQUEST = 204;

    /**
     * Ignores anything but RESULT_OK. A camera reply carries a small bitmap in the "data" extra,
     * since the capture intent sets no output Uri. A gallery reply carries a Uri, which becomes a
     * path, then a downsampled bitmap that is rotated upright. Either bitmap is then sent as
     * Base64 PNG.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap photo = null;
        if (resultCode == Activity.RESULT_OK) {
            mFragment.getModel().onStart();
            if (requestCode == CAMERA_REQUEST) {
                Bundle bundle = data.getExtras();
                photo = (Bitmap) bundle.get("data");
            } else if (requestCode == SELECT_PICTURE_RESULT_CODE) {
                Uri selectedImageUri = data.getData();
                String picturePath = getRealPathFromURI(mFragment.requireContext(), selectedImageUri);
                // ensure photo is not too big
                photo = downsampleBitmap(picturePath);
                if (photo != null) {
                    try {
                        // BitmapFactory ignores EXIF orientation, so the file's orientation tag is
                        // read here to rotate the pixels. If reading or rotating throws, the
                        // unrotated downsampled bitmap is kept.
                        ExifInterface ei = new ExifInterface(picturePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270);
                        }
                        // For an orientation other than 90, 180 or 270 the matrix stays identity
                        // and the layout is unchanged; the filter flag smooths the rotated pixels.
                        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                    } catch (Exception e) {

                    }
                }
            }
            if (photo != null) {
                mFragment.getModel().getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(bitmapToString(photo)), null);
            }
        }
    }

    private final int REQUEST_CODE_ASK_CAMERA = 102;

    /**
     * One denial is enough to show the warning toast and stop. When every result is granted, the
     * request code picks which picker to open, matching the request made in openCamera or
     * openGallery.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                toast();
                return;
            }
        }
        //User Accepted
        if (requestCode == REQUEST_CODE_ASK_GALLERY)
            openGalleryIntent();
        else if (requestCode == REQUEST_CODE_ASK_CAMERA)
            openCameraIntent();
    }

    /**
     * Needs write storage, read storage and camera permissions together. If any is missing, all
     * three are requested and the camera intent opens later from onRequestPermissionsResult.
     */
    public void openCamera() {
        int storagePermissionStatus = ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermissionStatus = ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int readPermissionStatus = ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.CAMERA);

        if (storagePermissionStatus == PackageManager.PERMISSION_GRANTED &&
                cameraPermissionStatus == PackageManager.PERMISSION_GRANTED &&
                readPermissionStatus == PackageManager.PERMISSION_GRANTED) {

            //You already have permission
            openCameraIntent();
        } else {
            // request the missing permissions
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            mFragment.requestPermissions(PERMISSIONS, REQUEST_CODE_ASK_CAMERA);
        }
    }

    public void openCameraIntent() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mFragment.startActivityForResult(intent, CAMERA_REQUEST);
    }

    private final int REQUEST_CODE_ASK_GALLERY = 202;

    /**
     * Same pattern as openCamera, with only the two storage permissions.
     */
    public void openGallery() {
        int storagePermissionStatus67 = ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionStatus67 = ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (storagePermissionStatus67 == PackageManager.PERMISSION_GRANTED &&
                readPermissionStatus67 == PackageManager.PERMISSION_GRANTED) {
            //You already have permission
            openGalleryIntent();
        } else {
            // request the missing permissions
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            mFragment.requestPermissions(PERMISSIONS, REQUEST_CODE_ASK_GALLERY);
        }
    }

    public void openGalleryIntent() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mFragment.startActivityForResult(intent, SELECT_PICTURE_RESULT_CODE);
    }


    /**
     * Both the photo and the caption open the chooser dialog.
     */
    public void photoInit(RoundedImageView photo, TextView textView) {
        mProfilePhoto = photo;
        mProfilePhoto.setOnClickListener(v -> showImageIntentDialog());
        mUnderPhotoText = textView;
        mUnderPhotoText.setOnClickListener(v -> showImageIntentDialog());
    }


    public String PROFILE_PHOTO_PATH;

    /**
     * Affects only later setProfilePhotoImage calls with a null path; the image already shown
     * stays.
     */
    public void setDefaultPhoto(int drawableResId) {
        mDefaultPhotoResId = drawableResId;
    }

    /**
     * Glide loads the given path or URL into the stored view asynchronously, or the default
     * drawable when the path is null; the view is made visible in both cases.
     */
    public void setProfilePhotoImage(String photopath) {
        if (photopath != null) {
            CLog.v(TAG, "setProfilePhotoImage url");
            RequestBuilder<Drawable> request = Glide.with(mFragment.requireContext()).asDrawable();
            request.load(photopath).into(mProfilePhoto);
        } else
            Glide.with(mFragment.requireContext())
                    .load(mDefaultPhotoResId)
                    .into(mProfilePhoto);
        mProfilePhoto.setVisibility(View.VISIBLE);
    }

    public void showImageIntentDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
        // Position 0 starts the camera flow, 1 the gallery flow and 2 the delete confirmation, so
        // the order of R.array.edit_image_options must match; further items do nothing.
        builder.setItems(R.array.edit_image_options, (dialog, which) -> {
            if (which == 0) {
                openCamera();
            } else if (which == 1) {
                openGallery();
            } else if (which == 2) {
                deletePicture();
            }
        });
        final Dialog dialog = builder.create();
        // Must come before show, because window features can't be requested after the window's
        // content exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    public void toast() {
        Toast.makeText(mFragment.getActivity(), mFragment.getString(R.string.photo_permission_rejected_warning), Toast.LENGTH_LONG).show();
    }

    /**
     * Alternative setup with the arguments in the other order. Only the caption gets a click
     * listener; the photo is stored just as the Glide target.
     */
    public void photoInit(TextView photo, RoundedImageView mProfilePhoto) {
        this.mProfilePhoto = mProfilePhoto;

        mUnderPhotoText = photo;
        mUnderPhotoText.setOnClickListener(v -> showImageIntentDialog());
    }
}
