/*
 * Stores a copy of each magnetic field reading in a shared holder and ignores other sensor types.
 * It never computes a heading; that is left to whatever reads the holder.
 */
package hu.zensalix.dunakanyarkalauz

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.jvm.internal.Ref

class GeomagneticListener(
    private val geomagnetic: Ref.ObjectRef<FloatArray?>,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic.element = event.values.clone()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
