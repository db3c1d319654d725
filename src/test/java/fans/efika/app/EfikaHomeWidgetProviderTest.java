package fans.efika.app;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EfikaHomeWidgetProviderTest {
    @Before
    public void playerStartsStopped() {
        WidgetHost.stopPlayer();
    }

    @Test
    public void placedWidgetDrawsAtOnceFromThePlayerState() {
        WidgetHost widget = WidgetHost.place();
        assertEquals("Эфика · Эфика", widget.text(R.id.efika_widget_label));
        assertEquals("Живой эфир", widget.text(R.id.efika_widget_title));
        assertEquals("▶", widget.text(R.id.efika_widget_play));
    }
}
