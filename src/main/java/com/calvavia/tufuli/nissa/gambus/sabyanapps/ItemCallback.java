package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class ItemCallback implements Callbacks.CallbackListener
{
    final Audio306120 owner;
    final AudioItem item;
    ItemCallback(Audio306120 audio306120, AudioItem audioitem)
    {
        super();
        owner = audio306120;
        item = audioitem;
    }
    @Override
    public final void onResult(ItemResult remoteinfo)
    {
        owner.showTrackInfo(item, remoteinfo);
    }
    /**
     * Codes -1 and -3 store the given text as owner.lastBadHtml. Code -2 and any other code are
     * ignored.
     */
    @Override
    public final void onError(String given, int i)
    {
        switch (i)
        {
        case -2: 
        default:
            break;
            
        case -1: 
        case -3: 
            owner.lastBadHtml = given;
            break;
        }//switch
    }
}
