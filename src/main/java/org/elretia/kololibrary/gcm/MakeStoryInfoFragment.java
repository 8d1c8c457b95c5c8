/*
 * Collects a story's description, optional photo and share choices, and shows the name of the
 * first ministry that the loader's cursor yields. A photo chosen from the gallery or taken with
 * the camera comes back through onActivityResult into readPhoto. readPhoto copies it into an
 * app-private file in the background, decodes a downscaled preview and then calls showPreviewOrAdd
 * to swap between the preview and the add-photo buttons. photoFile and photoPreviewBitmap are
 * shared by the click listeners, the background task, state saving and getEnteredStoryData. Only
 * the path survives recreation, and the preview is decoded again from it. The ministry name
 * arrives through a CursorLoader started at the end of onCreateView.
 */
package org.elretia.kololibrary.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.elretia.kololibrary.Constants;
import org.elretia.kololibrary.R;
import org.elretia.kololibrary.ScrimUtil;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.kololibrary.gcm.database.UserMinistry;

public class MakeStoryInfoFragment extends MakeStoryBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private EditText descriptionView;
    private View addPhotoView;
    private View currentPhotoView;
    private ImageView currentPhotoImageView;
    private TextView ministryAssignmentTextView;
    private View ministryAssignmentLabel;

    /**
     * Path of the app-private copy once readPhoto has copied and decoded it; null means no photo.
     * It is written from the background thread and reset on the UI thread after a failure or a tap
     * on remove.
     */
    private File photoFile;
    /**
     * Decides which holder showPreviewOrAdd displays; it is never saved, so after recreation it
     * stays null until readPhoto decodes it again.
     */
    private Bitmap photoPreviewBitmap;
    /**
     * Mirrors the checkbox so getEnteredStoryData need not hold the view.
     */
    private boolean shareToFacebook;
    /**
     * Stays false when no WhatsApp activity is found, since that checkbox is then hidden and gets
     * no listener.
     */
    private boolean shareToWhatsApp;

    /**
     * The same name is used in two directories: the app-private files dir for the copy, and the
     * public Pictures dir for camera output.
     */
    private static String imageFileName = "ilm_chosen_photo.jpg";

    /**
     * Request codes tell the two kinds of result apart in onActivityResult.
     */
    private static final int REQUEST_GET_PHOTO_FROM_GALLERY = 1;
    private static final int REQUEST_GET_PHOTO_FROM_CAMERA = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.make_story_info, container, false);
        descriptionView = (EditText) root.findViewById(R.id.make_story_info_description);
        addPhotoView = root.findViewById(R.id.make_story_info_add_photo_holder);
        currentPhotoView = root.findViewById(R.id.make_story_info_photo_holder);
        currentPhotoImageView = (ImageView) currentPhotoView.findViewById(R.id.make_story_info_photo);
        ministryAssignmentTextView = (TextView) root.findViewById(R.id.txt_ministry_assignment_name);
        ministryAssignmentLabel = root.findViewById(R.id.ministry_assignment_label);

        View galleryView = addPhotoView.findViewById(R.id.make_story_info_add_photo_gallery);
        galleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPhotoFromGallery();
            }
        });

        View cameraHolderView = addPhotoView.findViewById(R.id.make_story_info_add_photo_camera_holder);
        // Without a camera feature the whole camera option is hidden rather than disabled.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            View cameraView = cameraHolderView.findViewById(R.id.make_story_info_add_photo_camera);
            cameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPhotoFromCamera();
                }
            });
        } else {
            cameraHolderView.setVisibility(View.GONE);
        }

        View topScrimView = currentPhotoView.findViewById(R.id.make_story_info_photo_top);
        Drawable topScrim = ScrimUtil.makeCubicGradientScrimDrawable
                (0x80000000, 8, Gravity.TOP);
        // setBackground exists only from API 16; older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            topScrimView.setBackground(topScrim);
        } else {
            //noinspection deprecation
            topScrimView.setBackgroundDrawable(topScrim);
        }

        currentPhotoView.findViewById(R.id.make_story_info_photo_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both fields makes getEnteredStoryData omit the image path and
                // storyDataToClear ask for its removal; the private copy on disk is left in place.
                photoPreviewBitmap = null;
                photoFile = null;
                showPreviewOrAdd();
            }
        });

        // These keys must match the ones written in onSaveInstanceState. A missing or empty path
        // leaves photoFile null, meaning no photo; a path has its preview decoded again.
        if (savedInstanceState != null) {
            String photoFilePath = savedInstanceState.getString("photoFile");
            if (photoFilePath != null && !photoFilePath.isEmpty()) {
                photoFile = new File(photoFilePath);
                readPhoto(null);
            }  
        }

        CheckBox chkFacebook = (CheckBox) root.findViewById(R.id.make_story_info_share_facebook);
        chkFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                shareToFacebook = b;
            }
        });
        // The listener fires only on changes, so the initial checked state from the layout is read
        // once here.
        shareToFacebook = chkFacebook.isChecked();

        CheckBox chkWhatsApp = (CheckBox) root.findViewById(R.id.make_story_info_share_whatsapp);
        // A null activity info means WhatsApp could not be found, and the option is hidden.
        boolean hasWhatsApp = (ShareStoriesActivity.getWhatsAppActivityInfo(getContext()) != null);
        if (hasWhatsApp) {
            chkWhatsApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    shareToWhatsApp = b;
                }
            });
            shareToWhatsApp = chkWhatsApp.isChecked();
        } else {
            chkWhatsApp.setVisibility(View.GONE);
        }

        root.findViewById(R.id.make_story_info_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });

        // After a restore the preview is still null here because readPhoto runs asynchronously, so
        // the add view shows until its task finishes.
        showPreviewOrAdd();

        // The loader id must be unique within this fragment's LoaderManager. initLoader reuses an
        // existing loader with that id after recreation instead of querying again.
        getLoaderManager().initLoader(Constants.LoaderIds.MAKE_STORY_ACTIVITY_MINISTRY_ASSIGNMENTS, null,this);

        return root;
    }

    void pickPhotoFromGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.setType("image/*");
        Intent chooser = Intent.createChooser(pickPhotoIntent, "Pick a photo");
        startActivityForResult(chooser, REQUEST_GET_PHOTO_FROM_GALLERY);
    }

    private void pickPhotoFromCamera() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size image to the public Pictures file given as EXTRA_OUTPUT,
        // so onActivityResult rebuilds the same Uri instead of reading the result intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getExternalTempImageFile()));
        startActivityForResult(takePhotoIntent, REQUEST_GET_PHOTO_FROM_CAMERA);
    }

    /**
     * Copies the chosen image into the app-private temp file, decodes a downscaled preview off the
     * UI thread, then shows it in onPostExecute on the UI thread. A null Uri only decodes the
     * preview of the copy already made.
     */
    private void readPhoto(final Uri photoUri) {
        new AsyncTask<Void, Void, Void>() {
            Bitmap photoBitmap;
            // taken here on the UI thread, as the fragment may be detached before the task runs
            final File tempImageFile = getTempImageFile();
            final Context context = getContext().getApplicationContext();
            @Override
            protected Void doInBackground(Void... params) {
                File photoFile = tempImageFile;
                // The old copy is deleted only when a new source is given; with a null Uri that
                // copy is itself the source.
                if (photoFile.exists() && photoUri != null)
                    photoFile.delete();
                try {
                    if (photoUri != null)
                        FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(photoUri), photoFile);
                    photoBitmap = decodeOptimizedPreview(photoFile);
                    // Set even when the decode returned null; onPostExecute resets it in that
                    // case.
                    MakeStoryInfoFragment.this.photoFile = photoFile;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // remove our copy (assuming it's ours)
                if (photoUri != null)
                    getExternalTempImageFile().delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // On a failed copy or decode the earlier copy is gone too: no photo is left, and
                // the user is told.
                if (photoBitmap == null) {
                    MakeStoryInfoFragment.this.photoFile = null;
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
                photoPreviewBitmap = photoBitmap;
                showPreviewOrAdd();
            }

            private Bitmap decodeOptimizedPreview(File photoFile) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outHeight without allocating pixels, so the size is
                // known before choosing a sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                int imageHeight = options.outHeight;
                int maxHeight;
                // getMaxHeight is available only from API 16, so older devices read the same limit
                // from a dimension resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    maxHeight = currentPhotoImageView.getMaxHeight();
                } else {
                    Resources res = getResources();
                    maxHeight = res.getDimensionPixelSize(R.dimen.make_story_info_photo_max_height);
                }
                int scaleRatio = 1;
                // Halving first lets the chosen ratio leave up to twice maxHeight: for height 4000
                // and max 500, 2000 gives ratio 2, then 4, and 2000/4 = 500 stops there, so the
                // decode is 1000 pixels tall. For height 800 the half is 400, the ratio stays 1,
                // and the full 800 is decoded.
                if (imageHeight > maxHeight) {
                    imageHeight = imageHeight / 2;
                    while (imageHeight / scaleRatio > maxHeight) {
                        scaleRatio *= 2;
                    }
                }
                options.inSampleSize = scaleRatio;
                options.inJustDecodeBounds = false;
                // Returns null when the file cannot be decoded, which onPostExecute treats as
                // failure.
                return BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
            }

        }.execute();
    }

    /**
     * INVISIBLE keeps the add view's space in the layout under the preview, while GONE removes the
     * preview's space entirely.
     */
    private void showPreviewOrAdd() {
        if (photoPreviewBitmap != null) {
            currentPhotoImageView.setImageBitmap(photoPreviewBitmap);
            currentPhotoView.setVisibility(View.VISIBLE);
            addPhotoView.setVisibility(View.INVISIBLE);
        } else {
            addPhotoView.setVisibility(View.VISIBLE);
            currentPhotoView.setVisibility(View.GONE);
        }
    }

    /**
     * Target of every copy made by readPhoto, inside the app's own files directory.
     */
    private File getTempImageFile() {
        // app-private files directory
        return new File(getContext().getFilesDir().getPath() + File.separator + imageFileName);
    }

    /**
     * Shared Pictures location handed to the camera as its output file and deleted after reading.
     */
    private File getExternalTempImageFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + imageFileName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GET_PHOTO_FROM_GALLERY: {
                // A cancelled or empty result changes nothing, so any current photo stays.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    readPhoto(data.getData());
                }
                break;
            }
            case REQUEST_GET_PHOTO_FROM_CAMERA: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri outputFileUri = Uri.fromFile(getExternalTempImageFile());
                    readPhoto(outputFileUri);
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the file path is saved, not the file, nor its preview, which is too large for the
        // saved state. The key is absent when there is no photo.
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    /**
     * The description is trimmed, the flags are stored as "true" or "false", and the image path is
     * present only while a photo is set.
     */
    @Override
    public Map<String, String> getEnteredStoryData() {
        HashMap<String, String> result = new HashMap<>();
        result.put("story_description", descriptionView.getText().toString().trim());
        result.put("story_share_to_facebook", String.valueOf(shareToFacebook));
        result.put("story_share_to_whatsapp", String.valueOf(shareToWhatsApp));
        if (photoFile != null) {
            result.put("story_image_path", photoFile.getAbsolutePath());
        }
        return result;
    }

    @Override
    public Set<String> storyDataToClear() {
        // a photo removed after Next and Back leaves the story too
        return photoFile == null ? Collections.singleton("story_image_path") : null;
    }

    private void loadMinistryAssignment(Cursor cursor){

        /** load ministries **/
        List<UserMinistry> ministries = GcmService.getCachedMinistriesFromCursor(cursor);
        // Only the first ministry is shown; with none, or before the view exists, the label and
        // name keep their layout visibility.
        if(ministries.size() > 0 && ministryAssignmentTextView != null){
            ministryAssignmentTextView.setText(ministries.get(0).getName());

            ministryAssignmentLabel.setVisibility(View.VISIBLE);
            ministryAssignmentTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // With null projection, selection and sort order, the query asks for every column and row
        // behind the ministries Uri.
        return new CursorLoader(
                getContext(),
                GcmContract.getMinistriesUri(),
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Delivered on the UI thread, and again whenever the loader reports new data.
        loadMinistryAssignment(cursor);
    }

    /**
     * No field here keeps the cursor, so nothing needs releasing when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
