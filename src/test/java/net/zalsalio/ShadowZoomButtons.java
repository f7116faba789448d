package net.zalsalio;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The device's zoom buttons, which the map view drives: Robolectric's own shadow builds no buttons,
 * so their state is kept here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
    private boolean visible;
    private boolean zoomInEnabled;
    private boolean zoomOutEnabled;

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
        zoomInEnabled = enabled;
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
        zoomOutEnabled = enabled;
    }
}
