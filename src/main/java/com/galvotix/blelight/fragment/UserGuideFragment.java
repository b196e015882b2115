/*
 * Shows a PDF guide bundled as an asset inside a PDFView. The asset name depends on the device
 * language and on whether LightDB.isHasMagicLight returns true. onCreateView calls initFilename
 * before loadFromAsset, because the load reads mFilename and would get null without that order.
 * The menu button opens the host activity's drawer.
 */
package com.galvotix.blelight.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.db.LightDB;

public class UserGuideFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "UserGuideFragment";
    private PDFView mPdfView;
    private String mFilename;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_operating_manual, container, false);
        rootView.findViewById(R.id.btn_menu).setOnClickListener(this);
        mPdfView = (PDFView) rootView.findViewById(R.id.pdfView);
        mPdfView.setZoomAble(false);
        initFilename();
        loadFromAsset();
        return rootView;
    }

    private void loadFromAsset() {
        mPdfView.fromAsset(mFilename)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .load();
        // The zoom level and its 1.0 to 3.0 limits are set after load() is called on the
        // configurator.
        mPdfView.zoomTo(1.0f);
        mPdfView.setMinZoom(1.0f);
        mPdfView.setMaxZoom(3.0f);
    }

    private void initFilename(){
        // The country is only logged; file selection uses the language alone.
        String country = getResources().getConfiguration().locale.getCountry();
        String language = getResources().getConfiguration().locale.getLanguage();


        if(LightDB.isHasMagicLight(getActivity())){
            // Only the language code is compared, case-insensitively, so zh_CN and zh_TW both get
            // the zh_rcn file. Every other language, for example fr, falls back to the English
            // file.
            if(language.equalsIgnoreCase("zh")){
                mFilename = "user_guide_zh_rcn_magic.pdf";
            }else{
                mFilename = "user_guide_en_magic.pdf";
            }
        }else{
            if(language.equalsIgnoreCase("zh")){
                mFilename = "user_guide_zh_rcn.pdf";
            }else{
                mFilename = "user_guide_en.pdf";
            }
        }

        Log.i(TAG, "country="+country+", language="+language+", mFilename="+mFilename);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same cast as the other fragments, so this fragment also needs MainActivity as its
            // host.
            case R.id.btn_menu:
                ((MainActivity) getActivity()).openDrawer();
                break;
        }
    }
}
