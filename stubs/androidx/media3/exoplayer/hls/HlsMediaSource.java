/*
 * Stand-in for androidx.media3's HLS module (androidx.media3:media3-exoplayer-hls is not served), not the real
 * library. DefaultMediaSourceFactory looks up HlsMediaSource$Factory by name for .m3u8 items; this one loads the
 * media playlist through the player's DataSource and plays its segments (MPEG-TS) one after the other as
 * progressive media. Media playlists only: no master playlists, encryption or live reloading.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource extends CompositeMediaSource<Void> {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            // This stub ignores the provider and returns itself, while media3's
            // HlsMediaSource.Factory keeps the provider and uses it for the sources it creates.
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            // This stub ignores the policy as well, while media3's factory applies it to playlist
            // and segment loading.
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private volatile Handler handler;
    private volatile IOException loadError;
    private MediaSource segments;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(TransferListener transferListener) {
        super.prepareSourceInternal(transferListener);
        Handler playbackThread = handler = Util.createHandlerForCurrentLooper();
        new Thread(() -> {
            try {
                MediaSource source = load(mediaItem.localConfiguration.uri);
                playbackThread.post(() -> {
                    if (handler == playbackThread) {
                        segments = source;
                        prepareChildSource(null, source);
                    }
                });
            } catch (IOException e) {
                loadError = e;
            }
        }, "hls-playlist").start();
    }

    /** Reads the playlist: each #EXTINF:<seconds>, line is followed by its segment's URI, relative to the playlist. */
    private MediaSource load(Uri playlist) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        String text;
        try {
            dataSource.open(new DataSpec(playlist));
            text = new String(DataSourceUtil.readToEnd(dataSource), StandardCharsets.UTF_8);
        } finally {
            dataSource.close();
        }
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + playlist);
        }
        ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(dataSourceFactory));
        long durationMs = C.TIME_UNSET;
        int count = 0;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String seconds = line.substring(8).split(",")[0];
                durationMs = (long) (Double.parseDouble(seconds) * 1000);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                MediaItem segment = MediaItem.fromUri(UriUtil.resolveToUri(playlist.toString(), line));
                if (durationMs > 0) {
                    builder.add(segment, durationMs);
                } else {
                    builder.add(segment);
                }
                count++;
            }
        }
        if (count == 0) {
            throw new IOException("no segments in " + playlist);
        }
        return builder.build();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (loadError != null) {
            throw loadError;
        }
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Unlike media3's HlsMediaSource, which builds its own HLS media period, this stub hands
        // each period to the concatenated segment sources. segments is set only after the
        // background playlist load has posted back, so a call before that finds it null.
        return segments.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        segments.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        handler = null;
        super.releaseSourceInternal();
    }
}
