/*
 * Runs the main editing screen, which builds an image from a back image view, a front photo, brush
 * strokes, stickers and an outline set as the foreground of canvasLayout, then saves canvasLayout
 * as one bitmap. Item lists for outlines, backgrounds, colours, brushes and sticker categories are
 * built in AsyncTasks from bundled assets, plus remote URLs described by the JSON in the meta_data
 * preference, and are handed to adapters on the UI thread. Tapped items load through the shared
 * ImageLoader onto their layer. Text, paint, picker and crop results return through
 * onActivityResult by request code.
 */
package com.zalderia.wallpaper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Brusheffect.BrushEffects;
import com.android.Brusheffect.OverlayBrushView;
import com.android.hlistview.widget.HListView;
import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.TouchCallback;
import com.android.objects.EmojiObject;
import com.android.progressview.ProgressView;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.sticker.StickerView;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;
import com.zalderia.wallpaper.utils.PathResolver;
import com.zalderia.wallpaper.utils.RequestCodes;
import com.zalderia.wallpaper.utils.AppLinks;
import com.zalderia.wallpaper.adapters.BrushAdapter;
import com.zalderia.wallpaper.adapters.ColorAdapter;
import com.zalderia.wallpaper.adapters.OutlineAdapter;
import com.zalderia.wallpaper.adapters.PatternAdapter;
import com.zalderia.wallpaper.adapters.StickerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalderia.wallpaper.toast.ToastHelper;
import com.zalderia.wallpaper.api.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{

    /**
     * Simple class name, used as the tag for every ErrorLogger.log call made by this activity.
     */
    private String logTag = getClass().getSimpleName();
    private ToastHelper messageHelper = new ToastHelper();

    /**
     * Shared loader set by initLoader. It must be set before initViews runs, because the adapters
     * receive it there and the first back image or cropped photo is loaded through it.
     */
    private ImageLoader imageLoader;

    /**
     * Confirmation built by showDeleteDialog. dismissDeleteDialog closes and clears it before a
     * new one is built, so at most one is kept.
     */
    private AlertDialog deleteDialog;
    /**
     * Sticker picker. showStickerDialog dismisses any earlier instance before creating a new one.
     */
    private Dialog stickerDialog;

    //UI
    private FrameLayout canvasLayout;
    private ImageView backImageView, frontImageView, rateButton, saveButton;
    LinearLayout outlineButton, photoButton, paintButton;
    ImageView photoIcon;
    TextView photoText;
    private StickerView currentSticker;
    /**
     * The bitmaps most recently handed to the back and front image views by setBackImage and
     * setFrontImage.
     */
    private Bitmap backBitmap, frontBitmap;

    //Panels
    private ArrayList<String> borderPaths = new ArrayList<>();
    /**
     * Each loaded flag is set as soon as its list task is started, not when it ends. The list is
     * therefore built at most once per activity, and later taps reuse whatever that single run
     * produced, including a run that found no remote entries.
     */
    private boolean bordersLoaded = false;
    private ArrayList<String> colorNames = new ArrayList<>();
    private boolean colorsLoaded = false;
    private ArrayList<String> backgroundPaths = new ArrayList<>();
    private boolean backgroundsLoaded = false;

    //Brush Panel
    private ArrayList<String> brushPaths = new ArrayList<>();
    /**
     * Set by brushPanelListener on the first brush-button tap so the fixed thumbnail list is built
     * only once.
     */
    private boolean brushesLoaded = false;

    /**
     * One ProgressView shared by every loading call. setLoading creates it lazily and reuses it,
     * so when several loads overlap, the first one to finish dismisses the indicator for all of
     * them.
     */
    ProgressView progressView;
    private BrushEffects brushEffects;
    /**
     * Receives clear, undo and setBrush calls from the brush panel. Whether it accepts drawing is
     * governed by the static OverlayBrushView.drawingDisabled flag, not by a field of this
     * instance.
     */
    private OverlayBrushView brushOverlay;

    private LinearLayout brushDeleteButton, brushUndoButton, brushDoneButton;

    /**
     * Slide-in panels that, together with brushPanel, are closed by hideAllViews and onBackPressed
     * and toggled by their buttons.
     */
    private View colorListPanel, backListPanel, outlinePanel;

    /**
     * colorList and patternList share patternItemListener, which tells them apart by comparing the
     * parent view.
     */
    private HListView brushList, outlineList, patternList, colorList;
    private BrushAdapter brushAdapter;
    private OutlineAdapter outlineAdapter;
    private PatternAdapter patternAdapter;
    private ColorAdapter colorAdapter;

    private LinearLayout brushPanel;

    private StickerAdapter stickerAdapter;

    LinearLayout colorButton, backgroundButton, outlineDoneButton, brushButton, textButton, stickerButton;
    LinearLayout patternDoneButton, colorDoneButton;
    /**
     * Parent of every StickerView added by addSticker. stickerViews is kept in step with its
     * children.
     */
    RelativeLayout stickerLayer;

    /**
     * Shows the shared progress view when status is true and dismisses it when status is false. A
     * false call made before any true call finds no view and does nothing. Exceptions from the
     * view are caught and logged, so a failing indicator does not interrupt the load or save that
     * called it.
     */
    private void setLoading(boolean status){
        try{
            if(status){
                if(progressView == null){
                    progressView = new ProgressView(getActivity());
                }
                progressView.setColor(Color.parseColor("#547DF9"));
                progressView.run();
            }
            else{
                if(progressView != null){
                    progressView.dismiss();
                }
            }
        }
        catch (Exception ex){
            try{
                ErrorLogger.logException(ex);
            }
            catch (Exception exx){
                ErrorLogger.logException(exx);
            }
        }
    }

    /**
     * Builds the outline list off the UI thread and gives it to outlineAdapter when done. Bundled
     * assets come first: border_00, then border_0 through border_20, for 22 entries. When the
     * network is available and the meta_data preference holds all five border keys, remote URLs
     * are appended after them.
     */
    private void loadBorders(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Clearing first means a rebuild replaces the list instead of appending
                    // duplicates.
                    borderPaths.clear();
                    String first_path = "assets://border/border_00.png";
                    borderPaths.add(first_path);
                    // i runs from 0 to 20, adding 21 asset paths after the border_00 entry.
                    for(int i=0; i< 21; i++){
                        String res_border = "assets://border/border_"+ i +".png";
                        borderPaths.add(res_border);
                    }

                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        String meta_data = NetworkUtils.getPreference(getActivity(), "meta_data", "");
                        // An empty preference means no remote entries. The JSON is parsed only
                        // when some text is stored.
                        if(meta_data.length() != 0){
                            JSONObject jObj = new JSONObject(meta_data);
                            // All five keys must exist and be non-null. If any is missing, only
                            // the asset entries are shown.
                            if(!jObj.isNull("dataResources") &&
                                    !jObj.isNull("border_folder") &&
                                    !jObj.isNull("border_file_name") &&
                                    !jObj.isNull("border_file_min") &&
                                    !jObj.isNull("border_file_max")){

                                String dataResources = jObj.getString("dataResources");
                                String border_folder = jObj.getString("border_folder");
                                String border_file_name = jObj.getString("border_file_name");
                                int border_file_min = jObj.getInt("border_file_min");
                                int border_file_max = jObj.getInt("border_file_max");

                                // The upper bound is exclusive. For example, min 3 and max 6 add
                                // three URLs, each made of base URL, dataResources, border_folder
                                // and border_file_name followed by 3, 4 or 5 and ".png". A max
                                // that is not above min adds none.
                                for(int i = border_file_min; i<border_file_max; i++){
                                    String res_border = ApiUrls.getBaseUrl(getActivity()) + dataResources + border_folder + border_file_name + i + ".png";
                                    borderPaths.add(res_border);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex){
                    // Malformed JSON or a non-integer bound ends up here. Entries added before the
                    // failure stay in the list and are still handed to the adapter.
                    ErrorLogger.logException(ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread, so the adapter sees the list only after building has
                // finished.
                outlineAdapter.setItems(borderPaths);
                setLoading(false);
            }
        }.execute();
    }

    /**
     * Replaces colorNames with the colorArray string resource, in its declared order.
     * patternItemListener later passes each entry to Color.parseColor, so every entry must be a
     * string that method can parse.
     */
    private void loadColorNames(){
        colorNames.clear();
        String[] color_names = getResources().getStringArray(R.array.colorArray);
        Collections.addAll(colorNames, color_names);
    }

    /**
     * Fills colorNames on a background thread, then gives the list to colorAdapter on the UI
     * thread. The loading indicator shows in between.
     */
    private void loadColorList(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    loadColorNames();
                }
                catch (Exception ex){
                    ErrorLogger.logException(ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                colorAdapter.setItems(colorNames);
                setLoading(false);
            }
        }.execute();
    }

    /**
     * Builds the background pattern list in three parts: the same border_00 asset that heads the
     * outline list, then one entry per file in the "backgroud" asset folder, then remote URLs read
     * from the meta_data preference. The remote part uses the backgroud_ keys and the same
     * exclusive min-to-max range as loadBorders.
     */
    private void loadBackgroundList(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    backgroundPaths.clear();
                    String first_path = "assets://border/border_00.png";
                    backgroundPaths.add(first_path);
                    String bkg_path = "assets://backgroud/";
                    String[] bkg_names = getAssets().list("backgroud");
                    for(String bkg: bkg_names){
                        backgroundPaths.add(bkg_path + bkg);
                    }

                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        String meta_data = NetworkUtils.getPreference(getActivity(), "meta_data", "");
                        if(meta_data.length() != 0){
                            JSONObject jObj = new JSONObject(meta_data);
                            // The keys are looked up with this exact spelling. Metadata that
                            // spells them differently adds no remote backgrounds.
                            if(!jObj.isNull("dataResources") &&
                                    !jObj.isNull("backgroud_folder") &&
                                    !jObj.isNull("backgroud_file_name") &&
                                    !jObj.isNull("backgroud_file_min") &&
                                    !jObj.isNull("backgroud_file_max")){

                                String dataResources = jObj.getString("dataResources");
                                String backgroud_folder = jObj.getString("backgroud_folder");
                                String backgroud_file_name = jObj.getString("backgroud_file_name");
                                int backgroud_file_min = jObj.getInt("backgroud_file_min");
                                int backgroud_file_max = jObj.getInt("backgroud_file_max");

                                // For example, min 0 and max 2 append two URLs, ending in 0.png
                                // and 1.png.
                                for(int i = backgroud_file_min; i<backgroud_file_max; i++){
                                    String res_backgroud = ApiUrls.getBaseUrl(getActivity()) + dataResources + backgroud_folder + backgroud_file_name + i + ".png";
                                    backgroundPaths.add(res_backgroud);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex){
                    // An asset listing failure or a JSON failure ends up here. Whatever was added
                    // before it is still passed to patternAdapter.
                    ErrorLogger.logException(ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                patternAdapter.setItems(backgroundPaths);
                setLoading(false);
            }
        }.execute();
    }

    /**
     * Fills brushPaths with ten fixed thumbnails, b1 to b10. The tapped thumbnail's position, 0 to
     * 9, is what brushItemListener passes to brushEffects.getBrush, so reordering these entries
     * changes which index each thumbnail sends.
     */
    private void loadBrushList(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    brushPaths.clear();
                    brushPaths.add("assets://brushthumb/b1.jpg");
                    brushPaths.add("assets://brushthumb/b2.jpg");
                    brushPaths.add("assets://brushthumb/b3.jpg");
                    brushPaths.add("assets://brushthumb/b4.jpg");
                    brushPaths.add("assets://brushthumb/b5.jpg");
                    brushPaths.add("assets://brushthumb/b6.jpg");
                    brushPaths.add("assets://brushthumb/b7.jpg");
                    brushPaths.add("assets://brushthumb/b8.jpg");
                    brushPaths.add("assets://brushthumb/b9.jpg");
                    brushPaths.add("assets://brushthumb/b10.jpg");
                }
                catch (Exception ex){
                    try{
                        ErrorLogger.logException(ex);
                    }
                    catch (Exception exx){
                        ErrorLogger.logException(exx);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                brushAdapter.setItems(brushPaths);
                setLoading(false);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // Set before setContentView so the window is fullscreen from the moment the layout is
            // attached. A failure is logged and the screen still loads.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Exception ex){
            ErrorLogger.logException(getActivity(), "MainActivity Init", ex);
        }

        setContentView(R.layout.activity_main);

        // The support action bar, when present, is hidden so the layout's own buttons are the only
        // controls.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Analytics.trackScreen(getActivity(), "Dashboard");

        // The order matters. initLoader sets imageLoader, which initViews passes to four adapters
        // and uses for the first image load.
        initLoader();

        initViews();

        // loadEmojis reads the meta_data preference as it is stored at this moment. loadMetaData
        // is called only afterwards, so the remote emoji entries come from whatever was stored
        // before this call.
        loadEmojis();

        // Offline, neither metadata nor online content is requested here. The list loaders also
        // skip their remote parts while offline.
        if(NetworkUtils.isNetworkAvailable(getActivity())){
            loadMetaData();

            loadOnlineContent();
        }
    }

    /**
     * Takes the ImageLoader singleton. A failure is logged and leaves imageLoader null, and the
     * adapters and every image load depend on it.
     */
    private void initLoader(){
        try {
            imageLoader = ImageLoader.getInstance();
        }
        catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Binds each button, list and adapter to its listener, starts the colour, background and brush
     * panels GONE, and empties the sticker layer. It then loads either the cropp_path extra as the
     * front photo or, when no non-empty extra is given, a default background from a fixed colour
     * passed through NetworkUtils.colorToPath.
     */
    private void initViews(){
        //Common
        rateButton = findViewById(R.id.imagerate);
        rateButton.setOnClickListener(rateListener);
        saveButton = findViewById(R.id.imagesave);
        saveButton.setOnClickListener(saveClickListener);

        //Color
        colorListPanel = findViewById(R.id.viewColorList);
        // Panels start GONE. showView later fades them in and sets them VISIBLE.
        colorListPanel.setVisibility(View.GONE);
        backListPanel = findViewById(R.id.viewBackList);
        backListPanel.setVisibility(View.GONE);
        backgroundButton = findViewById(R.id.lay1);
        backgroundButton.setOnClickListener(panelClickListener);
        colorButton = findViewById(R.id.lay10);
        colorButton.setOnClickListener(panelClickListener);
        colorDoneButton = findViewById(R.id.lycolordone);
        colorDoneButton.setOnClickListener(panelClickListener);
        patternDoneButton = findViewById(R.id.lypatterndone);
        patternDoneButton.setOnClickListener(panelClickListener);
        patternList = findViewById(R.id.listpattern);
        patternAdapter = new PatternAdapter(getActivity(), imageLoader);
        // The pattern list and the colour list below are both served by patternItemListener.
        patternList.setAdapter(patternAdapter);
        patternList.setOnItemClickListener(patternItemListener);
        colorList = findViewById(R.id.listbackgroud);
        colorAdapter = new ColorAdapter(getActivity());
        colorList.setAdapter(colorAdapter);
        colorList.setOnItemClickListener(patternItemListener);

        //Brush
        brushButton = findViewById(R.id.lay2);
        brushButton.setOnClickListener(brushPanelListener);
        brushDeleteButton = findViewById(R.id.imgMagicBrushDelete);
        brushDeleteButton.setOnClickListener(brushPanelListener);
        brushUndoButton = findViewById(R.id.imgMagicBrushUndo);
        brushUndoButton.setOnClickListener(brushPanelListener);
        brushDoneButton = findViewById(R.id.imgMagicBrushDone);
        brushDoneButton.setOnClickListener(brushPanelListener);
        brushPanel = findViewById(R.id.brush_effects_hor);
        // The brush panel starts hidden. Drawing stays disabled until a brush item is chosen.
        brushPanel.setVisibility(View.GONE);
        brushList = findViewById(R.id.brush_effects_layout);
        brushAdapter = new BrushAdapter(getActivity(), imageLoader);
        brushList.setAdapter(brushAdapter);
        brushList.setOnItemClickListener(brushItemListener);

        //Sticker
        stickerButton = findViewById(R.id.lay3);
        stickerButton.setOnClickListener(stickerClickListener);

        textButton = findViewById(R.id.lay4);
        textButton.setOnClickListener(textClickListener);

        //Outline
        outlineButton = findViewById(R.id.lay5);
        outlineButton.setOnClickListener(outlineClickListener);
        outlineDoneButton = findViewById(R.id.lyoutlinedone);
        outlineDoneButton.setOnClickListener(outlineClickListener);
        // outlinePanel is not set here, so it keeps the visibility given in the layout file.
        outlinePanel = findViewById(R.id.textOutlineLayout);
        outlineList = findViewById(R.id.outlineGallery);
        outlineAdapter = new OutlineAdapter(getActivity(), imageLoader);
        outlineList.setAdapter(outlineAdapter);
        outlineList.setOnItemClickListener(outlineItemListener);



        stickerLayer = findViewById(R.id.img_sticker_edit);
        // The layer and stickerViews are emptied together so the list matches the layer's
        // children.
        stickerLayer.removeAllViews();
        stickerViews.clear();

        canvasLayout = findViewById(R.id.canvasSticker);
        backImageView = findViewById(R.id.backImageview);
        frontImageView = findViewById(R.id.frontImageview);
        photoButton = findViewById(R.id.lay6);
        photoButton.setOnClickListener(photoClickListener);
        photoIcon = findViewById(R.id.lay6Image);
        photoText = findViewById(R.id.lay6Text);

        paintButton = findViewById(R.id.lay7);
        paintButton.setOnClickListener(paintClickListener);

        // Brush source that brushItemListener indexes by list position.
        brushEffects = BrushEffects.getInstance(getActivity());
        brushOverlay = findViewById(R.id.brushoverlay);

        // loadDefault becomes false as soon as a non-empty cropp_path extra is found. In that case
        // no default back image is loaded, even if loading the cropped image throws.
        boolean loadDefault = true;
        Intent m_intent = getIntent();
        if(m_intent != null && m_intent.getExtras() != null && m_intent.getExtras().containsKey("cropp_path")){
            String filePath = m_intent.getStringExtra("cropp_path");
            if(filePath != null && filePath.length() != 0){
                loadDefault = false;
                try {
                    // The extra is passed to the image loader unchanged, so it must already be a
                    // URI the loader accepts. The crop result in onActivityResult, by contrast,
                    // has a file scheme prefix added first.
                    loadCroppedImage(filePath);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        if(loadDefault){
            String defaultColor = NetworkUtils.colorToPath(Color.parseColor("#FFFFFF"));
            loadBackImage(defaultColor);
        }
    }

    /**
     * Closes sticker edit mode and every panel, then opens the rating link only when the network
     * is available. The analytics event is recorded just before the link opens. Offline, a
     * connection message is shown instead.
     */
    View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == rateButton){
                try{
                    clearStickerEdit();
                    hideAllViews(null);
                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                        AppLinks.rateApp(getActivity());
                    }
                    else{
                        messageHelper.show(getActivity(), getString(R.string.connection_not_available));
                    }
                }
                catch (Exception ex){
                    ErrorLogger.logException(ex);
                }
            }
        }
    };

    /**
     * Sticker edit mode is turned off and the panels are closed before SaveFilesTask captures
     * canvasLayout.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == saveButton){
                try{
                    clearStickerEdit();
                    hideAllViews(null);

                    Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", "Save");

                    // A new task is created for each tap because an AsyncTask instance can be
                    // executed only once.
                    new SaveFilesTask().execute(canvasLayout);
                }
                catch (Exception ex){
                    ErrorLogger.logException(ex);
                }
            }
        }
    };

    /**
     * Captures canvasLayout as a bitmap and saves it under saveName, then opens the share screen
     * with the saved path (request code 666). When saving fails the path is null and the task stops
     * loading and shows the failed-to-save toast, as it does when starting the share screen throws.
     */
    private class SaveFilesTask extends AsyncTask<FrameLayout, Void, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected String doInBackground(FrameLayout... frameLayouts) {
            String saved_path = null;
            try {
                // frameLayouts[0] is the canvasLayout passed by saveClickListener. A null capture
                // skips saving and leaves saved_path null.
                Bitmap savedBitmap = NetworkUtils.getBitmapFromView(frameLayouts[0]);
                if (savedBitmap != null)
                    saved_path = NetworkUtils.saveBitmap(getActivity(), savedBitmap, saveName,
                            saveQuality,
                            saveFormat);
            }
            catch (Exception ex){
                ErrorLogger.logException(getActivity(), "SaveFilesTask", ex);
            }
            return saved_path;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Loading stops before either branch, so neither success nor failure leaves the
                // indicator showing.
                setLoading(false);
                if (s != null && s.length() != 0) {
                    Intent m_intent = new Intent(getActivity(), ShareActivity.class);
                    m_intent.putExtra("image_uri", s);
                    m_intent.putExtra("from_main", true);
                    // Both branches use request code 666. Online, the launch goes through
                    // startActivityWithAd.
                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        startActivityWithAd(getActivity(), m_intent, 666);
                    }
                    else{
                        startActivityForResult(m_intent, 666);
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex){
                Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * The quality, format and name are passed unchanged to NetworkUtils.saveBitmap.
     */
    private int saveQuality = 100;
    private String saveFormat = "jpg";
    /**
     * Fixed when the activity is created as "Name Art_" plus whole seconds since the epoch; for
     * example, a time of 12345 ms gives "Name Art_12". Every save from one activity instance
     * passes the same name.
     */
    private String saveName = "Name Art_" + System.currentTimeMillis()/1000;

    /**
     * Closes edit mode and every panel before opening the sticker picker dialog.
     */
    View.OnClickListener stickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == stickerButton){
                MainActivity.this.onUserAction();
                clearStickerEdit();
                hideAllViews(null);
                showStickerDialog(getActivity());
            }
        }
    };

    /**
     * Ten category lists filled by loadEmojis. The sticker dialog shows one list at a time, and
     * each item's isSelected flag survives category switches until collectSelectedEmojis reads and
     * clears it.
     */
    ArrayList<EmojiObject> emoji1List = new ArrayList<>();
    ArrayList<EmojiObject> emoji2List = new ArrayList<>();
    ArrayList<EmojiObject> christmasList = new ArrayList<>();
    ArrayList<EmojiObject> extraList = new ArrayList<>();
    ArrayList<EmojiObject> feathersList = new ArrayList<>();
    ArrayList<EmojiObject> coolList = new ArrayList<>();
    ArrayList<EmojiObject> coupleList = new ArrayList<>();
    ArrayList<EmojiObject> dotList = new ArrayList<>();
    ArrayList<EmojiObject> heartsList = new ArrayList<>();
    ArrayList<EmojiObject> strokeList = new ArrayList<>();
    /**
     * Rebuilt from scratch by every collectSelectedEmojis call.
     */
    ArrayList<EmojiObject> selectedEmojis = new ArrayList<>();

    /**
     * StickerViews currently in stickerLayer. Each is added by addSticker and removed by that
     * sticker's onDelete.
     */
    private ArrayList<View> stickerViews = new ArrayList<>();

    /**
     * Builds a full-screen, transparent, untitled dialog with a sticker grid, ten category buttons
     * and a Done button. The grid starts on emoji1List. A category button only swaps the list the
     * adapter shows, and Done closes the dialog and turns every selected item into a sticker.
     */
    public void showStickerDialog(Context m_context){
        // An earlier dialog is dismissed first so only one picker is open at a time.
        if(stickerDialog != null){
            stickerDialog.dismiss();
            stickerDialog = null;
        }

        stickerDialog = new Dialog(m_context);

        Window m_window = stickerDialog.getWindow();
        // requestWindowFeature must be called before setContentView, or the platform throws.
        stickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        stickerDialog.setContentView(R.layout.dialog_sticker);
        // All wiring and the show call are inside this check, so a dialog whose window is null is
        // never shown.
        if(m_window != null){
            try {
                m_window.setBackgroundDrawableResource(android.R.color.transparent);
                m_window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            // Outside taps do not close the picker, so selections end only through the Done
            // button.
            stickerDialog.setCanceledOnTouchOutside(false);

            GridView gvStickerlist = m_window.findViewById(R.id.gvStickerlist);
            // A new adapter is made for each dialog, starting on the first emoji category.
            stickerAdapter = new StickerAdapter(getActivity(), imageLoader);
            gvStickerlist.setAdapter(stickerAdapter);
            stickerAdapter.setItems(emoji1List);
            gvStickerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tap is forwarded to the adapter. collectSelectedEmojis later reads
                    // isSelected on the items of all ten lists, whichever list was showing at the
                    // time.
                    stickerAdapter.selectItem(position);
                }
            });

            RelativeLayout rlEmoji1 = m_window.findViewById(R.id.ryemoj1);
            RelativeLayout rlEmoji2 = m_window.findViewById(R.id.ryemoj2);
            RelativeLayout rlCool = m_window.findViewById(R.id.rycool_unpress);
            RelativeLayout rlHearts = m_window.findViewById(R.id.ryhearts_unpress);
            RelativeLayout rlCouple = m_window.findViewById(R.id.rycouple_unpress);
            RelativeLayout rlFeathers = m_window.findViewById(R.id.ryfeathers_unpress);
            RelativeLayout rlExtra = m_window.findViewById(R.id.ryextra_unpress);
            RelativeLayout rlDot = m_window.findViewById(R.id.rydot_unpress);
            RelativeLayout rlStroke = m_window.findViewById(R.id.rystroke_unpress);
            RelativeLayout rlChristmas = m_window.findViewById(R.id.rychristmas);

            LinearLayout lyDone = m_window.findViewById(R.id.rydone);

            // Category buttons replace only the displayed list. Flags already set on items of
            // other lists stay set.
            rlEmoji1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(emoji1List);
                }
            });

            rlEmoji2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(emoji2List);
                }
            });

            rlCool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(coolList);
                }
            });

            rlHearts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(heartsList);
                }
            });

            rlCouple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(coupleList);
                }
            });

            rlFeathers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(feathersList);
                }
            });

            rlExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(extraList);
                }
            });

            rlDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(dotList);
                }
            });

            rlStroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(strokeList);
                }
            });

            rlChristmas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerAdapter.setItems(christmasList);
                }
            });

            lyDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before collecting, so the stickers are added after the dialog has
                    // closed.
                    stickerDialog.dismiss();
                    collectSelectedEmojis();
                }
            });

            stickerDialog.show();
        }
    }

    /**
     * Gathers the selected items from all ten lists in a fixed order (emoji1, emoji2, christmas,
     * extra, feathers, cool, couple, dot, hearts, stroke) and clears each flag so the next dialog
     * starts with nothing selected. It then starts a sticker load for each selected item with a
     * non-empty path. Loads finish asynchronously, so stickers reach the layer in completion
     * order, and the last one to finish ends up active.
     */
    public void collectSelectedEmojis(){
        selectedEmojis.clear();
        for(int i=0; i<emoji1List.size(); i++){
            if(emoji1List.get(i).isSelected){
                selectedEmojis.add(emoji1List.get(i));
            }
            emoji1List.get(i).isSelected = false;
        }

        for(int i=0; i<emoji2List.size(); i++){
            if(emoji2List.get(i).isSelected){
                selectedEmojis.add(emoji2List.get(i));
            }
            emoji2List.get(i).isSelected = false;
        }

        for(int i=0; i<christmasList.size(); i++){
            if(christmasList.get(i).isSelected){
                selectedEmojis.add(christmasList.get(i));
            }
            christmasList.get(i).isSelected = false;
        }

        for(int i=0; i<extraList.size(); i++){
            if(extraList.get(i).isSelected){
                selectedEmojis.add(extraList.get(i));
            }
            extraList.get(i).isSelected = false;
        }

        for(int i=0; i<feathersList.size(); i++){
            if(feathersList.get(i).isSelected){
                selectedEmojis.add(feathersList.get(i));
            }
            feathersList.get(i).isSelected = false;
        }

        for(int i=0; i<coolList.size(); i++){
            if(coolList.get(i).isSelected){
                selectedEmojis.add(coolList.get(i));
            }
            coolList.get(i).isSelected = false;
        }

        for(int i=0; i<coupleList.size(); i++){
            if(coupleList.get(i).isSelected){
                selectedEmojis.add(coupleList.get(i));
            }
            coupleList.get(i).isSelected = false;
        }

        for(int i=0; i<dotList.size(); i++){
            if(dotList.get(i).isSelected){
                selectedEmojis.add(dotList.get(i));
            }
            dotList.get(i).isSelected = false;
        }

        for(int i=0; i<heartsList.size(); i++){
            if(heartsList.get(i).isSelected){
                selectedEmojis.add(heartsList.get(i));
            }
            heartsList.get(i).isSelected = false;
        }

        for(int i=0; i<strokeList.size(); i++){
            if(strokeList.get(i).isSelected){
                selectedEmojis.add(strokeList.get(i));
            }
            strokeList.get(i).isSelected = false;
        }

        // With nothing selected, no load is started and the layer is unchanged.
        if(selectedEmojis.size() > 0){
            for(int i=0; i<selectedEmojis.size(); i++){
                String path = selectedEmojis.get(i).emoji_path;
                if(path != null && path.length() != 0){
                    addStickerFromPath(path);
                }
            }
        }
    }

    /**
     * Loads the image at sticker_path through the shared loader and adds it as a sticker when
     * loading completes. Each outcome, whether failed, cancelled or completed, ends the loading
     * indicator.
     */
    public void addStickerFromPath(String sticker_path){
        ErrorLogger.log(logTag, "sticker_path:" + sticker_path);

        imageLoader.loadImage(sticker_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap photoImg) {
                setLoading(false);
                // A completed load with a null bitmap ends loading but adds nothing.
                if(photoImg != null){
                    ErrorLogger.log(logTag, " photoImg.getHeight():" + photoImg.getHeight());
                    ErrorLogger.log(logTag, "photoImg.getWidth():" + photoImg.getWidth());
                    addSticker(photoImg);
                }
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                setLoading(false);
            }
        });
    }

    /**
     * Wraps a non-null bitmap in a new StickerView that fills stickerLayer, records it in
     * stickerViews and gives it edit mode. A null bitmap adds nothing, and an exception while
     * building the view is logged.
     */
    public void addSticker(Bitmap stickerThumbImage) {
        if(stickerThumbImage != null){
            try{
                final StickerView sticker = new StickerView(this);

                sticker.setBitmap(stickerThumbImage);
                // onDelete removes the sticker from both the list and the layer, keeping the two
                // in step. onSelect moves edit mode from the previously active sticker to the
                // tapped one.
                sticker.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onDelete() {
                        stickerViews.remove(sticker);
                        stickerLayer.removeView(sticker);
                    }

                    @Override
                    public void onSelect(StickerView view) {
                        currentSticker.setInEdit(false);
                        currentSticker = view;
                        currentSticker.setInEdit(true);
                    }
                });

                // MATCH_PARENT in both directions makes each sticker view cover the whole layer,
                // centred in it.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerLayer.addView(sticker, layoutParams);
                stickerViews.add(sticker);
                // The new sticker takes edit mode from whichever sticker held it before.
                setActiveSticker(sticker);
            }
            catch (Exception ex){
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Keeps edit mode on one sticker at a time: the previous sticker, if any, is switched off
     * before s is switched on. An exception, for example from a null s, is logged.
     */
    private void setActiveSticker(StickerView s){
        try{
            if (currentSticker != null)
                currentSticker.setInEdit(false);
            currentSticker = s;
            currentSticker.setInEdit(true);
        }
        catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Switches the active sticker out of edit mode but keeps it as currentSticker, so a later
     * selection still switches it off properly.
     */
    public void clearStickerEdit(){
        if (currentSticker != null)
            currentSticker.setInEdit(false);
    }

    /**
     * Builds all ten sticker category lists off the UI thread. The two emoji categories get fixed
     * numbered assets plus optional remote entries from the meta_data preference, and the other
     * eight get one entry per file in their asset folder. The lists are not passed to an adapter
     * here; showStickerDialog reads them when it opens.
     */
    private void loadEmojis(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // All eight asset folders are listed before any list is cleared. If a listing
                    // throws IOException, the task stops and every list keeps its previous
                    // contents.
                    String[] christmasNames = getAssets().list("emojichristmas");
                    String[] extraNames = getAssets().list("emojiextra_unpress");
                    String[] feathersNames = getAssets().list("emojifeathers_unpress");
                    String[] coolNames = getAssets().list("emojicool_unpress");
                    String[] coupleNames = getAssets().list("emojicouple_unpress");
                    String[] dotNames = getAssets().list("emojidot_unpress");
                    String[] heartsNames = getAssets().list("emojihearts_unpress");
                    String[] strokeNames = getAssets().list("emojistroke_unpress");

                    emoji1List.clear();
                    // i runs from 1 to 68, giving 68 bundled entries, 1.png through 68.png.
                    for(int i=1; i<69; i++){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emoji1/" + i + ".png";
                        emoji1List.add(emojiObject);
                    }

                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        String meta_data = NetworkUtils.getPreference(getActivity(), "meta_data", "");
                        if(meta_data.length() != 0){
                            // Each remote block has its own JSONException catch, so bad metadata
                            // for one emoji category does not stop the other categories from being
                            // built.
                            try {
                                JSONObject jObj = new JSONObject(meta_data);
                                if (!jObj.isNull("dataResources") &&
                                        !jObj.isNull("emoji1_folder") &&
                                        !jObj.isNull("emoji1_file_name") &&
                                        !jObj.isNull("emoji1_file_min") &&
                                        !jObj.isNull("emoji1_file_max")) {

                                    String dataResources = jObj.getString("dataResources");
                                    String emoji1_folder = jObj.getString("emoji1_folder");
                                    String emoji1_file_name = jObj.getString("emoji1_file_name");
                                    int emoji1_file_min = jObj.getInt("emoji1_file_min");
                                    int emoji1_file_max = jObj.getInt("emoji1_file_max");

                                    // The upper bound is exclusive. For example, min 1 and max 3
                                    // add entries ending in 1.png and 2.png.
                                    for (int i = emoji1_file_min; i < emoji1_file_max; i++) {
                                        EmojiObject emojiObj = new EmojiObject();
                                        emojiObj.emoji_path = ApiUrls.getBaseUrl(getActivity()) + dataResources + emoji1_folder + emoji1_file_name + i + ".png";
                                        emoji1List.add(emojiObj);
                                    }
                                }
                            }catch (JSONException ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    emoji2List.clear();
                    // i runs from 1 to 60, giving 60 bundled entries.
                    for(int i=1; i<61; i++){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emoji2/" + i + ".png";
                        emoji2List.add(emojiObject);
                    }

                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        String meta_data = NetworkUtils.getPreference(getActivity(), "meta_data", "");
                        if(meta_data.length() != 0){
                            try {
                                JSONObject jObj = new JSONObject(meta_data);
                                if (!jObj.isNull("dataResources") &&
                                        !jObj.isNull("emoji2_folder") &&
                                        !jObj.isNull("emoji2_file_name") &&
                                        !jObj.isNull("emoji2_file_min") &&
                                        !jObj.isNull("emoji2_file_max")) {

                                    String dataResources = jObj.getString("dataResources");
                                    String emoji2_folder = jObj.getString("emoji2_folder");
                                    String emoji2_file_name = jObj.getString("emoji2_file_name");
                                    int emoji2_file_min = jObj.getInt("emoji2_file_min");
                                    int emoji2_file_max = jObj.getInt("emoji2_file_max");

                                    for (int i = emoji2_file_min; i < emoji2_file_max; i++) {
                                        EmojiObject emojiObj = new EmojiObject();
                                        emojiObj.emoji_path = ApiUrls.getBaseUrl(getActivity()) + dataResources + emoji2_folder + emoji2_file_name + i + ".png";
                                        emoji2List.add(emojiObj);
                                    }
                                }
                            }catch (JSONException ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The remaining eight categories come only from assets, one entry per listed
                    // file, in the order the listing returned.
                    christmasList.clear();
                    for(String name: christmasNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojichristmas/"+name;
                        christmasList.add(emojiObject);
                    }

                    extraList.clear();
                    for(String name: extraNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojiextra_unpress/"+name;
                        extraList.add(emojiObject);
                    }

                    feathersList.clear();
                    for(String name: feathersNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojifeathers_unpress/"+name;
                        feathersList.add(emojiObject);
                    }

                    coolList.clear();
                    for(String name: coolNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojicool_unpress/"+name;
                        coolList.add(emojiObject);
                    }

                    coupleList.clear();
                    for(String name: coupleNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojicouple_unpress/"+name;
                        coupleList.add(emojiObject);
                    }

                    dotList.clear();
                    for(String name: dotNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojidot_unpress/"+name;
                        dotList.add(emojiObject);
                    }

                    heartsList.clear();
                    for(String name: heartsNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojihearts_unpress/"+name;
                        heartsList.add(emojiObject);
                    }

                    strokeList.clear();
                    for(String name: strokeNames){
                        EmojiObject emojiObject = new EmojiObject();
                        emojiObject.emoji_path = "assets://emojistroke_unpress/"+name;
                        strokeList.add(emojiObject);
                    }
                }
                catch (IOException ex){
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only the indicator ends here, because the lists are read directly by the dialog.
                setLoading(false);
            }
        }.execute();
    }

    /**
     * The colour and background buttons each close the other panels, start their list task the
     * first time, and toggle their own panel. The two done buttons only close their panel when it
     * is visible.
     */
    View.OnClickListener panelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == colorButton){
                MainActivity.this.onUserAction();
               clearStickerEdit();
               // Passing this panel as the target leaves it untouched, so the toggle below decides
               // its state.
               hideAllViews(colorListPanel);
                try {
                    if (!colorsLoaded) {
                        loadColorList();
                        colorsLoaded = true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

               // Visibility changes only when hideView's or showView's 100 ms animation ends, so a
               // second tap within that time sees the earlier state.
               if(colorListPanel.getVisibility() == View.VISIBLE){
                   hideView(colorListPanel);
               }
                else{
                   showView(colorListPanel);
               }
            }
            else if(v == backgroundButton){
                MainActivity.this.onUserAction();
                clearStickerEdit();
                hideAllViews(backListPanel);
                try {
                    if (!backgroundsLoaded) {
                        loadBackgroundList();
                        backgroundsLoaded = true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
               if(backListPanel.getVisibility() == View.VISIBLE){
                   hideView(backListPanel);
               }
                else{
                   showView(backListPanel);
               }
            }
            else if(v == patternDoneButton){
                if(backListPanel.getVisibility() == View.VISIBLE){
                    hideView(backListPanel);
                }
            }
            else if(v == colorDoneButton){
                if(colorListPanel.getVisibility() == View.VISIBLE){
                    hideView(colorListPanel);
                }
            }
        }
    };

    /**
     * Opens PaintActivity under request code 777. A result carrying paint_path is decoded and
     * added as a sticker in onActivityResult.
     */
    View.OnClickListener paintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == paintButton){
                clearStickerEdit();
                hideAllViews(null);
                Intent intent = new Intent(getActivity(), PaintActivity.class);
                // Online, the launch goes through startActivityWithAd; offline, it is started
                // directly. Both use the same code, so the result is handled the same way.
                if(NetworkUtils.isNetworkAvailable(getActivity())){
                    startActivityWithAd(getActivity(), intent, 777);
                }
                else{
                    startActivityForResult(intent, 777);
                }
            }
        }
    };

    /**
     * Handles the brush button and the panel's delete, undo and done buttons. Only the brush
     * button toggles the panel and starts the thumbnail task. Delete and undo act on brushOverlay,
     * and done stops drawing and closes the panel.
     */
    View.OnClickListener brushPanelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == brushButton){
                MainActivity.this.onUserAction();
                clearStickerEdit();
                // hideAllViews sets drawingDisabled to true, so opening the panel does not allow
                // drawing by itself; a brush item must be chosen.
                hideAllViews(brushPanel);
                try {
                    if (!brushesLoaded) {
                        loadBrushList();
                        brushesLoaded = true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

               if(brushPanel.getVisibility() == View.VISIBLE){
                   hideView(brushPanel);
               }
               else{
                   showView(brushPanel);
               }
            }
            else if(v == brushDeleteButton){
                brushOverlay.clear();
            }
            else if(v == brushUndoButton){
                brushOverlay.undo();
            }
            else if(v == brushDoneButton){
                // drawingDisabled is static, so it affects OverlayBrushView as a class, not just
                // brushOverlay.
                OverlayBrushView.drawingDisabled = true;
                if(brushPanel.getVisibility() == View.VISIBLE){
                    hideView(brushPanel);
                }
            }
        }
    };

    /**
     * Opens TextActivity under request code 444. A result carrying text_path is decoded and added
     * as a sticker in onActivityResult.
     */
    View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == textButton){
                clearStickerEdit();
                hideAllViews(null);
                Intent intent = new Intent(getActivity(), TextActivity.class);
                if(NetworkUtils.isNetworkAvailable(getActivity())){
                    startActivityWithAd(getActivity(), intent, 444);
                }
                else{
                    startActivityForResult(intent, 444);
                }
            }
        }
    };

    /**
     * Unlike the colour, background and brush buttons, the outline button always shows its panel
     * rather than toggling it. The border list is built on the first tap only.
     */
    View.OnClickListener outlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == outlineButton){
                clearStickerEdit();
                try {
                    if (!bordersLoaded) {
                        loadBorders();
                        bordersLoaded = true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                hideAllViews(outlinePanel);
                showView(outlinePanel);
            }
            else if(v == outlineDoneButton){
                // The done button closes the panel only if it is currently visible.
                if(outlinePanel.getVisibility() == View.VISIBLE){
                    hideView(outlinePanel);
                }
            }
        }
    };

    /**
     * True while the front image view holds a photo. setFrontImage sets it and the delete dialog
     * clears it, and it decides whether the photo button removes or picks a photo.
     */
    boolean hasPhoto = false;

    /**
     * The photo button has two roles. With a photo present it asks whether to remove it; otherwise
     * it starts the pick, crop and load chain through pickPhoto. Both roles close edit mode and
     * panels first and log an analytics event.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == photoButton){
                if(hasPhoto){
                    try{
                        clearStickerEdit();
                        hideAllViews(null);
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.remove_photo));
                        showDeleteDialog(getActivity());
                    }
                    catch (Exception ex){
                        ErrorLogger.logException(ex);
                    }
                }
                else{
                    try{
                        clearStickerEdit();
                        hideAllViews(null);
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.photo));
                        pickPhoto();
                    }
                    catch (Exception ex){
                        ErrorLogger.logException(ex);
                    }
                }
            }
        }
    };

    /**
     * Set from the picker result for code 292 and read by launchCropper. It is reset to null at
     * the start of each RESULT_OK picker result.
     */
    File selectedFile;

    /**
     * Opens the picker at once when the permissions are held. Otherwise it requests them, and
     * onRequestPermissionsResult opens the picker if they are granted.
     */
    private void pickPhoto(){
        if(hasPermissions()){
            launchImagePicker();
        }
        else{
            askPermissions(RequestCodes.PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permissions are still missing after the request, nothing further happens and the
        // user must tap again.
        if(requestCode == RequestCodes.PERMISSION_REQUEST){
            if(hasPermissions()){
                launchImagePicker();
            }
        }
    }

    /**
     * Closes the first visible panel in the order brush, background, colour, outline, one panel
     * per press. Only when none is visible does it set RESULT_CANCELED and go back. Closing the
     * brush panel also stops drawing.
     */
    @Override
    public void onBackPressed() {
        if(brushPanel.getVisibility() == View.VISIBLE){
            hideView(brushPanel);
            OverlayBrushView.drawingDisabled = true;
        }
        else if(backListPanel.getVisibility() == View.VISIBLE){
            hideView(backListPanel);
        }
        else if(colorListPanel.getVisibility() == View.VISIBLE){
            hideView(colorListPanel);
        }
        else if(outlinePanel.getVisibility() == View.VISIBLE){
            hideView(outlinePanel);
        }
        else{
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }


    /**
     * Turns drawing off and fades out every visible panel except target. The target is left as it
     * is so the caller can toggle it; passing null closes all four.
     */
    public void hideAllViews(View target){
        if(target != null){
            OverlayBrushView.drawingDisabled = true;
            if(target != colorListPanel && colorListPanel.getVisibility() == View.VISIBLE){
                hideView(colorListPanel);
            }
            if(target != backListPanel && backListPanel.getVisibility() == View.VISIBLE){
                hideView(backListPanel);
            }
            if(target != brushPanel && brushPanel.getVisibility() == View.VISIBLE){
                hideView(brushPanel);
            }
            if(target != outlinePanel && outlinePanel.getVisibility() == View.VISIBLE){
                hideView(outlinePanel);
            }
        }
        else{
            OverlayBrushView.drawingDisabled = true;
            if(colorListPanel.getVisibility() == View.VISIBLE){
                hideView(colorListPanel);
            }
            if(backListPanel.getVisibility() == View.VISIBLE){
                hideView(backListPanel);
            }
            if(brushPanel.getVisibility() == View.VISIBLE){
                hideView(brushPanel);
            }
            if(outlinePanel.getVisibility() == View.VISIBLE){
                hideView(outlinePanel);
            }
        }
    }

    /**
     * Callback given to the MultiTouchListener that setFrontImage attaches to the front image
     * view.
     */
    TouchCallback touchListener = new TouchCallback() {

        @Override
        public void onTouchEvent(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
            }
        }

    };

    /**
     * Loads the tapped outline's path as canvasLayout's foreground, which a FrameLayout draws
     * above its children.
     */
    com.android.hlistview.widget.AdapterView.OnItemClickListener outlineItemListener = new com.android.hlistview.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(com.android.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
            if(parent == outlineList){
                loadForegroundImage(outlineAdapter.getPath(position));
            }
        }
    };

    /**
     * A pattern tap loads the pattern's path as the back image. A colour tap parses the adapter's
     * colour string and loads the path NetworkUtils.colorToPath makes from it.
     */
    com.android.hlistview.widget.AdapterView.OnItemClickListener patternItemListener = new com.android.hlistview.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(com.android.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
            if(parent == patternList){
                loadBackImage(patternAdapter.getPath(position));
            }
            else if(parent == colorList){
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so every colorArray entry must be one it accepts.
                loadBackImage(NetworkUtils.colorToPath(Color.parseColor(colorAdapter.getColor(position))));
            }
        }
    };

    com.android.hlistview.widget.AdapterView.OnItemClickListener brushItemListener = new com.android.hlistview.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(com.android.hlistview.widget.AdapterView<?> parent, View view, final int position, long id) {
            if(parent == brushList){
                // A Handler created on the UI thread posts to that thread. After 500 ms the
                // overlay receives the brush at the tapped index and drawing is re-enabled.
                // position is final so the Runnable can capture it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        brushOverlay.setBrush(brushEffects.getBrush(position));
                        OverlayBrushView.drawingDisabled = false;
                    }
                }, 500);
            }
        }
    };

    /**
     * Removes file_path from the loader's memory and disk caches before loading, so the image is
     * read again rather than served from cache. This matters when a file is rewritten under the
     * same path. A non-null result becomes canvasLayout's foreground.
     */
    private void loadForegroundImage(String file_path){
        ErrorLogger.log(logTag, "file_path:"+file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());

        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                ErrorLogger.log(logTag, "onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                ErrorLogger.log(logTag, "onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                ErrorLogger.log(logTag, "Image Loaded");
                setLoading(false);
                setForegroundImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                ErrorLogger.log(logTag, "onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    /**
     * Wraps the bitmap in a BitmapDrawable with this activity's resources and sets it as
     * canvasLayout's foreground. A null bitmap leaves the current foreground in place.
     */
    private void setForegroundImage(Bitmap foreground){
        if(foreground != null){
            try{
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), foreground);
                if(bitmapDrawable != null){
                    canvasLayout.setForeground(bitmapDrawable);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows a confirmation that back or outside taps cannot cancel. Delete clears the front image
     * view, sets hasPhoto to false, restores the add-photo icon and label, and hides the view.
     * Cancel only dismisses. Any earlier dialog is closed first.
     */
    public void showDeleteDialog(Activity activity){
        try {
            dismissDeleteDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(NetworkUtils.getDialogContext(getActivity()));
            builder.setMessage("Are you sure you want to delete Background Photo?");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        if(dialog != null){
                            dialog.dismiss();
                        }

                        Toast.makeText(getActivity(), "Deleted Successfully", Toast.LENGTH_SHORT).show();
                        // Both calls clear the image view so no previous photo remains drawn.
                        frontImageView.setImageResource(0);
                        frontImageView.setImageBitmap(null);
                        hasPhoto = false;
                        photoIcon.setImageResource(R.drawable.ic_add_to_photos_24dp);
                        photoText.setText(R.string.photo);
                        if(frontImageView.getVisibility() == View.VISIBLE){
                            frontImageView.setVisibility(View.GONE);
                        }
                    }catch (Exception ex){
                        ErrorLogger.logException(ex);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(dialog != null){
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ex){
                            ErrorLogger.logException(ex);
                        }
                    }
                }
            });
            deleteDialog = builder.create();
            deleteDialog.show();
        }
        catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Dismisses a showing dialog, cancels it and drops the reference, so showDeleteDialog always
     * starts from no dialog. Errors are logged.
     */
    private void dismissDeleteDialog(){
        try{
            if (deleteDialog != null) {
                if(deleteDialog.isShowing()){
                    deleteDialog.dismiss();
                }
                deleteDialog.cancel();
                deleteDialog = null;
            }
        }catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Fades the view to alpha 0 over 100 ms and sets it GONE only when the fade ends. Below Jelly
     * Bean it is hidden at once and its alpha is left unchanged.
     */
    public void hideView(final View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate().alpha(0).setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.GONE);
                        }
                    });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the view to alpha 1 over 100 ms and sets it VISIBLE when the fade ends, which also
     * restores the zero alpha left by hideView. Below Jelly Bean it is shown at once.
     */
    public void showView(final View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate().alpha(1).setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles each returning activity by request code: 444 and 777 add the decoded text or paint
     * file as a sticker, 666 finishes on OK, 292 goes on to the cropper, 393 loads the cropped
     * file as the front photo, 108 calls onUserAction and 222 schedules a metadata reload. Unknown
     * codes fall through with only the indicator stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every request code. It ends the indicator that launchImagePicker turned on
        // before leaving, and any other load still showing it.
        setLoading(false);

        if (requestCode == 444) {
            // Only an OK result with a text_path extra is used. A file that decodes to null is
            // skipped.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().containsKey("text_path")) {
                String filePath = data.getStringExtra("text_path");
                if (filePath != null && filePath.length() != 0){
                    try {
                        Bitmap textBitmap = BitmapFactory.decodeFile(filePath);
                        if (textBitmap != null) {
                            ErrorLogger.log(logTag, "decodeFile getHeight is "+textBitmap.getHeight());
                            ErrorLogger.log(logTag, "decodeFile getHeight is "+textBitmap.getWidth());
                            addSticker(textBitmap);
                        }
                    }
                    catch (Exception ex){
                        ErrorLogger.logException(ex);
                    }
                }
            }
        }
        else if(requestCode == 666){
            // RESULT_OK from the share screen closes this activity as well.
            if(resultCode == Activity.RESULT_OK){
                finish();
            }
        }
        else if(requestCode == 292){
            // PathResolver turns the returned content Uri into a file path. An empty or null path
            // leaves selectedFile null.
            if (resultCode == Activity.RESULT_OK) {
                selectedFile = null;
                if(data != null && data.getData() != null){
                    Uri tmp_fileUri = data.getData();
                    ErrorLogger.log(logTag, "tmp_fileUri : "+tmp_fileUri.getPath());
                    String selectedImagePath = PathResolver.getPath(getActivity(), tmp_fileUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        ErrorLogger.log(logTag, "selectedImagePath : "+selectedImagePath);
                        selectedFile = new File(selectedImagePath);
                        ErrorLogger.log(logTag, "fileUri : "+selectedFile.getAbsolutePath());
                    }
                }
               // This runs whether or not a path was resolved. If no file was resolved this time,
               // selectedFile is null and launchCropper shows the not-found message.
               launchCropper();
            }
        }
        else if(requestCode == 393){
            // Only an OK result with a non-empty cropp_path naming an existing file is loaded.
            // Other results are ignored.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().containsKey("cropp_path")) {
                String filePath = data.getStringExtra("cropp_path");
                if (filePath != null && filePath.length() != 0) {
                    try {
                        File m_file = new File(filePath);
                        if(m_file.exists()){
                            // The file scheme prefix lets the image loader treat the absolute path
                            // as a file URI.
                            String file_path = "file:///"+m_file.getAbsolutePath();
                            loadCroppedImage(file_path);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        else if(requestCode == 777){
            // Same handling as the text result, but keyed by paint_path.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().containsKey("paint_path")) {
                String filePath = data.getStringExtra("paint_path");
                if (filePath != null && filePath.length() != 0){
                    try {
                        Bitmap textBitmap = BitmapFactory.decodeFile(filePath);
                        if (textBitmap != null) {
                            ErrorLogger.log(logTag, "decodeFile getHeight is "+textBitmap.getHeight());
                            ErrorLogger.log(logTag, "decodeFile getHeight is "+textBitmap.getWidth());
                            addSticker(textBitmap);
                        }
                    }
                    catch (Exception ex){
                        ErrorLogger.logException(ex);
                    }
                }
            }
        }
        else if(requestCode == 108){
           MainActivity.this.onUserAction();
        }
        else if(requestCode == 222){
            // Any pending metaLoader run is removed first, so repeated results queue only one run,
            // 1000 ms later.
            handler.removeCallbacks(metaLoader);
            handler.postDelayed(metaLoader, 1000);
        }
    }

    /**
     * Removes its own pending runs and reloads metadata only when the network is available.
     */
    Runnable metaLoader = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(metaLoader);
            if(NetworkUtils.isNetworkAvailable(getActivity())){
                loadMetaData();
            }
        }
    };

    @Override
    public void onDestroy() {
        // The pending metaLoader run is removed so it cannot run after the activity is destroyed.
        handler.removeCallbacks(metaLoader);
        super.onDestroy();
    }

    /**
     * Opens the system image picker under request code 292, showing the loading indicator until
     * onActivityResult ends it. With network the launch goes through startActivityWithAd.
     * Exceptions are logged.
     */
    public void launchImagePicker(){
        try {
            setLoading(true);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the picker out of the recent-tasks list.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            if(NetworkUtils.isNetworkAvailable(getActivity())){
                startActivityWithAd(getActivity(), intent, 292);
            }
            else{
                startActivityForResult(intent, 292);
            }
        }
        catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens CropActivity under request code 393, passing selectedFile's absolute path as
     * image_uri. A null or missing file shows the not-found message instead. With network the
     * launch goes through startActivityWithAd.
     */
    public void launchCropper(){
        if(selectedFile != null && selectedFile.exists()){
            String file_path = selectedFile.getAbsolutePath();
            ErrorLogger.log(logTag, "file_path::" + file_path);
            try{
                Intent intent = new Intent(getActivity(), CropActivity.class);
                intent.putExtra("image_uri", file_path);
                if(NetworkUtils.isNetworkAvailable(getActivity())){
                    startActivityWithAd(getActivity(), intent, 393);
                }
                else{
                    startActivityForResult(intent, 393);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else{
            messageHelper.show(getActivity(), getString(R.string.Picture_not_exist_in_memory_card));
        }
    }

    /**
     * Clears file_path from both loader caches so a re-cropped file with the same name is read
     * anew. A completed load is shown as the front photo, and every outcome ends the loading
     * indicator.
     */
    private void loadCroppedImage(String file_path){
        ErrorLogger.log(logTag, "file_path:"+file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());

        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                ErrorLogger.log(logTag, "onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                ErrorLogger.log(logTag, "onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                ErrorLogger.log(logTag, "Image Loaded");
                setLoading(false);
                setFrontImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                ErrorLogger.log(logTag, "onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    /**
     * Shows a non-null bitmap in the front image view, attaches a new MultiTouchListener, sets
     * hasPhoto, switches the photo button to its remove icon and label, and makes the view visible
     * if it was GONE. A null bitmap changes nothing.
     */
    private void setFrontImage(Bitmap front){
        if(front != null){
            frontBitmap = front;
            frontImageView.setImageBitmap(frontBitmap);
            frontImageView.setOnTouchListener(new MultiTouchListener(touchListener));
            hasPhoto = true;
            photoIcon.setImageResource(R.drawable.ic_cancel_24dp);
            photoText.setText(R.string.remove_photo);
            if(frontImageView.getVisibility() == View.GONE){
                frontImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears file_path from both loader caches, then loads it. A completed load is set as the back
     * image, and every outcome ends the loading indicator.
     */
    private void loadBackImage(String file_path){
        ErrorLogger.log(logTag, "file_path:"+file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());

        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                ErrorLogger.log(logTag, "onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                ErrorLogger.log(logTag, "onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                ErrorLogger.log(logTag, "Image Loaded");
                setLoading(false);
                setBackImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                ErrorLogger.log(logTag, "onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    /**
     * Keeps the bitmap in backBitmap and shows it in the back image view. A null bitmap leaves the
     * current background, and an exception is only printed.
     */
    private void setBackImage(Bitmap backImage){
        if(backImage != null){
            try{
                backBitmap = backImage;
                backImageView.setImageBitmap(backBitmap);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
