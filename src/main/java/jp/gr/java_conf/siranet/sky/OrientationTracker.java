/*
 * Smooths a stream of orientation angles over a sliding time window. Each getEulerAngles call
 * turns the first three input values into three unit axis vectors and appends them to a
 * timestamped queue. It keeps running sums of each axis over that queue and subtracts samples that
 * have fallen out of the window. The window is T milliseconds long when the new "velocity" axis
 * matches the summed one, and it shrinks to nothing as the gap approaches MAX_ROTATION. Angles are
 * then recovered from the normalised sums. State is per instance and assumes calls arrive in time
 * order.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;
import java.util.LinkedList;

public class OrientationTracker {
    /**
     * Window length in milliseconds, compared against Date.getTime differences.
     */
    private static final int T = 2000;
    /**
     * Deviation, in radians, at which the window length reaches zero.
     */
    private static final double MAX_ROTATION = 0.3490658402442932;
    /**
     * The three sums always equal the totals of the matching vectors of every sample in the queue.
     * They are kept in step with sampleCount by add and subtract.
     */
    private Vector3 sumRotation = new Vector3();
    private Vector3 sumVelocity = new Vector3();
    private Vector3 sumAcceleration = new Vector3();
    private LinkedList<Sample> samples = new LinkedList<>();
    private int sampleCount = 0;

    OrientationTracker() {
        sampleCount = 0;
        sumRotation.reset();
        sumVelocity.reset();
        sumAcceleration.reset();
    }

    /**
     * Only indices 0 to 2 are read, as angles in radians. The result is a, b and c recovered from
     * the averages. With a single sample and |b| at most π/2, the output equals the input (a, b,
     * c), with c wrapped into [-π, π].
     */
    public float[] getEulerAngles(float[] quaternion) {
        long t = new Date().getTime();

        double x2 = quaternion[0];
        double y2 = quaternion[1];
        double z2 = quaternion[2];

        // create a local frame using the current orientation angles
        double a = x2;
        double b = y2;
        double c = z2;
        // c is offset by π here, and the offset is undone at the end before the result is
        // returned.
        c += Math.PI;
        double sinA = Math.sin(a);
        double cosA = Math.cos(a);
        double sinB = Math.sin(b);
        double cosB = Math.cos(b);
        double sinC = Math.sin(c);
        double cosC = Math.cos(c);
        double x1, y1, z1;
        double lx, ly, lz;
        double ux, uy, uz;

        // On the first call there is no history, so the trimming step is skipped.
        if (sampleCount > 0) {
            // calculate movement direction angle
            {
                // normalize movement velocity
                double len = Math.sqrt
                        (sumVelocity.xComponent * sumVelocity.xComponent +
                                sumVelocity.yComponent * sumVelocity.yComponent +
                                sumVelocity.zComponent * sumVelocity.zComponent);
                lx = sumVelocity.xComponent / len;
                ly = sumVelocity.yComponent / len;
                lz = sumVelocity.zComponent / len;

                // calculate the velocity axis of the current frame
                x1 = -sinA * cosC - cosA * sinB * sinC;
                y1 = cosA * cosB;
                z1 = -sinA * sinC + cosA * sinB * cosC;

                // calculate the dot product between the local X axis and normalized movement velocity
                double angle = Math.acos(x1 * lx + y1 * ly + z1 * lz);

                // the averaging window shrinks as the angle grows; from MAX_ROTATION on all samples are dropped
                long timeWindow = (long) (T * (1.0 - angle / MAX_ROTATION));

                if (timeWindow > 0) {
                    while (true) {
                        Sample sa = samples.peekFirst();
                        // Samples are appended in time order, so trimming can stop at the first
                        // sample that is still young enough.
                        if (sa == null || t - sa.timestamp <= timeWindow)
                            break;
                        //noinspection ConstantConditions
                        samples.pollFirst();
                        sumRotation.subtract(sa.rotation);
                        sumVelocity.subtract(sa.velocity);
                        sumAcceleration.subtract(sa.acceleration);
                        sampleCount--;
                    }
                } else {
                    // A window of zero or less drops all history, so the output jumps straight to
                    // the new orientation.
                    samples.clear();
                    sampleCount = 0;
                    sumRotation.reset();
                    sumVelocity.reset();
                    sumAcceleration.reset();
                }
            }
        }

        // The new sample is added after trimming, so every sum includes at least the current
        // sample.
        Sample sb = new Sample();
        sb.timestamp = t;
        {
            // calculate local frame axes
            sb.rotation.xComponent = -cosB * sinC;
            sb.rotation.yComponent = -sinB;
            sb.rotation.zComponent = cosB * cosC;
            // This uses the same formula as x1, y1, z1 above, so the deviation test compared this
            // axis with the history before it was added.
            sb.velocity.xComponent = -sinA * cosC - cosA * sinB * sinC;
            sb.velocity.yComponent = cosA * cosB;
            sb.velocity.zComponent = -sinA * sinC + cosA * sinB * cosC;
            sb.acceleration.xComponent = cosA * cosC - sinA * sinB * sinC;
            sb.acceleration.yComponent = sinA * cosB;
            sb.acceleration.zComponent = cosA * sinC + sinA * sinB * cosC;

            samples.addLast(sb);
            sumRotation.add(sb.rotation);
            sumVelocity.add(sb.velocity);
            sumAcceleration.add(sb.acceleration);
            sampleCount++;
        }

        double ux1 = sumRotation.xComponent;
        double uy1 = sumRotation.yComponent;
        double uz1 = sumRotation.zComponent;
        double ls = Math.sqrt(ux1 * ux1 + uy1 * uy1 + uz1 * uz1);

        // normalize the summed rotation axis
        x1 = ux1 / ls;
        y1 = uy1 / ls;
        z1 = uz1 / ls;

        // calculate the average velocity and acceleration over the time interval
        double vx1 = sumVelocity.xComponent;
        double vy1 = sumVelocity.yComponent;
        double vz1 = sumVelocity.zComponent;
        double vs = Math.sqrt(vx1 * vx1 + vy1 * vy1 + vz1 * vz1);
        ux = vx1 / vs;
        uy = vy1;
        uz = vz1 / vs;
        double ax1 = sumAcceleration.xComponent;
        double ay1 = sumAcceleration.yComponent;
        double az1 = sumAcceleration.zComponent;
        double as = Math.sqrt(ax1 * ax1 + ay1 * ay1 + az1 * az1);
        double ux2 = ax1 / as;
        double uy2 = ay1;
        double uz2 = az1 / as;

        // derive the angles from the averaged axes
        {
            // The rotation y component is -sinB, so asin(-y1) recovers b. With cosB = 0 the second
            // angle is set to 0, which avoids dividing by zero.
            double ca = Math.asin(-y1);
            double cos = Math.cos(ca);
            double sin;
            if (cos != 0)
                sin = Math.atan2(-x1 / cos, z1 / cos);
            else
                sin = 0.0;
            double si = Math.sin(sin);
            double co = Math.cos(sin);
            // For one sample, tx works out to -sinA and the second atan2 argument to cosA. So yaw
            // = atan2(sinA, cosA) = a.
            double tx = ux * co + uz * si;
            double yaw = Math.atan2(-tx, ux2 * co + uz2 * si);

            // Undoes the π offset and wraps the result. For example, an atan2 result of -0.2
            // becomes -3.34, which is below -π, so it is shifted to about 2.94.
            sin -= Math.PI;
            if (sin < -Math.PI)
                sin += 2 * Math.PI;
            if (sin > Math.PI)
                sin -= 2 * Math.PI;
            return new float[]{(float) yaw, (float) ca, (float) sin};
        }
    }

    /**
     * One queued snapshot. Its vectors are subtracted from the sums when it expires.
     */
    private static class Sample {
        long timestamp;
        Vector3 rotation = new Vector3();
        Vector3 velocity = new Vector3();
        Vector3 acceleration = new Vector3();
    }

    private static class Vector3 {

        private double xComponent;
        private double yComponent;
        private double zComponent;

        void add(Vector3 value) {
            xComponent += value.xComponent;
            yComponent += value.yComponent;
            zComponent += value.zComponent;
        }

        void reset() {
            xComponent = 0;
            yComponent = 0;
            zComponent = 0;
        }

        void subtract(Vector3 value) {
            xComponent -= value.xComponent;
            yComponent -= value.yComponent;
            zComponent -= value.zComponent;
        }
    }
}
