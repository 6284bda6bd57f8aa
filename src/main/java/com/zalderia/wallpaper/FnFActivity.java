/*
 * Shows a two-column grid of quote images fetched one page at a time from a server, using either
 * the full list or search results for the trimmed search text. resetAndLoad clears the state and
 * requests page 1. Typing posts it after a one-second pause, and Done or Go posts it immediately.
 * Scrolling to the last item requests the next page once the previous request has finished and
 * more pages remain. QuotesCallback parses each page with Gson, appends it, and either advances
 * page or sets allLoaded. Tapping an image opens MainActivity with its URL, and one main-thread
 * Handler drives the reload and banner retry runnables.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.objects.ResponceFNFData;
import com.android.objects.TempFnFData;
import com.android.progressview.ProgressView;
import com.android.views.RecyclerViewHelper;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.adapter.QuotesAdapter;
import com.zalderia.wallpaper.api.ApiUrls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.gson.reflect.TypeToken;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FnFActivity extends BaseActivity {
    private TextView errorMessageView;
    private RecyclerView quotesList;
    private EditText searchEditText;
    private RecyclerViewHelper scrollInfo;
    private String logTag = "FnFActivity";
    private AsyncHttpClient apiRequest;
    ImageLoader imageLoader;
    ProgressView progressDialog;


    /**
     * Clears its own pending posts, then loads the banner only if a network is available.
     * onActivityResult posts it one second after request code 222 returns.
     */
    Runnable connectionRetry = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(connectionRetry);
            if (NetworkUtils.isNetworkAvailable(getActivity()))
                loadBanner();
        }
    };

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both branches act the same way: every change, including clearing the field, restarts
            // a one-second timer. Typing "abc" quickly therefore causes one reload, one second
            // after the "c".
            if (s.length() >= 1) {
                handler.removeCallbacks(resetAndLoad);
                handler.postDelayed(resetAndLoad, 1000);
            } else if (s.length() == 0) {
                handler.removeCallbacks(resetAndLoad);
                handler.postDelayed(resetAndLoad, 1000);
            }
        }
    };
    private QuotesAdapter quotesAdapter;
    // Set once a request has finished; the next page is only requested after that.
    private boolean requestFinished = false;
    // Set when the last page has arrived.
    private boolean allLoaded = false;
    /**
     * Created during construction on the main thread, so the posted runnables run on the UI thread
     * and can touch views.
     */
    private Handler handler = new Handler();
    private Runnable resetAndLoad = new Runnable() {
        @Override
        public void run() {
            // Resets paging to its starting state: page 1, no request finished, more pages
            // expected.
            page = 1;
            requestFinished = false;
            allLoaded = false;

            quotes.clear();
            displayItems.clear();
            // Empties the grid right away so old results do not remain while the new first page
            // loads.
            quotesAdapter.setItems(displayItems);

            // loadPage cancels any request still running, so a late reply from the old search or
            // page cannot append to the cleared lists.
            loadPage();
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            scrollInfo = RecyclerViewHelper.create(recyclerView);
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = scrollInfo.getItemCount();
            int pastVisibleItems = scrollInfo.findFirstVisibleItemPosition();
            // The check needs at least one item, so an empty grid never triggers paging.
            if (totalItemCount > 0 && requestFinished && !allLoaded) {
                // The next page is requested when the last item is visible. With 20 items, 6 on
                // screen and the first visible at 14, 20 - 6 - 14 = 0. requestFinished is cleared
                // first so further scroll events do not send the request again.
                if ((totalItemCount - visibleItemCount) - pastVisibleItems == 0) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        requestFinished = false;
                        loadPage();
                    } else {
                        // When offline, the toast appears and requestFinished stays true, so the
                        // next scroll event at the end tries again.
                        toast.show(getActivity(), getString(R.string.connection_not_available));
                    }
                }
            }
        }
    };

    /**
     * The next page to request. It starts at 1 and advances only after a full page arrives.
     */
    public int page = 1;
    /**
     * Items are added to both lists together in QuotesCallback, so index i in displayItems matches
     * index i in quotes. Adapter positions index displayItems.
     */
    private ArrayList<ResponceFNFData.QuotesData> quotes = new ArrayList<>();
    private ArrayList<TempFnFData> displayItems = new ArrayList<TempFnFData>();


    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), "MainActivity Init", e);
        }

        setContentView(R.layout.activity_fnf);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        initImageLoader();

        errorMessageView = findViewById(R.id.txterrormsg);
        errorMessageView.setVisibility(View.GONE);

        searchEditText = findViewById(R.id.edtlist);
        searchEditText.addTextChangedListener(searchWatcher);
        // Done or Go drops any pending delayed reload and runs one at once. The listener returns
        // true for every action, so the keyboard's default handling never runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    handler.removeCallbacks(resetAndLoad);
                    handler.post(resetAndLoad);
                }
                return true;
            }
        });

        quotesList = findViewById(R.id.lstlist);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        quotesList.setLayoutManager(layoutManager);
        quotesList.addOnScrollListener(scrollListener);

        // Takes the imageLoader, so initImageLoader has to run before this line.
        quotesAdapter = new QuotesAdapter(getActivity(), imageLoader);
        quotesList.setAdapter(quotesAdapter);
        quotesAdapter.setOnItemClickListener(new QuotesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                ErrorLogger.log(logTag, "background_path:" + displayItems.get(position).quote_image);
                try {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // The URL goes into the "cropp_path" extra for MainActivity. The ad path is
                    // used only when a network is available, and request code 9824 is used either
                    // way.
                    intent.putExtra("cropp_path", displayItems.get(position).quote_image);
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        startActivityWithAd(getActivity(), intent, 9824);
                    } else {
                        startActivityForResult(intent, 9824);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The first load is posted rather than called, so it runs after onCreate returns and the
        // adapter and listeners are in place.
        handler.removeCallbacks(resetAndLoad);
        handler.post(resetAndLoad);

        if (NetworkUtils.isNetworkAvailable(getActivity()))
        {
            loadBanner();

            preloadInterstitial();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any toast still showing is cancelled whenever a started activity returns, whatever
            // the request code.
            toast.cancel();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (requestCode == 108) {
            // Request code 108 shows the interstitial when its activity returns.
            showInterstitial();
        } else if (requestCode == 222) {

            handler.removeCallbacks(connectionRetry);
            handler.postDelayed(connectionRetry, 1000);
        }
    }

    @Override
    public void onDestroy() {
        // Keeps a pending banner retry, a pending reload and a request in flight from running
        // after the activity is destroyed.
        handler.removeCallbacks(connectionRetry);
        handler.removeCallbacks(resetAndLoad);
        if (apiRequest != null) {
            apiRequest.cancelRequests(getActivity(), true);
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }


    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showProgress(boolean show) {

        if (show) {
            try {
                if (progressDialog == null)
                    progressDialog = new ProgressView(getActivity());

                progressDialog.setColor(Color.parseColor("#547DF9"));
                progressDialog.run();
            } catch (Exception e) {
                try {
                    ErrorLogger.logException(e);
                } catch (Exception e1) {
                    ErrorLogger.logException(e1);
                }
            }
        } else {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                try {
                    ErrorLogger.logException(e);
                } catch (Exception e1) {
                    ErrorLogger.logException(e1);
                }
            }
        }
    }

    public void loadPage() {
        try {

            // Cancels requests tied to this activity, interrupting them, before a new client is
            // made for this page.
            if (apiRequest != null) {
                apiRequest.cancelRequests(getActivity(), true);
            }
            apiRequest = new AsyncHttpClient();
            NetworkUtils.prepareRequest(getActivity(), apiRequest);
            // Text that trims to nothing, such as only spaces, counts as no search and requests
            // the full quote list. Both requests send the current page.
            if (searchEditText.getText().toString().trim().length() > 0) {
                String searchText = searchEditText.getText().toString().trim();
                apiRequest.post(getActivity(), ApiUrls.getSearchUrl(getActivity()),
                        ApiUrls.getSearchParams(getActivity(), searchText, page),
                        new QuotesCallback());

            } else {
                apiRequest.post(getActivity(), ApiUrls.getQuotesUrl(getActivity()),
                        ApiUrls.getQuotesParams(getActivity(), page),
                        new QuotesCallback());

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the trimmed tag names with commas, so tags " love " and "life" give "love,life". An
     * empty list gives "".
     */
    public String joinTags(ArrayList<ResponceFNFData.QuotesData.TagsData> array) {
        StringBuilder string = new StringBuilder();
        for (ResponceFNFData.QuotesData.TagsData data : array) {
            if (string.length() > 0)
                string.append(",");
            string.append(data.tag_name.trim());
        }
        return string.toString().trim();
    }
    /**
     * onStart shows progress. onFinish and onFailure mark the request finished and hide it, which
     * lets scrolling request the next page.
     */
    private class QuotesCallback extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();

            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {
                // An empty body is skipped, leaving the lists, page and allLoaded unchanged.
                String responseString = new String(responseBody, "UTF-8");
                ErrorLogger.log(logTag, "response:" + responseString);

                if (responseString.length() > 0) {
                    ErrorLogger.log(logTag, "response:" + responseString);
                    Type type = new TypeToken<ResponceFNFData>() {
                    }.getType();
                    Gson gson = new Gson();
                    ResponceFNFData response = gson.fromJson(responseString, type);
                    if (response != null) {


                        // A missing or empty list means no more pages.
                        if (response.quotesData != null && !response.quotesData.isEmpty()) {
                            for (int i = 0; i < response.quotesData.size(); i++) {
                                quotes.add(response.quotesData.get(i));
                                TempFnFData data = new TempFnFData();
                                data.quote_image = response.quotesData.get(i).quote_url;
                                data.quote_title = joinTags(response.quotesData.get(i).tagsData);
                                displayItems.add(data);
                            }
                            quotesAdapter.setItems(displayItems);

                            // A short page ends paging. With quote_par_page 20, a page of 12 sets
                            // allLoaded, while a page of 20 advances page for the next request.
                            if (response.quotesData.size() < response.quote_par_page) {
                                allLoaded = true;
                                ErrorLogger.log(logTag, "Completed");

                            } else {
                                page++;
                            }


                        } else {
                            allLoaded = true;
                            ErrorLogger.log(logTag, "Completed");

                        }
                    }

                }

            } catch (
                    Exception e
                    )

            {
                // On a parse error nothing is appended and page stays the same, so the next scroll
                // to the end asks for the same page again.
                e.printStackTrace();
            }

        }

        @Override
        public void onFinish() {
            super.onFinish();
            requestFinished = true;

            showProgress(false);

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            ErrorLogger.log(logTag, "error:" + error.getMessage());

            // Page is not advanced on failure, so the next scroll to the end retries the same
            // page.
            requestFinished = true;

            showProgress(false);
        }
    }
}
