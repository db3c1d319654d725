/*
 * Drives the home widget end to end under Robolectric. WidgetHost places the widget and taps its
 * views, a local HTTPS server built from rooms.json answers its requests, and shadow media players
 * let the playback service open the two registered stream URLs. Each test begins with the player
 * stopped and the server running. Tests that need the network to fail close the server, and those
 * that need a changed session restart it with other data. The system does not run sent service
 * intents here, so tests hand them to a ServiceController themselves and then read the service's
 * static state.
 */
package fans.efika.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Equalizer;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class EfikaHomeWidgetProviderTest {
    private static final String LOUNGE_STREAM = "https://music-host.example/live/lounge.mp3";
    private static final String ROCK_STREAM = "https://music-host.example/live/rock.mp3";
    private static final Path ROOMS = SiteStandIn.DIRECTORY.resolve("rooms.json");
    /**
     * Once set in CookieManager, this is sent as the Cookie header, and the server counts every
     * reaction against it.
     */
    private static final String LOGIN = "efika_login=listener-1";

    private SiteStandIn site;

    @Before
    public void siteServesAndPlayerIsStopped() throws Exception {
        // stopPlayer comes first because the service's state is static and would otherwise carry
        // over from the previous test.
        WidgetHost.stopPlayer();
        site = SiteStandIn.start(BuildConfig.EFIKA_BASE_URL, ROOMS);
        for (String stream : new String[]{LOUNGE_STREAM, ROCK_STREAM}) {
            // Registering both URLs gives the shadow player a one-hour duration and a 300 ms
            // preparation delay, which is why tests let 300 ms pass before expecting playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3_600_000, 300));
        }
    }

    @After
    public void siteStops() throws Exception {
        site.close();
    }

    @Test
    public void placedWidgetDrawsAtOnceFromThePlayerState() throws Exception {
        // With the server closed before placing, nothing can load, so the first draw can only come
        // from the stopped player's state.
        site.close();
        WidgetHost widget = WidgetHost.place();
        assertEquals("Эфика · Эфика", widget.text(R.id.efika_widget_label));
        assertEquals("Живой эфир", widget.text(R.id.efika_widget_title));
        assertEquals("▶", widget.text(R.id.efika_widget_play));
    }

    @Test
    public void placedWidgetShowsTheFirstLiveRoomWithItsCover() {
        WidgetHost widget = WidgetHost.place();
        // The room title carries position and count: Lounge, the room the widget opens on, is the
        // second of three.
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        assertEquals("Эфика · Lounge", widget.text(R.id.efika_widget_label));
        assertEquals("Night Drive", widget.text(R.id.efika_widget_title));
        assertEquals("Mira · Нажмите ▶ чтобы слушать", widget.text(R.id.efika_widget_subtitle));
        assertEquals("👍 12", widget.text(R.id.efika_widget_like));
        assertEquals("❤️ 4", widget.text(R.id.efika_widget_love));
        assertEquals("👎 1", widget.text(R.id.efika_widget_dislike));
        // The positive total adds likes and loves and leaves dislikes out: 12 + 4 = 16.
        assertEquals("👍 16", widget.text(R.id.efika_widget_positive_total));
        assertTrue(widget.visible(R.id.efika_widget_cover_image));
        assertFalse(widget.visible(R.id.efika_widget_cover_note));
        String cached = widget.app.getSharedPreferences("efika_android_webview", Context.MODE_PRIVATE)
                .getString("home_widget_last_state_json", "");
        // The loaded state is also cached in shared preferences, and the refresh test relies on
        // that cache when the server is unreachable.
        assertTrue(cached.contains("\"session_id\":\"lounge-7\""));
    }

    @Test
    public void refreshWithoutTheSiteFallsBackToTheCacheOrFails() throws Exception {
        site.close();
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_subtitle, "Не удалось обновить эфир");

        site = SiteStandIn.start(BuildConfig.EFIKA_BASE_URL, ROOMS);
        // A tap on the spectrum view asks for a refresh; this one succeeds and fills the cache.
        widget.tap(R.id.efika_widget_spectrum);
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        assertEquals("Mira · Обновляю эфир…", widget.text(R.id.efika_widget_subtitle));
        site.close();
        widget.tap(R.id.efika_widget_spectrum);
        // The refresh message shows right after the tap. When the request fails, the widget keeps
        // the cached room rather than showing the failure seen earlier.
        assertTrue(widget.text(R.id.efika_widget_subtitle).contains("Обновляю эфир…"));
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        assertEquals("Night Drive", widget.text(R.id.efika_widget_title));
    }

    @Test
    public void playStartsTheRoomStreamAndStopStopsIt() throws Exception {
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        // The site can't answer while the test holds it, so the state before the load shows.
        synchronized (site) {
            widget.tap(R.id.efika_widget_play);
            // The label turns live at the tap but names no room yet, because the state load waits
            // on the held server lock.
            assertEquals("LIVE · Эфика", widget.text(R.id.efika_widget_label));
            assertEquals("Подключаю поток…", widget.text(R.id.efika_widget_subtitle));
        }
        widget.waitForText(R.id.efika_widget_label, "LIVE · Lounge");
        // Robolectric records a started service instead of running it, so the service is built
        // from the sent intent. The 300 ms of looper time that follows covers the preparation
        // delay.
        ServiceController<EfikaPlaybackService> service = widget.runStartedService();
        widget.idleFor(300);
        assertEquals(LOUNGE_STREAM, playerState().getString("url"));
        assertEquals("Mira · Сейчас играет", widget.text(R.id.efika_widget_subtitle));

        widget.tap(R.id.efika_widget_stop);
        // The widget shows the stop at once, before the service has handled the stop intent.
        assertEquals("Mira · Поток остановлен", widget.text(R.id.efika_widget_subtitle));
        // The later intent goes to the same controller, the way the system would deliver it to the
        // running service.
        service.withIntent(widget.nextStartedService()).startCommand(0, 2);
        assertEquals("stopped", playerState().getString("playbackState"));
        assertEquals("Эфика · Lounge", widget.text(R.id.efika_widget_label));
    }

    @Test
    public void roomArrowsStepThroughTheRoomsBothWays() throws Exception {
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        widget.tap(R.id.efika_widget_room_next);
        widget.waitForText(R.id.efika_widget_room_title, "Studio  3/3");
        widget.tap(R.id.efika_widget_play);
        // Studio has no stream, so play shows a message and starts no service.
        widget.waitForText(R.id.efika_widget_subtitle, "Поток комнаты пока не настроен");
        assertNull(shadowOf(widget.app).getNextStartedService());

        widget.tap(R.id.efika_widget_room_next);
        // Next from the last room wraps to the first.
        widget.waitForText(R.id.efika_widget_room_title, "Rock  1/3");
        assertEquals("Storm", widget.text(R.id.efika_widget_title));
        widget.tap(R.id.efika_widget_room_prev);
        widget.waitForText(R.id.efika_widget_room_title, "Studio  3/3");
        site.close();
        // With the server closed, stepping still works from the rooms already loaded.
        widget.tap(R.id.efika_widget_room_prev);
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
    }

    @Test
    public void roomArrowsWhilePlayingSwitchTheStreamOrStopIt() throws Exception {
        WidgetHost widget = WidgetHost.place();
        ServiceController<EfikaPlaybackService> service = playTheLiveRoom(widget);

        // Changing rooms while playing makes the widget send a new play intent, so the service
        // releases the Lounge player and prepares the Rock stream.
        widget.tap(R.id.efika_widget_room_prev);
        widget.waitForText(R.id.efika_widget_label, "LIVE · Rock");
        service.withIntent(widget.nextStartedService()).startCommand(0, 2);
        widget.idleFor(300);
        assertEquals(ROCK_STREAM, playerState().getString("url"));
        assertEquals("Vela · Сейчас играет", widget.text(R.id.efika_widget_subtitle));

        widget.tap(R.id.efika_widget_room_prev);
        // Previous from Rock, the first room, wraps to Studio, which has no stream, so the widget
        // sends an intent that stops the player instead.
        widget.waitForText(R.id.efika_widget_subtitle, "У выбранной комнаты нет потока");
        service.withIntent(widget.nextStartedService()).startCommand(0, 3);
        assertEquals("stopped", playerState().getString("playbackState"));
    }

    @Test
    public void tapOnTheTitleOpensTheShownRoomsPage() {
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        widget.tap(R.id.efika_widget_title);
        Intent opened = shadowOf(widget.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BuildConfig.EFIKA_BASE_URL + "room/lounge", opened.getDataString());
    }

    @Test
    public void reactionsCountAtOnceThenTakeTheSitesCounts() throws Exception {
        CookieManager.getInstance().setCookie(BuildConfig.EFIKA_BASE_URL, LOGIN);
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        // A second listener likes first, directly on the server, so the site's count runs ahead of
        // the widget: 13 there, 12 here.
        site.react("efika_login=listener-2", "lounge-7", "like");

        synchronized (site) {
            widget.tap(R.id.efika_widget_like);
            // The widget counts the tap at once, 12 + 1 = 13, while its request still waits on the
            // server lock.
            assertEquals("👍 13", widget.text(R.id.efika_widget_like));
        }
        // The answer carries the server's counts, which include both likes: 12 + 1 + 1 = 14. The
        // positive total follows: 14 + 4 = 18.
        widget.waitForText(R.id.efika_widget_like, "👍 14");
        assertEquals("👍 18", widget.text(R.id.efika_widget_positive_total));

        // The server moves this listener's like to love, so like goes 14 - 1 = 13 and love 4 + 1 =
        // 5. A second love takes the love back to 4 and leaves the like at 13.
        widget.tap(R.id.efika_widget_love);
        widget.waitForText(R.id.efika_widget_love, "❤️ 5");
        assertEquals("👍 13", widget.text(R.id.efika_widget_like));
        widget.tap(R.id.efika_widget_love);
        widget.waitForText(R.id.efika_widget_love, "❤️ 4");
        assertEquals("👍 13", widget.text(R.id.efika_widget_like));
    }

    @Test
    public void reactionsRollBackWhenRefusedAndNeedALiveSession() throws Exception {
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        // Without a cookie the server answers 401, and the widget rolls its count back to 12.
        widget.tap(R.id.efika_widget_like);
        widget.waitForText(R.id.efika_widget_subtitle, "Mira · Войдите в приложении");
        assertEquals("👍 12", widget.text(R.id.efika_widget_like));

        CookieManager.getInstance().setCookie(BuildConfig.EFIKA_BASE_URL, LOGIN);
        site.close();
        Path movedOn = Files.createTempFile("rooms", ".json");
        // The server now knows only lounge-8, while the widget still holds lounge-7 from its
        // earlier load. The server therefore refuses the love as a changed session, and love stays
        // at 4.
        Files.writeString(movedOn, Files.readString(ROOMS).replace("lounge-7", "lounge-8"));
        site = SiteStandIn.start(BuildConfig.EFIKA_BASE_URL, movedOn);
        widget.tap(R.id.efika_widget_love);
        widget.waitForText(R.id.efika_widget_subtitle, "Mira · Эфир уже сменился");
        assertEquals("❤️ 4", widget.text(R.id.efika_widget_love));

        widget.tap(R.id.efika_widget_room_next);
        widget.waitForText(R.id.efika_widget_room_title, "Studio  3/3");
        widget.idleFor(500);
        // Studio has no live session, so the like is not counted and stays at 0.
        widget.tap(R.id.efika_widget_like);
        // The status shows on the next redraw from the cache, when the tap's highlight ends.
        widget.idleFor(500);
        widget.assertShows(R.id.efika_widget_subtitle, "Studio · Сначала включите живой эфир");
        assertEquals("👍 0", widget.text(R.id.efika_widget_like));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void equalizerPanelTunesThePlayingSound() throws Exception {
        WidgetHost widget = WidgetHost.place();
        ServiceController<EfikaPlaybackService> service = playTheLiveRoom(widget);

        widget.tap(R.id.efika_widget_eq);
        assertTrue(widget.visible(R.id.efika_widget_eq_panel));
        assertEquals("1kHz  0 dB", widget.text(R.id.efika_widget_eq_band_title));
        // Next moves the selection from 1kHz to 3.5kHz, and the gain tap sends an equalizer intent
        // carrying +1 dB.
        widget.tap(R.id.efika_widget_eq_band_next);
        widget.tap(R.id.efika_widget_eq_gain_up);
        // Nothing was saved before play, so this first equalizer intent is what creates the
        // service's Equalizer; the field is read only after it.
        service.withIntent(widget.nextStartedService()).startCommand(0, 2);
        // The service's equalizer, made a phone's five-band device as AudioEffect reads one:
        // centres in mHz, a level range of ±1500 mB, key and value bytes in native order.
        Equalizer equalizer = ReflectionHelpers.getField(service.get(), "equalizer");
        int[] centresHz = {60, 230, 910, 3600, 14000};
        for (int band = 0; band < centresHz.length; band++) {
            // The key is two native ints, the parameter id and the band, and the value is one int
            // holding the centre in millihertz, so 3600 Hz is stored as 3,600,000.
            equalizer.setParameter(nativeBytes(8).putInt(Equalizer.PARAM_CENTER_FREQ).putInt(band).array(),
                    nativeBytes(4).putInt(centresHz[band] * 1000).array());
        }
        equalizer.setParameter(nativeBytes(4).putInt(Equalizer.PARAM_LEVEL_RANGE).array(),
                nativeBytes(4).putShort((short) -1500).putShort((short) 1500).array());
        widget.tap(R.id.efika_widget_eq_gain_up);
        assertEquals("3.5kHz  +2 dB", widget.text(R.id.efika_widget_eq_band_title));
        assertEquals("EQ: Ручной", widget.text(R.id.efika_widget_eq));
        // The bars at density 1, 2 px above their baseline: the 60 Hz bar is dimmed, the selected
        // 3.5 kHz bar is not.
        Bitmap bars = ((BitmapDrawable) ((ImageView) widget.view(R.id.efika_widget_eq_bar)).getDrawable()).getBitmap();
        assertEquals(220, Color.alpha(bars.getPixel(31, 72)));
        assertEquals(255, Color.alpha(bars.getPixel(189, 72)));
        JSONObject saved = new JSONObject(widget.app.getSharedPreferences("efika_android_webview", Context.MODE_PRIVATE)
                .getString("android_equalizer_settings_v1", ""));
        assertTrue(saved.getBoolean("enabled"));
        // Saved bands are keyed by their centre in hertz, as text, and hold the gain in dB.
        assertEquals(2.0, saved.getJSONObject("bands").getDouble("3500"), 0.0);

        service.withIntent(widget.nextStartedService()).startCommand(0, 2);
        assertTrue(equalizer.getEnabled());
        for (short band = 0; band < centresHz.length; band++) {
            // Traced through applyEqualizer, the 3600 Hz device band is nearest the saved 3500
            // key, giving 2 dB × 100 = 200 mB, inside ±1500. The other device bands take the 0 dB
            // of their own nearest keys.
            assertEquals(centresHz[band] == 3600 ? 200 : 0, equalizer.getBandLevel(band));
        }

        widget.tap(R.id.efika_widget_eq_preset);
        assertEquals("Эквалайзер · пресеты", widget.text(R.id.efika_widget_eq_panel_title));
        assertEquals("Пресет: Выкл", widget.text(R.id.efika_widget_eq_band_title));
        // In the preset view, the gain buttons step through the presets instead of changing a
        // band.
        widget.tap(R.id.efika_widget_eq_gain_up);
        assertEquals("Пресет: Бас", widget.text(R.id.efika_widget_eq_band_title));
        widget.tap(R.id.efika_widget_eq_gain_up);
        assertEquals("EQ: Голос", widget.text(R.id.efika_widget_eq));
        widget.tap(R.id.efika_widget_eq_reset);
        assertEquals("EQ: Выкл", widget.text(R.id.efika_widget_eq));
        // Reset zeroes the gains but keeps the band that was selected.
        assertEquals("3.5kHz  0 dB", widget.text(R.id.efika_widget_eq_band_title));
        widget.tap(R.id.efika_widget_eq_close);
        assertFalse(widget.visible(R.id.efika_widget_eq_panel));
    }

    @Test
    public void equalizerGainsClampAndStepsWrapBothWays() {
        WidgetHost widget = WidgetHost.place();
        widget.tap(R.id.efika_widget_eq);
        // Twelve taps up would reach +12, but gains stop at +10. The 21 taps down then end at -10,
        // with the last one clamped.
        for (int i = 0; i < 12; i++) widget.tap(R.id.efika_widget_eq_gain_up);
        assertEquals("1kHz  +10 dB", widget.text(R.id.efika_widget_eq_band_title));
        for (int i = 0; i < 21; i++) widget.tap(R.id.efika_widget_eq_gain_down);
        assertEquals("1kHz  -10 dB", widget.text(R.id.efika_widget_eq_band_title));
        // After 500 ms the tap highlight has ended, so both gain buttons are back on their normal
        // background.
        widget.idleFor(500);
        for (int button : new int[]{R.id.efika_widget_eq_gain_down, R.id.efika_widget_eq_gain_up}) {
            assertEquals(R.drawable.efika_home_widget_button_bg, shadowOf(widget.view(button).getBackground()).getCreatedFromResId());
        }

        // Four steps back from 1kHz pass the first band and wrap to 14kHz, the last; one step
        // forward wraps to 60Hz, the first.
        for (int i = 0; i < 4; i++) widget.tap(R.id.efika_widget_eq_band_prev);
        assertEquals("14kHz  0 dB", widget.text(R.id.efika_widget_eq_band_title));
        widget.tap(R.id.efika_widget_eq_band_next);
        assertEquals("60Hz  0 dB", widget.text(R.id.efika_widget_eq_band_title));

        widget.tap(R.id.efika_widget_eq_reset);
        widget.tap(R.id.efika_widget_eq_preset);
        // Down from the first preset wraps to the last, and up comes back.
        widget.tap(R.id.efika_widget_eq_gain_down);
        assertEquals("Пресет: Ночь", widget.text(R.id.efika_widget_eq_band_title));
        widget.tap(R.id.efika_widget_eq_gain_up);
        assertEquals("Пресет: Выкл", widget.text(R.id.efika_widget_eq_band_title));
    }

    /**
     * The system starting the playing service with each intent the widget has sent since.
     */
    private static ByteBuffer nativeBytes(int size) {
        // AudioEffect reads parameter keys and values as raw bytes in the platform's native order.
        // Each buffer is sized to what is put into it, for example 8 bytes for two ints.
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    /**
     * ▶ on the live room, the system running the service it starts, and the stream starting.
     */
    private static ServiceController<EfikaPlaybackService> playTheLiveRoom(WidgetHost widget) {
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        widget.tap(R.id.efika_widget_play);
        widget.waitForText(R.id.efika_widget_label, "LIVE · Lounge");
        ServiceController<EfikaPlaybackService> service = widget.runStartedService();
        widget.idleFor(300);
        return service;
    }

    private static JSONObject playerState() throws Exception {
        // Reads the service's static state, so no service instance is needed.
        return new JSONObject(EfikaPlaybackService.currentStateJson());
    }
}
