package com.valvidor.videotomp3converter.videotomp3;

/**
 * Where the song list takes its songs from.
 */
public final class SourceMode {
    public static final class Type {
        public static final int SONGS = 0;
        public static final int GENRE = 1;
        public static final int ARTIST = 2;
        public static final int ALBUM = 3;
    }
}
