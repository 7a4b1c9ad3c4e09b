package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import musicplayer.musicapps.music.mp3player.provider.FavouriteChecker;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop.StandardWidget;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop.StandardWidget4x1;

/**
 * The widgets' favourite button: toggles the favourite of the track in the extras ("path"), then
 * redraws both widgets from the same extras so the icon follows.
 */
public class ToggleFavouriteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            return;
        }
        FavouriteChecker.toggleFavourite(context, path);
        StandardWidget.update(context, intent);
        StandardWidget4x1.update(context, intent);
    }
}
