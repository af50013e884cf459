/*
 * Handles any uncaught exception by writing its stack trace to text, closing the app's activities
 * through Util with that text, stopping BluetoothService, and then passing the exception to the
 * handler that was the default when this one was built.
 */
package ru.fensalin.caliber;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String TAG = "CustomExceptionHandler";
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity context;

    public CustomExceptionHandler(Activity context) {
        // The handler is captured before this one is installed, so the call at the end reaches the
        // previous handler and not this one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer stackTraceWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stackTraceWriter);
        e.printStackTrace(printWriter);
        String stacktrace = stackTraceWriter.toString();
        printWriter.close();
        Util.closeAllActivities(context, "Отчет об ошибке", stacktrace);
        Intent intent = new Intent(context, BluetoothService.class);
        context.stopService(intent);
        Log.e(TAG, "Activities closed");
        // Delegating last lets the platform's own handling run after the cleanup steps above.
        defaultUEH.uncaughtException(t, e);
        Log.e(TAG, "Default handler invoked");
    }
}
