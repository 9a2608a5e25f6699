/*
 * Displays a web page with a title bar: both the title and the address come from the launching
 * intent's string extras, and the back control closes the activity.
 */
package com.lanrivel.gimbal.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.R;

/** Shows the page of the "Url" extra under the "Title" extra. */
public class WebViewActivity extends AppCompatActivity {

    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.web)
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.white));
        // ButterKnife.bind must follow setContentView, because it looks up the annotated views in
        // the content view just set.
        ButterKnife.bind(this);

        mTextTitle.setText(getIntent().getStringExtra("Title"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing each
        // new URL to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("Url"));
    }

    @OnClick(R.id.linear_back)
    public void onClickBack() {
        finish();
    }
}
