/*
 * Static helpers: two restart the launcher activity on top of a cleared stack, and the rest manage
 * one app-wide progress dialog. Showing a dialog first dismisses any previous one. It then builds
 * a non-cancelable dialog whose button cancels it, and starts a timer that dismisses it when the
 * timeout runs out. Dismissing stops the timer first, and because the dialog and timer are static,
 * every screen shares them.
 */
package ru.fensalin.caliber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;

public class Util {
    /**
     * Only the most recently shown dialog is tracked. Every show dismisses the one before it and
     * replaces this reference; a dismiss clears it.
     */
    private static ProgressDialog connectingDialog;
    /**
     * A placeholder timer, so that cancel in show and dismiss never runs on null; each show
     * replaces it.
     */
    private static CountDownTimer timer = new CountDownTimer(10000, 1500) {
        public void onTick(long millisUntilFinished) {}
        public void onFinish() {
            dismissConnectingDialog();
        }
    };

    public static void closeAllActivities(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        // CLEAR_TOP finishes the activities above an existing LauncherActivity, and NEW_TASK lets
        // a context that is not an Activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void closeAllActivities(Context context, String title, String message) {
        Intent intent = new Intent(context, LauncherActivity.class);
        // Same restart as above, with Title and Message added as extras.
        intent.putExtra("Title", title);
        intent.putExtra("Message", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showConnectingDialog(Activity context) {
        // The overloads fill in defaults down to the five-argument form: first 10000 ms, then the
        // default title and text, then the Отмена button.
        showConnectingDialog(context, 10000);
    }

    public static void showConnectingDialog(Activity context, int timeoutMilliseconds) {
        showConnectingDialog(context, "Загрузка...", "Пожалуйста, подождите", timeoutMilliseconds);
    }

    public static void showConnectingDialog(Activity context, String title, String text, int timeoutMilliseconds) {
        showConnectingDialog(context, title, text, "Отмена", timeoutMilliseconds);
    }

    public static void showConnectingDialog(Activity context, String title, String text, String button, int timeoutMilliseconds) {
        dismissConnectingDialog();
        connectingDialog = new ProgressDialog(context);
        connectingDialog.setTitle(title);
        connectingDialog.setMessage(text);
        // The back key cannot close the dialog; only the button, the timer or
        // dismissConnectingDialog can.
        connectingDialog.setCancelable(false);
        connectingDialog.setButton(button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel calls any listener set through setConnectingDialogOnCancel and dismisses
                // the dialog, while connectingDialog keeps its reference until
                // dismissConnectingDialog runs.
                dialog.cancel();
            }
        });
        connectingDialog.show();
        // Cancelling first stops an earlier timer from closing this new dialog; with 10000 ms, the
        // dialog closes ten seconds after show unless it is dismissed sooner.
        timer.cancel();
        timer = new CountDownTimer(timeoutMilliseconds, 1500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                dismissConnectingDialog();
            }
        };
        timer.start();
    }

    public static void setConnectingDialogText(String text) {
        // Does nothing when no dialog is tracked, for example after the timer has dismissed it.
        if(connectingDialog != null)
            connectingDialog.setMessage(text);
    }

    public static void setConnectingDialogOnCancel(DialogInterface.OnCancelListener listener) {
        if(connectingDialog != null)
            connectingDialog.setOnCancelListener(listener);
    }

    public static void dismissConnectingDialog() {
        // Stopping the timer first means a manual dismiss is not followed by a late second one.
        timer.cancel();
        if(connectingDialog != null) {
            if(connectingDialog.isShowing())
                connectingDialog.dismiss();
            connectingDialog.setOnDismissListener(null);
            connectingDialog.setOnCancelListener(null);
            // Lets the dismissed dialog and its activity go.
            connectingDialog = null;
        }
    }

    public static boolean isShowingDialog() {
        // Returns false after any dismiss, because the reference is then cleared.
        return connectingDialog != null && connectingDialog.isShowing();
    }
}
