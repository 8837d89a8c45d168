/*
 * The start: does the player view's part for HlsHopObserver in a real ExoPlayer. It adds the
 * observer, plays the HLS stream given as -Durl, and prints the outcome and describe's line.
 * Run: mvn -B test -Dtest=PlayerExample -Durl=<stream URL>
 */
package com.brentvatne.exoplayer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /** Plays url with observer added, until the player fails or is ready, within a bound. */
    static ExoPlayer play(String url, HlsHopObserver observer) throws InterruptedException {
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.addAnalyticsListener(observer);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        for (int i = 0; i < 600 && player.getPlayerError() == null
                && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return player;
    }

    @Test
    public void run() throws InterruptedException {
        HlsHopObserver observer = new HlsHopObserver();
        ExoPlayer player = play(System.getProperty("url"), observer);
        PlaybackException error = player.getPlayerError();
        System.out.println(error != null ? error.getErrorCodeName() : "state " + player.getPlaybackState());
        System.out.println(observer.describe(error));
        player.release();
    }
}
