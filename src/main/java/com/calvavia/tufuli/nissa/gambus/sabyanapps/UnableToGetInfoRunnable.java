package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    final Audio306120 owner;
    UnableToGetInfoRunnable(Audio306120 audio306120)
    {
        super();
        owner = audio306120;
    }
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
