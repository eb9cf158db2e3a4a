package com.ixlenia.fishvpn.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Small demo of cancelling a java.util.Timer from inside its own task.
 */
public class TimerTest {

    private static volatile boolean run = true;

    public static void main(String[] args) {
        final long delay = 2;
        final Timer timer = new Timer();
        // 指定TimerTask可以实现定时调度的任务
        TimerTask task = new TimerTask() {
            public void run() {
                if (run) {
                    System.out.println("-----yes");
                } else {
                    // Cancelling stops the timer's non-daemon thread, which would otherwise keep
                    // the JVM running after main returns.
                    timer.cancel();
                    timer.purge();
                }
            }
        };

        // Set before scheduling, so the task always sees false and cancels the timer.
        run = false;
        timer.schedule(task, delay);
    }

}
