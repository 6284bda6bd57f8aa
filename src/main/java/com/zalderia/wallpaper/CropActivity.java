/*
 * Lets the user crop a picture given as a file path in the "image_uri" extra and returns the saved
 * result to the caller. The path is media-scanned to get a Uri, which is then loaded into the
 * CropImageView, with the shared progress view shown until the load ends. The ratio buttons and
 * the done button share one click listener, and each click first checks for access. Done writes
 * the crop as a PNG in the app's files directory on a background thread, puts its absolute path in
 * the "cropp_path" extra with RESULT_OK, and finishes. Back returns RESULT_CANCELED.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.progressview.ProgressView;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.callback.ImageLoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.toast.ToastHelper;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;
import com.zalderia.wallpaper.utils.RequestCodes;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends BaseActivity
{
    /**
     * Resolves to the runtime class's simple name and tags every log line written here.
     */
    private String logTag = getClass().getSimpleName();
    private LinearLayout squareLayout, ratio43Layout, ratio169Layout, ratio34Layout,fitImageLayout,
            ratio916Layout, ratio32Layout, ratio23Layout, ratio45Layout,freeCropLayout;
    /**
     * Holds the loaded picture and the crop frame; saveCroppedImage reads the crop from it.
     */
    private CropImageView cropImageView;
    ImageView doneButton;
    /**
     * Assigned only inside the done task, just before saveCroppedImage, which needs it set.
     */
    File croppedFile;
    ImageLoader imageLoader;
    ProgressView progressDialog;
    private ToastHelper toastHelper = new ToastHelper();
    /**
     * Holds a filesystem path taken from the intent extra, not a content Uri; loadImage wraps it
     * in a File.
     */
    private String imageUri;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        try {
            // A failure to go fullscreen is logged only, and the screen still gets its layout
            // below.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), "CropActivity Init", e);
        }

        setContentView(R.layout.cropimageview);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // finish only asks for the activity to close, so onCreate goes on. With no extra, imageUri
        // stays null, and loadImage's new File(null) throws a NullPointerException that its catch
        // turns into the load-failure toast.
        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("image_uri")) {
            imageUri = this.getIntent().getExtras().getString("image_uri");
        } else {
            this.finish();
        }

        Analytics.trackScreen(getActivity(), "Cropper");

        // Runs before initViews because initViews ends by loading the picture.
        initImageLoader();
        initViews();

        // The interstitial is preloaded only when a network is available. The crop mode buttons
        // call showInterstitial on every tap either way.
        if (NetworkUtils.isNetworkAvailable(getActivity()))
        {
            preloadInterstitial();
        }
    }

    private void initImageLoader()
    {
        try
        {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    private void initViews()
    {
        doneButton = findViewById(R.id.imgdone);
        doneButton.setOnClickListener(clickListener);

        cropImageView = findViewById(R.id.cropImageView);
        // Starts in free crop, with handles always visible and guide lines shown only while
        // touching.
        cropImageView.setCropMode(CropImageView.CropMode.FREE);
        cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropImageView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);

        freeCropLayout = findViewById(R.id.lycrop1);
        fitImageLayout = findViewById(R.id.lycrop2);
        squareLayout = findViewById(R.id.lycrop4);
        ratio43Layout = findViewById(R.id.lycrop5);
        ratio34Layout = findViewById(R.id.lycrop8);
        ratio169Layout = findViewById(R.id.lycrop7);
        ratio916Layout = findViewById(R.id.lycrop10);
        ratio32Layout = findViewById(R.id.lycrop6);
        ratio23Layout = findViewById(R.id.lycrop9);
        ratio45Layout = findViewById(R.id.lycrop11);

        // Every option and the done button share one listener, which tells them apart by comparing
        // view identity.
        freeCropLayout.setOnClickListener(clickListener);
        fitImageLayout.setOnClickListener(clickListener);
        squareLayout.setOnClickListener(clickListener);
        ratio43Layout.setOnClickListener(clickListener);
        ratio34Layout.setOnClickListener(clickListener);
        ratio169Layout.setOnClickListener(clickListener);
        ratio916Layout.setOnClickListener(clickListener);
        ratio23Layout.setOnClickListener(clickListener);
        ratio32Layout.setOnClickListener(clickListener);
        ratio45Layout.setOnClickListener(clickListener);

        loadImage();
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            boolean isLocked = false;
            // Without access, askPermissions is started and this click is dropped. No crop mode
            // changes and nothing is saved, so the user has to tap again once access is granted.
            if (!hasPermissions())
            {
                isLocked = true;
                askPermissions(RequestCodes.ACCESS_REQUEST);
            }

            if (!isLocked)
            {
                if (view == doneButton)
                {
                    try
                    {
                        // onPreExecute and onPostExecute run on the main thread around the save in
                        // doInBackground. Progress is shown before the write starts and hidden
                        // just before the activity closes.
                        new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();

                                showProgress(true);
                            }

                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                try
                                {
                                    // The name uses whole seconds, so a currentTimeMillis of
                                    // 12345678 gives "cropped_12345.png". Two saves within the
                                    // same second get the same name, and the second overwrites the
                                    // first.
                                    croppedFile = new File(getFilesDir(), "cropped_" + (System.currentTimeMillis()/ 1000) + ".png");

                                    Intent intent = new Intent();
                                    intent.putExtra("cropp_path", saveCroppedImage());
                                    // If saveCroppedImage throws, no result is set here, and the
                                    // caller gets whatever result was set earlier, by default
                                    // RESULT_CANCELED.
                                    setResult(Activity.RESULT_OK, intent);
                                } catch (Exception e)
                                {
                                    ErrorLogger.logException(getActivity(), "cropped_", e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void resp)
                            {
                                super.onPostExecute(resp);

                                showProgress(false);

                                // Runs whether or not the save succeeded, so the done button
                                // always closes the cropper.
                                finish();
                            }
                        }.execute();
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(getActivity(), "cropped_", e);
                    }
                }
                else if (view == freeCropLayout)
                {
                    try
                    {
                        // Each crop option shows the interstitial before changing the frame. An
                        // exception from either call is logged, and the mode may be left
                        // unchanged.
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.FREE);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == fitImageLayout)
                {
                    try
                    {
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == squareLayout)
                {
                    try
                    {
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio43Layout)
                {
                    try
                    {
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio34Layout)
                {
                    try
                    {
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio169Layout)
                {
                    try
                    {
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio916Layout)
                {
                    try
                    {
                        showInterstitial();
                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio32Layout) {
                    try
                    {
                        showInterstitial();
                        // The custom ratio is width to height, so 3, 2 makes the frame 1.5 times
                        // as wide as it is tall.
                        cropImageView.setCustomRatio(3, 2);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio23Layout)
                {
                    try
                    {
                        showInterstitial();
                        // A 2 by 3 frame is the portrait form of the 3:2 option above.
                        cropImageView.setCustomRatio(2, 3);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else if (view == ratio45Layout)
                {
                    try
                    {
                        showInterstitial();
                        // A 4 by 5 frame is slightly taller than it is wide.
                        cropImageView.setCustomRatio(4, 5);
                    } catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
            }
        }
    };

    /**
     * Writes the cropped bitmap to croppedFile, which must be assigned first, and returns its
     * absolute path. Any unchecked error, such as a null bitmap, propagates to doInBackground. On
     * IOException only the stack trace is printed and the path is still returned. PNG is
     * lossless, so the quality argument of 100 has no effect.
     */
    private String saveCroppedImage()
    {
        Bitmap bm = cropImageView.getCroppedBitmap();
        try (FileOutputStream out = new FileOutputStream(croppedFile)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100,
                    out
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after the try-with-resources has closed the stream, so the scan sees the completed
        // file.
        NetworkUtils.scanFile(getActivity(), croppedFile);

        ErrorLogger.log(logTag, "crop_path:" + croppedFile.getAbsolutePath());

        return (croppedFile.getAbsolutePath());
    }

    public void onBackPressed()
    {
        // Set explicitly so a result set earlier in this activity does not reach the caller as a
        // success.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private void loadImage()
    {
        ErrorLogger.log(logTag, "file_path:" + imageUri);

        try {
            // Progress is shown before the scan starts. Every exit path, including success, load
            // error, null uri and each catch, hides it again.
            showProgress(true);

            File file = new File(imageUri);
            // Only a regular file starts a scan. Any other path fails like a picture that does not
            // load: progress is hidden and the load-failure toast appears.
            if (file.isFile()) {
                // The scan hands back a Uri for the file, which is then loaded into the cropper.
                MediaScannerConnection.scanFile(getActivity(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    // The scan callback can arrive off the main thread, so the cropper is only
                    // touched inside runOnUiThread. A null uri fails like a picture that does not
                    // load.
                    public void onScanCompleted(String path, final Uri uri) {
                        if (uri != null) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        ErrorLogger.log(logTag, "picUri : " + String.valueOf(uri));
                                        try {
                                            // The callback runs when the cropper finishes loading.
                                            // Success only hides progress; error also shows the
                                            // load-failure toast.
                                            cropImageView.load(uri, new ImageLoadCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    showProgress(false);
                                                }

                                                @Override
                                                public void onError() {
                                                    showProgress(false);

                                                    toastHelper.show(getActivity(), getString(R.string.Fail_to_load_image));
                                                }
                                            });
                                        } catch (Exception e) {
                                            // An exception thrown by load itself is only logged
                                            // here; progress is not hidden on this path.
                                            ErrorLogger.logException(getActivity(), logTag, e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                ErrorLogger.logException(getActivity(), logTag, e);

                                showProgress(false);

                                toastHelper.show(getActivity(), getString(R.string.Fail_to_load_image));
                            }
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showProgress(false);

                                    toastHelper.show(getActivity(), getString(R.string.Fail_to_load_image));
                                }
                            });
                        }
                    }
                });
            } else {
                // Thrown so that the outer catch does the logging, the hiding of progress and the
                // toast in one place.
                throw new FileNotFoundException(imageUri);
            }
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), logTag, e);

            showProgress(false);

            toastHelper.show(getActivity(), getString(R.string.Fail_to_load_image));
        }

    }

    /**
     * The ProgressView is created on first show and reused afterwards. Each show resets its color
     * and runs it again. Hiding does nothing until one exists.
     */
    private void showProgress(boolean show) {

        if (show) {
            try {
                if (progressDialog == null)
                    progressDialog = new ProgressView(getActivity());

                progressDialog.setColor(Color.parseColor("#547DF9"));
                progressDialog.run();
            } catch (Exception e) {
                // The inner try keeps a failure while logging from escaping showProgress, so
                // callers never need their own guard.
                try {
                    ErrorLogger.logException(getActivity(), logTag, e);
                } catch (Exception e1) {
                    ErrorLogger.logException(getActivity(), logTag, e1);
                }
            }
        } else {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                try {
                    ErrorLogger.logException(getActivity(), logTag, e);
                } catch (Exception e1) {
                    ErrorLogger.logException(getActivity(), logTag, e1);
                }
            }
        }
    }

    /**
     * Any returning result, including one from askPermissions, hides progress that was left
     * showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        showProgress(false);
    }

}
