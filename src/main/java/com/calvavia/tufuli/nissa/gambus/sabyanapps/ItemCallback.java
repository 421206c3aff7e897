package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class ItemCallback implements Callbacks.CallbackListener
{
    final Audio306120 owner;
    final AudioItem item;
    ItemCallback(Audio306120 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(ItemResult result)
    {
        owner.showTrackInfo(item, result);
    }
    /**
     * A page that could not be fetched or read stores the given text as owner.lastBadHtml. Any
     * other code is ignored.
     */
    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        case -2: 
        default:
            break;
            
        case ShoutcastInfoTask.ERROR_NO_PAGE: 
        case ShoutcastInfoTask.ERROR_BAD_PAGE: 
            owner.lastBadHtml = html;
            break;
        }
    }
}
