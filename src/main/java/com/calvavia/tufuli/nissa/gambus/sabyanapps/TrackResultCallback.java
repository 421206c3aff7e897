package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class TrackResultCallback implements Callbacks.CallbackListener {
    final Audio305313 owner;
    final AudioItem item;

    TrackResultCallback(final Audio305313 audio305313, final AudioItem audioItem) {
        this.owner = audio305313;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final ItemResult shoutcastInfo) {
        this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the owner; every other error is dropped
        // silently.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
