/*
 * Shows a screen with a menu button and two tappable rows. The layout is inflated in onCreateView,
 * and the clicks are wired in onViewCreated once the view exists. onClick dispatches on the tapped
 * view's id, either opening the host activity's drawer or starting PrivacyPolicyActivity with an
 * integer argument.
 */
package com.galvotix.blelight.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.ui.PrivacyPolicyActivity;

public class UserAgreementAndPrivacyPolicy extends Fragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_agreement_and_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_menu).setOnClickListener(this);
        view.findViewById(R.id.lay_user_agreement).setOnClickListener(this);
        view.findViewById(R.id.lay_privacy_policy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cast assumes the fragment is hosted by MainActivity; any other host activity
            // makes this tap throw ClassCastException.
            case R.id.btn_menu:
                ((MainActivity) getActivity()).openDrawer();
                break;
            case R.id.lay_user_agreement:
                // Both rows open the same activity, and only the integer differs: 1 for
                // lay_user_agreement, 2 for lay_privacy_policy.
                PrivacyPolicyActivity.startMe(getActivity(), 1);
                break;
            case R.id.lay_privacy_policy:
                PrivacyPolicyActivity.startMe(getActivity(), 2);
                break;
        }
    }
}
