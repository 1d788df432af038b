// Stand-in for the outside in-game portal component's main-menu entry (GameScreen's loading and menu set-up), which
// is not this project's and can't be had. Status 0: the menu shows the entry (text 29) and its "/5" badge.
final class Store {

    static int getStatus() {
        return 0;
    }
}
