/*
 * Listener for one item's info request on an Audio301480 activity: a result goes to showTrackInfo
 * with that item, and on error the returned HTML is stored in the activity's lastBadHtml only for
 * the two page error codes.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Forwards results to the activity. On error, only a page that could not be fetched or read keeps
 * the returned HTML; every other code is ignored.
 */
final class Audio301480$16 implements Callbacks.CallbackListener {
  final Audio301480 activity;
  final AudioItem item;

  Audio301480$16(Audio301480 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ItemResult result) {
    activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int code) {
    if (code != ShoutcastInfoTask.ERROR_BAD_PAGE && code != ShoutcastInfoTask.ERROR_NO_PAGE) {
      return;
    }
    activity.lastBadHtml = html;
  } 
}
