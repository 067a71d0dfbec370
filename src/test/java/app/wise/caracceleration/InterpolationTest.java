/*
 * Checks Interpolation.getInterpolatedResult on small point sets: exact Lagrange values for a line
 * and a parabola, and which pairs it leaves out.
 */
package app.wise.caracceleration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class InterpolationTest {

    /**
     * Wraps each (x, y) array in a map under keys p0, p1 and so on, the form in which the method
     * takes its points.
     */
    private static double at(int x, double[]... pairs) {
        Map<String, Object> setOfPairs = new HashMap<>();
        for (int i = 0; i < pairs.length; i++) {
            setOfPairs.put("p" + i, pairs[i]);
        }
        return new Interpolation().getInterpolatedResult(x, setOfPairs);
    }

    @Test
    public void givesTheLagrangeValueAtX() {
        assertEquals(6.0, at(3, new double[]{1, 2}, new double[]{2, 4}), 1e-9);
        // y = x * x through three points
        assertEquals(16.0, at(4, new double[]{1, 1}, new double[]{2, 4}, new double[]{3, 9}), 1e-9);
    }

    @Test
    public void skipsPairsWithAZeroAndRepeatedX() {
        // The answer equals the line through (1,2) and (2,4), which is 6 at x = 3, so (0,7) and
        // (5,0) must drop out.
        assertEquals(6.0, at(3, new double[]{1, 2}, new double[]{0, 7}, new double[]{5, 0}, new double[]{2, 4}), 1e-9);
        // Two pairs at x = 1 leave each other out of their products.
        assertEquals(5.0, at(3, new double[]{1, 2}, new double[]{1, 3}), 1e-9);
    }
}
