import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a Sprite at a position. Its statics hold the tile layers of the map
 * (loaded by loadLayer, scrolled by setPosition, drawn by drawLayer) and the sound settings.
 */
final class SoundPlayer2 {

    /** Per layer: [0],[1] tile size, [2] columns, [3] rows, [4],[5] size in pixels,
     *  [12],[13] scroll position. */
    static int[][] levelSize = new int[4][16];
    static byte[][] tiles = new byte[4][];
    static byte[][] tileFlags = new byte[4][];
    static Sprite[] tileSheets = new Sprite[4];
    static int viewWidth = 176, viewHeight = 178, tileWidth = 12, tileHeight = 12;
    static int soundVolume = 100;

    Sprite sprite;
    int x, y;
    /** The animation played, the step reached in it, and the draw flags. */
    int animation = -1, frame, drawFlags;
    int elapsed, loops;
    boolean finished = true;

    SoundPlayer2(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim from its first step; loop -1 repeats it, n plays it n times. */
    void setAnimation(int anim, int loop) {
        animation = anim;
        frame = 0;
        elapsed = 0;
        loops = loop;
        finished = sprite == null || sprite.animLength(anim) == 0;
    }

    void update(int dt) {
        if (finished || sprite == null) {
            return;
        }
        elapsed += dt;
        int len = sprite.animLength(animation);
        while (!finished && elapsed >= sprite.animTime(animation, frame)) {
            elapsed -= Math.max(1, sprite.animTime(animation, frame));
            if (++frame >= len) {
                if (loops < 0 || --loops > 0) {
                    frame = 0;
                } else {
                    frame = len - 1;
                    finished = true;
                }
            }
        }
    }

    void draw() {
        if (sprite != null) {
            sprite.drawSubFrame(Game.screenGraphics, animation, frame, x, y, drawFlags, 0, 0);
        }
    }

    boolean isFinished() {
        return finished;
    }

    int getLength() {
        return sprite == null ? 0 : sprite.animLength(animation);
    }

    void setFrame(int step) {
        frame = Math.max(0, Math.min(step, getLength() - 1));
    }

    int frameIndex() {
        return sprite.cellIndex(animation, frame);
    }

    void setMode(int flags) {
        drawFlags = flags;
    }

    void setSprite(Sprite s) {
        sprite = s;
    }

    void stop() {
        sprite = null;
        finished = true;
    }

    /** Back to the first step of the animation. */
    void reset() {
        frame = 0;
        elapsed = 0;
    }

    // ---- tile layers

    static void setClip(int w, int h, int tw, int th) {
        viewWidth = w;
        viewHeight = h;
        tileWidth = tw;
        tileHeight = th;
    }

    /** Loads a layer: head = u16 columns and rows, ids = a tile per cell (255 empty),
     *  flags = a flip mask per cell. */
    static void loadLayer(int layer, byte[] head, byte[] ids, byte[] flags, Sprite sheet, boolean cached,
            int depth, int x, int y) {
        int[] layerInfo = levelSize[layer];
        layerInfo[0] = tileWidth;
        layerInfo[1] = tileHeight;
        layerInfo[2] = (head[0] & 0xff) | (head[1] & 0xff) << 8;
        layerInfo[3] = (head[2] & 0xff) | (head[3] & 0xff) << 8;
        layerInfo[4] = layerInfo[2] * tileWidth;
        layerInfo[5] = layerInfo[3] * tileHeight;
        layerInfo[12] = x;
        layerInfo[13] = y;
        tiles[layer] = ids;
        tileFlags[layer] = flags;
        tileSheets[layer] = sheet;
    }

    static void releaseTile(int layer) {
        tiles[layer] = null;
        tileFlags[layer] = null;
        tileSheets[layer] = null;
    }

    static int getTileAt(int layer, int col, int row) {
        int[] layerInfo = levelSize[layer];
        if (tiles[layer] == null || col < 0 || row < 0 || col >= layerInfo[2] || row >= layerInfo[3]) {
            return 0xff;
        }
        return tiles[layer][col + row * layerInfo[2]] & 0xff;
    }

    static int getTileFlags(int layer, int col, int row) {
        int[] layerInfo = levelSize[layer];
        if (tileFlags[layer] == null || col < 0 || row < 0 || col >= layerInfo[2] || row >= layerInfo[3]) {
            return 0;
        }
        return tileFlags[layer][col + row * layerInfo[2]] & 0xff;
    }

    static int getScrollY(int layer) {
        return levelSize[layer][13];
    }

    /** Scrolls the layer so that its top left corner shows map pixel (x, y). */
    static void setPosition(int layer, int x, int y) {
        levelSize[layer][12] = x;
        levelSize[layer][13] = y;
    }

    /** Draws the layer's cells in view, its corner at screen (x, y). */
    static void drawLayer(Graphics g, int x, int y, int layer) {
        if (g == null) {
            g = Game.screenGraphics;
        }
        int[] layerInfo = levelSize[layer];
        Sprite sheet = tileSheets[layer];
        if (sheet == null || tiles[layer] == null) {
            return;
        }
        int c0 = Math.max(0, layerInfo[12] / tileWidth), r0 = Math.max(0, layerInfo[13] / tileHeight);
        int c1 = Math.min(layerInfo[2], (layerInfo[12] + viewWidth) / tileWidth + 1);
        int r1 = Math.min(layerInfo[3], (layerInfo[13] + viewHeight) / tileHeight + 1);
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                int tile = getTileAt(layer, c, r);
                if (tile < 0xff) {
                    sheet.drawFrame(g, sheet.lookup(tile, 0), x + c * tileWidth - layerInfo[12], y + r * tileHeight - layerInfo[13],
                            getTileFlags(layer, c, r), 0, 0);
                }
            }
        }
    }

    /** Draws a frame onto the layer, at map position (x, y). */
    static void drawSpritePart(int layer, Sprite sheet, int frame, int x, int y, int flags) {
        sheet.drawFrame(Game.screenGraphics, frame, x - levelSize[layer][12], y - levelSize[layer][13] + 30, flags, 0, 0);
    }

    // ---- sound settings

    static void setVolume(int volume) {
        soundVolume = volume;
    }

    /** -1 with the sound off, else 0, 1 or 2 for a low, middle or high volume. */
    static int soundLevel() {
        return soundVolume <= 0 ? -1 : Math.min(2, soundVolume * 3 / 101);
    }

    static void pauseAll() {
        SoundPlayer.stopSound();
    }

    /** The promotion overlay is there once its badge image has been loaded. */
    static boolean isFeatureAvailable() {
        return Game.images != null && Game.images[2] != null;
    }

    static void openFeature() {
        ImageUtil.setActive(true);
    }
}
