package com.evbetix.livefromrest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports each headset plug change. The sticky broadcast that arrives on registration only
 * describes the current state, so it is not reported.
 */
public class HeadsetChangeReceiver extends BroadcastReceiver {

    private Utility.MethodA<Boolean> listener;

    public void setOnHeadsetChangeListener(Utility.MethodA<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || listener == null) return;
        listener.invoke(intent.getIntExtra("state", 0) == 1);
    }
}
