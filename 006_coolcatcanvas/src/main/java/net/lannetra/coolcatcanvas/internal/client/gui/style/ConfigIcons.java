package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The small single-color icons of the styled screens, each a 10×10 pixel mask filled in the color
 * it is drawn with and scaled to the size asked for. */
public final class ConfigIcons {

    public static final Icon UNDO = new Icon(
            "..#.......",
            ".##.......",
            "#######...",
            ".##....#..",
            "..#.....#.",
            "........#.",
            "........#.",
            ".......#..",
            "..#####...",
            "..........");
    public static final Icon RESET = new Icon(
            "...####...",
            "..#....#.#",
            ".#......##",
            ".#.....###",
            "#.........",
            "#.........",
            ".#......#.",
            ".#......#.",
            "..#....#..",
            "...####...");
    public static final Icon LOCK = new Icon(
            "...####...",
            "..#....#..",
            "..#....#..",
            "..#....#..",
            ".########.",
            ".###..###.",
            ".###..###.",
            ".####.###.",
            ".########.",
            "..........");
    public static final Icon DOWN = new Icon(
            "..........",
            "..........",
            "..........",
            "#........#",
            ".#......#.",
            "..#....#..",
            "...#..#...",
            "....##....",
            "..........",
            "..........");
    public static final Icon RESTART = new Icon(
            "....##....",
            "..#.##.#..",
            ".#..##..#.",
            "#...##...#",
            "#...##...#",
            "#........#",
            "#........#",
            ".#......#.",
            "..#....#..",
            "...####...");
    /** The dark/light mode switch: a half-filled disc. */
    public static final Icon MODE = new Icon(
            "...####...",
            "..#.####..",
            ".#..#####.",
            "#...######",
            "#...######",
            "#...######",
            "#...######",
            ".#..#####.",
            "..#.####..",
            "...####...");
    /** A screen: the player's own settings. */
    public static final Icon CLIENT = new Icon(
            "##########",
            "#........#",
            "#........#",
            "#........#",
            "#........#",
            "##########",
            "....##....",
            "....##....",
            "..######..",
            "..........");
    /** A rack: settings the server holds. */
    public static final Icon SERVER = new Icon(
            "##########",
            "#.......##",
            "##########",
            "..........",
            "##########",
            "#.......##",
            "##########",
            "..........",
            "##########",
            "#.......##");
    /** A play sign: settings read once, when the game starts. */
    public static final Icon STARTUP = new Icon(
            ".##.......",
            ".####.....",
            ".######...",
            ".########.",
            ".#########",
            ".#########",
            ".########.",
            ".######...",
            ".####.....",
            ".##.......");

    private ConfigIcons() {
    }

    public static Icon forScope(ConfigScope scope) {
        return switch (scope) {
            case CLIENT -> CLIENT;
            case SERVER -> SERVER;
            case STARTUP -> STARTUP;
        };
    }

    /** One icon: rows of {@code #} (filled) and {@code .} (clear). */
    public static final class Icon {
        private static final int SIZE = 10;
        private final String[] rows;

        private Icon(String... rows) {
            this.rows = rows;
        }

        public void draw(GuiGraphicsExtractor graphics, int x, int y, int color) {
            draw(graphics, x, y, SIZE, color);
        }

        /** Draws the icon {@code size} pixels square, each mask pixel scaled to match. */
        public void draw(GuiGraphicsExtractor graphics, int x, int y, int size, int color) {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    if (rows[row].charAt(column) != '#') continue;
                    graphics.fill(x + column * size / SIZE, y + row * size / SIZE,
                            x + (column + 1) * size / SIZE, y + (row + 1) * size / SIZE, color);
                }
            }
        }

        /** Draws the icon at its own size, centered in the given box. */
        public void drawCentered(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
            draw(graphics, x + (width - SIZE) / 2, y + (height - SIZE) / 2, color);
        }
    }
}
