/*
 * Shows a track-info dialog built only from the item's title and description. It closes dialog 3,
 * ends the owner's pending request, blanks the artist, album, year and shoutcast fields, resets
 * scrolling and opens dialog 2.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class FallbackTrackInfoRunnable
    implements Runnable
{
    final Audio306120 owner;
    final AudioItem item;
    FallbackTrackInfoRunnable(Audio306120 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
