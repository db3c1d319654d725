/*
 * Renders a home-screen live-radio player and turns each button press into a broadcast that this
 * provider handles itself. Widget content comes from two JSON sources: the site's room state,
 * fetched over HTTP and cached, and the playback service's current state, merged together in
 * currentWidgetState. Taps, the selected room, the last control, pending status text, reaction
 * counts and equalizer choices all live in one SharedPreferences file that every render reads
 * again. Network fetches, reaction posts and cover downloads run one at a time on a single worker
 * thread and finish by calling renderAll, which builds one RemoteViews for every instance.
 * Scrolling text, spectrum bars and tap highlights are recomputed from the clock, and a
 * main-looper handler re-renders every 350 ms while anything moves.
 */
package fans.efika.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Efika Android HOME widget — встроенный плеер на главном экране.
 *
 * Управление:
 * - ▶ запускает live поток;
 * - ■ останавливает поток;
 * - ‹ › переключают комнаты;
 * - спектр под обложкой анимируется только пока реально играет поток;
 * - долгий текст плавно прокручивается бегущей строкой.
 *
 * Кнопки лайк/любовь/дизлайк отправляют POST /api/reaction и берут счётчики из ответа.
 */
public class EfikaHomeWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast actions; each button's PendingIntent targets this provider with one of
     * these strings, and onReceive dispatches on it.
     */
    private static final String ACTION_REFRESH = "fans.efika.app.widget.REFRESH";
    private static final String ACTION_PLAY_LIVE = "fans.efika.app.widget.PLAY_LIVE";
    private static final String ACTION_STOP = "fans.efika.app.widget.STOP";
    private static final String ACTION_ROOM_PREV = "fans.efika.app.widget.ROOM_PREV";
    private static final String ACTION_ROOM_NEXT = "fans.efika.app.widget.ROOM_NEXT";
    private static final String ACTION_EQ_TOGGLE = "fans.efika.app.widget.EQ_TOGGLE";
    private static final String ACTION_EQ_CLOSE = "fans.efika.app.widget.EQ_CLOSE";
    private static final String ACTION_EQ_PRESET_NEXT = "fans.efika.app.widget.EQ_PRESET_NEXT";
    private static final String ACTION_EQ_BAND_PREV = "fans.efika.app.widget.EQ_BAND_PREV";
    private static final String ACTION_EQ_BAND_NEXT = "fans.efika.app.widget.EQ_BAND_NEXT";
    private static final String ACTION_EQ_GAIN_DOWN = "fans.efika.app.widget.EQ_GAIN_DOWN";
    private static final String ACTION_EQ_GAIN_UP = "fans.efika.app.widget.EQ_GAIN_UP";
    private static final String ACTION_EQ_RESET = "fans.efika.app.widget.EQ_RESET";
    private static final String ACTION_REACTION = "fans.efika.app.widget.REACTION";
    private static final String ACTION_OPEN = "fans.efika.app.widget.OPEN";
    /**
     * Extra carried only by reaction intents; its value is normalized to like, love or dislike
     * before any use.
     */
    private static final String EXTRA_REACTION_TYPE = "reaction_type";

    /**
     * Preferences file that holds every piece of widget state keyed below; it and the equalizer
     * key are package-visible, unlike the other keys.
     */
    static final String PREFS_NAME = "efika_android_webview";
    /**
     * Key of the equalizer settings JSON; the same JSON string is also sent to the playback
     * service whenever it is saved.
     */
    static final String PREF_ANDROID_EQUALIZER_SETTINGS = "android_equalizer_settings_v1";
    /**
     * Slug of the room last chosen by parseSiteState, which rewrites it on every parse; a room
     * switch survives later refreshes only through this key.
     */
    private static final String PREF_ROOM_SLUG = "home_widget_room_slug";
    /**
     * Raw body of the last /api/state response that had a good status, reparsed by stateFromCache
     * on each synchronous render.
     */
    private static final String PREF_LAST_STATE_JSON = "home_widget_last_state_json";
    private static final String PREF_AUTH_COOKIE = "home_widget_auth_cookie";
    /**
     * One-shot status text: written by rememberStatus and removed by the next parseSiteState that
     * reads it.
     */
    private static final String PREF_STATUS_MESSAGE = "home_widget_status_message";
    /**
     * Either "play" or "stop"; keeps the matching button highlighted after the short tap flash has
     * faded.
     */
    private static final String PREF_LAST_CONTROL = "home_widget_last_control";
    /**
     * Wall-clock deadline in milliseconds until which the marquee tick keeps running after play is
     * pressed.
     */
    private static final String PREF_MARQUEE_FORCE_UNTIL = "home_widget_marquee_force_until";
    /**
     * Key of the button last pressed, paired with its press time below; both are cleared after
     * TAP_FLASH_MS.
     */
    private static final String PREF_UI_TAP = "home_widget_tap_flash";
    private static final String PREF_UI_TAP_AT = "home_widget_tap_flash_at";
    /**
     * The user's own reaction is stored for a single session id only; looking it up for any other
     * session yields no reaction.
     */
    private static final String PREF_USER_REACTION_SESSION = "home_widget_user_reaction_session";
    private static final String PREF_USER_REACTION_TYPE = "home_widget_user_reaction_type";
    /**
     * Reaction counts saved for one session id; applyReactionOverride copies them over whatever
     * counts a later parse or player state brings for that same session.
     */
    private static final String PREF_REACTION_OVERRIDE_SESSION = "home_widget_reaction_override_session";
    private static final String PREF_REACTION_OVERRIDE_LIKE = "home_widget_reaction_override_like";
    private static final String PREF_REACTION_OVERRIDE_LOVE = "home_widget_reaction_override_love";
    private static final String PREF_REACTION_OVERRIDE_DISLIKE = "home_widget_reaction_override_dislike";
    private static final String PREF_REACTION_OVERRIDE_POSITIVE = "home_widget_reaction_override_positive";
    /**
     * Panel visibility, preset-versus-band mode and selected band index of the equalizer panel.
     */
    private static final String PREF_EQ_PANEL_OPEN = "home_widget_eq_panel_open";
    private static final String PREF_EQ_PRESET_MODE = "home_widget_eq_preset_mode";
    private static final String PREF_EQ_SELECTED_BAND = "home_widget_eq_selected_band";
    /**
     * The marquee moves one character per 240 ms, so a 40-character title plus its 5-space spacer
     * loops every 45 × 240 = 10.8 s.
     */
    private static final long MARQUEE_CHAR_MS = 240L;
    /**
     * After play is pressed the widget keeps re-rendering for 30 s, even when no text is long
     * enough to scroll.
     */
    private static final long MARQUEE_AFTER_PLAY_MS = 30_000L;
    /**
     * Re-render period while anything animates; it is longer than MARQUEE_CHAR_MS, so the text
     * jumps one or two characters per frame.
     */
    private static final long MARQUEE_TICK_MS = 350L;
    /**
     * Tap highlight lifetime; both the delayed clear in rememberTap and the age check in
     * currentTap use it.
     */
    private static final long TAP_FLASH_MS = 420L;
    /**
     * Cover edge in dp; at density 3 the cached bitmap is 162 px square.
     */
    private static final int COVER_IMAGE_DP = 54;
    /**
     * The crop square's edge is the shorter image side divided by this, so a 1.18 zoom keeps about
     * 85 percent of it.
     */
    private static final float COVER_IMAGE_ZOOM = 1.18f;
    /**
     * Ring thickness as a fraction of the cover edge, never thinner than 2 px.
     */
    private static final float COVER_RING_STROKE_RATIO = 0.025f;
    private static final int COVER_RING_COLOR = Color.rgb(143, 211, 255);

    /**
     * Band centre frequencies in Hz; they are the keys of the settings JSON and index every gain
     * array, so each preset must list exactly seven gains in this order.
     */
    private static final int[] EQ_BANDS = new int[]{60, 170, 350, 1000, 3500, 10000, 14000};
    /**
     * Manual band gains are clamped to ±10 dB and each − or + press moves the selected band by 1
     * dB.
     */
    private static final double EQ_MIN_DB = -10.0;
    private static final double EQ_MAX_DB = 10.0;
    private static final double EQ_STEP_DB = 1.0;
    /**
     * Preset cycle order; index 0 is the only entry with enabled false and is also returned by
     * currentPresetIndex when no preset matches.
     */
    private static final EqPreset[] EQ_PRESETS = new EqPreset[]{
            new EqPreset("Выкл", false, new double[]{0, 0, 0, 0, 0, 0, 0}),
            new EqPreset("Бас", true, new double[]{5, 4, 2, 0, 1, 0, 0}),
            new EqPreset("Голос", true, new double[]{-2, -1, 2, 4, 3, 0, -1}),
            new EqPreset("Мягко", true, new double[]{1, 1, 0, 0, -1, -2, -3}),
            new EqPreset("Ярко", true, new double[]{-1, 0, 0, 1, 3, 5, 4}),
            new EqPreset("Ночь", true, new double[]{2, 1, 0, -1, -2, -4, -5})
    };

    /**
     * One worker thread: site fetches, reaction posts and poster downloads run in submission
     * order, so a slow request delays everything queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * URL of the poster currently queued or downloading, empty when none; repeated renders use it
     * to avoid queuing the same download twice.
     */
    private static volatile String posterDownloadInFlight = "";
    /**
     * True while a marquee re-render is pending on the main looper, which limits the tick loop to
     * one pending callback.
     */
    private static volatile boolean marqueeTickScheduled = false;

    /**
     * Shows the player's state at once, where includeStatus false supplies the prompt-to-play text
     * when idle, and then queues a site fetch that renders again.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        renderAll(context, WidgetState.fromPlaybackJson(EfikaPlaybackService.currentStateJson(), false));
        refreshFromSiteAsync(context, 0, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action becomes an empty action, which matches no branch and
        // falls through to the base class.
        String action = intent == null ? "" : safe(intent.getAction());
        // The highlight is stored before the action's own render, so that first frame already
        // shows the pressed button; ACTION_OPEN is not in the list and gets no flash.
        if (isWidgetAction(action)) {
            rememberTap(context, tapKeyForAction(action, intent));
        }
        if (ACTION_REFRESH.equals(action)) {
            // The status is remembered so the parse after the fetch shows it once, while the
            // loading state is shown in the meantime.
            rememberStatus(context, "Обновляю эфир…");
            renderAll(context, WidgetState.loading("Обновляю эфир…"));
            refreshFromSiteAsync(context, 0, null);
            return;
        }
        if (ACTION_PLAY_LIVE.equals(action)) {
            // Marks play as the last control and starts the 30-second tick window before anything
            // is fetched.
            rememberLastControl(context, "play");
            rememberStatus(context, "Подключаю поток…");
            forceMarqueeAfterPlay(context);
            WidgetState state = currentWidgetState(context).withStatus("Подключаю поток…");
            // Setting loading switches the label to the live form until the fetch returns.
            state.loading = true;
            renderAll(context, state);
            // The callback runs on the worker thread after the fetch and the poster download;
            // playback starts only when the chosen room has a stream URL.
            refreshFromSiteAsync(context, 0, loaded -> {
                if (loaded != null && !loaded.streamUrl.isEmpty()) {
                    startLivePlayback(context, loaded);
                    // asPlaying changes loaded in place and shows the buffering text until the
                    // player reports that it is playing.
                    renderAll(context, loaded.asPlaying());
                } else {
                    renderAll(context, WidgetState.error("Поток комнаты пока не настроен"));
                }
            });
            return;
        }
        if (ACTION_STOP.equals(action)) {
            rememberLastControl(context, "stop");
            // STOP is sent with a plain startService; the widget shows the stopped state straight
            // away without waiting for the service.
            startPlaybackService(context, EfikaPlaybackService.simpleIntent(context, "fans.efika.app.action.STOP"), false);
            rememberStatus(context, "Поток остановлен");
            renderAll(context, currentWidgetState(context).asStopped("Поток остановлен"));
            return;
        }
        if (ACTION_ROOM_PREV.equals(action)) {
            // Room switching wraps around: -1 picks the previous room and 1 the next, counted
            // among rooms that have a room object.
            selectRoom(context, -1);
            return;
        }
        if (ACTION_ROOM_NEXT.equals(action)) {
            selectRoom(context, 1);
            return;
        }
        if (ACTION_EQ_TOGGLE.equals(action)) {
            toggleEqualizerPanel(context);
            return;
        }
        if (ACTION_EQ_CLOSE.equals(action)) {
            closeEqualizerPanel(context);
            return;
        }
        if (ACTION_EQ_PRESET_NEXT.equals(action)) {
            // Flips preset mode, then renders by reparsing the cached site JSON; this handler runs
            // on the main thread and does no network work.
            toggleEqualizerPresetMode(context);
            renderAll(context, stateFromCache(context, 0));
            return;
        }
        if (ACTION_EQ_BAND_PREV.equals(action)) {
            shiftEqualizerBand(context, -1);
            renderAll(context, stateFromCache(context, 0));
            return;
        }
        if (ACTION_EQ_BAND_NEXT.equals(action)) {
            shiftEqualizerBand(context, 1);
            renderAll(context, stateFromCache(context, 0));
            return;
        }
        if (ACTION_EQ_GAIN_DOWN.equals(action)) {
            // In preset mode − and + step through EQ_PRESETS; otherwise they change the selected
            // band by EQ_STEP_DB.
            if (isEqualizerPresetMode(context)) shiftEqualizerPreset(context, -1);
            else adjustSelectedEqualizerBand(context, -EQ_STEP_DB);
            renderAll(context, stateFromCache(context, 0));
            return;
        }
        if (ACTION_EQ_GAIN_UP.equals(action)) {
            if (isEqualizerPresetMode(context)) shiftEqualizerPreset(context, 1);
            else adjustSelectedEqualizerBand(context, EQ_STEP_DB);
            renderAll(context, stateFromCache(context, 0));
            return;
        }
        if (ACTION_EQ_RESET.equals(action)) {
            resetEqualizer(context);
            renderAll(context, stateFromCache(context, 0));
            return;
        }
        if (ACTION_REACTION.equals(action)) {
            // The extra is read as is here; postReactionAsync normalizes it.
            String reaction = intent == null ? "" : safe(intent.getStringExtra(EXTRA_REACTION_TYPE));
            postReactionAsync(context, reaction);
            return;
        }
        if (ACTION_OPEN.equals(action)) {
            openApp(context);
            return;
        }
        // Any other action, such as the standard widget update broadcast, goes to
        // AppWidgetProvider, which dispatches it to onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Shows a loading state, fetches with the offset, and lets parseSiteState store the new slug;
     * if the player is active it either switches the stream to the new room or stops it.
     */
    private static void selectRoom(Context context, int direction) {
        rememberStatus(context, direction < 0 ? "Предыдущая комната…" : "Следующая комната…");
        renderAll(context, WidgetState.loading(direction < 0 ? "Предыдущая комната…" : "Следующая комната…"));
        refreshFromSiteAsync(context, direction, loaded -> {
            if (loaded == null) {
                renderAll(context, WidgetState.error("Не удалось переключить комнату"));
                return;
            }
            // The player state is read when the fetch completes, not when the button was pressed.
            if (isPlaybackActive()) {
                if (!loaded.streamUrl.isEmpty()) {
                    startLivePlayback(context, loaded);
                    renderAll(context, loaded.asPlaying());
                } else {
                    startPlaybackService(context, EfikaPlaybackService.simpleIntent(context, "fans.efika.app.action.STOP"), false);
                    renderAll(context, WidgetState.error("У выбранной комнаты нет потока"));
                }
            } else {
                // With the player idle the new room is only displayed and nothing starts.
                renderAll(context, loaded);
            }
        });
    }

    /**
     * Entry point that renders the merged cache and player state and, if the cover is not cached
     * yet, queues its download.
     */
    public static void updateAllWidgets(Context context) {
        Context app = context.getApplicationContext();
        WidgetState state = currentWidgetState(app);
        renderAll(app, state);
        ensurePosterForRenderedState(app, state);
    }

    /**
     * isPlaying from the player JSON is also true while it is buffering.
     */
    private static boolean isPlaybackActive() {
        return WidgetState.fromPlaybackJson(EfikaPlaybackService.currentStateJson(), true).isPlaying;
    }

    /**
     * Builds the display state: parsed site cache first, or the stopped default, then overlaid
     * with the player's state when that is meaningful.
     */
    private static WidgetState currentWidgetState(Context context) {
        WidgetState cache = stateFromCache(context, 0);
        WidgetState playback = WidgetState.fromPlaybackJson(EfikaPlaybackService.currentStateJson(), true);
        if (cache == null) cache = WidgetState.stopped();
        // The override is applied before the merge so an unmerged cache carries it, and again
        // afterwards because mergePlayback replaces counts whenever the player reports its own.
        applyReactionOverride(context, cache);
        if (!playback.isMeaningful()) return cache;
        cache = cache.mergePlayback(playback);
        applyReactionOverride(context, cache);
        return cache;
    }

    /**
     * Cover download for states rendered synchronously; returns early when there is no poster URL,
     * the file is already cached, or this URL is already in flight.
     */
    private static void ensurePosterForRenderedState(Context context, WidgetState state) {
        if (state == null || state.posterUrl.isEmpty()) return;
        File cached = posterCacheFile(context, state.posterUrl);
        if (cached.exists() && cached.length() > 0) return;
        Context app = context.getApplicationContext();
        String posterUrl = state.posterUrl;
        if (posterUrl.equals(posterDownloadInFlight)) return;
        posterDownloadInFlight = posterUrl;
        EXECUTOR.execute(() -> {
            try {
                // The state is read again on the worker; if the poster has changed since the task
                // was queued, the download is dropped.
                WidgetState latest = currentWidgetState(app);
                if (!posterUrl.equals(latest.posterUrl)) return;
                preparePosterCache(app, latest);
                renderAll(app, latest);
            } finally {
                // The in-flight marker is cleared only if it still names this URL, so a newer
                // download's marker is left alone.
                if (posterUrl.equals(posterDownloadInFlight)) posterDownloadInFlight = "";
            }
        });
    }

    /**
     * Fetches, caches the poster, then hands the state to the callback if one is given, or renders
     * it otherwise; both happen on the worker thread.
     */
    private static void refreshFromSiteAsync(Context context, int roomOffset, WidgetCallback callback) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            WidgetState state = null;
            try {
                state = fetchWidgetState(app, roomOffset);
            } catch (Exception ignored) {
                state = stateFromCache(app, roomOffset);
                if (state == null) state = WidgetState.error("Не удалось обновить эфир");
            }
            // The poster is fetched before the callback or render, so the first render after a
            // refresh can already show the cover.
            preparePosterCache(app, state);
            if (callback != null) callback.onState(state);
            else renderAll(app, state);
        });
    }

    /**
     * GET of the live state with the session cookie, 6 s connect and 9 s read timeouts; returns
     * the parsed state for the saved room shifted by roomOffset.
     */
    private static WidgetState fetchWidgetState(Context context, int roomOffset) throws Exception {
        String url = joinUrl(BuildConfig.EFIKA_BASE_URL, "/api/state?mode=live&efika_widget=1");
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("User-Agent", "EfikaAndroidHomeWidget/1.2");
            connection.setRequestProperty("Accept", "application/json");
            String cookie = cookiesForBaseUrl(context);
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            int code = connection.getResponseCode();
            // Only statuses 200–399 with a non-empty body are accepted; anything else throws and
            // the caller falls back to the cache.
            InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = readAll(stream);
            if (code < 200 || code >= 400 || body.isEmpty()) {
                throw new IllegalStateException("Bad state response");
            }
            // The body is stored before it is parsed, so a body that later fails to parse still
            // replaces the cached one.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_LAST_STATE_JSON, body)
                    .apply();
            return parseSiteState(context, body, roomOffset);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Without a usable cache the player state is used if meaningful, and null otherwise, so that
     * callers can tell "no cache" apart.
     */
    private static WidgetState stateFromCache(Context context, int roomOffset) {
        // Parsing here also consumes any pending status message, so a render from the cache can
        // use up a message meant for a later fetch.
        String body = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_LAST_STATE_JSON, "");
        WidgetState playback = WidgetState.fromPlaybackJson(EfikaPlaybackService.currentStateJson(), true);
        if (safe(body).isEmpty()) {
            return playback.isMeaningful() ? playback : null;
        }
        try {
            WidgetState fromCache = parseSiteState(context, body, roomOffset);
            // A player that is playing with a stream URL keeps the site metadata but takes the
            // playing flag and status from the player.
            if (playback.isPlaying && !playback.streamUrl.isEmpty()) {
                fromCache.isPlaying = true;
                fromCache.status = playback.status;
            }
            return fromCache;
        } catch (Exception ignored) {
            return playback.isMeaningful() ? playback : null;
        }
    }

    /**
     * Chooses one room from the rooms array and maps its room, now and reactions objects into a
     * WidgetState; an empty or missing array gives an error state.
     */
    private static WidgetState parseSiteState(Context context, String body, int roomOffset) throws JSONException {
        JSONObject json = new JSONObject(body);
        JSONArray rooms = json.optJSONArray("rooms");
        if (rooms == null || rooms.length() == 0) return WidgetState.error("Нет доступных комнат");

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedSlug = prefs.getString(PREF_ROOM_SLUG, "");
        List<Integer> playableIndexes = new ArrayList<>();
        int firstWithStream = -1;
        int firstLive = -1;
        int firstPlayable = -1;
        int savedIndex = -1;
        // Entries without a room object are skipped; playableIndexes keeps the JSON indexes of the
        // rest, in order.
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject item = rooms.optJSONObject(i);
            JSONObject room = item == null ? null : item.optJSONObject("room");
            if (room == null) continue;
            playableIndexes.add(i);
            if (firstPlayable < 0) firstPlayable = i;
            String slug = safe(room.optString("slug", ""));
            String stream = roomStreamUrl(item, room);
            if (firstWithStream < 0 && !stream.isEmpty()) firstWithStream = i;
            if (firstLive < 0 && room.optBoolean("is_live", false)) firstLive = i;
            if (!savedSlug.isEmpty() && savedSlug.equals(slug)) savedIndex = i;
        }
        // Сначала сохранённая комната, затем первая живая, затем первая с потоком, затем любая.
        int baseIndex = savedIndex >= 0 ? savedIndex : (firstLive >= 0 ? firstLive : (firstWithStream >= 0 ? firstWithStream : firstPlayable));
        if (baseIndex < 0) return WidgetState.error("Нет доступных комнат");
        // Example: playable indexes [0, 2, 3], saved slug at index 0 and offset -1 give
        // shiftedIndex position 2, so the JSON room at index 3 is selected.
        int selected = roomOffset == 0 || playableIndexes.isEmpty() ? baseIndex : shiftedIndex(playableIndexes, baseIndex, roomOffset);
        JSONObject item = rooms.optJSONObject(selected);
        if (item == null) return WidgetState.error("Нет доступных комнат");
        JSONObject room = item.optJSONObject("room");
        JSONObject now = item.optJSONObject("now");
        JSONObject reactions = item.optJSONObject("reactions");
        // Missing objects become empty ones so the optString calls below fall back to defaults
        // instead of failing.
        if (room == null) room = new JSONObject();
        if (now == null) now = new JSONObject();
        if (reactions == null) reactions = new JSONObject();

        WidgetState state = new WidgetState();
        state.roomId = safe(room.optString("id", ""));
        state.roomSlug = safe(room.optString("slug", ""));
        state.roomTitle = fallback(room.optString("title", ""), "Эфика");
        state.sessionId = safe(now.optString("session_id", ""));
        state.title = fallback(now.optString("title", ""), "Живой эфир");
        state.artist = fallback(now.optString("artist", ""), state.roomTitle);
        // The poster is the first non-empty of now.poster_url, now.cover_url and room.cover_url,
        // made absolute against the base URL.
        state.posterUrl = absoluteUrl(firstNonEmpty(now.optString("poster_url", ""), now.optString("cover_url", ""), room.optString("cover_url", "")));
        state.streamUrl = roomStreamUrl(item, room);
        // Shown as a 1-based position among playable rooms, e.g. JSON index 3 in [0, 2, 3]
        // displays as 3/3.
        state.roomIndex = indexPosition(playableIndexes, selected) + 1;
        state.roomCount = playableIndexes.size();
        state.likeCount = numberValue(reactions.opt("like"));
        state.loveCount = numberValue(reactions.opt("love"));
        state.dislikeCount = numberValue(reactions.opt("dislike"));
        // Positive total: track_like_count, else track_positive_count, else like plus love; with
        // neither track count and like 3, love 2 it is 5.
        state.positiveCount = numberValue(now.opt("track_like_count"));
        if (state.positiveCount <= 0) state.positiveCount = numberValue(now.opt("track_positive_count"));
        if (state.positiveCount <= 0) state.positiveCount = state.likeCount + state.loveCount;
        state.hasReactionCounts = true;
        state.isPlaying = false;
        // Default hint for the selected room, replaced below by any pending status message.
        state.status = state.streamUrl.isEmpty() ? "Поток не настроен" : "Нажмите ▶ чтобы слушать";
        String statusMessage = consumeStatus(context);
        if (!statusMessage.isEmpty()) state.status = statusMessage;
        // Saved counts for this session replace the server's, so the user's last confirmed
        // reaction is not lost on refresh.
        applyReactionOverride(context, state);

        // The chosen slug is persisted, so the next parse with offset 0 lands on the same room.
        if (!state.roomSlug.isEmpty()) {
            prefs.edit().putString(PREF_ROOM_SLUG, state.roomSlug).apply();
        }
        return state;
    }

    /**
     * Stream URL priority: now.public_stream_url, then room.public_stream_url, then
     * room.stream_url; empty if all are blank.
     */
    private static String roomStreamUrl(JSONObject item, JSONObject room) {
        JSONObject now = item == null ? null : item.optJSONObject("now");
        return firstNonEmpty(optString(now, "public_stream_url"), optString(room, "public_stream_url"), optString(room, "stream_url"));
    }

    /**
     * Wraps in both directions: with 3 entries, position 0 plus offset -1 gives ((-1 % 3) + 3) % 3
     * = 2; an unknown current index starts from position 0.
     */
    private static int shiftedIndex(List<Integer> indexes, int current, int offset) {
        int pos = indexes.indexOf(current);
        if (pos < 0) pos = 0;
        int size = indexes.size();
        return indexes.get(((pos + offset) % size + size) % size);
    }

    /**
     * Position of a JSON index in the playable list, 0 if absent.
     */
    private static int indexPosition(List<Integer> indexes, int value) {
        int pos = indexes.indexOf(value);
        return Math.max(0, pos);
    }

    /**
     * Starts the playback service in the foreground with the room's stream, metadata and the
     * current cookie, passed in playIntent's argument order.
     */
    private static void startLivePlayback(Context context, WidgetState state) {
        String cookie = cookiesForBaseUrl(context);
        Intent intent = EfikaPlaybackService.playIntent(
                context,
                "live",
                state.streamUrl,
                state.roomId,
                state.roomTitle,
                "",
                state.title,
                state.artist,
                state.posterUrl,
                0,
                cookie
        );
        startPlaybackService(context, intent, true);
    }

    /**
     * Play uses startForegroundService, other commands a plain startService; any exception is
     * swallowed, leaving the last rendered state in place.
     */
    private static void startPlaybackService(Context context, Intent intent, boolean foreground) {
        try {
            if (foreground) ContextCompat.startForegroundService(context, intent);
            else context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens this app's launch activity with the room URL as data, or a plain view intent for that
     * URL if the package has no launcher entry; failures are ignored.
     */
    private static void openApp(Context context) {
        try {
            WidgetState state = stateFromCache(context, 0);
            String target = roomUrlForState(state);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            }
            intent.setData(Uri.parse(target));
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a broadcast
            // receiver context rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Room page is base plus "/room/" and the URI-encoded slug; without a slug it is the base URL
     * with a trailing slash.
     */
    private static String roomUrlForState(WidgetState state) {
        String slug = state == null ? "" : safe(state.roomSlug);
        if (slug.isEmpty()) return normalizeStartUrl(BuildConfig.EFIKA_BASE_URL);
        return joinUrl(BuildConfig.EFIKA_BASE_URL, "/room/" + Uri.encode(slug));
    }


    /**
     * Applies the reaction optimistically and renders it at once, then posts it on the worker;
     * server counts replace the guess on success, and the old counts and own reaction are restored
     * on failure.
     */
    private static void postReactionAsync(Context context, String reaction) {
        Context app = context.getApplicationContext();
        WidgetState before = currentWidgetState(app);
        // Reactions need a session id from the site or the player; without one only a hint is
        // shown and nothing is sent.
        if (before == null || before.sessionId.isEmpty()) {
            rememberStatus(app, "Сначала включите живой эфир");
            renderAll(app, before == null ? WidgetState.error("Сначала включите живой эфир") : before);
            return;
        }
        String normalized = normalizeReaction(reaction);
        // The user's previous reaction is captured before the optimistic step overwrites it, so a
        // failure can put it back.
        String previousUserReaction = userReactionForSession(app, before.sessionId);
        WidgetState originalState = before.copy();
        WidgetState optimistic = before.copy();
        applyOptimisticReaction(app, optimistic, normalized);
        // The optimistic counts are stored as the override too, so tick renders in the meantime
        // keep showing them.
        saveReactionOverride(app, optimistic);
        renderAll(app, optimistic);

        EXECUTOR.execute(() -> {
            try {
                ReactionResult result = postReaction(app, before, normalized);
                // Server counts become the session's override and are written onto a freshly
                // merged state before rendering.
                saveReactionOverride(app, before.sessionId, result.like, result.love, result.dislike, result.positive);
                WidgetState latest = currentWidgetState(app);
                if (latest == null) latest = optimistic;
                latest.likeCount = result.like;
                latest.loveCount = result.love;
                latest.dislikeCount = result.dislike;
                latest.positiveCount = result.positive;
                latest.hasReactionCounts = true;
                renderAll(app, latest);
            } catch (NotLoggedInException notLogged) {
                saveUserReaction(app, originalState.sessionId, previousUserReaction);
                saveReactionOverride(app, originalState);
                rememberStatus(app, "Войдите в приложении");
                renderAll(app, originalState.withStatus("Войдите в приложении"));
            } catch (Exception failure) {
                saveUserReaction(app, originalState.sessionId, previousUserReaction);
                saveReactionOverride(app, originalState);
                // The failure's message is shown if it has one; the server's error text reaches
                // here through postReaction's exceptions.
                String message = safe(failure.getMessage());
                if (message.isEmpty()) message = "Не удалось отправить реакцию";
                rememberStatus(app, message);
                renderAll(app, originalState.withStatus(message));
            }
        });
    }

    /**
     * Lower-cases and validates: "LOVE" gives "love", while an empty or unknown value gives
     * "like".
     */
    private static String normalizeReaction(String value) {
        String clean = safe(value).isEmpty() ? "like" : safe(value).toLowerCase(Locale.ROOT);
        if (!"like".equals(clean) && !"love".equals(clean) && !"dislike".equals(clean)) return "like";
        return clean;
    }

    /**
     * Toggle logic: pressing the stored reaction again removes it. Previous like and pressed love
     * gives like −1 and love +1, with positive unchanged; previous like and pressed like gives
     * like −1 and positive −1.
     */
    private static void applyOptimisticReaction(Context context, WidgetState state, String reaction) {
        if (state == null || state.sessionId.isEmpty()) return;
        String previous = userReactionForSession(context, state.sessionId);
        boolean toggleOff = reaction.equals(previous);
        String next = toggleOff ? "" : reaction;
        applyReactionDelta(state, previous, -1);
        applyReactionDelta(state, next, 1);
        state.hasReactionCounts = true;
        // The new own reaction, empty when toggled off, is saved for this session immediately.
        saveUserReaction(context, state.sessionId, next);
    }

    /**
     * Like and love also move the positive total, dislike does not; every count is floored at zero
     * and an empty reaction changes nothing.
     */
    private static void applyReactionDelta(WidgetState state, String reaction, int delta) {
        if (state == null || safe(reaction).isEmpty() || delta == 0) return;
        if ("like".equals(reaction)) {
            state.likeCount = Math.max(0, state.likeCount + delta);
            state.positiveCount = Math.max(0, state.positiveCount + delta);
        } else if ("love".equals(reaction)) {
            state.loveCount = Math.max(0, state.loveCount + delta);
            state.positiveCount = Math.max(0, state.positiveCount + delta);
        } else if ("dislike".equals(reaction)) {
            state.dislikeCount = Math.max(0, state.dislikeCount + delta);
        }
    }

    /**
     * Returns the stored reaction only when it belongs to sessionId; a new session therefore
     * starts with no own reaction.
     */
    private static String userReactionForSession(Context context, String sessionId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedSession = prefs.getString(PREF_USER_REACTION_SESSION, "");
        if (!safe(sessionId).equals(savedSession)) return "";
        return prefs.getString(PREF_USER_REACTION_TYPE, "");
    }

    private static void saveUserReaction(Context context, String sessionId, String reaction) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_USER_REACTION_SESSION, safe(sessionId))
                .putString(PREF_USER_REACTION_TYPE, safe(reaction))
                .apply();
    }

    /**
     * Saves the state's four counts as the override; states without a session id are ignored.
     */
    private static void saveReactionOverride(Context context, WidgetState state) {
        if (state == null || state.sessionId.isEmpty()) return;
        saveReactionOverride(context, state.sessionId, state.likeCount, state.loveCount, state.dislikeCount, state.positiveCount);
    }

    /**
     * Only one session's counts are kept; saving for a new session replaces the old ones, and
     * negative counts are stored as zero.
     */
    private static void saveReactionOverride(Context context, String sessionId, int likeCount, int loveCount, int dislikeCount, int positiveCount) {
        if (safe(sessionId).isEmpty()) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_REACTION_OVERRIDE_SESSION, safe(sessionId))
                .putInt(PREF_REACTION_OVERRIDE_LIKE, Math.max(0, likeCount))
                .putInt(PREF_REACTION_OVERRIDE_LOVE, Math.max(0, loveCount))
                .putInt(PREF_REACTION_OVERRIDE_DISLIKE, Math.max(0, dislikeCount))
                .putInt(PREF_REACTION_OVERRIDE_POSITIVE, Math.max(0, positiveCount))
                .apply();
    }

    /**
     * Copies the stored counts onto state when the session ids match, and marks its counts as
     * present.
     */
    private static void applyReactionOverride(Context context, WidgetState state) {
        if (context == null || state == null || state.sessionId.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedSession = prefs.getString(PREF_REACTION_OVERRIDE_SESSION, "");
        if (!state.sessionId.equals(savedSession)) return;
        state.likeCount = prefs.getInt(PREF_REACTION_OVERRIDE_LIKE, state.likeCount);
        state.loveCount = prefs.getInt(PREF_REACTION_OVERRIDE_LOVE, state.loveCount);
        state.dislikeCount = prefs.getInt(PREF_REACTION_OVERRIDE_DISLIKE, state.dislikeCount);
        state.positiveCount = prefs.getInt(PREF_REACTION_OVERRIDE_POSITIVE, state.positiveCount);
        state.hasReactionCounts = true;
    }

    /**
     * POSTs {session_id, room_id, reaction_type} as JSON with the session cookie and returns the
     * counts from the response's scores object.
     */
    private static ReactionResult postReaction(Context context, WidgetState state, String reaction) throws Exception {
        String normalized = normalizeReaction(reaction);
        String cookie = cookiesForBaseUrl(context);
        // No cookie means no request is made at all and the user is treated as signed out.
        if (cookie.isEmpty()) throw new NotLoggedInException();
        JSONObject payload = new JSONObject();
        payload.put("session_id", state.sessionId);
        payload.put("room_id", state.roomId);
        payload.put("reaction_type", normalized);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(joinUrl(BuildConfig.EFIKA_BASE_URL, "/api/reaction"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(9000);
            // Redirects are not followed, so a redirect to a login page surfaces below as 302 or
            // 303.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", "EfikaAndroidHomeWidget/1.2");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // Origin is the base URL's scheme, host and port, and Referer is the base URL with a
            // trailing slash.
            connection.setRequestProperty("Origin", originForBaseUrl());
            connection.setRequestProperty("Referer", normalizeStartUrl(BuildConfig.EFIKA_BASE_URL));
            connection.setRequestProperty("Cookie", cookie);
            byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = readAll(stream);
            JSONObject json = null;
            if (!response.isEmpty()) {
                // A body that is not JSON is ignored here; the status checks below decide the
                // outcome.
                try { json = new JSONObject(response); } catch (JSONException ignored) {}
            }
            // 401, 403, 302 and 303 all count as not signed in, and are checked before the generic
            // error branch.
            if (code == 401 || code == 403 || code == 302 || code == 303) {
                throw new NotLoggedInException();
            }
            if (code < 200 || code >= 400) {
                String error = json == null ? "" : safe(json.optString("error", ""));
                throw new IllegalStateException(error.isEmpty() ? "Не удалось отправить реакцию" : error);
            }
            if (json == null) throw new IllegalStateException("Не удалось отправить реакцию");
            // A 2xx or 3xx answer still fails unless its JSON has ok true; the server's error text
            // is used as the message when present.
            if (!json.optBoolean("ok", false)) {
                String error = safe(json.optString("error", ""));
                throw new IllegalStateException(error.isEmpty() ? "Не удалось отправить реакцию" : error);
            }
            // Counts come from scores.by_type; positive uses the same track_like_count,
            // track_positive_count, like plus love fallback as parseSiteState.
            JSONObject scores = json.optJSONObject("scores");
            JSONObject byType = scores == null ? null : scores.optJSONObject("by_type");
            int like = numberValue(byType == null ? null : byType.opt("like"));
            int love = numberValue(byType == null ? null : byType.opt("love"));
            int dislike = numberValue(byType == null ? null : byType.opt("dislike"));
            int positive = numberValue(scores == null ? null : scores.opt("track_like_count"));
            if (positive <= 0) positive = numberValue(scores == null ? null : scores.opt("track_positive_count"));
            if (positive <= 0) positive = like + love;
            return new ReactionResult(like, love, dislike, positive);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Signals an absent or rejected login; it has no message and is caught separately so the user
     * sees a sign-in hint.
     */
    private static final class NotLoggedInException extends Exception {}

    /**
     * Immutable counts returned by a successful reaction post.
     */
    private static final class ReactionResult {
        final int like;
        final int love;
        final int dislike;
        final int positive;
        ReactionResult(int like, int love, int dislike, int positive) {
            this.like = like;
            this.love = love;
            this.dislike = dislike;
            this.positive = positive;
        }
    }

    /**
     * Actions that get a tap highlight; ACTION_OPEN is left out.
     */
    private static boolean isWidgetAction(String action) {
        return ACTION_REFRESH.equals(action)
                || ACTION_PLAY_LIVE.equals(action)
                || ACTION_STOP.equals(action)
                || ACTION_ROOM_PREV.equals(action)
                || ACTION_ROOM_NEXT.equals(action)
                || ACTION_EQ_TOGGLE.equals(action)
                || ACTION_EQ_CLOSE.equals(action)
                || ACTION_EQ_PRESET_NEXT.equals(action)
                || ACTION_EQ_BAND_PREV.equals(action)
                || ACTION_EQ_BAND_NEXT.equals(action)
                || ACTION_EQ_GAIN_DOWN.equals(action)
                || ACTION_EQ_GAIN_UP.equals(action)
                || ACTION_EQ_RESET.equals(action)
                || ACTION_REACTION.equals(action);
    }

    /**
     * Maps an action to the key buildViews checks with isTap; reactions include their type, e.g.
     * "reaction:love".
     */
    private static String tapKeyForAction(String action, Intent intent) {
        if (ACTION_REACTION.equals(action)) {
            return "reaction:" + safe(intent == null ? "" : intent.getStringExtra(EXTRA_REACTION_TYPE));
        }
        if (ACTION_PLAY_LIVE.equals(action)) return "play";
        if (ACTION_STOP.equals(action)) return "stop";
        if (ACTION_ROOM_PREV.equals(action)) return "room_prev";
        if (ACTION_ROOM_NEXT.equals(action)) return "room_next";
        if (ACTION_EQ_TOGGLE.equals(action)) return "eq";
        if (ACTION_EQ_CLOSE.equals(action)) return "eq_close";
        if (ACTION_EQ_PRESET_NEXT.equals(action)) return "eq_preset";
        if (ACTION_EQ_BAND_PREV.equals(action)) return "eq_band_prev";
        if (ACTION_EQ_BAND_NEXT.equals(action)) return "eq_band_next";
        if (ACTION_EQ_GAIN_DOWN.equals(action)) return "eq_gain_down";
        if (ACTION_EQ_GAIN_UP.equals(action)) return "eq_gain_up";
        if (ACTION_EQ_RESET.equals(action)) return "eq_reset";
        // Refresh is triggered by tapping the spectrum image, so that is the key it flashes.
        if (ACTION_REFRESH.equals(action)) return "spectrum";
        return "";
    }

    /**
     * Stores the key with the current time, then after TAP_FLASH_MS clears both and re-renders so
     * the highlight goes away.
     */
    private static void rememberTap(Context context, String tapKey) {
        if (safe(tapKey).isEmpty()) return;
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_UI_TAP, tapKey)
                .putLong(PREF_UI_TAP_AT, System.currentTimeMillis())
                .apply();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(PREF_UI_TAP)
                    .remove(PREF_UI_TAP_AT)
                    .apply();
            // The clearing render uses the cached state; a null result is replaced by the stopped
            // state in renderAll.
            renderAll(app, stateFromCache(app, 0));
        }, TAP_FLASH_MS);
    }

    /**
     * The age check hides a stale key even before the delayed clear has run; with no timestamp the
     * age is the whole clock value and the result is empty.
     */
    private static String currentTap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long at = prefs.getLong(PREF_UI_TAP_AT, 0L);
        if (System.currentTimeMillis() - at > TAP_FLASH_MS) return "";
        return prefs.getString(PREF_UI_TAP, "");
    }

    private static boolean isTap(Context context, String tapKey) {
        return tapKey.equals(currentTap(context));
    }

    /**
     * Builds one RemoteViews and applies it to every instance; with no instances placed it returns
     * before scheduling any tick.
     */
    private static void renderAll(Context context, WidgetState state) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, EfikaHomeWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        if (ids == null || ids.length == 0) return;
        if (state == null) state = WidgetState.stopped();
        RemoteViews views = buildViews(context, state);
        manager.updateAppWidget(ids, views);
        scheduleMarqueeTickIfNeeded(context, state);
    }

    /**
     * Queues one delayed re-render when something is animating; a pending tick makes further calls
     * return.
     */
    private static void scheduleMarqueeTickIfNeeded(Context context, WidgetState state) {
        if (!needsMarqueeTick(context, state)) return;
        if (marqueeTickScheduled) return;
        marqueeTickScheduled = true;
        Context app = context.getApplicationContext();
        // The tick re-renders the current merged state, and that render schedules the next tick
        // while needsMarqueeTick stays true, forming a loop that ends once nothing moves.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            marqueeTickScheduled = false;
            renderAll(app, currentWidgetState(app));
        }, MARQUEE_TICK_MS);
    }

    /**
     * Ticks are needed while playing, while the EQ panel is open, during the post-play window, or
     * when any text is longer than its marquee width.
     */
    private static boolean needsMarqueeTick(Context context, WidgetState state) {
        if (state == null) return false;
        boolean eqOpen = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_EQ_PANEL_OPEN, false);
        long forceUntil = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(PREF_MARQUEE_FORCE_UNTIL, 0L);
        boolean justStarted = System.currentTimeMillis() < forceUntil;
        return state.isPlaying
                || justStarted
                || eqOpen
                || safe(state.labelText()).trim().length() > 30
                || safe(state.trackText()).trim().length() > 23
                || safe(state.subtitleText()).trim().length() > 32
                || safe(state.roomText()).trim().length() > 24;
    }

    /**
     * Builds the full view tree from state and the stored UI preferences; it reads only the disk
     * cache and preferences, never the network.
     */
    private static RemoteViews buildViews(Context context, WidgetState state) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.efika_home_widget);
        // The cover is shown only if already cached; otherwise a note glyph fills its place.
        Bitmap cached = loadPosterFromCache(context, state.posterUrl);
        boolean hasCover = cached != null;
        views.setViewVisibility(R.id.efika_widget_cover_image, hasCover ? View.VISIBLE : View.GONE);
        if (hasCover) views.setImageViewBitmap(R.id.efika_widget_cover_image, cached);
        views.setViewVisibility(R.id.efika_widget_cover_note, hasCover ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.efika_widget_cover_note, "♫");

        views.setTextViewText(R.id.efika_widget_label, marqueeText(state.labelText(), 30));
        views.setTextViewText(R.id.efika_widget_title, marqueeText(state.trackText(), 23));
        views.setTextViewText(R.id.efika_widget_subtitle, marqueeText(state.subtitleText(), 32));
        views.setTextViewText(R.id.efika_widget_room_title, marqueeText(state.roomText(), 24));
        views.setTextViewText(R.id.efika_widget_room_prev, "‹");
        views.setTextViewText(R.id.efika_widget_room_next, "›");
        views.setTextViewText(R.id.efika_widget_like, "👍 " + countText(state.likeCount));
        views.setTextViewText(R.id.efika_widget_love, "❤️ " + countText(state.loveCount));
        views.setTextViewText(R.id.efika_widget_dislike, "👎 " + countText(state.dislikeCount));
        views.setTextViewText(R.id.efika_widget_positive_total, "👍 " + countText(state.positiveCount));

        views.setTextViewText(R.id.efika_widget_play, "▶");
        views.setTextViewText(R.id.efika_widget_stop, "■");
        // Bars animate only while isPlaying, which player state also sets during buffering.
        views.setImageViewBitmap(R.id.efika_widget_spectrum, spectrumBitmap(context, state.isPlaying));
        views.setTextViewText(R.id.efika_widget_eq, "EQ: " + currentEqLabel(context));
        String lastControl = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_LAST_CONTROL, "");
        // Play stays highlighted while playing, after play was the last control, or during its tap
        // flash; stop only when not playing after a stop, or during its flash.
        boolean playSelected = state.isPlaying || "play".equals(lastControl) || isTap(context, "play");
        boolean stopSelected = (!state.isPlaying && "stop".equals(lastControl)) || isTap(context, "stop");
        boolean eqOpen = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_EQ_PANEL_OPEN, false);
        boolean presetMode = isEqualizerPresetMode(context);
        // Backgrounds are swapped by calling setBackgroundResource through RemoteViews.setInt.
        views.setInt(R.id.efika_widget_play, "setBackgroundResource", playSelected ? R.drawable.efika_home_widget_play_active_bg : R.drawable.efika_home_widget_play_bg);
        views.setInt(R.id.efika_widget_stop, "setBackgroundResource", stopSelected ? R.drawable.efika_home_widget_stop_active_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_room_prev, "setBackgroundResource", isTap(context, "room_prev") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_room_next, "setBackgroundResource", isTap(context, "room_next") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_like, "setBackgroundResource", isTap(context, "reaction:like") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_reaction_bg);
        views.setInt(R.id.efika_widget_love, "setBackgroundResource", isTap(context, "reaction:love") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_reaction_bg);
        views.setInt(R.id.efika_widget_dislike, "setBackgroundResource", isTap(context, "reaction:dislike") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_reaction_bg);
        views.setInt(R.id.efika_widget_positive_total, "setBackgroundResource", R.drawable.efika_home_widget_reaction_bg);
        views.setInt(R.id.efika_widget_eq, "setBackgroundResource", eqOpen || isTap(context, "eq") ? R.drawable.efika_home_widget_play_active_bg : R.drawable.efika_home_widget_eq_bg);

        // The panel hides the band arrows in preset mode, where − and + step through presets
        // instead.
        views.setViewVisibility(R.id.efika_widget_eq_panel, eqOpen ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.efika_widget_eq_panel_title, presetMode ? "Эквалайзер · пресеты" : "Эквалайзер · ручная настройка");
        views.setViewVisibility(R.id.efika_widget_eq_band_prev, presetMode ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.efika_widget_eq_band_next, presetMode ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.efika_widget_eq_band_prev, "‹");
        views.setTextViewText(R.id.efika_widget_eq_band_next, "›");
        views.setTextViewText(R.id.efika_widget_eq_band_title, selectedEqBandLabel(context));
        views.setTextViewText(R.id.efika_widget_eq_gain_down, "−");
        views.setTextViewText(R.id.efika_widget_eq_gain_up, "+");
        views.setImageViewBitmap(R.id.efika_widget_eq_bar, equalizerBarsBitmap(context));
        views.setTextViewText(R.id.efika_widget_eq_preset, presetMode ? "Полосы" : "Пресет");
        views.setTextViewText(R.id.efika_widget_eq_reset, "Сброс");
        views.setTextViewText(R.id.efika_widget_eq_close, "✕");
        views.setInt(R.id.efika_widget_eq_band_prev, "setBackgroundResource", isTap(context, "eq_band_prev") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_eq_band_next, "setBackgroundResource", isTap(context, "eq_band_next") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_eq_gain_down, "setBackgroundResource", isTap(context, "eq_gain_down") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_eq_gain_up, "setBackgroundResource", isTap(context, "eq_gain_up") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_eq_preset, "setBackgroundResource", presetMode || isTap(context, "eq_preset") ? R.drawable.efika_home_widget_play_active_bg : R.drawable.efika_home_widget_eq_bg);
        views.setInt(R.id.efika_widget_eq_reset, "setBackgroundResource", isTap(context, "eq_reset") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);
        views.setInt(R.id.efika_widget_eq_close, "setBackgroundResource", isTap(context, "eq_close") ? R.drawable.efika_home_widget_eq_bg : R.drawable.efika_home_widget_button_bg);

        // Every PendingIntent has its own request code, so several clickable areas can share
        // ACTION_OPEN as separate entries.
        views.setOnClickPendingIntent(R.id.efika_widget_main_content, broadcastPendingIntent(context, ACTION_OPEN, 10));
        views.setOnClickPendingIntent(R.id.efika_widget_label, broadcastPendingIntent(context, ACTION_OPEN, 11));
        views.setOnClickPendingIntent(R.id.efika_widget_title, broadcastPendingIntent(context, ACTION_OPEN, 41));
        views.setOnClickPendingIntent(R.id.efika_widget_subtitle, broadcastPendingIntent(context, ACTION_OPEN, 42));
        views.setOnClickPendingIntent(R.id.efika_widget_cover_image, broadcastPendingIntent(context, ACTION_OPEN, 43));
        views.setOnClickPendingIntent(R.id.efika_widget_cover_note, broadcastPendingIntent(context, ACTION_OPEN, 44));
        views.setOnClickPendingIntent(R.id.efika_widget_play, broadcastPendingIntent(context, ACTION_PLAY_LIVE, 12));
        views.setOnClickPendingIntent(R.id.efika_widget_stop, broadcastPendingIntent(context, ACTION_STOP, 13));
        views.setOnClickPendingIntent(R.id.efika_widget_spectrum, broadcastPendingIntent(context, ACTION_REFRESH, 14));
        views.setOnClickPendingIntent(R.id.efika_widget_room_prev, broadcastPendingIntent(context, ACTION_ROOM_PREV, 16));
        views.setOnClickPendingIntent(R.id.efika_widget_room_next, broadcastPendingIntent(context, ACTION_ROOM_NEXT, 17));
        views.setOnClickPendingIntent(R.id.efika_widget_eq, broadcastPendingIntent(context, ACTION_EQ_TOGGLE, 18));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_preset, broadcastPendingIntent(context, ACTION_EQ_PRESET_NEXT, 19));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_band_prev, broadcastPendingIntent(context, ACTION_EQ_BAND_PREV, 20));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_band_next, broadcastPendingIntent(context, ACTION_EQ_BAND_NEXT, 21));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_gain_down, broadcastPendingIntent(context, ACTION_EQ_GAIN_DOWN, 22));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_gain_up, broadcastPendingIntent(context, ACTION_EQ_GAIN_UP, 23));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_reset, broadcastPendingIntent(context, ACTION_EQ_RESET, 24));
        views.setOnClickPendingIntent(R.id.efika_widget_eq_close, broadcastPendingIntent(context, ACTION_EQ_CLOSE, 25));

        // Reaction intents differ only in their extra, which PendingIntent matching ignores, so
        // the distinct request codes 31–33 are what keep three separate intents.
        views.setOnClickPendingIntent(R.id.efika_widget_like, reactionPendingIntent(context, "like", 31));
        views.setOnClickPendingIntent(R.id.efika_widget_love, reactionPendingIntent(context, "love", 32));
        views.setOnClickPendingIntent(R.id.efika_widget_dislike, reactionPendingIntent(context, "dislike", 33));
        return views;
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extra on an existing matching PendingIntent;
     * FLAG_IMMUTABLE stops the launcher from changing it.
     */
    private static PendingIntent reactionPendingIntent(Context context, String reaction, int requestCode) {
        Intent intent = new Intent(context, EfikaHomeWidgetProvider.class)
                .setAction(ACTION_REACTION)
                .putExtra(EXTRA_REACTION_TYPE, reaction);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent broadcastPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, EfikaHomeWidgetProvider.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Downloads the poster, rounds it to COVER_IMAGE_DP and writes a PNG to the cache; it runs on
     * the worker and skips work when the file exists.
     */
    private static void preparePosterCache(Context context, WidgetState state) {
        if (state == null || state.posterUrl.isEmpty()) return;
        File file = posterCacheFile(context, state.posterUrl);
        if (file.exists() && file.length() > 0) return;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(state.posterUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "EfikaAndroidHomeWidget/1.2");
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            // Statuses outside 200–399 or an undecodable image leave no file, so a later refresh
            // tries again.
            if (code < 200 || code >= 400) return;
            Bitmap original;
            try (InputStream stream = connection.getInputStream()) {
                original = BitmapFactory.decodeStream(stream);
            }
            if (original == null) return;
            // Example: 54 dp at density 2.75 rounds 148.5 to 149 px.
            int size = dp(context, COVER_IMAGE_DP);
            Bitmap rounded = roundBitmap(original, size);
            File parent = file.getParentFile();
            // Creates the cache directory on first use.
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                rounded.compress(Bitmap.CompressFormat.PNG, 92, out);
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Decodes the cached file on the calling thread; null for no URL, no file, an empty file or a
     * decode failure.
     */
    private static Bitmap loadPosterFromCache(Context context, String posterUrl) {
        if (safe(posterUrl).isEmpty()) return null;
        try {
            File file = posterCacheFile(context, posterUrl);
            if (!file.exists() || file.length() <= 0) return null;
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * File name is the SHA-1 hex of the URL plus a fixed suffix, so each poster URL maps to
     * exactly one file.
     */
    private static File posterCacheFile(Context context, String posterUrl) {
        File dir = new File(context.getCacheDir(), "efika-widget-posters");
        return new File(dir, sha1(posterUrl) + "_v7.png");
    }

    /**
     * Center-crops, scales the square to size, fills a circle with it through a bitmap shader and
     * draws a ring on top.
     */
    private static Bitmap roundBitmap(Bitmap source, int size) {
        Bitmap cropped = centerCrop(source, COVER_IMAGE_ZOOM);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        BitmapShader shader = new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The crop is square, so both ratios are equal and the shader scales it to fill size
        // exactly with zero offsets.
        float scale = Math.max((float) size / cropped.getWidth(), (float) size / cropped.getHeight());
        float dx = (size - cropped.getWidth() * scale) * 0.5f;
        float dy = (size - cropped.getHeight() * scale) * 0.5f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setShader(shader);
        float center = size / 2f;
        canvas.drawCircle(center, center, center, paint);

        paint.setShader(null);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(COVER_RING_COLOR);
        // Example: at 162 px the stroke is max(2, 4.05) = 4.05 px, and the ring radius is reduced
        // by half of it so the stroke stays inside the bitmap.
        float strokeWidth = Math.max(2f, size * COVER_RING_STROKE_RATIO);
        ring.setStrokeWidth(strokeWidth);
        canvas.drawCircle(center, center, center - strokeWidth / 2f, ring);
        return output;
    }

    /**
     * Example: 1000×800 with zoom 1.18 gives crop round(800 / 1.18) = 678, left 161 and top 61; a
     * zoom below 1 is treated as 1.
     */
    private static Bitmap centerCrop(Bitmap source, float zoom) {
        int width = source.getWidth();
        int height = source.getHeight();
        int crop = Math.max(1, Math.round(Math.min(width, height) / Math.max(1f, zoom)));
        int left = Math.max(0, (width - crop) / 2);
        int top = Math.max(0, (height - crop) / 2);
        return Bitmap.createBitmap(source, left, top, crop, crop);
    }

    /**
     * Converts dp to px with rounding, never less than 1 px.
     */
    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(value * density));
    }

    /**
     * Reads the whole stream as UTF-8, joining lines without separators; fine for JSON bodies, and
     * null input gives an empty string.
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Takes the WebView cookie jar's cookies for the base URL first and the stored copy otherwise;
     * any non-empty result is written back to preferences.
     */
    private static String cookiesForBaseUrl(Context context) {
        String cookie = "";
        try {
            String base = normalizeStartUrl(BuildConfig.EFIKA_BASE_URL);
            cookie = safe(CookieManager.getInstance().getCookie(base));
        } catch (Exception ignored) {}
        if (cookie.isEmpty() && context != null) {
            cookie = safe(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_AUTH_COOKIE, ""));
        }
        if (!cookie.isEmpty() && context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_AUTH_COOKIE, cookie)
                    .apply();
        }
        return cookie;
    }

    private static void rememberStatus(Context context, String statusMessage) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_STATUS_MESSAGE, safe(statusMessage))
                .apply();
    }

    private static void rememberLastControl(Context context, String control) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_CONTROL, safe(control))
                .apply();
    }

    /**
     * Sets the marquee deadline to now plus 30 s; needsMarqueeTick compares the clock with it.
     */
    private static void forceMarqueeAfterPlay(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_MARQUEE_FORCE_UNTIL, System.currentTimeMillis() + MARQUEE_AFTER_PLAY_MS)
                .apply();
    }

    /**
     * Returns the pending status and deletes it, so each remembered message is shown by one parse
     * only.
     */
    private static String consumeStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_STATUS_MESSAGE, "");
        if (!safe(value).isEmpty()) prefs.edit().remove(PREF_STATUS_MESSAGE).apply();
        return safe(value);
    }

    /**
     * Null-tolerant optString that also trims.
     */
    private static String optString(JSONObject json, String key) {
        if (json == null) return "";
        return safe(json.optString(key, ""));
    }

    /**
     * First value that is non-empty after trimming, or empty.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            String clean = safe(value);
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    private static String fallback(String value, String fallback) {
        value = safe(value);
        return value.isEmpty() ? safe(fallback) : value;
    }

    /**
     * Every string from JSON or preferences passes through here, so null becomes empty and
     * surrounding spaces are dropped.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Appends a trailing slash; an empty input returns the configured base URL unchanged.
     */
    private static String normalizeStartUrl(String url) {
        String clean = safe(url);
        if (clean.isEmpty()) return BuildConfig.EFIKA_BASE_URL;
        if (!clean.endsWith("/")) clean += "/";
        return clean;
    }

    /**
     * Scheme, host and optional port of the base URL, e.g. a base with a path keeps only scheme
     * and host; if parsing fails, trailing slashes are stripped from the raw base.
     */
    private static String originForBaseUrl() {
        try {
            String base = normalizeStartUrl(BuildConfig.EFIKA_BASE_URL);
            Uri uri = Uri.parse(base);
            String scheme = safe(uri.getScheme());
            String host = safe(uri.getHost());
            if (scheme.isEmpty() || host.isEmpty()) return BuildConfig.EFIKA_BASE_URL.replaceAll("/+$", "");
            int port = uri.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Exception ignored) {
            return BuildConfig.EFIKA_BASE_URL.replaceAll("/+$", "");
        }
    }

    /**
     * Joins with exactly one slash: base "…/app/" and path "/api/state" give "…/app/api/state".
     */
    private static String joinUrl(String base, String path) {
        base = normalizeStartUrl(base);
        path = safe(path);
        if (path.startsWith("/")) path = path.substring(1);
        return base + path;
    }

    /**
     * http and https URLs pass through; anything else is resolved against the base URL, path
     * included, so "img/a.png" becomes base plus "img/a.png".
     */
    private static String absoluteUrl(String value) {
        String clean = safe(value);
        if (clean.isEmpty()) return "";
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean;
        if (!clean.startsWith("/")) clean = "/" + clean;
        return joinUrl(BuildConfig.EFIKA_BASE_URL, clean);
    }

    /**
     * Numbers and numeric strings are rounded and floored at 0: 4.6 gives 5, "-3" gives 0, and
     * null or "abc" give 0.
     */
    private static int numberValue(Object value) {
        if (value instanceof Number) return Math.max(0, (int) Math.round(((Number) value).doubleValue()));
        try { return Math.max(0, (int) Math.round(Double.parseDouble(String.valueOf(value)))); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Draws 12 rounded bars whose heights follow two sine waves of the clock, or a flat line when
     * not active.
     */
    private static Bitmap spectrumBitmap(Context context, boolean active) {
        int width = dp(context, 156);
        int height = dp(context, 30);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(143, 211, 255));
        float base = height * 0.68f;
        // Phase runs from 0 to 1 every 2.4 s, so the bar pattern repeats with that period.
        float phase = (System.currentTimeMillis() % 2400L) / 2400f;
        float gap = Math.max(2f, width * 0.018f);
        // Thirteen gaps frame twelve bars: at 312 px the gap is 5.6 px and each bar about 19.9 px.
        float barWidth = (width - gap * 13f) / 12f;
        // The idle line sits at 55 percent of the height with reduced alpha.
        if (!active) {
            paint.setAlpha(185);
            float y = height * 0.55f;
            RectF line = new RectF(width * 0.12f, y, width * 0.88f, y + Math.max(2f, height * 0.08f));
            canvas.drawRoundRect(line, height * 0.04f, height * 0.04f, paint);
            paint.setAlpha(255);
            return bitmap;
        }
        for (int i = 0; i < 12; i++) {
            double rhythm = 0.5 + 0.5 * Math.sin(phase * Math.PI * 2.0 + i * 0.92);
            double detail = 0.5 + 0.5 * Math.sin(phase * Math.PI * 4.0 + i * 0.47);
            // Each bar's height stays between 20 and 82 percent of the bitmap height, rising from
            // a base line at 68 percent.
            double mixed = 0.2 + 0.62 * (0.65 * rhythm + 0.35 * detail);
            float barHeight = (float) (height * mixed);
            float x = i * (barWidth + gap) + gap;
            // Alpha cycles 170, 190, 210, 230 across each group of four bars.
            paint.setAlpha(170 + (i % 4) * 20);
            RectF bar = new RectF(x, base - barHeight, x + barWidth, base);
            canvas.drawRoundRect(bar, barWidth * 0.42f, barWidth * 0.42f, paint);
        }
        paint.setAlpha(210);
        {
            // A thin line is drawn just under the bars' base.
            float y = base + Math.max(1f, height * 0.05f);
            RectF line = new RectF(width * 0.10f, y, width * 0.90f, y + Math.max(2f, height * 0.06f));
            canvas.drawRoundRect(line, height * 0.04f, height * 0.04f, paint);
        }
        paint.setAlpha(255);
        return bitmap;
    }

    private static String spectrumText(boolean active) {
        if (!active) return "━━━━━━━━";
        String[] frames = new String[]{
                "▁▃▆▂▇▅▃▁",
                "▂▆▃▇▅▂▆▃",
                "▃▂▇▅▃▆▁▅",
                "▅▃▁▆▂▇▃▆"
        };
        int idx = (int) ((System.currentTimeMillis() / 900L) % frames.length);
        return frames[idx];
    }

    /**
     * Below 1000 the plain value, floored at 0; from 1000 one decimal and "k", e.g. 1234 gives
     * "1.2k".
     */
    private static String countText(int value) {
        if (value < 1000) return String.valueOf(Math.max(0, value));
        double k = value / 1000.0;
        return String.format(Locale.US, "%.1fk", k);
    }

    /**
     * Scrolls text longer than width. Example: 40 characters at width 23 form a 45-character loop;
     * at tick 50 the window starts at 5 and shows characters 5 to 27 of the doubled loop.
     */
    private static String marqueeText(String text, int width) {
        text = safe(text).trim();
        if (text.length() <= width) return text;
        String spacer = "     ";
        String loop = text + spacer;
        long tick = System.currentTimeMillis() / MARQUEE_CHAR_MS;
        int start = (int) (tick % loop.length());
        String doubled = loop + loop;
        String visible = doubled.substring(start, Math.min(start + width, doubled.length()));
        if (visible.length() < width) {
            visible += doubled.substring(0, Math.min(width - visible.length(), doubled.length()));
        }
        return visible;
    }

    /**
     * Rounds to whole dB with a plus sign for gains: 3.0 gives "+3 dB", -2.0 gives "-2 dB", and
     * anything within 0.05 of zero gives "0 dB".
     */
    private static String signedDb(double value) {
        if (Math.abs(value) < 0.05) return "0 dB";
        return (value > 0.0 ? "+" : "") + String.format(Locale.US, "%.0f", value) + " dB";
    }

    /**
     * Mutable snapshot of what the widget shows; the as…/with… methods change this instance and
     * return it rather than a copy.
     */
    private static final class WidgetState {
        String roomId = "";
        String roomSlug = "";
        String roomTitle = "Эфика";
        String sessionId = "";
        String title = "Живой эфир";
        String artist = "";
        String posterUrl = "";
        String streamUrl = "";
        String status = "Нажмите ▶ чтобы слушать";
        int roomIndex = 0;
        int roomCount = 0;
        int likeCount = 0;
        int loveCount = 0;
        int dislikeCount = 0;
        int positiveCount = 0;
        /**
         * Marks counts that come from a real source, so mergePlayback only replaces counts the
         * player actually reported.
         */
        boolean hasReactionCounts = false;
        boolean isPlaying = false;
        /**
         * loading changes the label and both loading and error make the subtitle show only the
         * status.
         */
        boolean loading = false;
        boolean error = false;

        static WidgetState loading(String status) {
            WidgetState s = new WidgetState();
            s.loading = true;
            s.status = fallback(status, "Обновляю эфир…");
            return s;
        }

        static WidgetState stopped() {
            WidgetState s = new WidgetState();
            s.status = "Нажмите ▶ чтобы слушать";
            return s;
        }

        static WidgetState error(String status) {
            WidgetState s = new WidgetState();
            s.error = true;
            s.status = fallback(status, "Ошибка обновления");
            return s;
        }


        /**
         * Parses the player's state JSON; includeStatus true leaves the status empty when idle, so
         * mergePlayback keeps the cache's status instead of overwriting it.
         */
        static WidgetState fromPlaybackJson(String json, boolean includeStatus) {
            WidgetState s = new WidgetState();
            try {
                JSONObject data = new JSONObject(safe(json).isEmpty() ? "{}" : json);
                String source = safe(data.optString("sourceType", ""));
                s.isPlaying = data.optBoolean("isPlaying", false) || data.optBoolean("isBuffering", false);
                s.roomId = safe(data.optString("roomId", ""));
                s.roomTitle = fallback(data.optString("roomTitle", ""), "Эфика");
                s.title = fallback(data.optString("title", ""), "Живой эфир");
                s.artist = safe(data.optString("artist", ""));
                s.posterUrl = absoluteUrl(safe(data.optString("poster", "")));
                s.streamUrl = safe(data.optString("url", ""));
                // The session id is read from "sessionId", falling back to "session_id".
                s.sessionId = safe(data.optString("sessionId", data.optString("session_id", "")));
                boolean hasReactionCounts = data.has("likeCount") || data.has("loveCount") || data.has("dislikeCount") || data.has("positiveCount");
                s.hasReactionCounts = hasReactionCounts;
                if (hasReactionCounts) {
                    s.likeCount = numberValue(data.opt("likeCount"));
                    s.loveCount = numberValue(data.opt("loveCount"));
                    s.dislikeCount = numberValue(data.opt("dislikeCount"));
                    s.positiveCount = numberValue(data.opt("positiveCount"));
                    // A zero positive count is rebuilt as like plus love.
                    if (s.positiveCount <= 0) s.positiveCount = s.likeCount + s.loveCount;
                }
                String playbackState = safe(data.optString("playbackState", ""));
                // Status order: playing or buffering, then a buffering playback state, then a
                // known source not stopped shows paused, else idle.
                if (s.isPlaying) {
                    s.status = "Сейчас играет";
                } else if ("buffering".equals(playbackState)) {
                    s.status = "Загрузка потока…";
                } else if (!source.isEmpty() && !"stopped".equals(playbackState)) {
                    s.status = "Плеер на паузе";
                } else {
                    s.status = includeStatus ? "" : "Нажмите ▶ чтобы слушать";
                }
            } catch (JSONException ignored) {
                // Malformed JSON yields the defaults with the same idle status.
                s.status = includeStatus ? "" : "Нажмите ▶ чтобы слушать";
            }
            return s;
        }

        /**
         * True when any of stream URL, playing, a non-default title or a poster is present;
         * otherwise the player has nothing worth merging.
         */
        boolean isMeaningful() {
            return !streamUrl.isEmpty() || isPlaying || !title.equals("Живой эфир") || !posterUrl.isEmpty();
        }

        /**
         * Copies this state and overlays every non-empty player field; the default title is
         * ignored, while isPlaying is always taken from the player.
         */
        WidgetState mergePlayback(WidgetState playback) {
            WidgetState out = copy();
            if (!playback.roomId.isEmpty()) out.roomId = playback.roomId;
            if (!playback.roomSlug.isEmpty()) out.roomSlug = playback.roomSlug;
            if (!playback.roomTitle.isEmpty()) out.roomTitle = playback.roomTitle;
            if (!playback.sessionId.isEmpty()) out.sessionId = playback.sessionId;
            if (!playback.title.isEmpty() && !"Живой эфир".equals(playback.title)) out.title = playback.title;
            if (!playback.artist.isEmpty()) out.artist = playback.artist;
            if (!playback.posterUrl.isEmpty()) out.posterUrl = playback.posterUrl;
            if (!playback.streamUrl.isEmpty()) out.streamUrl = playback.streamUrl;
            if (playback.hasReactionCounts) {
                out.likeCount = playback.likeCount;
                out.loveCount = playback.loveCount;
                out.dislikeCount = playback.dislikeCount;
                out.positiveCount = playback.positiveCount;
                out.hasReactionCounts = true;
            }
            out.isPlaying = playback.isPlaying;
            if (!playback.status.isEmpty()) out.status = playback.status;
            return out;
        }

        /**
         * Field-by-field copy; strings are immutable, so the copy shares nothing that can change.
         */
        WidgetState copy() {
            WidgetState s = new WidgetState();
            s.roomId = roomId;
            s.roomSlug = roomSlug;
            s.roomTitle = roomTitle;
            s.sessionId = sessionId;
            s.title = title;
            s.artist = artist;
            s.posterUrl = posterUrl;
            s.streamUrl = streamUrl;
            s.status = status;
            s.roomIndex = roomIndex;
            s.roomCount = roomCount;
            s.likeCount = likeCount;
            s.loveCount = loveCount;
            s.dislikeCount = dislikeCount;
            s.positiveCount = positiveCount;
            s.hasReactionCounts = hasReactionCounts;
            s.isPlaying = isPlaying;
            s.loading = loading;
            s.error = error;
            return s;
        }

        /**
         * Shows the buffering text until the player reports actual playback.
         */
        WidgetState asPlaying() {
            isPlaying = true;
            status = "Загрузка потока…";
            return this;
        }

        WidgetState asStopped(String newStatus) {
            isPlaying = false;
            status = fallback(newStatus, "Поток остановлен");
            return this;
        }

        /**
         * Keeps the old status if the new one is blank, and clears loading and error so the normal
         * label and subtitle return.
         */
        WidgetState withStatus(String newStatus) {
            status = fallback(newStatus, status);
            loading = false;
            error = false;
            return this;
        }

        /**
         * Loading shows a fixed live label, playing a live label with the room, otherwise the app
         * label with the room.
         */
        String labelText() {
            if (loading) return "LIVE · Эфика";
            if (isPlaying) return "LIVE · " + fallback(roomTitle, "Эфика");
            return "Эфика · " + fallback(roomTitle, "виджет");
        }

        String trackText() {
            return fallback(title, "Живой эфир");
        }

        /**
         * Artist and status joined by a middle dot, or the status alone when there is no artist or
         * while loading or in error.
         */
        String subtitleText() {
            if (loading || error) return status;
            String a = safe(artist);
            return a.isEmpty() ? status : a + " · " + status;
        }

        /**
         * Adds the position when there are several rooms, e.g. five rooms with the second selected
         * shows the title followed by "  2/5".
         */
        String roomText() {
            String room = fallback(roomTitle, "Комната");
            if (roomCount > 1) return room + "  " + roomIndex + "/" + roomCount;
            return room;
        }
    }

    /**
     * Receives the state a refresh produced, on the worker thread.
     */
    private interface WidgetCallback {
        void onState(WidgetState state);
    }

    /**
     * Hex SHA-1 of the trimmed value; if the digest cannot be created, the hex hashCode is used
     * instead.
     */
    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(safe(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) builder.append(String.format(Locale.US, "%02x", b));
            return builder.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(safe(value).hashCode());
        }
    }


    /**
     * Named set of seven gains with an enabled flag.
     */
    private static final class EqPreset {
        final String title;
        final boolean enabled;
        final double[] gains;
        EqPreset(String title, boolean enabled, double[] gains) {
            this.title = title;
            this.enabled = enabled;
            this.gains = gains;
        }
        /**
         * A preset matches when the enabled flags agree and every band is within 0.1 dB.
         */
        boolean matches(EqSettings settings) {
            if (settings == null || enabled != settings.enabled) return false;
            for (int i = 0; i < EQ_BANDS.length; i++) {
                if (Math.abs(gains[i] - settings.gains[i]) > 0.1) return false;
            }
            return true;
        }
    }

    /**
     * Working copy of the stored equalizer: gains are edited in place before saving.
     */
    private static final class EqSettings {
        boolean enabled;
        final double[] gains;
        EqSettings(boolean enabled, double[] gains) {
            this.enabled = enabled;
            this.gains = gains;
        }
    }

    /**
     * Flips panel visibility and renders it itself, so onReceive adds no render of its own.
     */
    private static void toggleEqualizerPanel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean open = prefs.getBoolean(PREF_EQ_PANEL_OPEN, false);
        prefs.edit().putBoolean(PREF_EQ_PANEL_OPEN, !open).apply();
        renderAll(context, stateFromCache(context, 0));
    }

    private static void closeEqualizerPanel(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EQ_PANEL_OPEN, false)
                .apply();
        renderAll(context, stateFromCache(context, 0));
    }

    /**
     * Only flips the flag; the caller renders afterwards.
     */
    private static void toggleEqualizerPresetMode(Context context) {
        boolean presetMode = isEqualizerPresetMode(context);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EQ_PRESET_MODE, !presetMode)
                .apply();
    }

    private static boolean isEqualizerPresetMode(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_EQ_PRESET_MODE, false);
    }

    /**
     * Index of the first preset matching the stored settings, or 0, so custom band settings appear
     * as preset 0 in preset mode.
     */
    private static int currentPresetIndex(Context context) {
        EqSettings settings = currentEqSettings(context);
        for (int i = 0; i < EQ_PRESETS.length; i++) {
            if (EQ_PRESETS[i].matches(settings)) return i;
        }
        return 0;
    }

    /**
     * Steps with wrap-around from the matched preset; from custom settings +1 picks preset 1. The
     * chosen gains are cloned so later edits cannot change the table.
     */
    private static void shiftEqualizerPreset(Context context, int offset) {
        int current = currentPresetIndex(context);
        int next = (current + offset) % EQ_PRESETS.length;
        if (next < 0) next += EQ_PRESETS.length;
        EqPreset preset = EQ_PRESETS[next];
        saveEqSettings(context, new EqSettings(preset.enabled, preset.gains.clone()));
    }

    /**
     * Wraps across the seven bands: band 0 with offset -1 selects band 6.
     */
    private static void shiftEqualizerBand(Context context, int offset) {
        int selected = selectedEqBand(context);
        int next = (selected + offset) % EQ_BANDS.length;
        if (next < 0) next += EQ_BANDS.length;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_EQ_SELECTED_BAND, next)
                .apply();
    }

    /**
     * Any manual step turns the equalizer on; 9 dB plus 1 gives 10, and a further press stays at
     * 10.
     */
    private static void adjustSelectedEqualizerBand(Context context, double delta) {
        EqSettings settings = currentEqSettings(context);
        int selected = selectedEqBand(context);
        settings.enabled = true;
        settings.gains[selected] = clamp(settings.gains[selected] + delta, EQ_MIN_DB, EQ_MAX_DB);
        saveEqSettings(context, settings);
    }

    /**
     * Leaves preset mode and stores a disabled, all-zero equalizer; the selected band is kept.
     */
    private static void resetEqualizer(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EQ_PRESET_MODE, false)
                .apply();
        saveEqSettings(context, new EqSettings(false, new double[EQ_BANDS.length]));
    }

    /**
     * Defaults to band 3, the 1000 Hz band, and returns it for any out-of-range stored value.
     */
    private static int selectedEqBand(Context context) {
        int index = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(PREF_EQ_SELECTED_BAND, 3);
        if (index < 0 || index >= EQ_BANDS.length) index = 3;
        return index;
    }

    /**
     * Missing JSON gives a disabled, flat equalizer; band gains are read by their frequency key,
     * clamped to ±10 dB, and missing keys read as 0.
     */
    private static EqSettings currentEqSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(PREF_ANDROID_EQUALIZER_SETTINGS, "");
        EqSettings settings = new EqSettings(false, new double[EQ_BANDS.length]);
        if (safe(json).isEmpty()) return settings;
        try {
            JSONObject root = new JSONObject(json);
            settings.enabled = root.optBoolean("enabled", false);
            JSONObject bands = root.optJSONObject("bands");
            if (bands != null) {
                for (int i = 0; i < EQ_BANDS.length; i++) {
                    settings.gains[i] = clamp(bands.optDouble(String.valueOf(EQ_BANDS[i]), 0), EQ_MIN_DB, EQ_MAX_DB);
                }
            }
        } catch (JSONException ignored) {
        }
        return settings;
    }

    /**
     * Stores the JSON and sends the same string to the playback service with a SET_EQUALIZER
     * command.
     */
    private static void saveEqSettings(Context context, EqSettings settings) {
        String json = equalizerSettingsJson(settings);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_ANDROID_EQUALIZER_SETTINGS, json)
                .apply();
        Intent intent = EfikaPlaybackService.simpleIntent(context, "fans.efika.app.action.SET_EQUALIZER");
        intent.putExtra("equalizer_settings", json);
        startPlaybackService(context, intent, false);
    }

    /**
     * Produces {"enabled":…, "bands":{"60":…, …}}, the same shape currentEqSettings reads.
     */
    private static String equalizerSettingsJson(EqSettings settings) {
        try {
            JSONObject root = new JSONObject();
            JSONObject bands = new JSONObject();
            root.put("enabled", settings.enabled);
            for (int i = 0; i < EQ_BANDS.length && i < settings.gains.length; i++) {
                bands.put(String.valueOf(EQ_BANDS[i]), settings.gains[i]);
            }
            root.put("bands", bands);
            return root.toString();
        } catch (JSONException ignored) {
            return "{\"enabled\":false,\"bands\":{}}";
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A disabled equalizer shows the off label, a match with an enabled preset its title, and
     * anything else the manual label.
     */
    private static String currentEqLabel(Context context) {
        EqSettings settings = currentEqSettings(context);
        if (!settings.enabled) return "Выкл";
        for (EqPreset preset : EQ_PRESETS) {
            if (preset.enabled && preset.matches(settings)) return preset.title;
        }
        return "Ручной";
    }

    /**
     * Preset mode shows the matched preset's name; band mode shows frequency and gain, e.g. band 3
     * at +2 reads "1kHz  +2 dB".
     */
    private static String selectedEqBandLabel(Context context) {
        if (isEqualizerPresetMode(context)) return "Пресет: " + EQ_PRESETS[currentPresetIndex(context)].title;
        int index = selectedEqBand(context);
        EqSettings settings = currentEqSettings(context);
        int hz = EQ_BANDS[index];
        // Kilohertz keeps its decimal only where it has one: 1000 shows as 1k, 3500 as 3.5k and
        // 14000 as 14k.
        String freq = hz >= 1000 ? (hz % 1000 == 0 ? (hz / 1000) + "k" : String.format(Locale.US, "%.1fk", hz / 1000.0)) : String.valueOf(hz);
        return freq + "Hz  " + signedDb(settings.gains[index]);
    }

    /**
     * Draws seven rounded bars for the matched preset's gains or the stored gains, with corner
     * brackets around the selected band in band mode.
     */
    private static Bitmap equalizerBarsBitmap(Context context) {
        boolean presetMode = isEqualizerPresetMode(context);
        double[] gains = presetMode ? EQ_PRESETS[currentPresetIndex(context)].gains : currentEqSettings(context).gains;
        int selected = presetMode ? -1 : selectedEqBand(context);
        int width = dp(context, 300);
        int height = dp(context, 86);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        float left = dp(context, 18);
        float top = dp(context, 10);
        float bottomPadding = dp(context, 12);
        float usable = height - top - bottomPadding;
        float gap = dp(context, 13);
        // Bar width fills the space left after margins and gaps: (300 − 36 − 78) / 7 ≈ 26.6 dp,
        // never less than 11 dp.
        float barWidth = Math.max(dp(context, 11), (width - left * 2 - gap * (EQ_BANDS.length - 1)) / EQ_BANDS.length);
        float baseline = height - bottomPadding;
        float radius = Math.max(3f, barWidth * 0.26f);

        for (int i = 0; i < EQ_BANDS.length; i++) {
            double gain = i < gains.length ? gains[i] : 0;
            // Gain maps linearly to 0–1 over −10…+10 dB, and height is 28–98 percent of the usable
            // area, so 0 dB draws at 63 percent.
            double normalized = clamp((gain - EQ_MIN_DB) / (EQ_MAX_DB - EQ_MIN_DB), 0, 1);
            float barHeight = (float) (usable * (0.28 + normalized * 0.70));
            float barLeft = left + i * (barWidth + gap);
            float barRight = barLeft + barWidth;
            float barTop = baseline - barHeight;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(143, 211, 255));
            paint.setAlpha(i == selected ? 255 : 220);
            RectF bar = new RectF(barLeft, barTop, barRight, baseline);
            canvas.drawRoundRect(bar, radius, radius, paint);

            // Brackets stand 6 dp outside the bar, kept at least 4 dp inside the top and bottom
            // edges, with 8 dp arms drawn from each vertical line.
            if (i == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(context, 2));
                paint.setAlpha(255);
                paint.setColor(Color.rgb(143, 211, 255));
                float inset = dp(context, 6);
                float frameTop = Math.max(dp(context, 4), barTop - inset);
                float frameBottom = Math.min(height - dp(context, 4), baseline + dp(context, 4));
                float frameLeft = barLeft - inset;
                float frameRight = barRight + inset;
                float corner = dp(context, 8);

                canvas.drawLine(frameLeft, frameTop, frameLeft, frameBottom, paint);
                canvas.drawLine(frameLeft, frameTop, frameLeft + corner, frameTop, paint);
                canvas.drawLine(frameLeft, frameBottom, frameLeft + corner, frameBottom, paint);

                canvas.drawLine(frameRight, frameTop, frameRight, frameBottom, paint);
                canvas.drawLine(frameRight - corner, frameTop, frameRight, frameTop, paint);
                canvas.drawLine(frameRight - corner, frameBottom, frameRight, frameBottom, paint);
            }
        }
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        return bitmap;
    }

    private static String equalizerBars(Context context) {
        boolean presetMode = isEqualizerPresetMode(context);
        double[] gains = presetMode ? EQ_PRESETS[currentPresetIndex(context)].gains : currentEqSettings(context).gains;
        int selected = presetMode ? -1 : selectedEqBand(context);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < EQ_BANDS.length; i++) {
            double gain = i < gains.length ? gains[i] : 0;
            int level = (int) clamp(Math.round((gain - EQ_MIN_DB) / (EQ_MAX_DB - EQ_MIN_DB) * 4.0), 0, 4);
            String bar;
            switch (level) {
                case 0: bar = "▁"; break;
                case 1: bar = "▂"; break;
                case 2: bar = "▃"; break;
                case 3: bar = "▅"; break;
                default: bar = "█"; break;
            }
            if (i == selected) out.append("[").append(bar).append("]");
            else out.append(" ").append(bar).append(" ");
        }
        return out.toString();
    }

}
