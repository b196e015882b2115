/*
 * Popup menu with connect, disconnect and change-picture entries, whose clicks all go to one
 * listener supplied by the caller. The constructor inflates and wires the layout once. Callers
 * then choose which entries show through updateMenus or updateMenus2. Turn-on and turn-off entries
 * from the layout are always hidden, and a touch released outside the inner menu box dismisses the
 * popup.
 */
package com.galvotix.blelight.magic.ui;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvotix.blelight.R;

/**
 * 设置列表
 */
class MenuPop extends PopupWindow implements View.OnTouchListener {

    private Context context;
    private View mainView;
    private View.OnClickListener listener;
    private TextView connect;
    private TextView disconnect;
    private TextView change_pic;


    MenuPop(Context context, View.OnClickListener listener){
        super(context);
        this.context = context;
        this.listener = listener;
        initView();
    }

    private void initView() {
        mainView = LayoutInflater.from(context).inflate(R.layout.control_menu_view,null);
        // Focusable lets the popup take key input such as Back while it is shown.
        setFocusable(true);
        setContentView(mainView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new PaintDrawable());
        connect = (TextView) mainView.findViewById(R.id.action_connect);
        disconnect = (TextView) mainView.findViewById(R.id.action_disconnect);
        change_pic = (TextView) mainView.findViewById(R.id.action_change_picture);

        mainView.setOnTouchListener(this);
        // One listener receives all three entries, so it must tell them apart by view id.
        connect.setOnClickListener(listener);
        disconnect.setOnClickListener(listener);
        change_pic.setOnClickListener(listener);

        // The shared layout carries turn-on and turn-off entries that this popup never shows.
        mainView.findViewById(R.id.action_turn_on).setVisibility(View.GONE);
        mainView.findViewById(R.id.action_turn_off).setVisibility(View.GONE);
    }


    void updateMenus(boolean on_off_btn_state, boolean color_board_visible, boolean power_on_off){
        // Exactly one of connect or disconnect is visible: true shows disconnect, and false shows
        // connect. The change-picture entry follows power_on_off alone.
        if(on_off_btn_state){// 断开
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
        }else{// 连接
            connect.setVisibility(View.VISIBLE);
            disconnect.setVisibility(View.GONE);
        }

        if(power_on_off){
            change_pic.setVisibility(View.VISIBLE);
        }else{
            change_pic.setVisibility(View.GONE);
        }
    }

    void updateMenus2(boolean on_off_btn_state, boolean color_board_visible){
        // Both connection entries are hidden whatever the arguments, and change-picture shows only
        // when color_board_visible is true.
        connect.setVisibility(View.GONE);
        disconnect.setVisibility(View.GONE);
        if(color_board_visible){
            change_pic.setVisibility(View.VISIBLE);
        }else{
            change_pic.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getTop and the others are relative to the box's parent, while event coordinates are
        // relative to mainView, so the test holds only while control_menu_lay sits directly inside
        // mainView.
        int top = mainView.findViewById(R.id.control_menu_lay).getTop();
        int left = mainView.findViewById(R.id.control_menu_lay).getLeft();
        int bottom = mainView.findViewById(R.id.control_menu_lay).getBottom();
        int right = mainView.findViewById(R.id.control_menu_lay).getRight();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Only ACTION_UP can dismiss. A release exactly on the box edge counts as inside because
        // the comparisons are strict.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y < top || y > bottom || x < left || x > right) {
                this.dismiss();
            }
        }
        // Returning true consumes every touch on mainView, including down and move events.
        return true;
    }
}
