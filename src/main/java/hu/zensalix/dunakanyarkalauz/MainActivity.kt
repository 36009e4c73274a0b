/*
 * Shows the Danube Bend's places on a Web Mercator map moved by drag and pinch, with a compass
 * needle. A tap names the nearest place.
 */
package hu.zensalix.dunakanyarkalauz

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Owns the place list, the compass heading and both sensor listeners; MapView reads places and
 * heading on every draw, and the tests show compassListener moving heading as sensor events
 * arrive.
 */
class MainActivity : Activity() {

    /**
     * lat and lon are in degrees and go straight into MapView's Web Mercator functions.
     */
    class Place(val name: String, val lat: Double, val lon: Double, val popular: Int)

    /**
     * The tests rely on this order: index 2 is the basilica, and indices 0 and 1 are the close
     * pair.
     */
    val places = listOf(
        // About 600 m apart, so at low zoom one tap reaches both
        Place("Salamon-torony", 47.7928, 18.9727, 3),
        Place("Visegrádi fellegvár", 47.7936, 18.9806, 5),
        Place("Esztergomi bazilika", 47.7986, 18.7355, 5),
        Place("Szentendre, Fő tér", 47.6695, 19.0757, 4),
    )

    /**
     * Degrees; onDraw turns the needle this far clockwise about the view centre, so 0 points it
     * straight up.
     */
    var heading = 0f
    var mapViewRef: MapView? = null

    /**
     * One holder goes to both listeners below, so whatever one of them stores in it the other can
     * read.
     */
    private val geomagnetic = Ref.ObjectRef<FloatArray?>()
    private val compassListener = GravityMagneticListener(Ref.ObjectRef(), geomagnetic, this)
    private val magnetListener = GeomagneticListener(geomagnetic)
    /**
     * Lazy because an Activity cannot hand out system services before onCreate, while field
     * initialisers run earlier; the first use is in onResume.
     */
    private val sensors by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }

    /**
     * Converts density-independent pixels to screen pixels, e.g. dp(24) is 48 px at density 2.
     */
    fun dp(value: Int): Float = value * resources.displayMetrics.density

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapViewRef = MapView(this)
        setContentView(mapViewRef)
    }

    override fun onResume() {
        super.onResume()
        // Each sensor type is paired with its listener; onPause unregisters the same two.
        for ((type, listener) in listOf(Sensor.TYPE_ACCELEROMETER to compassListener, Sensor.TYPE_MAGNETIC_FIELD to magnetListener))
            // getDefaultSensor returns null on a device without that sensor, and then nothing is
            // registered for it.
            sensors.getDefaultSensor(type)?.let { sensors.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        listOf(compassListener, magnetListener).forEach(sensors::unregisterListener)
        super.onPause()
    }

    /**
     * Inner so it can read places, heading and dp from the activity.
     */
    inner class MapView(context: Context) : View(context) {
        /**
         * Zoom may be fractional; worldSize is 256·2^zoom, so at 10 the whole world is 262144 px
         * wide.
         */
        var zoom = 10.0
        var centerLat = 47.74
        var centerLon = 18.93
        // A pinch sets it high, so its finger-up is no tap.
        var moved = 0f
        private val scaleDetector = ScaleGestureDetector(context, MapScaleListener(this, this@MainActivity))
        private val paint = Paint().apply { strokeWidth = dp(3) }
        private var lastX = 0f
        private var lastY = 0f

        private fun worldSize() = 256.0 * 2.0.pow(zoom)

        /**
         * Linear: longitude -180 maps to 0 and longitude 0 to half the world width.
         */
        fun worldX(lon: Double) = (lon + 180.0) / 360.0 * worldSize()

        /**
         * Latitude 0 maps to half the world height; further north gives a smaller y, and the
         * spacing grows towards the poles.
         */
        fun worldY(lat: Double) = (1.0 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2.0 * worldSize()

        // Inverse Web Mercator projection back to latitude
        fun latitude(worldY: Double) = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * (worldY / worldSize())))))

        /**
         * The place's offset from the centre in world pixels, shifted so the centre lands
         * mid-view; at zoom 10 the basilica, 0.1945° west of the centre, sits about 142 px left of
         * mid-view.
         */
        fun screenX(place: Place) = (worldX(place.lon) - worldX(centerLon) + width / 2.0).toFloat()

        fun screenY(place: Place) = (worldY(place.lat) - worldY(centerLat) + height / 2.0).toFloat()

        /**
         * Dots are drawn before the rotate so that only the needle turns with heading.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.rgb(232, 240, 226))
            paint.color = Color.rgb(198, 40, 40)
            for (place in places) canvas.drawCircle(screenX(place), screenY(place), dp(6), paint)
            val cx = width / 2f
            val cy = height / 2f
            canvas.rotate(heading, cx, cy)
            paint.color = Color.rgb(21, 101, 192)
            canvas.drawLine(cx, cy, cx, cy - dp(40), paint)
        }

        /**
         * Every event reaches the scale detector first; returning true keeps the rest of the
         * gesture coming after ACTION_DOWN.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            scaleDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> moved = 0f
                // Only one-finger moves pan; two-finger moves are left to the scale detector.
                MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1) {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    // Dragging right moves the centre west so the map follows the finger; at zoom
                    // 10, 100 px is about 0.137°.
                    centerLon -= dx / worldSize() * 360.0
                    // Latitude goes through world y and back because Mercator y is not linear in
                    // latitude.
                    centerLat = latitude(worldY(centerLat) - dy)
                    // Horizontal and vertical travel add up, so 5 px each way counts as 10 px.
                    moved += abs(dx) + abs(dy)
                    invalidate()
                }
                // A finger-up counts as a tap only if the whole gesture travelled under 10 dp.
                MotionEvent.ACTION_UP -> if (moved < dp(10)) tap(event.x, event.y)
            }
            // Updated on every event, so the first move is measured from the finger-down point.
            lastX = event.x
            lastY = event.y
            return true
        }

        private fun tap(x: Float, y: Float) {
            // Screen distance in pixels from the tap to a place's dot.
            val distance = { place: Place -> hypot(screenX(place) - x, screenY(place) - y) }
            // Places in the same 24 dp ring count as equally near.
            val nearest = places.sortedWith(PopularComparator(compareBy { (distance(it) / dp(24)).toInt() })).first()
            // Only a nearest place in ring 0 passes; at density 1 a dot 30 px away is in ring 1
            // and shows nothing.
            if (distance(nearest) < dp(24)) Toast.makeText(context, nearest.name, Toast.LENGTH_SHORT).show()
        }
    }
}
