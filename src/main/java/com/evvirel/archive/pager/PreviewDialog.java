package com.evvirel.archive.pager;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

/**
 * Shows the issue's contents preview (preview/<hash>_toc.html of its publication). Constructing
 * the dialog shows it.
 */
public class PreviewDialog extends Dialog {

    public PreviewDialog(Context context, String hash) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        String publication = PublicationAPI.getInstance().getIssueById(hash).publication;

        WebView webView = new WebView(context);
        // File access is off by default from API 30 on.
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl("file://" + Dependence.BASE_DIR + publication + "/preview/" + hash + "_toc.html");
        setContentView(webView);
        show();

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
