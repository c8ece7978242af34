package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page (the magazine's site or an RSS link) in a full-screen dialog.
 */
public class DialogoWeb extends DialogFragment {
    private static final String URL = "URL";

    /**
     * The last instance made by newInstance, cleared in onDestroyView.
     */
    private static DialogoWeb dialogoWeb;

    public static DialogoWeb newInstance(String url) {
        dialogoWeb = new DialogoWeb();
        Bundle args = new Bundle();
        args.putString(URL, url);
        dialogoWeb.setArguments(args);
        return dialogoWeb;
    }

    public static boolean isShowing() {
        return dialogoWeb != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(getActivity());
        // Links open inside the dialog rather than in a browser.
        web.setWebViewClient(new WebViewClient());
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(getArguments().getString(URL));
        return web;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogoWeb = null;
    }
}
