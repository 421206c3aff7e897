package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306123$16 implements Callbacks.CallbackListener
{
	
	final Audio306123 activity;
	
	final AudioItem item;
	
	Audio306123$16(Audio306123 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult result)
	{
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only a page that could not be fetched or read keeps the failure text in lastBadHtml;
		// every other code is ignored.
		switch (code)
		{
			case ShoutcastInfoTask.ERROR_BAD_PAGE: 
			case ShoutcastInfoTask.ERROR_NO_PAGE: 
			{
				activity.lastBadHtml = html;
				break;
			}
			default :
				break;
		}
	}
}
