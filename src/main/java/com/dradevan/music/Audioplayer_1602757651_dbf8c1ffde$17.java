package com.dradevan.music;

final class Audioplayer_1602757651_dbf8c1ffde$17 extends Object
    implements InfoCallback
{
    final Audioplayer_1602757651_dbf8c1ffde this$0;
    final AudioItem val$item;
    
    Audioplayer_1602757651_dbf8c1ffde$17(Audioplayer_1602757651_dbf8c1ffde outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1602757651_dbf8c1ffde.access$5300(this$0);
        this$0.title = val$item.title;
        // When there is no track info, the tag fields become empty strings instead of keeping the
        // previous track's values.
        if (trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.path = val$item.location;
        Audioplayer_1602757651_dbf8c1ffde.access$5100(this$0);
        // ready is set after access$5100 and before access$5500. This order differs from the
        // Runnable version.
        this$0.ready = true;
        Audioplayer_1602757651_dbf8c1ffde.access$5500(this$0);
        this$0.showDialog(2);
    }
}
