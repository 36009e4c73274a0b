/*
 * Turns pinch gestures into map zoom changes and moves the center along Web Mercator so that the
 * point under the pinch focus stays fixed on screen.
 */
package hu.zensalix.dunakanyarkalauz

import android.view.ScaleGestureDetector
import kotlin.math.ln
import kotlin.math.pow

class MapScaleListener(
    private val mapView: MainActivity.MapView,
    private val activity: MainActivity,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val oldZoom = mapView.zoom
        // The scale factor becomes a log2 zoom step, so a factor of 2 gives +1 and a factor of 0.5
        // gives -1.
        val deltaZoom = ln(detector.scaleFactor.toDouble()) / ln(2.0)
        val nextZoom = (oldZoom + deltaZoom).coerceIn(9.0, 19.0)
        // z is the step left after clamping to 9..19. For example, zoom 18.5 with a step of 1
        // gives 0.5.
        val z = nextZoom - oldZoom
        if (z != 0.0) {
            // Shift the center so the point under the pinch focus stays in place
            val focusFromCenterX = detector.focusX - mapView.width / 2f
            val focusFromCenterY = detector.focusY - mapView.height / 2f
            val factor = 2.0.pow(z)
            // The shift is in pixels. Zooming in one level gives 1 - 1/2, which moves the center
            // halfway toward the focus.
            val gestureShiftX = focusFromCenterX * (1.0 - 1.0 / factor)
            val gestureShiftY = focusFromCenterY * (1.0 - 1.0 / factor)
            val scale = 2.0.pow(mapView.zoom) * 256.0
            mapView.centerLon += gestureShiftX / scale * 360.0
            val worldY = mapView.worldY(mapView.centerLat) + gestureShiftY
            mapView.centerLat = mapView.latitude(worldY)
            mapView.zoom = nextZoom
        }
        // This also runs when z is 0, so every scale event redraws the map.
        mapView.moved = activity.dp(100)
        mapView.invalidate()
        return true
    }
}
