/*
 * Builds a pick menu in code as a PopupWindow. The content is a vertical white layout with a grey
 * title, one button for each item and a cancel button. Each item button dismisses the popup and
 * then passes its own view to the shared listener, so the caller reads the chosen item from the
 * button text.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 从底部弹出的选择菜单：标题、每个选项一个按钮、取消按钮。
 * 点击选项后菜单关闭，并把被点击的按钮交给 listener（按钮文字就是选项）；取消只关闭菜单。
 */
public class ActionSheet extends PopupWindow {

    public ActionSheet(Context ctx, String title, String[] items, final View.OnClickListener listener) {
        super(ctx);
        LinearLayout linear = new LinearLayout(ctx);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundColor(Color.WHITE);

        TextView lblTitle = new TextView(ctx);
        lblTitle.setText(title);
        lblTitle.setGravity(Gravity.CENTER);
        lblTitle.setTextColor(Color.GRAY);
        lblTitle.setPadding(0, 30, 0, 30);
        linear.addView(lblTitle);

        // An empty items array still gives a menu with the title and the cancel button.
        for (String item : items) {
            Button btn = new Button(ctx);
            btn.setText(item);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss runs before the listener, so anything the listener opens appears
                    // after this popup is gone. The view passed on is the clicked Button.
                    dismiss();
                    listener.onClick(view);
                }
            });
            linear.addView(btn);
        }

        Button btnCancel = new Button(ctx);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        linear.addView(btnCancel);

        setContentView(linear);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x80000000));
        // Focusable plus outside-touchable let a tap outside the content close the popup without
        // choosing an item.
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
