package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Forwards results to the activity. On error, only codes -3 and -1 keep the returned HTML; every
 * other code is ignored.
 */
final class Audio301480$16 implements Callbacks.CallbackListener {
  final Audio301480 activity;
  final AudioItem item;

  Audio301480$16(Audio301480 paramAudioMain, AudioItem paramAudioItem) {
    activity = paramAudioMain;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ItemResult paramItemResult) {
    activity.showTrackInfo(item, paramItemResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    if (paramInt != -3) {
    	if(paramInt != -1) {
    		return;
    	} 
    }
    activity.lastBadHtml = paramString;
  } 
}
