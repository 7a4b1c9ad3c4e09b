package musicplayer.musicapps.music.mp3player.playback;

parcelable QueueItem;
