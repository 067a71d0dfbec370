/*
 * Converts elapsed-realtime milliseconds since acceleration_start into seconds, e.g. 4250 ms gives
 * 4.25.
 */
package app.wise.caracceleration;

public class MeteringManager {
    public double acceleration_start = 0.0;

    public double getAccelerationTiming(
            Long current_timestamp
    ) {
        return (current_timestamp - acceleration_start) / 1000;
    }
}
