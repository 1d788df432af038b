/**
 * Holds the 400 by 240 screen size as mutable static fields.
 */
final class ScreenSize {
    public static int screenWidth = 400;
    public static int screenHeight = 240;
}
