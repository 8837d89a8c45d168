/*
 * Records the most recent failed network load reported to this analytics listener and condenses it
 * into a one-line, comma-separated description, so that a later player error can be matched back
 * to it. onLoadError does the work. It sorts the failing URI path into a surface, walks the
 * exception's cause chain for a reason and an optional HTTP status, and hashes the host. It then
 * stores the task id, the exception and the description together. onLoadCompleted clears that
 * state when the same load task later succeeds. describe returns the description only for a
 * throwable whose cause chain holds that very exception object; every other callback does nothing.
 */
package com.brentvatne.exoplayer;

import android.net.Uri;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.KeyRequestInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player.Commands;
import androidx.media3.common.Player.PositionInfo;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.audio.AudioSink.AudioTrackConfig;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.analytics.AnalyticsListener.Events;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * Analytics listener that remembers the last load error of an HLS stream
 * together with a short classification of it. Raw hosts are never put
 * into the description, only a hash of them.
 */
final class HlsHopObserver implements AnalyticsListener {

    /**
     * -1 means no failure is recorded. Otherwise this holds the loadTaskId of the last failed
     * load, which onLoadCompleted compares to decide whether that load has since succeeded.
     */
    private long failedTask = -1;
    /**
     * Kept by reference: describe matches it with ==, so only this exact instance yields the
     * description, not an equal or re-created exception.
     */
    private IOException loadError;
    /// v2 wire-format description: HLS_HOP_V2:{surface},{host_hash},{reason},{http_status},{load_duration_ms}
    /// reason ∈ connection|timeout|dns|tls|http|unknown
    /// surface ∈ master|variant|init|segment|key|unknown
    /// host_hash = sha256(lower(host))[:16] — no raw host
    /// http_status only set when reason=http; else 0
    private String description;

    public HlsHopObserver() {}

    /// Hash a host string to a 16-hex fingerprint: the first 8 bytes of
    /// SHA-256 over the lowercased host.
    private static String hostHash(String host) {
        // A null host gives the same "unknown" placeholder the description uses for other fields
        // it cannot fill.
        if (host == null) return "unknown";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Root locale keeps the lowercasing independent of device language, so one host always
            // hashes the same and differently cased spellings of it give one fingerprint.
            byte[] digest = md.digest(host.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(16);
            // Only the first 8 of the 32 digest bytes are used, each as two hex digits, giving
            // exactly 16 characters; the & 0xff turns a signed byte such as -1 into 255, so it
            // prints "ff" rather than a sign-extended value.
            for (int i = 0; i < 8; i++) {
                sb.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm on Java platforms, so this fallback
            // keeps the method from throwing rather than being an expected path.
            return "unknown";
        }
    }

    /// Returns the description string when the cause chain of the given
    /// Throwable contains the recorded load error, null otherwise.
    public String describe(Throwable throwable) {
        // Walks from the given throwable inward through getCause, and the first link identical to
        // loadError wins. A null argument, a chain without the recorded exception, or any call
        // after reset returns null.
        Throwable t = throwable;
        while (t != null) {
            if (t == loadError) return description;
            if (t.getCause() == t) break;
            t = t.getCause();
        }
        return null;
    }

    /**
     * Cancellation leaves any recorded failure untouched; only onLoadCompleted and reset clear it.
     */
    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Only the load that last failed clears state; completions of other loads, such as
        // neighbouring segments, leave the recorded error in place.
        if (failedTask == loadEventInfo.loadTaskId) {
            reset();
        }
    }

    @Override
    public void onLoadError(
        EventTime eventTime,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData,
        IOException error,
        boolean wasCanceled
    ) {
        final Uri uri = loadEventInfo.uri;
        final String path = uri.getPath();
        // Without a path the surface cannot be derived, so the error is ignored entirely and any
        // previously recorded failure stays.
        if (path == null) return;

        // Surface = which artifact of the stream failed to load.
        String surface = "unknown";
        // Checks run in order and the first match wins. A path ending "/master.m3u8" is master
        // even if its dataType marks initialization data, and a ".m4s" load flagged as
        // initialization is reported as init, not segment. E.g. "/v/720/index.m3u8" gives variant
        // and "/v/720/seg3.ts" gives segment.
        if (path.endsWith("/master.m3u8")) {
            surface = "master";
        } else if (path.endsWith("/index.m3u8")) {
            surface = "variant";
        } else if (path.endsWith("/key")) {
            surface = "key";
        } else if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA_INITIALIZATION
                || path.endsWith("/init.mp4")) {
            surface = "init";
        } else if (path.endsWith(".ts") || path.endsWith(".m4s")) {
            surface = "segment";
        }

        // Walk the cause chain to classify the failure.
        String reason = "unknown";
        // Stays 0 for every reason except http.
        int httpStatus = 0;
        Throwable t = error;
        // The outermost throwable matching any listed type decides, and within one throwable the
        // HTTP check comes first. E.g. an IOException wrapping a SocketTimeoutException gives
        // timeout; an InvalidResponseCodeException with responseCode 503 gives http and 503. A
        // chain with none of these types stays unknown.
        while (t != null) {
            if (t instanceof InvalidResponseCodeException) {
                httpStatus = ((InvalidResponseCodeException) t).responseCode;
                reason = "http";
                break;
            }
            if (t instanceof UnknownHostException) {
                reason = "dns";
                break;
            }
            if (t instanceof SocketTimeoutException) {
                reason = "timeout";
                break;
            }
            if (t instanceof SSLException) {
                reason = "tls";
                break;
            }
            if (t instanceof ConnectException) {
                reason = "connection";
                break;
            }
            // Stops when a throwable is its own cause, since stepping to it would revisit the same
            // object.
            if (t.getCause() == t) break;
            t = t.getCause();
        }

        // host_hash is left out for /api/play/ segment requests that got no
        // response headers and failed without an HTTP status.
        final boolean isMirrorRace = loadEventInfo.responseHeaders.isEmpty() && surface.equals("segment") && path.startsWith("/api/play/");
        // An http failure always gets a host hash; otherwise "unknown" replaces it only when all
        // three conditions hold. E.g. a timeout on /api/play/x/seg1.ts with empty headers yields
        // unknown, while the same failure on /hls/seg1.ts yields the hash.
        final String hostHash = reason.equals("http") || !isMirrorRace
            ? hostHash(uri.getHost())
            : "unknown";

        // Each new error overwrites the previous one, so only the latest failed load can be
        // matched by describe or cleared by onLoadCompleted.
        failedTask = loadEventInfo.loadTaskId;
        loadError = error;
        // E.g. a 404 on a variant playlist that took 120 ms gives "HLS_HOP_V2:variant,<16 hex
        // chars>,http,404,120". A timeout on a matching /api/play/ segment after 5000 ms gives
        // "HLS_HOP_V2:segment,unknown,timeout,0,5000".
        description = "HLS_HOP_V2:"
            + surface + ","
            + hostHash + ","
            + reason + ","
            + httpStatus + ","
            + loadEventInfo.loadDurationMs;
    }

    /**
     * No-op; starting a load does not clear the recorded failure.
     */
    @Override
    @Deprecated
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    @Deprecated
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {

    }

    @Override
    public void onMediaItemTransition(EventTime eventTime, MediaItem mediaItem, int reason) {

    }

    @Override
    public void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {

    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {

    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {

    }

    /**
     * No-op; a playback error is matched to the recorded load failure only through describe.
     */
    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {

    }

    @Override
    public void onPlayerErrorChanged(EventTime eventTime, PlaybackException error) {

    }

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {

    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {

    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {

    }

    @Override
    public void onPositionDiscontinuity(
            EventTime eventTime,
            PositionInfo oldPosition,
            PositionInfo newPosition,
            int reason
    ) {

    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {

    }

    @Override
    @Deprecated
    public void onSeekStarted(EventTime eventTime) {

    }

    @Override
    public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {

    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {

    }

    @Override
    public void onSeekBackIncrementChanged(EventTime eventTime, long seekBackIncrementMs) {

    }

    @Override
    public void onSeekForwardIncrementChanged(EventTime eventTime, long seekForwardIncrementMs) {

    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(EventTime eventTime, long maxSeekToPreviousPositionMs) {

    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {


    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {

    }

    @Override
    @Deprecated
    public void onDrmKeysLoaded(EventTime eventTime) {

    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {

    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {

    }

    @Override
    @Deprecated
    public void onDrmSessionAcquired(EventTime eventTime) {

    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {

    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {

    }

    /**
     * Returns to the state used at construction. describe then returns null for every throwable
     * until the next onLoadError records a failure.
     */
    public void reset() {
        failedTask = -1;
        loadError = null;
        description = null;
    }

    // ==================== No-op listener callbacks ====================

    @Override
    public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {}
    @Override
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {}
    @Override
    @Deprecated
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs) {}
    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    @Override
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {}
    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}
    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}
    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}
    @Override
    public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {}
    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {}
    @Override
    public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {}
    @Override
    public void onAudioTrackInitialized(EventTime eventTime, AudioTrackConfig audioTrackConfig) {}
    @Override
    public void onAudioTrackReleased(EventTime eventTime, AudioTrackConfig audioTrackConfig) {}
    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}
    @Override
    public void onAvailableCommandsChanged(EventTime eventTime, Commands availableCommands) {}
    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}
    @Override
    @Deprecated
    public void onCues(EventTime eventTime, List<Cue> cues) {}
    @Override
    public void onCues(EventTime eventTime, CueGroup cueGroup) {}
    @Override
    public void onDeviceInfoChanged(EventTime eventTime, DeviceInfo deviceInfo) {}
    @Override
    public void onDeviceVolumeChanged(EventTime eventTime, int volume, boolean muted) {}
    @Override
    public void onDrmKeysLoaded(EventTime eventTime, KeyRequestInfo drmSessionId) {}
    @Override
    public void onDroppedSeeksWhileScrubbing(EventTime eventTime, int droppedCommandCount) {}
    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {}
    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}
    /**
     * Batched events are ignored; state changes only through the individual load callbacks.
     */
    @Override
    public void onEvents(Player player, Events events) {}
    /**
     * No-op, so a load starting again, with any retryCount, leaves the recorded failure in place
     * until it completes.
     */
    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {}
    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {}
    @Override
    public void onPlayerReleased(EventTime eventTime) {}
    @Override
    public void onPlaylistMetadataChanged(EventTime eventTime, MediaMetadata playlistMetadata) {}
    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}
    @Override
    public void onRendererReadyChanged(EventTime eventTime, int rendererIndex, int rendererFormatSupport, boolean isRendererReady) {}
    @Override
    public void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {}
    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {}
    @Override
    public void onTrackSelectionParametersChanged(EventTime eventTime, TrackSelectionParameters trackSelectionParameters) {}
    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {}
    @Override
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {}
    @Override
    @Deprecated
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs) {}
    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    @Override
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {}
    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}
    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}
    @Override
    public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {}
    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}
    @Override
    @Deprecated
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {}
    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {}
}
