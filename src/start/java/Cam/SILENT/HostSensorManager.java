package Cam.SILENT;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Host stand-in (the device's part under Robolectric): answers the legacy sensor bit mask,
 * which the app checks, from the sensors that were added.
 */
@Implements(SensorManager.class)
public class HostSensorManager extends ShadowSensorManager {
	@Implementation
	public int getSensors() {
		// Reports the orientation bit only after Host.install added that sensor, and 0 otherwise.
		return getSensorList(Sensor.TYPE_ORIENTATION).isEmpty() ? 0 : SensorManager.SENSOR_ORIENTATION;
	}
}
