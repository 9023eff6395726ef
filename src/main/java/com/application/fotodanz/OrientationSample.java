/*
 * Holds one three-axis sensor reading that OrientationRunnable sums and averages; the no-argument
 * constructor gives all zeros.
 */
package com.application.fotodanz;

final class OrientationSample {

    float	valueX;
    float	valueY;
    float	valueZ;

    OrientationSample() {

        valueX = 0.0F;
        valueY = 0.0F;
        valueZ = 0.0F;
    }

    OrientationSample(float valueX, float valueY,
                      float valueZ)
    {
        super();

        this.valueX = valueX;
        this.valueY = valueY;
        this.valueZ = valueZ;
    }
}
