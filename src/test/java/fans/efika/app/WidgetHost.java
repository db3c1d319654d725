/*
 * Stands in for launcher and system in the widget tests. Each instance places one widget on the
 * shadow AppWidgetManager and reads views by id from those the provider last pushed. Taps run the
 * click and then the main looper, and background work is waited for by polling in real time.
 * Service intents the widget sends are taken from the shadow application and handed to a
 * ServiceController. Tests reuse that controller for later intents, so one service instance sees
 * them in order.
 */
package fans.efika.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher and the system, as the tests play them: places the widget, taps its views, runs the
 * intents it starts in the playback service, and reads what the widget shows.
 */
final class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
    private final int widgetId;

    private WidgetHost() {
        // Creating the widget runs the provider's update and inflates the layout, so views can be
        // read right after place returns.
        widgetId = manager.createWidget(EfikaHomeWidgetProvider.class, R.layout.efika_home_widget);
    }

    /**
     * The player's state outlives a test in its class loader: each test starts from a stopped one.
     */
    static void stopPlayer() {
        Robolectric.buildService(EfikaPlaybackService.class, EfikaPlaybackService.simpleIntent(
                RuntimeEnvironment.getApplication(), "fans.efika.app.action.STOP")).create().startCommand(0, 1);
    }

    static WidgetHost place() {
        return new WidgetHost();
    }

    View view(int id) {
        // The host view is looked up on every call, so it always reflects the latest views the
        // provider sent.
        return manager.getViewFor(widgetId).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps the view; its PendingIntent broadcast reaches the receiver once the main looper runs.
     */
    void tap(int id) {
        // performClick returns false when no click handler is set, so tapping a view without one
        // fails here.
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the widget's own time pass, in bounded steps; its redraw loop never drains.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Background work runs on the widget's executor: polls what the widget shows, 750 times 20 ms
     * of real time at most (the looper's clock stands still).
     */
    void waitFor(String what, BooleanSupplier condition) {
        // 750 polls of 20 ms cap the wait at about 15 seconds. Each poll idles the main looper so
        // results posted from the executor get drawn.
        for (int polls = 0; !condition.getAsBoolean(); polls++) {
            assertTrue("widget never showed " + what + "; shows " + text(R.id.efika_widget_subtitle), polls < 750);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitForText(int id, String expected) {
        waitFor("\"" + expected + "\"", () -> text(id).contains(expected));
    }

    /**
     * A text longer than its view's width scrolls: what shows is then a window on the text, five
     * spaces, and the text again.
     */
    void assertShows(int id, String full) {
        String shown = text(id);
        String loop = full + "     ";
        // For example, "abcd" shown in a three-character window may read "d  "; loop + loop still
        // contains it, since the repeat covers the wrap.
        assertTrue("shows \"" + shown + "\", not \"" + full + "\"",
                shown.equals(full) || full.length() > shown.length() && (loop + loop).contains(shown));
    }

    Intent nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("the widget started no service", intent != null);
        return intent;
    }

    /**
     * The system starting the service with the intent the widget sent.
     */
    ServiceController<EfikaPlaybackService> runStartedService() {
        // Each call builds a new service instance. Later intents to the running service go through
        // withIntent on the returned controller.
        return Robolectric.buildService(EfikaPlaybackService.class, nextStartedService()).create().startCommand(0, 1);
    }
}
