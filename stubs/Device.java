// Stand-in for the outside in-game portal component's "new" arrow beside its main-menu entry
// (GameScreen.drawSelectionList), which is not this project's and can't be had. The arrow is shown.
final class Device {

    static boolean hintsEnabled() {
        return true;
    }
}
