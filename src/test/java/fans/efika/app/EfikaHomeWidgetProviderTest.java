package fans.efika.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class EfikaHomeWidgetProviderTest {
    private static final String LOUNGE_STREAM = "https://music-host.example/live/lounge.mp3";
    private static final String ROCK_STREAM = "https://music-host.example/live/rock.mp3";
    private static final Path ROOMS = SiteStandIn.DIRECTORY.resolve("rooms.json");
    private static final String LOGIN = "efika_login=listener-1";

    private SiteStandIn site;

    @Before
    public void siteServesAndPlayerIsStopped() throws Exception {
        WidgetHost.stopPlayer();
        site = SiteStandIn.start(BuildConfig.EFIKA_BASE_URL, ROOMS);
        for (String stream : new String[]{LOUNGE_STREAM, ROCK_STREAM}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3_600_000, 300));
        }
    }

    @After
    public void siteStops() throws Exception {
        site.close();
    }

    @Test
    public void placedWidgetDrawsAtOnceFromThePlayerState() throws Exception {
        site.close();
        WidgetHost widget = WidgetHost.place();
        assertEquals("Эфика · Эфика", widget.text(R.id.efika_widget_label));
        assertEquals("Живой эфир", widget.text(R.id.efika_widget_title));
        assertEquals("▶", widget.text(R.id.efika_widget_play));
    }

    @Test
    public void placedWidgetShowsTheFirstLiveRoomWithItsCover() {
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        assertEquals("Эфика · Lounge", widget.text(R.id.efika_widget_label));
        assertEquals("Night Drive", widget.text(R.id.efika_widget_title));
        assertEquals("Mira · Нажмите ▶ чтобы слушать", widget.text(R.id.efika_widget_subtitle));
        assertEquals("👍 12", widget.text(R.id.efika_widget_like));
        assertEquals("❤️ 4", widget.text(R.id.efika_widget_love));
        assertEquals("👎 1", widget.text(R.id.efika_widget_dislike));
        assertEquals("👍 16", widget.text(R.id.efika_widget_positive_total));
        assertTrue(widget.visible(R.id.efika_widget_cover_image));
        assertFalse(widget.visible(R.id.efika_widget_cover_note));
        String cached = widget.app.getSharedPreferences("efika_android_webview", Context.MODE_PRIVATE)
                .getString("home_widget_last_state_json", "");
        assertTrue(cached.contains("\"session_id\":\"lounge-7\""));
    }

    @Test
    public void refreshWithoutTheSiteFallsBackToTheCacheOrFails() throws Exception {
        site.close();
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_subtitle, "Не удалось обновить эфир");

        site = SiteStandIn.start(BuildConfig.EFIKA_BASE_URL, ROOMS);
        widget.tap(R.id.efika_widget_spectrum);
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        assertEquals("Mira · Обновляю эфир…", widget.text(R.id.efika_widget_subtitle));
        site.close();
        widget.tap(R.id.efika_widget_spectrum);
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
            assertEquals("LIVE · Эфика", widget.text(R.id.efika_widget_label));
            assertEquals("Подключаю поток…", widget.text(R.id.efika_widget_subtitle));
        }
        widget.waitForText(R.id.efika_widget_label, "LIVE · Lounge");
        ServiceController<EfikaPlaybackService> service = widget.runStartedService();
        widget.idleFor(300);
        assertEquals(LOUNGE_STREAM, playerState().getString("url"));
        assertEquals("Mira · Сейчас играет", widget.text(R.id.efika_widget_subtitle));

        widget.tap(R.id.efika_widget_stop);
        assertEquals("Mira · Поток остановлен", widget.text(R.id.efika_widget_subtitle));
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
        widget.waitForText(R.id.efika_widget_subtitle, "Поток комнаты пока не настроен");
        assertNull(shadowOf(widget.app).getNextStartedService());

        widget.tap(R.id.efika_widget_room_next);
        widget.waitForText(R.id.efika_widget_room_title, "Rock  1/3");
        assertEquals("Storm", widget.text(R.id.efika_widget_title));
        widget.tap(R.id.efika_widget_room_prev);
        widget.waitForText(R.id.efika_widget_room_title, "Studio  3/3");
        site.close();
        widget.tap(R.id.efika_widget_room_prev);
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
    }

    @Test
    public void roomArrowsWhilePlayingSwitchTheStreamOrStopIt() throws Exception {
        WidgetHost widget = WidgetHost.place();
        widget.waitForText(R.id.efika_widget_room_title, "Lounge  2/3");
        widget.tap(R.id.efika_widget_play);
        widget.waitForText(R.id.efika_widget_label, "LIVE · Lounge");
        ServiceController<EfikaPlaybackService> service = widget.runStartedService();
        widget.idleFor(300);

        widget.tap(R.id.efika_widget_room_prev);
        widget.waitForText(R.id.efika_widget_label, "LIVE · Rock");
        service.withIntent(widget.nextStartedService()).startCommand(0, 2);
        widget.idleFor(300);
        assertEquals(ROCK_STREAM, playerState().getString("url"));
        assertEquals("Vela · Сейчас играет", widget.text(R.id.efika_widget_subtitle));

        widget.tap(R.id.efika_widget_room_prev);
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
        site.react("efika_login=listener-2", "lounge-7", "like");

        synchronized (site) {
            widget.tap(R.id.efika_widget_like);
            assertEquals("👍 13", widget.text(R.id.efika_widget_like));
        }
        widget.waitForText(R.id.efika_widget_like, "👍 14");
        assertEquals("👍 18", widget.text(R.id.efika_widget_positive_total));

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
        widget.tap(R.id.efika_widget_like);
        widget.waitForText(R.id.efika_widget_subtitle, "Mira · Войдите в приложении");
        assertEquals("👍 12", widget.text(R.id.efika_widget_like));

        CookieManager.getInstance().setCookie(BuildConfig.EFIKA_BASE_URL, LOGIN);
        site.close();
        Path movedOn = Files.createTempFile("rooms", ".json");
        Files.writeString(movedOn, Files.readString(ROOMS).replace("lounge-7", "lounge-8"));
        site = SiteStandIn.start(BuildConfig.EFIKA_BASE_URL, movedOn);
        widget.tap(R.id.efika_widget_love);
        widget.waitForText(R.id.efika_widget_subtitle, "Mira · Эфир уже сменился");
        assertEquals("❤️ 4", widget.text(R.id.efika_widget_love));

        widget.tap(R.id.efika_widget_room_next);
        widget.waitForText(R.id.efika_widget_room_title, "Studio  3/3");
        widget.idleFor(500);
        widget.tap(R.id.efika_widget_like);
        // The status shows on the next redraw from the cache, when the tap's highlight ends.
        widget.idleFor(500);
        widget.assertShows(R.id.efika_widget_subtitle, "Studio · Сначала включите живой эфир");
        assertEquals("👍 0", widget.text(R.id.efika_widget_like));
    }

    private static JSONObject playerState() throws Exception {
        return new JSONObject(EfikaPlaybackService.currentStateJson());
    }
}
