/*
 * Shows a remote page in a web view, addressed by a hash passed in the launch intent.
 * getStartIntent stores the hash as an extra, and onCreate reads it back to build the query of an
 * HTTP URL that the web view loads.
 */
package com.evvirel.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.solteto.NstyleMan.R;

/**
 * A {@code AdvertisersActivity} shows the advertisers page for a given hash in a web view.
 * <p/>
 * Call {@link #getStartIntent(Context, String)} and {@code startActivity}
 * to start this activity.
 *
 * @see {@link #getStartIntent(Context, String)}
 */
public class AdvertisersActivity extends AppCompatActivity {
    /**
     * Extra key written by getStartIntent and read in onCreate; both must use this same constant.
     */
    private static final String ARG_HASH = "ARG_HASH";
    /**
     * Sent as the "type" query value.
     */
    private static final String ADVEST = "advest";

    @CheckResult
    public static Intent getStartIntent(@NonNull Context context, @NonNull String hash) {
        final Intent intent = new Intent(context, AdvertisersActivity.class);
        intent.putExtra(ARG_HASH, hash);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisers);

        final Uri.Builder advest = new Uri.Builder()
                .scheme("http")
                .authority("api.magazine-service.example")
                .appendPath("v2")
                .appendPath("reader.api.php")
                .appendQueryParameter("code", getIntent().getStringExtra(ARG_HASH))
                .appendQueryParameter("type", ADVEST);

        WebView advestView = (WebView) findViewById(R.id.web_advertisers);
        // If the layout has no view with this id, nothing is loaded and the screen stays empty.
        if (advestView != null) {
            advestView.loadUrl(advest.toString());
        }
    }
}
