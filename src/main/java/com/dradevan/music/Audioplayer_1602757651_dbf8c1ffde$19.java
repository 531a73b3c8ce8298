package com.dradevan.music;

import android.widget.Toast;

final class Audioplayer_1602757651_dbf8c1ffde$19 extends Object
    implements Runnable
{
    final Audioplayer_1602757651_dbf8c1ffde this$0;
    
    Audioplayer_1602757651_dbf8c1ffde$19(Audioplayer_1602757651_dbf8c1ffde outer)
    {
        this$0 = outer;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
