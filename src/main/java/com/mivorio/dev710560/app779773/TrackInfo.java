package com.mivorio.dev710560.app779773;

/**
 * Tags read from an audio file or asset. Any field may be null when the file lacks that tag.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String artworkUrl;
    /**
     * Length in milliseconds, as the retriever reports it.
     */
    public final String duration;
    /**
     * Mime type, e.g. "audio/x-wav".
     */
    public final String format;
    /**
     * In kbps; 0 when unknown.
     */
    public final int bitrate;
    /**
     * In Hz.
     */
    public final String sampleRate;

    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        genre = builder.genre;
        artworkUrl = builder.artworkUrl;
        duration = builder.duration;
        format = builder.format;
        bitrate = builder.bitrate;
        sampleRate = builder.sampleRate;
    }

    /**
     * The result when nothing could be read: every field is null.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String genre;
        private String artworkUrl;
        private String duration;
        private String format;
        private int bitrate;
        private String sampleRate;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public Builder artworkUrl(String artworkUrl) {
            this.artworkUrl = artworkUrl;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder format(String format) {
            this.format = format;
            return this;
        }

        /**
         * Takes the bits per second the retriever reports.
         */
        public Builder bitrate(String bitsPerSecond) {
            this.bitrate = bitsPerSecond != null ? Integer.parseInt(bitsPerSecond) / 1000 : 0;
            return this;
        }

        public Builder sampleRate(String sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
