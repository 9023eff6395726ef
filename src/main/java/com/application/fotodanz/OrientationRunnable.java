/*
 * Runs on the main thread 300 ms after autofocus. It stops sensor sampling, averages the collected
 * samples, takes the roll from SensorManager and maps it to an orientation code for ImageManager.
 * It then schedules frame capture 250 ms ahead and record stop recordTimeMs + 250 ms ahead, and
 * starts the visible chronometer.
 */
package com.application.fotodanz;

import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.application.common.ImageManager;

/**
 * Determines the capture orientation from the sensor samples and starts
 * recording.
 * 
 */
final class OrientationRunnable implements Runnable {

    final AutoFocusListener	owner;

    @Override
    public void run() {

        // Sampling stops before the samples are read below.
        owner.activity.unregisterSensor();

        try {
            // One image slot per 65 ms, the same spacing PreviewFrameCallback uses. For example,
            // 3000 ms gives 46 by integer division.
            int	numImages = owner.activity.recordTimeMs / 65;
            int	orientation = 0;
            float	ax = 0.0F, ay = 0.0F, az = 0.0F;

            // With a null list or only one sample, the three axes stay at 0 and that zero vector
            // is what gets passed on.
            if (null != owner.activity.sensorSamples &&
                owner.activity.sensorSamples.size() > 1)
            {
                for (int ix = 0; ix < owner.activity.sensorSamples.size();
                     ix++)
                {
                    ax += owner.activity.sensorSamples.get(ix).valueX;
                    ay += owner.activity.sensorSamples.get(ix).valueY;
                    az += owner.activity.sensorSamples.get(ix).valueZ;
                }
                ax /= owner.activity.sensorSamples.size();
                ay /= owner.activity.sensorSamples.size();
                az /= owner.activity.sensorSamples.size();
            }

            float[] R = new float[9];
            float[] gravity = new float[3];
            float[] values = new float[3];

            gravity[0] = ax;
            gravity[1] = ay;
            gravity[2] = az;

            SensorManager.getRotationMatrixFromVector(R, gravity);
            SensorManager.getOrientation(R, values);

            // values[2] is the roll in radians, truncated to whole degrees. [-135,-60) gives 1,
            // [-60,60) gives 0 and [60,135) gives 2. A value outside those ranges, such as 150,
            // keeps the default 0.
            int roll = (int) Math.toDegrees(values[2]);

            // Map the roll angle to an orientation code
            if ((roll >= -135) && (roll < -60)) {
                orientation = 1;
            } else if ((roll >= -60) && (roll < 60)) {
                orientation = 0;
            } else if ((roll >= 60) && (roll < 135)) {
                orientation = 2;
            }

            Log.i("Capture", "Orientation: " +
                  orientation);

            // Timer.schedule throws IllegalStateException if frameTask was already scheduled or
            // cancelled, or the timer was cancelled. The catch below then skips all the remaining
            // setup.
            owner.activity.frameTimer.schedule(owner.activity.frameTask, 250L);

            // The processor is set up with the orientation, then given numImages slots for the
            // frames to come.
            ImageManager.init(orientation);
            ImageManager.alloc(numImages);

            owner.activity.recordChronometer.setVisibility(View.VISIBLE);
            owner.activity.recordChronometer
                    .setBase(SystemClock.elapsedRealtime());
            owner.activity.recordChronometer.start();

            // recordStopTask fires at recordTimeMs + 250 ms (3250 for 3000), matching the 250 ms
            // delay before frameTask.
            owner.activity.recordStopTimer.schedule(
                    owner.activity.recordStopTask,
                    (owner.activity.recordTimeMs + 250));
        } catch (IllegalStateException e) {
            // ignored
        }

        return;
    }

    OrientationRunnable(AutoFocusListener owner) {
        super();

        this.owner = owner;
    }
}
