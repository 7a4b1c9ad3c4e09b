package musicplayer.musicapps.music.mp3player.models;

parcelable Song;
