package com.galvotix.blelight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.fragment.PrivacyPolicyFragment;

/**
 * Shows the user agreement (1) or the privacy policy (2) in PrivacyPolicyFragment, under a title
 * bar with a back button. It opens from the launcher's privacy dialog as well, so it needs
 * neither MainActivity nor the service.
 */
public class PrivacyPolicyActivity extends BaseActivity {
    public static final int USER_AGREEMENT = 1;
    public static final int PRIVACY_POLICY = 2;

    private static final String EXTRA_WHICH = "com.galvotix.blelight.ui.PrivacyPolicyActivity.EXTRA_WHICH";

    public static void startMe(Activity activity, int which) {
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        intent.putExtra(EXTRA_WHICH, which);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        int which = getIntent().getIntExtra(EXTRA_WHICH, USER_AGREEMENT);

        TextView title = (TextView) findViewById(R.id.privacy_tv_title);
        title.setText(which == PRIVACY_POLICY
                ? R.string.layout_privacy_policy : R.string.layout_user_agreement);
        findViewById(R.id.privacy_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment's own title bar holds a menu button that only works inside MainActivity,
        // so it is hidden and this activity's bar (with back) is shown instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.privacy_fragment_container, PrivacyPolicyFragment.create(false, which))
                    .commit();
        }
    }
}
