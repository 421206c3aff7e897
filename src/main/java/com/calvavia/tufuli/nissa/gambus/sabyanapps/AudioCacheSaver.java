package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
