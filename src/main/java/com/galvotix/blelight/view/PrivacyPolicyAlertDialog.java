/*
 * A consent dialog shown only until the user accepts it: show reads the is_user_agree preference
 * and opens the dialog while it is not yet true. Accepting requires the check box, stores the flag
 * and calls the listener; declining closes the dialog and finishes the host activity. The two
 * underlined links open PrivacyPolicyActivity pages while the dialog stays open.
 */
package com.galvotix.blelight.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.utils.DimensUtil;
import com.galvotix.blelight.R;
import com.galvotix.blelight.ui.PrivacyPolicyActivity;

/**
 * 隐私政策弹出对话框
 */
public class PrivacyPolicyAlertDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private Listener mListener;
    private CheckBox mCheckBox;

    /**
     * Private, so instances come only from show, which checks the stored consent first.
     */
    private PrivacyPolicyAlertDialog(Activity activity, Listener listener) {
        super(activity);
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy_policy_alert);
        mCheckBox = (CheckBox) findViewById(R.id.checkBox);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        TextView tvUserAgreement = (TextView) findViewById(R.id.tvUserAgreement);
        tvUserAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvUserAgreement.setOnClickListener(this);

        TextView tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyPolicy.setOnClickListener(this);


        // Not cancelable, so the back key and outside touches do not close it; only the two
        // buttons do.
        setCancelable(false);
        getWindow().getAttributes().width = (int) (DimensUtil.getScreenWidth(mActivity) * 0.9f);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
            mActivity.finish();
        }
        if (v.getId() == R.id.tv_ok) {
            // Without the check box ticked, the tap only shows a toast and the dialog stays open.
            if (mCheckBox.isChecked()) {
                // Saving the flag makes later calls to show return false without showing the
                // dialog.
                PreferenceManager.getDefaultSharedPreferences(mActivity).edit().
                        putBoolean("is_user_agree", true).apply();
                dismiss();
                // The listener runs after dismiss and receives this dialog.
                if (mListener != null) mListener.ok(this);
            } else {
                Toast.makeText(mActivity, R.string.privacy_policy_toast, Toast.LENGTH_SHORT).show();
            }
        }

        if (v.getId() == R.id.tvUserAgreement) {
            PrivacyPolicyActivity.startMe(mActivity, PrivacyPolicyActivity.USER_AGREEMENT);
        }
        if (v.getId() == R.id.tvPrivacyPolicy) {
            PrivacyPolicyActivity.startMe(mActivity, PrivacyPolicyActivity.PRIVACY_POLICY);
        }
    }

    /**
     * 显示隐私政策弹出框
     *
     * @param activity 显示弹窗的页面
     * @param listener 按钮事件监听器
     * @return 弹出框弹出与否
     */
    public static boolean show(Activity activity, Listener listener) {
        // Returns true only when the dialog was shown; false means consent is already stored.
        boolean isUserAgree =
                PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_user_agree", false);
        if (!isUserAgree) {
            PrivacyPolicyAlertDialog dialog = new PrivacyPolicyAlertDialog(activity, listener);
            dialog.show();
            return true;
        }
        return false;
    }

    public interface Listener {
        void ok(PrivacyPolicyAlertDialog dialog);
    }
}
