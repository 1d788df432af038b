/**
 * Layout of the touch controls on the 400x240 picture. A button is an int[4] {x, y, w, h};
 * names that stand for the same key share one array. The other ints are the points the
 * callers draw the buttons of sprites[12] at.
 */
final class Layout {

    // Soft keys in the bottom strip (y 220..240): left (key 18), back label (key 19), right (key 19).
    static final int leftY = 220, midX = 160, midY = 220, rightX = 320, rightY = 220;
    /**
     * Bottom-left 80x20 in the strip; back and rightKey sit at x 160 and 320.
     */
    static final int[] okKey = {0, 220, 80, 20};
    static final int[] back = {midX, midY, 80, 20};
    static final int[] rightKey = {rightX, rightY, 80, 20};

    /**
     * The whole picture, for "press anywhere".
     */
    static final int[] anyKey = {0, 0, 400, 240};
    // The '*' key (16), marked "*" at (380, 20) while debug help is on.
    static final int[] cornerKey = {360, 0, 40, 40};

    // In-game HUD on the right.
    static final int actionButtonX = 335, actionButtonY = 150;
    static final int pageButtonX = 335, pageButtonY = 90;
    static final int altButtonX = 265, altButtonY = 90;
    static final int battleButtonX = 265, battleButtonY = 150;
    static final int specialButtonX = 335, specialButtonY = 50;
    static final int pauseButtonX = 305;
    static final int[] FIRE = {actionButtonX, actionButtonY, 55, 55};
    static final int[] pageKeys = {pageButtonX, pageButtonY, 55, 55};
    static final int[] KEY_ALT = {altButtonX, altButtonY, 55, 55};
    static final int[] battleKeys = {battleButtonX, battleButtonY, 55, 55};
    static final int[] SKILL = {specialButtonX, specialButtonY, 55, 35};
    /**
     * 40x30, left of cornerKey, which starts at x 360.
     */
    static final int[] pause = {pauseButtonX, 10, 40, 30};

    // The confirm sprite is placed at (400 - width, height), which is the FIRE button.
    static final int width = 400 - actionButtonX, height = actionButtonY;
    static final int offsetX = 400 - width, offsetY = height;

    // Arrows of the other HUD.
    static final int prevButtonY = 55, nextButtonX = 90, nextButtonY = 55;
    static final int[] KEY_PREV = {20, prevButtonY, 60, 35};
    static final int[] KEY_NEXT = {nextButtonX, nextButtonY, 60, 35};

    // The pad: 120x120 at (10, 100), cells of 40 in numeric-keypad order.
    static final int padY = 100, padTopY = padY, padMiddleY = padY, padBottomY = padY, padCenterY = padY;
    /**
     * The pad spans x 10..130 and y 100..220. UP, LEFT, RIGHT and DOWN are the cells mapKey
     * reports as 2, 4, 5 and 7.
     */
    static final int[] debugPanel = {10, padY, 120, 120};
    static final int[] UP = {50, padY, 40, 40};
    static final int[] DOWN = {50, padY + 80, 40, 40};
    static final int[] LEFT = {10, padY + 40, 40, 40};
    static final int[] RIGHT = {90, padY + 40, 40, 40};

    // Help pages: arrows at (70, arrowY) and (300, arrowY). About page: arrows centred on x 200.
    static final int arrowY = 185, bottomArrowY = 175;
    static final int[] left = {70, arrowY, 60, 35};
    static final int[] right = {300, arrowY, 60, 35};
    static final int[] scrollUp = {180, 15, 40, 40};
    static final int[] scrollDown = {180, bottomArrowY, 40, 40};

    // Rows of the yes/no dialog: row 0 (text 6) and row 1 (text 7), 50 apart; their bars move by up
    // to 23 px with the title's height, so the two rects meet between the bars' middle positions.
    static final int[] KEY_LEFT = {80, 95, 240, 65};
    static final int[] KEY_RIGHT = {80, 160, 240, 60};

    // Menu lists: x and width of the rows (the row bars are 240 wide, centred on x 200).
    static final int[] mainMenu = {80, 0, 240, 0};
    /**
     * All these names share one array, so changing an element changes every menu.
     */
    static final int[] loadMenu = mainMenu, optionsMenu = mainMenu, toggleMenu = mainMenu, pauseMenu = mainMenu,
            pauseOptionsMenu = mainMenu, pauseToggleMenu = mainMenu, difficultyMenu = mainMenu;
}
