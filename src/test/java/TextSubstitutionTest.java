import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * The %s0 rule (message 47 names the difficulty): every marker is replaced, wherever it stands.
 * ({V} in the About text is checked through the game in HelpAboutPortalIT.)
 */
public class TextSubstitutionTest {
    private static Object replace(String text, String marker, String value) throws Exception {
        // replaceAll is a private static method of GameScreen. It is reached by reflection and
        // invoked with a null receiver.
        Method m = GameScreen.class.getDeclaredMethod("replaceAll", String.class, String.class, String.class);
        m.setAccessible(true);
        return m.invoke(null, text, marker, value);
    }

    @Test
    public void everyMarkerIsReplaced() throws Exception {
        assertEquals("Difficulty: Hard", replace("Difficulty: %s0", "%s0", "Hard"));
        assertEquals("Easy chosen", replace("%s0 chosen", "%s0", "Easy"));
        assertEquals("Easy or Easy!", replace("%s0 or %s0!", "%s0", "Easy"));
        // Adjacent markers with nothing between them: both are replaced.
        assertEquals("NormalNormal", replace("%s0%s0", "%s0", "Normal"));
        assertEquals("No marker", replace("No marker", "%s0", "Easy"));
        // Null text gives null back, not an exception.
        assertNull(replace(null, "%s0", "Easy"));
    }
}
