/*
 * A drop-down menu in a focusable popup window whose five text items share one click listener from
 * the caller. Before showing it, the caller picks the visible items with updateMenus or
 * updateMenus2, and a release outside the menu layout dismisses the window.
 */
package com.galvotix.blelight.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvotix.blelight.R;

public class CtrlMenuPopupWindow extends PopupWindow implements View.OnTouchListener {

    private TextView connect;
    private TextView disconnect;
    private TextView turn_on;
    private TextView turn_off;
    private TextView change_pic;

    private Context context;
    private View.OnClickListener listener;
    private View mainView;

    public CtrlMenuPopupWindow(Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {

        //主View
        mainView = LayoutInflater.from(context).inflate(R.layout.control_menu_view, null);
        // Focusable so the popup takes key input, such as the back key, from the window beneath.
        setFocusable(true);// 设置允许获得焦点
        setContentView(mainView);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new PaintDrawable());
        //菜单项
        connect = (TextView) mainView.findViewById(R.id.action_connect);
        disconnect = (TextView) mainView.findViewById(R.id.action_disconnect);
        turn_on = (TextView) mainView.findViewById(R.id.action_turn_on);
        turn_off = (TextView) mainView.findViewById(R.id.action_turn_off);
        change_pic = (TextView) mainView.findViewById(R.id.action_change_picture);
        // Touches on the root view are checked in onTouch to detect releases outside the visible
        // menu.
        mainView.setOnTouchListener(this);
        //设置点击动作
        connect.setOnClickListener(listener);
        disconnect.setOnClickListener(listener);
        turn_on.setOnClickListener(listener);
        turn_off.setOnClickListener(listener);
        change_pic.setOnClickListener(listener);
    }

    /**
     * Connected and on shows disconnect and turn off; connected and off shows disconnect and turn
     * on; disconnected shows only connect. The picture item follows showPic in every case.
     */
    public void updateMenus(boolean isConnected, boolean isOn, boolean showPic) {

        if (isConnected) {// 当前已连接
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
            if (isOn) { //已开灯，关闭
                turn_on.setVisibility(View.GONE);
                turn_off.setVisibility(View.VISIBLE);
            } else {  //已关灯，开灯
                turn_on.setVisibility(View.VISIBLE);
                turn_off.setVisibility(View.GONE);
            }
        } else {      // 当前已断开，连接
            connect.setVisibility(View.VISIBLE);
            disconnect.setVisibility(View.GONE);
            turn_on.setVisibility(View.GONE);
            turn_off.setVisibility(View.GONE);
        }

        if (showPic) {
            change_pic.setVisibility(View.VISIBLE);
        } else {
            change_pic.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the connect, disconnect and power items whatever the arguments, leaving only the
     * picture item, shown when showPic is true.
     */
    public void updateMenus2(boolean isConnected, boolean showPic) {

        connect.setVisibility(View.GONE);
        disconnect.setVisibility(View.GONE);
        turn_on.setVisibility(View.GONE);
        turn_off.setVisibility(View.GONE);

        if (showPic) {
            change_pic.setVisibility(View.VISIBLE);
        } else {
            change_pic.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // These bounds are relative to the layout's parent, while the event is relative to
        // mainView, the view this listener is set on.
        int top = mainView.findViewById(R.id.control_menu_lay).getTop();
        int left = mainView.findViewById(R.id.control_menu_lay).getLeft();
        int bottom = mainView.findViewById(R.id.control_menu_lay).getBottom();
        int right = mainView.findViewById(R.id.control_menu_lay).getRight();
        int y = (int) event.getY();
        int x = (int) event.getX();
        //点击菜单范围之外退出
        if (event.getAction() == MotionEvent.ACTION_UP && (y < top || y > bottom || x < left || x > right)) {
            dismiss();
        }
        // Every touch reaching the root view is consumed.
        return true;
    }


}
