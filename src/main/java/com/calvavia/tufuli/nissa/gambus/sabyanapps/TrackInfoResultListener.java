/*
 * Receives a track-info lookup result and shows it in dialog 2 after closing dialog 3 and ending
 * the owner's pending request. Title and description always come from the item, while artist,
 * album and year come from the result, or are blank when it is null.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class TrackInfoResultListener
    implements TrackInfoListener
{
    final Audio306120 owner;
    final AudioItem item;
    TrackInfoResultListener(Audio306120 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
