/*
 * Combines accelerometer and magnetometer readings into a smoothed compass heading stored on the
 * activity. Both readings sit in shared Ref holders, and another listener can also fill the
 * magnetic one. A heading is computed only when both holders are non-null and getRotationMatrix
 * succeeds.
 */
package hu.zensalix.dunakanyarkalauz

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.jvm.internal.Ref

class GravityMagneticListener(
    private val gravity: Ref.ObjectRef<FloatArray?>,
    private val geomagnetic: Ref.ObjectRef<FloatArray?>,
    private val activity: MainActivity,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        // The values are cloned because Android may reuse a SensorEvent and its array.
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity.element = event.values.clone()
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic.element = event.values.clone()

        val g = gravity.element
        val m = geomagnetic.element
        if (g != null && m != null) {
            val r = FloatArray(9)
            val values = FloatArray(3)
            if (SensorManager.getRotationMatrix(r, null, g, m)) {
                SensorManager.getOrientation(r, values)
                // Converts the azimuth from radians to degrees and wraps it into 0..360, so -90
                // becomes 270.
                val raw = ((Math.toDegrees(values[0].toDouble()) + 360.0) % 360.0).toFloat()
                // Shortest angular difference to the current heading
                var delta = raw - activity.heading
                while (delta > 180.0f) delta -= 360.0f
                while (delta < -180.0f) delta += 360.0f
                // Changes of 1.5 degrees or less are ignored. Larger changes move the heading 15%
                // of the way: with heading 350 and reading 10, delta is 20 and the new heading is
                // 353.
                if (Math.abs(delta) > 1.5f) {
                    // Smooth the heading towards the new reading
                    activity.heading = (activity.heading + 0.15f * delta + 360.0f) % 360.0f
                    activity.mapViewRef?.invalidate()
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
