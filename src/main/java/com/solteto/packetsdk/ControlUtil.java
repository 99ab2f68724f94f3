/*
 * Static helpers that build the SDK's dialogs, toasts and error messages, each finding its
 * layouts, ids, styles and strings by name through MResource. The loading dialog is built and
 * returned to the caller without being shown. The toast dialog and the centred toast are shown at
 * once, and the retry error is passed to a caller's Handler as a message.
 */
package com.solteto.packetsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

/*
 * 名称，自定义通知
 */
public class ControlUtil {
    static int i = 0;

    /*
     * 设置名称：createLoadingDialog
     * 设置用途：创建加载对话框
     * 参数介绍：Application app, Context context, String msg
     */

    public static Dialog createLoadingDialog(Application app, Context context,
                                             String msg) {

        // Only the inner dialog_view layout becomes the dialog's content; the whole inflated view
        // serves as the root for finding it and its child views.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(MResource.getIdByName(app, "layout",
                "loading_dialog"), null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(MResource
                .getIdByName(app, "id", "dialog_view"));// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(MResource
                .getIdByName(app, "id", "loading_img"));
        TextView tipTextView = (TextView) v.findViewById(MResource.getIdByName(
                app, "id", "tipTextView"));// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, MResource.getIdByName(app, "anim", "loading_animation"));
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息

        // The name loading_dialog is looked up twice with different resource types, once as a
        // layout above and once as a style here.
        Dialog loadingDialog = new Dialog(context, MResource.getIdByName(app,
                "style", "loading_dialog"));// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));// 设置布局
        // Returned unshown; the caller must call show and later dismiss, since the back key cannot
        // close it.
        return loadingDialog;

    }

    public static void showToastDialog(Application app, Context context,
                                       String msg, OnDismissListener disListener) {
        ToastDialog toastDialog = new ToastDialog(app, context,
                MResource.getIdByName(app, "style", "toast_dialog"),
                MResource.getIdByName(app, "layout", "toast_dialog"), msg);
        // With no listener given, a default one is set that calls dismiss again on the already
        // dismissed dialog, which changes nothing.
        if (disListener != null) {
            toastDialog.setOnDismissListener(disListener);
        } else {
            toastDialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
        }

        toastDialog.show();
    }

    // 下载连接失败：交给 handler 的 -1 消息，关掉进度条并提示重试
    public static void sendRetryError(Application app, Handler handler) {
        // obtainMessage binds the message to this handler, and the handler must read the text from
        // the bundle under the key error, where it is taken from the please_retry string resource.
        Message m = handler.obtainMessage(-1);
        m.getData().putString("error", app.getString(MResource.getIdByName(app, "string", "please_retry")));
        handler.sendMessage(m);
    }

    /**
     * Shows msg in a custom mytoast view centred on screen for the long duration; no Dialog is
     * created, only a Toast.
     */
    public static void showRewardDialog(Activity activity, String msg) {
        // 提示
        View view = activity.getLayoutInflater().inflate(
                MResource.getIdByName(activity, "layout", "mytoast"), null);
        TextView tv = (TextView) view.findViewById(MResource.getIdByName(
                activity, "id", "toast_content"));
        tv.setText(msg);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }
}
