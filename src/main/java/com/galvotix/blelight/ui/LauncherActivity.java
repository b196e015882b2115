/*
 * Full-screen splash that shows one image and then opens MainActivity. If
 * PrivacyPolicyAlertDialog.show returns true, the main screen starts from the dialog's callback;
 * otherwise it starts after a 2000 ms delay on mHandler.
 */
package com.galvotix.blelight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.view.PrivacyPolicyAlertDialog;

public class LauncherActivity extends BaseActivity {

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.mipmap.launcher1136);
        setContentView(imageView);
        // Either path ends in startMainActivity, which finishes the splash so that Back from the
        // main screen does not return here.
        if (!PrivacyPolicyAlertDialog.show(this, dialog -> startMainActivity())) {
            mHandler.postDelayed(this::startMainActivity, 2000);
        }
    }


    @Override
    protected void onDestroy() {
        // A recreated splash posts its own delay; this one must not start the main screen too.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
