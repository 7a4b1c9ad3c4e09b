/*
 * Maps media key presses to named MusicService commands and starts the service with them under a
 * wake lock. Only the first down event of a press counts, and keys not listed are dropped without
 * starting the service.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;

/**
 * Turns media key presses into MusicService commands. The service is started holding a wake lock
 * and calls completeWakefulIntent once it has taken the command.
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {
    private static final String SERVICECMD = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.musicservicecommand";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Acting on ACTION_DOWN with no repeats gives one command per press: the up event and the
        // repeats of a held key are ignored.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command;
        switch (event.getKeyCode()) {
            // The headset button and the play/pause key both toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "togglepause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "previous";
                break;
            default:
                // Other keys end here, so no service is started for them.
                return;
        }
        Intent service = new Intent(context, MusicService.class);
        service.setAction(SERVICECMD);
        service.putExtra("command", command);
        // Marks the command as coming from a media key; the service gets it as the "command"
        // extra, with SERVICECMD as the intent's action.
        service.putExtra("frommediabutton", true);
        startWakefulService(context, service);
    }
}
