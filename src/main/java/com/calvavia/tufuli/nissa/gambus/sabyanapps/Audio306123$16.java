package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306123$16 implements Callbacks.CallbackListener
{
	
	final Audio306123 activity;
	
	final AudioItem item;
	
	Audio306123$16(Audio306123 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
	
	@Override
	public final void onResult(ItemResult shoutcastinfo)
	{
		activity.showTrackInfo(item, shoutcastinfo);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the failure text in lastBadHtml; every other code is ignored.
		switch (i)
		{
			case -3: 
			case -1: 
			{
				activity.lastBadHtml = s;
				break;
			}
			default :
				break;
		}
	}
}
