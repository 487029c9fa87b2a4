package com.evvirel.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.solteto.NstyleMan.R;
import com.evvirel.utils.ColorPickerDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class-activity for view HTML document.
 * Instruction with all parameters that must be transmitted to activity.
 * REQUIRED PARAMETERS:
 * "url"   -   path to html doc.
 *
 * This activity has next ActionBar buttons:
 * Background   -   can select background color of document.
 * Text         -   can select color of document text.
 * +            -   can increase text size of document
 * -            -   can decrease text size of document
 *
 * Settings for this activity stored in SharedPreferences object.
 */
public class HtmlActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {
    //log, WebView
    private static final String TAG            = "HtmlActivity";
    private WebView             webView;

    //color picker dialog request
    private static final int COLOR_BACK_REQUEST_ID = 1; //change background color
    private static final int COLOR_TEXT_REQUEST_ID = 2; //change text color

    //shared preferences section
    private SharedPreferences mSettings;
    private int               mBackColor    = 0; //background color
    private int               mTextColor    = 0; //text color

    //preference names
    public  static final String APP_PREFERENCES            = "htmlReaderSettings";
    public  static final String APP_PREFERENCES_BACK_COLOR = "mBackColor"; //background color
    public  static final String APP_PREFERENCES_TEXT_COLOR = "mTextColor"; //text color

    //input params
    private String       mDataUrl    = null;

    //size font params
    private int textSize, step, maxTextSize, minTextSize;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before webView is looked up. mSettings and webView must both
        // exist before buildUI reads them.
        setContentView(R.layout.html_viewer);

        //load settings
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        //find webView
        webView = (WebView)findViewById(R.id.webView);

        //building UI (check minFontSize and maxFontSize)
        buildUI(savedInstanceState);

        //get input params section
        Bundle arguments = getIntent().getExtras();
        // With no extras at all, an error dialog is shown. With extras but no "url", the activity
        // closes silently.
        if( arguments != null) { //input params exists
            //get url
            mDataUrl = getIntent().getExtras().getString("url");
            prepareActionBar();
            if (mDataUrl == null) {
                finish();
            } else {
                //settings webView
                webView.getSettings().setBuiltInZoomControls(false);
                // Needed for the script appended in loadDataFromUrl that applies the chosen
                // colours.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setLongClickable(true);
                // Returning true consumes long presses, so the WebView's own long-press handling
                // never runs.
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                   @Override
                   public boolean onLongClick(View v) {
                       return true;
                   }
               });

                //load source from url and set this source into webView
                loadDataFromUrl();
            }
        } else { //input params not exists - show error
            showErrorMessage();
        }
    }

        @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.html_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.select_background_color:
                selectBackgroundColor();
                break;
            case R.id.select_text_color:
                selectTextColor();
                break;
            case R.id.plus:
                incTextSize();
                break;
            case R.id.minus:
                decTextSize();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * show error message if error occurred
     */
    public void showErrorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_occur));
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * action for select background color button click
     */
    private void selectBackgroundColor() {
        //show color picker
        ColorPickerDialog dialog = new ColorPickerDialog(this, this,
                                    mBackColor,
                                    getString(R.string.select_back_color_dialog_title),
                                    COLOR_BACK_REQUEST_ID);
        dialog.show();
    }

    /**
     * action for select text color button click
     */
    private void selectTextColor() {
        //show color picker
        ColorPickerDialog dialog = new ColorPickerDialog(this, this,
                                   mTextColor,
                                   getString(R.string.select_text_color_dialog_title),
                                   COLOR_TEXT_REQUEST_ID);
        dialog.show();
    }

    /**
     * load source from url and publish it
     */
    private void loadDataFromUrl() {

        try {
            //preparing input stream
            FileInputStream inputStream = new FileInputStream(new File(mDataUrl));
            // readLine() drops line terminators, so the lines are joined with nothing between
            // them.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));

            String source  = "";
            String nextString;
            //read page from file
            while ((nextString = in.readLine()) != null) {
                source += nextString;
            }
            in.close();

            // Appended after the document so it runs once body exists. Only the RGB components are
            // written and alpha is ignored; white gives "RGB(255,255,255)".
            source += "<script type=\"text/javascript\">\n" +
                    "    bodyElementStyle = document.getElementsByTagName(\"body\")[0].style;\n" +
                    "    bodyElementStyle.background = \"RGB(" + Color.red(mBackColor) +"," + Color.green(mBackColor)+ "," + Color.blue(mBackColor) + ")\";\n" +
                    "    bodyElementStyle.color      = \"RGB(" + Color.red(mTextColor) +"," + Color.green(mTextColor)+ "," + Color.blue(mTextColor) + ")\";\n" +
                    "</script>";

            //load data into webView
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // loadData would take the page as a URL's data, ending it at a '#' and decoding '%'.
            webView.loadDataWithBaseURL(null, source, "text/html", "utf-8", null);
        } catch (FileNotFoundException e) {
            // On failure the error is logged and shown; the WebView keeps whatever it showed
            // before.
            Log.e(TAG, e.getMessage()); showErrorMessage(); return;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage()); showErrorMessage(); return;
        }
    }

    /**
     * when user pick some color we call this method
     * 1. set picked color to call variable 2. load html page and publish new stylesheet
     * @param color picked color
     * @param requestID request id when we pick color
     */
    @Override
    public void colorChanged(int color, int requestID) {
        //set color to call variable
        switch (requestID) {
            case COLOR_BACK_REQUEST_ID:
                mBackColor = color;
                break;
            case COLOR_TEXT_REQUEST_ID:
                mTextColor = color;
                break;
            // An unknown request id changes nothing and skips the reload.
            default: return;
        }
        //reload data
        loadDataFromUrl();
    }

    public void incTextSize() {
        // A size is applied only if it stays within minTextSize..maxTextSize; otherwise the size
        // is left unchanged. If step is 0, the buttons have no effect.
        textSize = (textSize + step) <= maxTextSize ? (textSize + step) : textSize;
        webView.getSettings().setDefaultFontSize(textSize);
    }

    public void decTextSize() {
        textSize = (textSize - step) >= minTextSize ? (textSize - step) : textSize;
        webView.getSettings().setDefaultFontSize(textSize);
    }

    public void buildUI(Bundle savedInstanceState) {
        // step is 10% of the WebView default, truncated: a default of 16 gives a step of 1, and a
        // default below 10 gives 0.
        final int deffSZ = webView.getSettings().getDefaultFontSize();
        step = (int)(0.1f * deffSZ);

        // Load the current zoom (if there is one)
        if (savedInstanceState != null) {
            textSize = savedInstanceState.getInt("fontsize", deffSZ);
            webView.getSettings().setDefaultFontSize(textSize);
        } else {
            textSize = deffSZ;
        }

        minTextSize = webView.getSettings().getMinimumFontSize();

        // Equal to minTextSize + textSize, computed from the possibly restored size, with a floor
        // of 32. Min 8 and size 16 give 24, which is raised to 32.
        maxTextSize = ((int) (((minTextSize/ (1.f*textSize)) + 1) * textSize));
        if (maxTextSize < 32) {
            maxTextSize = 32;
        }
        Log.d("MyLog_Font", "def = " + textSize + "  min = " + minTextSize + " max = " + maxTextSize);
        //load saved color parameters
        int defBackColorValue = Color.parseColor( "#ffffff" );
        int defTextColorValue = Color.parseColor( "#000000" );
        // Colours persist across launches through SharedPreferences, defaulting to a white
        // background and black text.
        mBackColor = (mSettings.contains(APP_PREFERENCES_BACK_COLOR)) ?
                     mSettings.getInt(APP_PREFERENCES_BACK_COLOR, defBackColorValue) :
                     defBackColorValue;
        mTextColor = (mSettings.contains(APP_PREFERENCES_TEXT_COLOR)) ?
                      mSettings.getInt(APP_PREFERENCES_TEXT_COLOR, defTextColorValue) :
                      defTextColorValue;
    }

    public void prepareActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayUseLogoEnabled(false);
            bar.setTitle(" ");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the font size survives recreation through the bundle; colours come back from
        // SharedPreferences.
        outState.putInt("fontsize", textSize);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        //save color params
        SharedPreferences.Editor editor = mSettings.edit();
        // Written on every destroy, including configuration changes, so buildUI reads the latest
        // choice.
        editor.putInt(APP_PREFERENCES_BACK_COLOR, mBackColor);
        editor.putInt(APP_PREFERENCES_TEXT_COLOR, mTextColor);
        editor.apply();

        super.onDestroy();
    }
}
