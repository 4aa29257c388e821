/*
 * Stand-in for the native side of wseemann.media.FFmpegMediaMetadataRetriever, whose FFmpeg
 * libraries are Android builds that cannot load on the host. This Robolectric shadow answers
 * setDataSource(String), extractMetadata and release from the file itself: jaudiotagger reads
 * the audio header and tags, and the file's length gives its size. Values use FFmpeg's formats
 * (duration in milliseconds, codec names such as "mp3", size in bytes, all as strings). It needs
 * instrumentedPackages=wseemann.media in robolectric.properties.
 */
package com.lanlano.nexmusicplayer.host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;

import wseemann.media.FFmpegMediaMetadataRetriever;

@Implements(FFmpegMediaMetadataRetriever.class)
public class ShadowFFmpegMediaMetadataRetriever {

    private File file;
    private AudioFile audioFile;

    @Implementation
    protected void setDataSource(String path) throws IllegalArgumentException {
        file = null;
        audioFile = null;
        try {
            audioFile = AudioFileIO.read(new File(path));
            file = new File(path);
        } catch (Exception e) {
            throw new IllegalArgumentException("setDataSource failed: status = 0xFFFFFFFF");
        }
    }

    @Implementation
    protected String extractMetadata(String key) {
        if (audioFile == null) {
            return null;
        }
        AudioHeader header = audioFile.getAudioHeader();
        switch (key) {
            case FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf((long) (header.getPreciseTrackLength() * 1000));
            case FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC:
                return codecName(header.getEncodingType());
            case FFmpegMediaMetadataRetriever.METADATA_KEY_FILESIZE:
                return String.valueOf(file.length());
            case FFmpegMediaMetadataRetriever.METADATA_KEY_GENRE:
                return tagValue(FieldKey.GENRE);
            case FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE:
                return tagValue(FieldKey.TITLE);
            case FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST:
                return tagValue(FieldKey.ARTIST);
            case FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM:
                return tagValue(FieldKey.ALBUM);
            // Every other key gives null in this shadow, even keys such as album artist or
            // composer that FFmpeg would read from the file.
            default:
                return null;
        }
    }

    @Implementation
    protected void release() {
        file = null;
        audioFile = null;
    }

    // FFmpeg reports a missing tag as no value at all.
    private String tagValue(FieldKey key) {
        Tag tag = audioFile.getTag();
        if (tag == null || tag.getFirst(key).isEmpty()) {
            return null;
        }
        return tag.getFirst(key);
    }

    // jaudiotagger's encoding types ("mp3", "FLAC 16 bits", "Ogg Vorbis v1", "AAC", "Apple
    // Lossless") as FFmpeg's codec names.
    private static String codecName(String encodingType) {
        String type = encodingType.toLowerCase(Locale.ROOT);
        if (type.contains("vorbis")) {
            return "vorbis";
        }
        if (type.equals("apple lossless")) {
            return "alac";
        }
        return type.split(" ")[0];
    }
}
