package com.galvotix.blelight.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Removes single quotes from the watched EditText as the user types.
 */
public class MyTextWatcher implements TextWatcher {

    private EditText editText;

    public MyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String editable = editText.getText().toString();
        String str = stringFilter(editable.toString());
        // setText runs only when a quote was removed, because it fires this callback again. The
        // nested pass finds nothing to strip and stops there. Only then does the cursor go to the
        // end; otherwise it stays where the user is typing.
        if (!editable.equals(str)) {
            editText.setText(str);

            //设置新的光标所在位置
            editText.setSelection(editText.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    /**
     * 过滤单引号
     */
    public static String stringFilter(String str) throws PatternSyntaxException {

        String regEx = "'";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }
}
