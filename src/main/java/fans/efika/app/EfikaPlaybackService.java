/*
 * Runs one stream at a time in a started foreground service and publishes what it plays through
 * two static fields, so the widget can read the state through currentStateJson without binding.
 * Intents drive everything: a play intent goes to play, which releases any earlier player, records
 * the track as buffering, shows the notification and prepares a MediaPlayer asynchronously, and
 * the prepared callback then marks it playing. An equalizer intent reapplies gains to the running
 * player. Every other action, and any player error, goes through stop, which clears the state and
 * ends the service, and each change redraws all widgets.
 */
package fans.efika.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Плеер живого эфира для HOME виджета: играет поток комнаты в foreground-сервисе и сообщает
 * своё состояние виджету через currentStateJson.
 */
public class EfikaPlaybackService extends Service {
    private static final String ACTION_PLAY = "fans.efika.app.action.PLAY";
    private static final String ACTION_SET_EQUALIZER = "fans.efika.app.action.SET_EQUALIZER";
    private static final String CHANNEL_ID = "efika_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Play intent extras, reported back under the same keys that WidgetState.fromPlaybackJson reads.
     */
    private static final String[] TRACK_KEYS = {"sourceType", "url", "roomId", "roomTitle", "title", "artist", "poster"};

    /**
     * The one player's state: what plays, and "buffering", "playing" or "stopped".
     */
    private static volatile JSONObject track = new JSONObject();
    /**
     * Both fields are static, so the state outlives any one service instance and can be read
     * without a binding. track is only ever swapped for a new object and never changed in place,
     * which lets currentStateJson copy it without a lock.
     */
    private static volatile String playbackState = "stopped";

    /**
     * Both are null whenever nothing plays, because release sets them back to null. onStartCommand
     * and onDestroy test player to tell whether a stream is running.
     */
    private MediaPlayer player;
    private Equalizer equalizer;

    public static Intent simpleIntent(Context context, String action) {
        return new Intent(context, EfikaPlaybackService.class).setAction(action);
    }

    /**
     * The sixth and tenth arguments are accepted as the widget passes them ("" and 0); nothing
     * reads them.
     */
    public static Intent playIntent(Context context, String sourceType, String url, String roomId, String roomTitle,
                                    String reservedText, String title, String artist, String poster,
                                    int reservedNumber, String cookie) {
        // cookie is not one of TRACK_KEYS, so play uses it for the stream request headers but
        // never puts it into the state that currentStateJson exposes.
        return simpleIntent(context, ACTION_PLAY)
                .putExtra("sourceType", sourceType)
                .putExtra("url", url)
                .putExtra("roomId", roomId)
                .putExtra("roomTitle", roomTitle)
                .putExtra("title", title)
                .putExtra("artist", artist)
                .putExtra("poster", poster)
                .putExtra("cookie", cookie);
    }

    public static String currentStateJson() {
        try {
            // Works on a copy parsed from track's text, so adding the state keys never touches the
            // shared object. While buffering, for example, the result holds the track keys plus
            // "buffering", isPlaying false and isBuffering true; after stop it holds only the
            // three state keys.
            JSONObject json = new JSONObject(track.toString());
            json.put("playbackState", playbackState);
            json.put("isPlaying", "playing".equals(playbackState));
            json.put("isBuffering", "buffering".equals(playbackState));
            return json.toString();
        } catch (JSONException ignored) {
            return "{}";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes an empty action, and String.valueOf turns a missing action into
        // "null". Both fall through to stop.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_SET_EQUALIZER.equals(action) && player != null) {
            applyEqualizer(intent.getStringExtra("equalizer_settings"));
        } else {
            stop();
        }
        // START_NOT_STICKY means a killed process does not get the service recreated, so a stream
        // never resumes without a fresh intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The guard keeps a service destroyed after stop has already run from clearing the state
        // and redrawing the widgets a second time.
        if (player != null) stop();
        super.onDestroy();
    }

    /**
     * Buffering while the stream prepares, playing once it starts, stopped on an error.
     */
    private void play(Intent intent) {
        // Releasing first means a second PLAY, as when the widget switches rooms while playing,
        // replaces the stream rather than running two.
        release();
        JSONObject next = new JSONObject();
        try {
            // A missing extra comes back null, and org.json's put with a null value removes the
            // key, so absent extras simply do not appear in the state.
            for (String key : TRACK_KEYS) next.put(key, intent.getStringExtra(key));
        } catch (JSONException ignored) {
        }
        track = next;
        playbackState = "buffering";
        // The notification goes up before the asynchronous prepare starts, so the service is in
        // the foreground for the whole time it buffers. optString gives an empty title or artist
        // when one is missing.
        startForeground(NOTIFICATION_ID, notification(next.optString("title"), next.optString("artist")));
        Map<String, String> headers = new HashMap<>();
        String cookie = intent.getStringExtra("cookie");
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        player = new MediaPlayer();
        // Both listeners are set before prepareAsync, so neither callback can fire before it has a
        // handler.
        player.setOnPreparedListener(prepared -> {
            prepared.start();
            playbackState = "playing";
            EfikaHomeWidgetProvider.updateAllWidgets(this);
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to its
        // completion callback.
        player.setOnErrorListener((failed, what, extra) -> {
            stop();
            return true;
        });
        // Reapplies the last saved settings to the new audio session. With nothing saved the call
        // returns at once, and equalizer stays null until an equalizer intent arrives.
        applyEqualizer(getSharedPreferences(EfikaHomeWidgetProvider.PREFS_NAME, MODE_PRIVATE)
                .getString(EfikaHomeWidgetProvider.PREF_ANDROID_EQUALIZER_SETTINGS, ""));
        try {
            player.setDataSource(this, Uri.parse(next.optString("url")), headers);
            player.prepareAsync();
        } catch (Exception failure) {
            stop();
            return;
        }
        EfikaHomeWidgetProvider.updateAllWidgets(this);
    }

    private void stop() {
        release();
        track = new JSONObject();
        playbackState = "stopped";
        // STOP_FOREGROUND_REMOVE also takes the notification away. stopSelf then ends the service,
        // and the final redraw shows the cleared state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        EfikaHomeWidgetProvider.updateAllWidgets(this);
    }

    private void release() {
        if (equalizer != null) equalizer.release();
        equalizer = null;
        if (player != null) player.release();
        player = null;
    }

    /**
     * Applies the widget's settings ({"enabled":…, "bands":{"60":dB, …}}) to the player's audio:
     * each of the device's bands takes the gain of the widget band nearest its centre frequency, in
     * millibels within the device's range. A device without an equalizer plays on unchanged.
     */
    private void applyEqualizer(String settingsJson) {
        if (settingsJson == null || settingsJson.isEmpty()) return;
        // A JSON error or a runtime failure ends the update quietly, possibly after some bands
        // have already changed, and playback goes on. Such failures include a device that cannot
        // create the effect, or a band key that Integer.parseInt rejects.
        try {
            JSONObject settings = new JSONObject(settingsJson);
            // The effect is created once per player, on its audio session with priority 0, and
            // kept until release; later calls only change its levels.
            if (equalizer == null) equalizer = new Equalizer(0, player.getAudioSessionId());
            short[] range = equalizer.getBandLevelRange();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                // getCenterFreq reports millihertz, so dividing by 1000 gives hertz, and
                // multiplying the widget's gain in dB by 100 gives millibels. For example, a
                // device band at 3,600,000 mHz becomes 3600 Hz; if its nearest widget band holds
                // +2 dB, the level is 200 mB.
                long level = Math.round(nearestGain(settings.optJSONObject("bands"), equalizer.getCenterFreq(band) / 1000) * 100);
                // The level is clamped into the device's range, so an out-of-range gain sets the
                // nearest limit. With a range of -1500 to 1500, for example, 20 dB would give 2000
                // and be set to 1500.
                equalizer.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], level)));
            }
            // Levels are written even when the settings are disabled; the flag only decides
            // whether the effect is applied.
            equalizer.setEnabled(settings.optBoolean("enabled", false));
        } catch (JSONException | RuntimeException ignored) {
        }
    }

    /**
     * Returns the gain of the key whose number lies closest to hz. Only a strictly smaller
     * distance replaces the current choice, so on a tie the key met first wins, and null or empty
     * bands give 0 dB. For example, keys 910 and 3500 at 0 and +2 dB with hz 3600 give distances
     * 2690 and 100, so the result is +2.
     */
    private static double nearestGain(JSONObject bands, int hz) {
        double gain = 0;
        int nearest = Integer.MAX_VALUE;
        Iterator<String> keys = bands == null ? Collections.emptyIterator() : bands.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int distance = Math.abs(Integer.parseInt(key) - hz);
            if (distance < nearest) {
                nearest = distance;
                gain = bands.optDouble(key, 0);
            }
        }
        return gain;
    }

    private Notification notification(String title, String artist) {
        Notification.Builder builder;
        // Channels exist from Android 8.0. Creating a channel whose id already exists is allowed,
        // so one is made on every call, with low importance so the notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.efika_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The notification is marked ongoing, so the user cannot swipe it away while the stream
        // plays.
        return builder.setSmallIcon(R.drawable.ic_efika_notification)
                .setContentTitle(title)
                .setContentText(artist)
                .setOngoing(true)
                .build();
    }
}
