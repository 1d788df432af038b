/*
 * Checks the game's static math helpers in AudioEngine and GameScreen, and Character's direction
 * table, against values worked out by hand. Fixed point is 24.8: whole number n is stored as n *
 * 256, so toFixed(3) is 768. Degree-based sin and cos, and the sine and cosine pair that take a
 * 256-step turn, all return results scaled by 256, where 256 means 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 24.8 fixed-point, angle and vector rules that movement, aiming and collisions rest on. */
public class FixedMathTest {

    @Test
    public void fixedPointKeepsSignAndWidth() {
        assertEquals(3 * 256, AudioEngine.toFixed(3));
        assertEquals(-5, AudioEngine.fromFixed(AudioEngine.toFixed(-5)));
        // -1 >> 8 is -1, so a small negative fraction rounds down to -1 rather than toward 0.
        assertEquals(-1, AudioEngine.fromFixed(-1)); // floors, as >> does
        // 768 / 512 is 1.5, which is 384 in 24.8.
        assertEquals(384, AudioEngine.divFixed(AudioEngine.toFixed(3), AudioEngine.toFixed(2)));
        // a << 8 would overflow an int here: the division must be done wide.
        assertEquals(AudioEngine.toFixed(100000), AudioEngine.divFixed(AudioEngine.toFixed(100000), 256));
        // -256 divided by 512 gives -128, or -0.5, so the sign survives the division.
        assertEquals(-128, AudioEngine.divFixed(-AudioEngine.toFixed(1), AudioEngine.toFixed(2)));
    }

    @Test
    public void sineAndCosineFollowTheQuadrants() {
        // -90 and 450 lie outside 0..359, so they check wrapping: they must match 270 and 90. An
        // angle of 30 gives 128, half of 256.
        int[] deg = {0, 30, 90, 150, 180, 210, 270, 330, -90, 450};
        int[] sin = {0, 128, 256, 128, 0, -128, -256, -128, -256, 256};
        for (int i = 0; i < deg.length; i++) {
            assertEquals("sin " + deg[i], sin[i], AudioEngine.sin(deg[i]));
            // cos(d - 90) equals sin(d), so the same table also checks cos, down to -180 and up to
            // 360.
            assertEquals("cos " + deg[i], sin[i], AudioEngine.cos(deg[i] - 90));
        }
        // A quarter turn is 64. 384 wraps to 128, a half turn, whose cosine is -1.
        assertEquals(256, AudioEngine.sine(64));
        assertEquals(-256, AudioEngine.cosine(128 + 256));
    }

    @Test
    public void angleToInvertsCosAndSinAllRound() {
        for (int a = 0; a < 360; a++) {
            // Each unit vector is scaled to a length of 40. The result may be one degree off,
            // measured both ways round, so 359 against 0 counts as 1.
            int back = AudioEngine.angleTo(AudioEngine.cos(a) * 40, AudioEngine.sin(a) * 40);
            int off = Math.abs(back - a);
            assertTrue(a + " came back as " + back, Math.min(off, 360 - off) <= 1);
        }
    }

    @Test
    public void randomStaysInItsHalfOpenRange() {
        boolean low = false, high = false;
        for (int i = 0; i < 2000; i++) {
            // The range is half-open: -2 is included and 3 is excluded. Over 2000 draws both end
            // values, -2 and 2, must turn up.
            int r = AudioEngine.random(-2, 3);
            assertTrue("" + r, r >= -2 && r < 3);
            low |= r == -2;
            high |= r == 2;
            assertTrue(AudioEngine.nextRandom() >= 0);
        }
        assertTrue(low && high);
        // When the upper bound is not above the lower one, the lower bound itself comes back.
        assertEquals(4, AudioEngine.random(4, 4));
        assertEquals(4, AudioEngine.random(4, 1));
    }

    @Test
    public void intersectsNeedsOverlapOnBothAxes() {
        int[] box = {0, 0, 10, 10};
        // Each box is two corners. The overlap must be strict, so boxes that only share the edge
        // at x = 10 do not intersect.
        assertTrue(AudioEngine.intersects(box, new int[] {9, 9, 20, 20}));
        assertTrue(AudioEngine.intersects(box, new int[] {2, 2, 3, 3}));
        assertFalse(AudioEngine.intersects(box, new int[] {10, 0, 20, 10})); // edges only touch
        assertFalse(AudioEngine.intersects(box, new int[] {5, 11, 8, 20}));
        assertFalse(AudioEngine.intersects(box, new int[] {-8, 5, -1, 8}));
    }

    @Test
    public void directionOfPointsAlongTheEightCompassVectors() {
        int[] self = {AudioEngine.toFixed(300), AudioEngine.toFixed(120)};
        for (int k = 0; k < 8; k++) {
            int[] step = Character.directions[k];
            // Each target is 90 steps along direction k. directionOf(target, self) must return
            // that same index k.
            int[] target = {self[0] + step[0] * 90, self[1] + step[1] * 90};
            assertEquals("direction " + k, k, GameScreen.directionOf(target, self));
        }
    }

    @Test
    public void distanceIsExactAlongAnAxisAndSignBlind() {
        assertEquals(700, GameScreen.distance(-700, 0));
        assertEquals(700, GameScreen.distance(0, 700));
        assertEquals(GameScreen.distance(30, 40), GameScreen.distance(-40, -30));
        // With a limit of 100, an offset of 99 passes and an offset of 100 fails, so the bound is
        // exclusive.
        assertTrue(GameScreen.isWithin(0, 0, 0, 99, 100));
        assertFalse(GameScreen.isWithin(0, 0, 0, 100, 100));
    }
}
