/*
 * Starts a new instance of this activity from a daemon timer once per second, and cancels the
 * timer after the second launch; each started instance repeats this with its own timer.
 */
package ru.fensalin.caliber;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends FragmentActivity {
    private int counter;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test);

        counter = 0;
        timer = new Timer("", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), TestActivity.class);
                startActivity(i);
                // Compares the value before the increment: the first tick sees 0, the second sees
                // 1 and cancels, so each instance makes two launches.
                if (counter++ == 1) {
                    timer.cancel();
                    timer.purge();
                }
            }
        }, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer if the activity is destroyed before the second tick.
        timer.cancel();
        super.onDestroy();
    }
}
