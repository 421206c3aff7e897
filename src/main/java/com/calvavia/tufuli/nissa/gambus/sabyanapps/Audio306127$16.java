package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Forwards results to the activity. On error, only codes -3 and -1 keep the returned HTML; every
 * other code is ignored.
 */
final class Audio306127$16 implements Callbacks.CallbackListener {
  final Audio306127 activity;
  final AudioItem item;

  Audio306127$16(Audio306127 paramAudioMain, AudioItem paramAudioItem) {
    activity = paramAudioMain;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ItemResult paramItemResult) {
    Audio306127.access$3300(activity, item, paramItemResult);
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
