/*
 * Shows a bundled HTML page, either the user agreement or the privacy policy, in a WebView, with
 * an optional title bar whose menu button opens the MainActivity drawer. create packs the two
 * options into the arguments, the setArguments override copies them into fields, and onViewCreated
 * reads those fields to set up the bar and pick the page file from the device language.
 */
package com.galvotix.blelight.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;

/**
 * 隐私政策界面主fragment
 */
public class PrivacyPolicyFragment extends Fragment {
	/**
	 * Stays true until arguments are set; after that it follows the bundle, whose getBoolean
	 * yields false when the key is missing.
	 */
	private boolean mShowTitleLayout = true;
	/**
	 * 1 loads the user agreement and 2 the privacy policy; any other value, including the default
	 * 0, loads nothing.
	 */
	private int mFragmentFlag;

	public static PrivacyPolicyFragment create(boolean showTitleLayout, int fragmentFlag) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("show_title_layout", showTitleLayout);
		bundle.putInt("extra_fragment_flag", fragmentFlag);
		PrivacyPolicyFragment mainFragment = new PrivacyPolicyFragment();
		mainFragment.setArguments(bundle);
		return mainFragment;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mShowTitleLayout = args.getBoolean("show_title_layout");
		mFragmentFlag = args.getInt("extra_fragment_flag", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mShowTitleLayout) {
			view.findViewById(R.id.about_lay_top).setVisibility(View.VISIBLE);
			// The menu button does nothing unless the host is a MainActivity.
			view.findViewById(R.id.btn_menu).setOnClickListener((clickedView) -> {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivity) {
					((MainActivity) activity).openDrawer();
				}
			});
		} else {
			view.findViewById(R.id.about_lay_top).setVisibility(View.GONE);
		}

		// 用户协议或隐私政策
		WebView about_webView = (WebView)view.findViewById(R.id.webView);
		if (mFragmentFlag == 1) {
			about_webView.loadUrl("file:///android_asset/" + getUserAgreementFileName());
		}
		if (mFragmentFlag == 2) {
			about_webView.loadUrl("file:///android_asset/" + getPrivacyPolicyFileName());
		}

	}

	
	/**
	 * 根据不同国家或语言跳转相应的隐私政策界面
	 */
	private String getPrivacyPolicyFileName(){
		// Only the language decides the result, since every Chinese country branch picks the same
		// file: zh-TW gives privacy_policy_zh.html, while fr-FR gives privacy_policy_en.html.
		String country = getResources().getConfiguration().locale.getCountry();	//获取国家地址（中国的话返回CN）
		String lan = getResources().getConfiguration().locale.getLanguage();	//获取语言（英语返回en）
		String mFilename = "privacy_policy_zh.html";
		if (lan.equalsIgnoreCase("zh")) {	//当前为中文语言
			if ("TW".equalsIgnoreCase(country)) {
				mFilename = "privacy_policy_zh.html";
			} else if("HK".equalsIgnoreCase(country)) {
				mFilename = "privacy_policy_zh.html";
			} else if("MO".equalsIgnoreCase(country)) {
				mFilename = "privacy_policy_zh.html";
			} else {
				mFilename = "privacy_policy_zh.html";
			}
		} else {	//非中文语言
			mFilename = "privacy_policy_en.html";
		}
		Log.i("PrivacyPolicyFragment", "country=" + country + ", language=" + lan +", mFilename=" + mFilename);
		return mFilename;
	}

	/**
	 * 根据不同国家或语言跳转相应的用户协议界面
	 */
	private String getUserAgreementFileName(){
		// Chosen by the same rule as the privacy policy: "zh" in any country gives
		// user_agreement_zh.html, every other language gives user_agreement_en.html.
		String country = getResources().getConfiguration().locale.getCountry();	//获取国家地址（中国的话返回CN）
		String lan = getResources().getConfiguration().locale.getLanguage();	//获取语言（英语返回en）
		String mFilename = "user_agreement_zh.html";
		if (lan.equalsIgnoreCase("zh")) {	//当前为中文语言
			if ("TW".equalsIgnoreCase(country)) {
				mFilename = "user_agreement_zh.html";
			} else if("HK".equalsIgnoreCase(country)) {
				mFilename = "user_agreement_zh.html";
			} else if("MO".equalsIgnoreCase(country)) {
				mFilename = "user_agreement_zh.html";
			} else {
				mFilename = "user_agreement_zh.html";
			}
		} else {	//非中文语言
			mFilename = "user_agreement_en.html";
		}
		Log.i("PrivacyPolicyFragment", "country=" + country + ", language=" + lan +", mFilename=" + mFilename);
		return mFilename;
	}
}
