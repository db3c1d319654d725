/*
 * Starts the playback service directly with a play intent and follows its static state through
 * buffering, playing and stop, checking the foreground notification and the widget's redraws along
 * the way. The widget is placed first so the service's redraws have a widget to draw.
 */
package fans.efika.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EfikaPlaybackServiceTest {
    private static final String STREAM = "https://music-host.example/live/lounge.mp3";
    /**
     * The service defines no such action; any action other than play and equalizer reaches stop.
     */
    private static final String STOP = "fans.efika.app.action.STOP";

    @Before
    public void playerStartsStopped() {
        WidgetHost.stopPlayer();
    }

    @Test
    public void playsTheGivenStreamInTheForegroundUntilStop() throws Exception {
        WidgetHost widget = WidgetHost.place();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3_600_000, 300));

        ServiceController<EfikaPlaybackService> service = Robolectric.buildService(EfikaPlaybackService.class,
                EfikaPlaybackService.playIntent(widget.app, "live", STREAM, "7", "Lounge", "", "Night Drive", "Mira",
                        "", 0, "efika_session=abc")).create().startCommand(0, 1);
        // The state is still buffering right after the start command, since the shadow player
        // prepares only after its 300 ms delay.
        assertEquals("buffering", state().getString("playbackState"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Night Drive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mira", notification.extras.getString(Notification.EXTRA_TEXT));

        // Looper time past the delay fires the prepared callback, which marks the state playing
        // and redraws the widget.
        widget.idleFor(300);
        JSONObject playing = state();
        assertEquals("playing", playing.getString("playbackState"));
        assertTrue(playing.getBoolean("isPlaying"));
        assertEquals(STREAM, playing.getString("url"));
        assertEquals("LIVE · Lounge", widget.text(R.id.efika_widget_label));
        assertEquals("Mira · Сейчас играет", widget.text(R.id.efika_widget_subtitle));

        service.withIntent(EfikaPlaybackService.simpleIntent(widget.app, STOP)).startCommand(0, 2);
        assertEquals("stopped", state().getString("playbackState"));
        // stop also calls stopSelf, which Robolectric records.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Эфика · Эфика", widget.text(R.id.efika_widget_label));
    }

    private static JSONObject state() throws Exception {
        return new JSONObject(EfikaPlaybackService.currentStateJson());
    }
}
