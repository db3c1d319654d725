/*
 * Subclasses the journeyapps barcode scanner's CaptureActivity with an empty body, so all scanning
 * behavior is inherited unchanged.
 */
package fans.efika.app;

import com.journeyapps.barcodescanner.CaptureActivity;

public class PortraitCaptureActivity extends CaptureActivity {
}
