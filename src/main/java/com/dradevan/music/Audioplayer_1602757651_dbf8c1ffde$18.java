package com.dradevan.music;

final class Audioplayer_1602757651_dbf8c1ffde$18 extends Object
    implements Runnable
{
    final Audioplayer_1602757651_dbf8c1ffde this$0;
    final AudioItem val$item;
    
    Audioplayer_1602757651_dbf8c1ffde$18(Audioplayer_1602757651_dbf8c1ffde outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }
    
    @Override
    public final void run()
    {
        // This version has no track info. Every tag field is blanked, and access$5500 runs before
        // the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1602757651_dbf8c1ffde.access$5300(this$0);
        Audioplayer_1602757651_dbf8c1ffde.access$5500(this$0);
        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.path = val$item.location;
        Audioplayer_1602757651_dbf8c1ffde.access$5100(this$0);
        // ready is set only after every field has been filled in.
        this$0.ready = true;
        this$0.showDialog(2);
    }
}
