package com.ixlenia.fishvpn.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Background task that keeps the context it was started from.
 */
public abstract class FishCustomTask extends AsyncTask<Void, Void, Long> {
    private final Context context;

    public FishCustomTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
