/*
 * Tests each job through MainActivity as Robolectric starts it, with both compass sensors.
 */
package hu.zensalix.dunakanyarkalauz

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Both shadow sensors are added before the activity is built below, so its onResume finds them
    // and registers a listener for each.
    private val sensors = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
    private val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
    private val magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also(sensors::addSensor)
    // setup() drives the activity through onCreate and onResume, so mapViewRef is set and the
    // sensor listeners are in place.
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val map = activity.mapViewRef!!
    private val basilica = activity.places[2]

    // Recomputed on each call, so it follows the current zoom and centre.
    private fun dot() = floatArrayOf(map.screenX(basilica), map.screenY(basilica))

    // Calls onScale directly with a detector whose scale factor is fixed and whose focus is the
    // basilica's current dot.
    private fun pinch(factor: Float) = MapScaleListener(map, activity).onScale(object : ScaleGestureDetector(activity, SimpleOnScaleGestureListener()) {
        override fun getScaleFactor() = factor
        override fun getFocusX() = dot()[0]
        override fun getFocusY() = dot()[1]
    })

    // The event goes straight to onTouchEvent, so its coordinates are view pixels: the place's dot
    // plus off on both axes.
    private fun touch(action: Int, off: Float = 0f, place: MainActivity.Place = basilica) =
        map.onTouchEvent(MotionEvent.obtain(0, 0, action, map.screenX(place) + off, map.screenY(place) + off, 0))

    // Down and up `off` pixels right of and below the dot
    private fun tap(off: Float = 0f, place: MainActivity.Place = basilica, between: () -> Unit = {}): String? {
        touch(MotionEvent.ACTION_DOWN, off, place)
        between()
        touch(MotionEvent.ACTION_UP, off, place)
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast()
    }

    // The start: opens the app as its host would.
    @Test
    fun start() {
        // setContentView placed the map directly in the content frame.
        assertEquals(activity.findViewById(android.R.id.content), map.parent)
        val theme = activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource
        assertEquals("Theme.DunakanyarKalauz", activity.resources.getResourceEntryName(theme))
        println("Map at zoom ${map.zoom} over ${map.centerLat}, ${map.centerLon} with ${activity.places.size} places")
    }

    @Test
    fun compassSmoothsHeading() {
        // Lying flat, with north towards (x, y)
        fun read(x: Float, y: Float, vararg kinds: Sensor = arrayOf(magnet, gravity)): Float {
            // Gravity (0, 0, 9.8) is a device lying flat; the magnet reading points along (x, y)
            // with a downward z.
            for (sensor in kinds) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor,
                if (sensor == gravity) floatArrayOf(0f, 0f, 9.8f) else floatArrayOf(x, y, -2f)).build(), sensor)
            return activity.heading
        }
        // A magnet reading alone leaves heading at 0; the change comes with the gravity event.
        assertEquals(0f, read(-1f, 0f, magnet), 0f)
        // The target is 90° and the heading moves 13.5°, which is 15% of the way.
        assertEquals(13.5f, read(-1f, 0f, gravity), 0.01f) // 90°
        assertEquals(13.5f, read(-0.25f, 0.968f), 0.01f) // 14.5°
        activity.heading = 350f
        // From 350° to a 10° target is 20° across north; 15% of that gives 353, not a turn back
        // the long way.
        assertEquals(353f, read(-0.174f, 0.985f), 0.01f) // 10°
    }

    @Test
    fun pinchZoomsAroundFocus() {
        val focus = dot()
        pinch(2f)
        // A factor of 2 raises zoom by exactly 1, and the focus dot stays put within 0.01 px.
        assertEquals(11.0, map.zoom, 0.0)
        assertArrayEquals(focus, dot(), 0.01f)
        // At zoom 19 another doubling must leave zoom and centre untouched.
        map.zoom = 19.0
        val before = listOf(map.zoom, map.centerLat, map.centerLon)
        pinch(2f)
        assertEquals(before, listOf(map.zoom, map.centerLat, map.centerLon))
    }

    @Test
    fun dragMovesCentreAgainstFinger() {
        val (x, y) = dot()
        // The finger-up is on the dot that followed the finger.
        assertNull(tap { touch(MotionEvent.ACTION_MOVE, 40f) })
        // The dot shifts exactly with the finger, so the centre moved the opposite way.
        assertArrayEquals(floatArrayOf(x + 40, y + 40), dot(), 0.01f)
    }

    // Through PopularComparator: the nearest 24 dp ring first, then the more popular
    @Test
    fun tapNamesNearestPopularPlace() {
        // An offset of 60 px on both axes puts the tap about 85 px from the dot, beyond the 24 dp
        // reach at the default density.
        assertNull(tap(60f))
        // A pinch between down and up must cancel the tap, even though both touches land on the
        // dot.
        assertNull(tap { pinch(1f) })
        assertEquals(basilica.name, tap())
        // At zoom 10 the first two dots are about 6 px apart and both fall in ring 0, so the more
        // popular places[1] (5 against 3) wins even when the tap hits places[0].
        assertEquals(activity.places[1].name, tap(place = activity.places[0]))
    }
}
