package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class TrackResultCallback implements Callbacks.CallbackListener {
    final Audio305313 owner;
    final AudioItem item;

    TrackResultCallback(final Audio305313 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ItemResult shoutcastInfo) {
        this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only a page that could not be fetched or read keeps the returned HTML on the owner;
        // every other error is dropped silently.
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_NO_PAGE) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
