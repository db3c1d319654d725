/*
 * Builds the capture activity through its lifecycle and checks that it shows the scanner view and
 * asks for portrait orientation.
 */
package fans.efika.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortraitCaptureActivityTest {
    @Test
    public void opensTheScannerInPortrait() {
        // setup runs create, start and resume, so the content view exists before the lookup.
        PortraitCaptureActivity activity = Robolectric.buildActivity(PortraitCaptureActivity.class).setup().get();
        assertTrue(activity.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
