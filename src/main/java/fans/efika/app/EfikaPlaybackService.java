package fans.efika.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Плеер живого эфира для HOME виджета: играет поток комнаты в foreground-сервисе и сообщает
 * своё состояние виджету через currentStateJson.
 */
public class EfikaPlaybackService extends Service {
    private static final String ACTION_PLAY = "fans.efika.app.action.PLAY";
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
    private static volatile String playbackState = "stopped";

    private MediaPlayer player;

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
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else {
            stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) stop();
        super.onDestroy();
    }

    /**
     * Buffering while the stream prepares, playing once it starts, stopped on an error.
     */
    private void play(Intent intent) {
        release();
        JSONObject next = new JSONObject();
        try {
            for (String key : TRACK_KEYS) next.put(key, intent.getStringExtra(key));
        } catch (JSONException ignored) {
        }
        track = next;
        playbackState = "buffering";
        startForeground(NOTIFICATION_ID, notification(next.optString("title"), next.optString("artist")));
        Map<String, String> headers = new HashMap<>();
        String cookie = intent.getStringExtra("cookie");
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        player = new MediaPlayer();
        player.setOnPreparedListener(prepared -> {
            prepared.start();
            playbackState = "playing";
            EfikaHomeWidgetProvider.updateAllWidgets(this);
        });
        player.setOnErrorListener((failed, what, extra) -> {
            stop();
            return true;
        });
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
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        EfikaHomeWidgetProvider.updateAllWidgets(this);
    }

    private void release() {
        if (player != null) player.release();
        player = null;
    }

    private Notification notification(String title, String artist) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.efika_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_efika_notification)
                .setContentTitle(title)
                .setContentText(artist)
                .setOngoing(true)
                .build();
    }
}
