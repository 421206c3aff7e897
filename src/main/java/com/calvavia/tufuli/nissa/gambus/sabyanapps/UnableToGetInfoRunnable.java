/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info message as a long toast.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    final Audio306120 owner;
    UnableToGetInfoRunnable(Audio306120 owner)
    {
        this.owner = owner;
    }
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
