package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * <p>
 * Callback for an item result request. It captures the activity and the item
 * for which the result was requested, shows the result in the activity and
 * keeps the response text for certain error codes.
 */
final class TrackInfoItemListener implements Callbacks.CallbackListener {
    Audio305313 activity;
    AudioItem item;

    TrackInfoItemListener(Audio305313 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(ItemResult result) {
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public void onError(String html, int err) {
        // Only a page that could not be fetched or read keeps the response HTML. All other codes
        // are ignored.
        switch (err) {
            case ShoutcastInfoTask.ERROR_BAD_PAGE:
            case ShoutcastInfoTask.ERROR_NO_PAGE:
                activity.lastBadHtml = html;
        }
    }
}
