package com.dradevan.music;

final class Audioplayer_1602757651_dbf8c1ffde$16
    implements TrackLoader.LoadListener
{
    final Audioplayer_1602757651_dbf8c1ffde this$0;
    final AudioItem val$item;
    
    Audioplayer_1602757651_dbf8c1ffde$16(Audioplayer_1602757651_dbf8c1ffde outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }
    
    @Override
    public final void onFailure(String message, int code)
    {
        // Only codes -3 and -1 store the message; any other code is ignored and leaves
        // errorMessage unchanged.
        if (code == -3 || code == -1)
            this$0.errorMessage = message;
    }
    
    @Override
    public final void onTrackData(TrackData trackdata)
    {
        // The item captured when this callback was created is passed along with the loaded data.
        Audioplayer_1602757651_dbf8c1ffde.access$3300(this$0, val$item, trackdata);
    }
}
