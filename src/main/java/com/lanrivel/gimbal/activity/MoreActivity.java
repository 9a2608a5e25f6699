/*
 * Shows the app's "more" screen with the version text from NetworkService, rows and views that
 * open WebViewActivity pages, and a row that starts an update check. The three RippleView rows act
 * through RippleCompleteListener, while the logo, back, tutorial and problem views go straight to
 * onClick. The update check puts an UpdateListener on the shared NetworkService, which answers
 * with toasts or with a dialog whose confirm button starts the download. onDestroy removes the
 * service's listeners from this screen.
 */
package com.lanrivel.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanrivel.gimbal.NetworkService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.util.ActivityLauncher;
import com.lanrivel.gimbal.update.ApkUpdateListener;
import com.lanrivel.gimbal.view.RippleView;
import util.statusbar.StatusBarHelper;

public class MoreActivity extends AppCompatActivity {

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.version)
    TextView mTextVersion;
    @BindView(R.id.addr)
    RippleView mRippleAddr;
    @BindView(R.id.feedback)
    RippleView mRippleFeedBack;
    @BindView(R.id.check_version)
    RippleView mRippleCheckVersion;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.blue));
        ButterKnife.bind(this);

        // Each row gets its own listener instance, but the class picks its action by view id, so
        // one class serves all three rows.
        mRippleAddr.setOnRippleCompleteListener(new RippleCompleteListener());
        mRippleFeedBack.setOnRippleCompleteListener(new RippleCompleteListener());
        mRippleCheckVersion.setOnRippleCompleteListener(new RippleCompleteListener());
        mTextVersion.setText(NetworkService.getInstance().getApkVersionText());
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // NetworkService is reached through getInstance and is not owned by this screen, so its
        // listeners are set to null to stop callbacks into a destroyed activity.
        NetworkService.getInstance().cancelBannerRequest();
        NetworkService.getInstance().setBleConnectListener(null);
        NetworkService.getInstance().setApkListener(null);
    }



    //-------------------------------------------------------------------------------//
    //----------------------------------View Click------------------------------------//
    //-------------------------------------------------------------------------------//
    @OnClick({R.id.linear_back,R.id.logo, R.id.re_tutorial,R.id.re_problem})
    public void onClick(View v) {
        // Only the ids listed in @OnClick reach this switch. Back closes the screen, and each of
        // the other three opens WebViewActivity with its page given as the "Title" and "Url"
        // extras.
        switch (v.getId()){
            case R.id.linear_back:
                finish();
                break;

            case R.id.logo:
                Intent intentHome = new Intent(this,WebViewActivity.class);
                intentHome.putExtra("Title","HOME");
                intentHome.putExtra("Url","https://www.vendor.example/");
                ActivityLauncher.start(this,intentHome);
                break;

            case R.id.re_tutorial:
                Intent intentTutorial = new Intent(this,WebViewActivity.class);
                intentTutorial.putExtra("Title",getString(R.string.about_tutorial));
                intentTutorial.putExtra("Url","https://www.vendor.example/pages/videos");
                ActivityLauncher.start(this,intentTutorial);
                break;

            case R.id.re_problem:
                Intent intentProblem = new Intent(this,WebViewActivity.class);
                intentProblem.putExtra("Title",getString(R.string.about_question));
                intentProblem.putExtra("Url","https://www.vendor.example/pages/software-and-user-manual-downloads");
                ActivityLauncher.start(this,intentProblem);
                break;
        }
    }







    //-------------------------------------------------------------------------------//
    //----------------------------------About Anim------------------------------------//
    //-------------------------------------------------------------------------------//
    /**
     * About 反馈三个点击事件
     * */
    class RippleCompleteListener implements RippleView.OnRippleCompleteListener {

        @Override
        public void onRippleComplete(RippleView rippleView) {
            // Called by RippleView through its completion listener. The action is chosen by the
            // row's id, and any other id does nothing.
            switch (rippleView.getId()){
                case R.id.addr:

                    Intent intentAddr = new Intent(MoreActivity.this,WebViewActivity.class);
                    intentAddr.putExtra("Url","https://www.vendor.example/pages/about-us");
                    intentAddr.putExtra("Title",getString(R.string.about_us));
                    ActivityLauncher.start( MoreActivity.this,intentAddr);

                    break;

                case R.id.feedback:

                    Intent intentFeedback = new Intent(MoreActivity.this,WebViewActivity.class);
                    intentFeedback.putExtra("Url","https://www.vendor.example/pages/contact-us");
                    intentFeedback.putExtra("Title",getString(R.string.about_feedback));
                    ActivityLauncher.start(MoreActivity.this,intentFeedback);

                    break;

                case R.id.check_version:
                    //具体监听控制写在类中，这里只写点击开启
                    Toast.makeText(MoreActivity.this,getString(R.string.about_new_ing),Toast.LENGTH_SHORT).show();
                    // Each tap starts a check and replaces the service's apk listener with a new
                    // UpdateListener. onDestroy clears it again.
                    NetworkService.getInstance().checkApkUpdate();
                    NetworkService.getInstance().setApkListener(new UpdateListener());


                    break;
            }
        }
    }



    /**
     * 更新APK监听器
     * */
    private class UpdateListener implements ApkUpdateListener {

        /**
         * A failed check and an already-current app each produce only a toast; only onNewVersion
         * opens a dialog.
         */
        @Override
        public void onCheckFailed() {
            Toast.makeText(MoreActivity.this,getString(R.string.update_json_error),Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLatestVersion() {
            Toast.makeText(MoreActivity.this,getString(R.string.about_new_latest),Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNewVersion(final String title, final String changelog) {

            // onNewVersion may be called off the main thread, so the dialog is built and shown
            // inside runOnUiThread. title and changelog are final so the Runnable can capture them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog shows the service's title and changelog. Back-press or cancel
                    // just closes it, so nothing is downloaded unless the user confirms.
                    final SweetAlertDialog apkDialog = new SweetAlertDialog(MoreActivity.this,SweetAlertDialog.WARNING_TYPE);
                    apkDialog.setTitleText(title);
                    apkDialog.setContentText(changelog);
                    apkDialog.setConfirmText(getString(R.string.exit_yes));
                    apkDialog.setCancelText(getString(R.string.exit_cancel));
                    apkDialog.setCancelable(true);
                    apkDialog.show();
                    apkDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // The dialog is closed first, and then the service is asked to
                            // download the new package.
                            sweetAlertDialog.cancel();
                            NetworkService.getInstance().downloadApk();
                        }
                    });

                }
            });


        }

    }

}
