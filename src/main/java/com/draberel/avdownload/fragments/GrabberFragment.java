/*
 * Provides the URL entry screen. An edit field reports its trimmed text to an optional Delegate
 * after every change, and the Download and Play buttons pass the current URL to MainActivity's
 * MediaDetectorDialog. A URL can be supplied before the view exists: it is kept in a field and
 * copied into the edit field when the view is created. After that, getUrl reads the edit field
 * directly. pasteFromClipboard sends the clipboard text through setUrl. A support line with a
 * mailto link containing the app version is rendered from HTML.
 */
package com.draberel.avdownload.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Analytics;
import com.draberel.avdownload.common.Config;
import com.draberel.avdownload.dialogs.MediaDetectorDialog;

public class GrabberFragment extends Fragment {
    /**
     * Receives the trimmed field text after every edit, including the programmatic setText calls
     * made by setUrl and onCreateView.
     */
    public interface Delegate {
        void urlTextDidChange(String url);
    }

    private Activity activity = null;
    private Delegate delegate = null;
    /**
     * Holds a URL given before the view exists. Typing does not update it.
     */
    private String url = null;
    private EditText editTextUrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_grabber, container, false);

        setSupportText(rootView);

        editTextUrl = (EditText) rootView.findViewById(R.id.editTextUrl);
        editTextUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (delegate != null) {
                    delegate.urlTextDidChange(s.toString().trim());
                }
            }
        });
        // Setting the text here fires the watcher, so a delegate that is already attached learns
        // about the restored URL.
        if (url != null)
            editTextUrl.setText(url);

        rootView.findViewById(R.id.buttonDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadButtonClick();
            }
        });

        rootView.findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButtonClick();
            }
        });

        return rootView;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Stores the URL for a view created later, and pushes it into the field if one exists. That
     * push notifies the delegate through the watcher.
     */
    public void setUrl(String url) {
        this.url = url;
        if (editTextUrl != null) {
            editTextUrl.setText(url);
        }
    }

    public String getUrl() {
        // Once the view exists, the field text is returned trimmed, so "  abc " gives "abc".
        // Before that, the stored value is returned as it was given.
        return editTextUrl != null ? editTextUrl.getText().toString().trim() : url;
    }

    public void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is used.
        if (clipboard.hasPrimaryClip()) {

            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence pasteData = item.getText();
            if (pasteData != null) {
                String s;
                // Styled text is flattened to a String and a plain String is used as is. Any other
                // CharSequence type is ignored, and the URL stays unchanged.
                if (pasteData instanceof SpannableString) {
                    s = pasteData.toString();
                } else if (pasteData instanceof String) {
                    s = (String) pasteData;
                } else {
                    return;
                }
                setUrl(s);
            }
        }
    }

    /**
     * Fills the subject template with the app's version name, wraps it in a mailto anchor, and
     * inserts that into the support_text string. It is skipped if the view or activity is missing.
     * A lookup failure is only logged, leaving the layout's default text.
     */
    private void setSupportText(View rootView) {
        TextView supportTextView = (TextView) rootView.findViewById(R.id.SupportTextView);
        if (supportTextView != null && activity != null) {
            try {
                String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

                String subject = String.format(Config.SUPPORT_EMAIL_SUBJECT, appVersion);
                String support = "support@vendor.example";
                String href = String.format("<a href=\"mailto:%s?subject=%s\">%s</a>", support, subject, support);

                String template = activity.getString(R.string.support_text);
                String text = String.format(template, href);

                // Without LinkMovementMethod, the anchor produced by Html.fromHtml would show as a
                // link but would not respond to taps.
                supportTextView.setMovementMethod(LinkMovementMethod.getInstance());
                supportTextView.setText(Html.fromHtml(text));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    private void downloadButtonClick() {
        Analytics.logEvent("Download button");
        // The hosting activity must be a MainActivity, or this cast throws ClassCastException.
        MediaDetectorDialog mediaDetectorDialog = ((MainActivity)activity).getMediaDetectorDialog();
        mediaDetectorDialog.download(getUrl());
    }

    private void playButtonClick() {
        Analytics.logEvent("Play button");
        MediaDetectorDialog mediaDetectorDialog = ((MainActivity)activity).getMediaDetectorDialog();
        mediaDetectorDialog.play(getUrl());
    }
}
