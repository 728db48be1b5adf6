import javax.microedition.lcdui.Canvas;

/* Game - обработка скриптов и игровой логики */
public final class Game extends Canvas implements MaskConstants, Runnable {

    public static int frameCount;
    public static int scrollX;
    public static int[] values;
    public static Widget currentWidget;
    public static String headingText;

    static int screenWidth;
    static int screenHeight;

    static int actorCount;
    static byte[] scriptBytes;

    static boolean[] actorActive;
    /**
     * Tick counter per part, incremented on every stepScript call while its script runs.
     */
    static int[] partOwner;
    static int[] partType;
    static byte[] actorFlags;
    /**
     * Start offset of the block most recently executed.
     */
    static int[] partTarget;
    /**
     * Offset of the part's current block header in scriptBytes, or -1 once its script has ended.
     */
    static int[] partScriptStart;
    static int[] partEnd;
    /**
     * Per-tick movement in 24.8 fixed point, recomputed at each block.
     */
    static int[] actorDx;
    static int[] actorDy;
    static PlayerStats[] actorSprites;
    static PlayerStats[] partSecondary;

    static int groupCount;
    static int groupStart;
    static boolean forceAll;
    static int pendingCount;
    public static int offsetX;
    public static int offsetY;
    public static String messageText;

    static byte[] animBytes;
    static PlayerStats activeSprite;

    public static int textX;
    public static int animLimit;
    public static boolean animDone;
    public static int animPhase;
    public static boolean actionQueued;
    public static int fadeLevel;

    public static boolean skipMove;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean redrawNeeded;
    public static int currentBlock;

    public static final int[] layerOffsets;

    static {
        // Half of these sizes, 88 and 104, centres the camera owner on a script position.
        screenWidth = 176;
        screenHeight = 208;
    }

    /* Выполняет шагу скрипта для указанной части. Возвращает true при конце скрипта. */
    private static boolean stepScript(int part) {
        if (partScriptStart[part] == -1)
            return true;

        partOwner[part]++;
        // partOwner is a per-part tick counter. A block runs only on the tick that equals its
        // little-endian unsigned 16-bit header, so bytes 0x34, 0x12 trigger on tick 0x1234. Every
        // other tick only applies the movement step below.
        if (partOwner[part] == ((scriptBytes[partScriptStart[part] + 1] & 0xFF) << 8 | scriptBytes[partScriptStart[part]] & 0xFF)) {
            int offset = partScriptStart[part] + 2;
            int cmdCount = scriptBytes[offset++] & 0xFF;

            for (int i = 0; i < cmdCount; i++) {
                int cmd = scriptBytes[offset++] & 0xFF;
                switch (cmd) {
                case 11:
                    skipMove = false;
                    int x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;

                    for (int layer = 0; layer < layerOffsets[currentBlock]; layer++)
                        TileLayers.setPosition(layer, x, y + 30);

                    // A camera owner with a real id is swapped for a fresh placeholder with id -1,
                    // so the fixed position below doesn't move an actor.
                    if (activeSprite.owner.id != -1) {
                        PlayerStats pt = new PlayerStats();
                        pt.id = -1;
                        activeSprite.setOwner(pt);
                    }

                    // Centres the view on x, y. With the 176-pixel width, x = 100 gives (100 + 88)
                    // << 8 = 48128.
                    activeSprite.owner.posX = (x + (screenWidth >> 1)) << 8;
                    activeSprite.owner.posY = (y + (screenHeight >> 1)) << 8;
                    PlayerStats.updateAll();
                    redrawNeeded = true;
                    break;

                case 12:
                    skipMove = false;
                    // Operands are skipped unread. Every opcode must advance offset by exactly its
                    // operand size, or the rest of the block is decoded from the wrong bytes.
                    offset += 2;
                    offset += 2;
                    break;

                case 13:
                    int idx = scriptBytes[offset++] & 0xFF;
                    activeSprite.setOwner(actorSprites[idx]);
                    // While attached to an actor, type-1 parts stop overwriting the camera owner's
                    // position. Command 11 or 12 re-enables them.
                    skipMove = true;
                    offset += 2;
                    offset += 2;
                    break;

                case 21:
                    // Kinds 16, 17 and 6 clear their solid area before moving and mark it again
                    // after, so the old cells are not left blocked. Per-tick movement below does
                    // this only for kind 16.
                    if (actorSprites[part].kind == 16 || actorSprites[part].kind == 17
                            || actorSprites[part].kind == 6)
                        clearSolidArea(actorSprites[part]);
                    int nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int ny = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    actorSprites[part].posX = nx << 8;
                    actorSprites[part].posY = ny << 8;
                    PlayerStats.fixActorOrder(actorSprites[part]);
                    if (actorSprites[part].kind == 16 || actorSprites[part].kind == 17
                            || actorSprites[part].kind == 6)
                        markSolidArea(actorSprites[part]);
                    break;

                case 22:
                    nx = scriptBytes[offset++] & 0xFF;
                    if (actorSprites[part].kind == 4)
                        actorSprites[part].state[13] = 0;
                    actorSprites[part].animation.setAnimation(nx, -1);
                    actorSprites[part].animationId = nx;
                    break;

                case 23:
                    int flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    if ((flags & 0x800000) != 0)
                        actorSprites[part].highFlag = true;
                    // Assignment replaces every flag bit, unlike command 24, which only clears the
                    // given bits.
                    actorSprites[part].flags = flags;
                    break;

                case 24:
                    flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    if ((flags & 0x800000) != 0)
                        actorSprites[part].highFlag = false;
                    actorSprites[part].flags &= ~flags;
                    break;

                case 31:
                    offset += 2;
                    offset += 2;
                    break;

                case 32:
                    offset += 2;
                    break;

                case 34:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    applyToActor(x, y, -1, -1);
                    break;

                case 35:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    applyToActor(x, y, w, -1);
                    break;

                case 36:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    int h = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    applyToActor(x, y, w, h);
                    break;

                case 37:
                    idx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(idx, -1, -1, -1, -1);
                    break;

                case 38:
                    idx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(idx, nx, -1, -1, -1);
                    break;

                case 39:
                    idx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    ny = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(idx, nx, ny, -1, -1);
                    break;

                case 41:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    partSecondary[part].posX = x << 8;
                    partSecondary[part].posY = y << 8;
                    break;

                case 42:
                    nx = scriptBytes[offset++] & 0xFF;
                    partSecondary[part].animation.setAnimation(nx, -1);
                    partSecondary[part].animationId = nx;
                    break;

                case 43:
                    flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    // Unlike command 23, a word with bit 0x800000 only sets highFlag, and its
                    // other bits are not merged into flags.
                    if ((flags & 0x800000) != 0)
                        partSecondary[part].highFlag = true;
                    else
                        partSecondary[part].flags |= flags;
                    break;

                case 44:
                    flags = (scriptBytes[offset + 3] & 0xFF) << 24
                            | (scriptBytes[offset + 2] & 0xFF) << 16
                            | (scriptBytes[offset + 1] & 0xFF) << 8
                            | scriptBytes[offset] & 0xFF;
                    offset += 4;
                    if ((flags & 0x800000) != 0)
                        partSecondary[part].highFlag = false;
                    else
                        partSecondary[part].flags &= ~flags;
                    break;

                case 50:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(100, x, y, -1, -1);
                    break;

                case 60:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    // Text animation state is reset before command 103 is dispatched.
                    animPhase = 3;
                    textX = 6;
                    animLimit = 158;
                    animDone = false;
                    dispatchCommand(103, x, y, w, -1);
                    break;

                case 61:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(104, x, y, w, -1);
                    break;

                case 62:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(105, x, -1, -1, -1);
                    break;

                case 63:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    h = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    // The first operand is used as the command id itself.
                    dispatchCommand(x, y, w, h, -1);
                    break;

                case 64:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(108, x, -1, -1, -1);
                    break;

                case 65:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(110, x, y, w, -1);
                    break;

                case 66:
                    x = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    y = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    w = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                    offset += 2;
                    dispatchCommand(111, x, y, w, -1);
                    break;
                }
            }

            // The step is cleared at every block so a part with no matching next move stays still
            // until the next block.
            actorDx[part] = 0;
            actorDy[part] = 0;
            partTarget[part] = partScriptStart[part];
            // partEnd is exclusive. Reaching it marks the script finished, and stepScript then
            // returns true on every later call.
            if (offset >= partEnd[part]) {
                partScriptStart[part] = -1;
            } else {
                partScriptStart[part] = offset;
                // The next block's header is at offset, its command count at offset+2, its first
                // opcode at offset+3 and that opcode's first two operands at offset+4..7. The step
                // is only precomputed when the next block starts with the matching move command.
                int wait = partOwner[part];
                int nx = (scriptBytes[offset + 1] & 0xFF) << 8 | scriptBytes[offset] & 0xFF;
                // Шаг движения до следующей точки скрипта (в формате 24.8)
                switch (partType[part]) {
                case 1:
                    if (scriptBytes[offset + 3] == 11) {
                        int x = (scriptBytes[offset + 4 + 1] & 0xFF) << 8 | scriptBytes[offset + 4] & 0xFF;
                        int y = (scriptBytes[offset + 6 + 1] & 0xFF) << 8 | scriptBytes[offset + 6] & 0xFF;
                        // The change is spread over the ticks until the next block fires (nx -
                        // wait). Moving 40 pixels over 10 ticks gives 4 pixels per tick, 1024 in
                        // 24.8. If the next block's tick is not above the current one, the divisor
                        // is zero or negative.
                        actorDx[part] = divideFixed((x - TileLayers.layerState[0][12]) << 8, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y - TileLayers.getY(0)) << 8, (nx - wait) << 8);
                    } else if (scriptBytes[offset + 3] == 12) {
                        int x = TileLayers.layerState[0][12] + viewWidth / 2;
                        int y = TileLayers.getY(0) + viewHeight / 2;
                        actorDx[part] = divideFixed((x - TileLayers.layerState[0][12]) << 8, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y - TileLayers.getY(0)) << 8, (nx - wait) << 8);
                    }
                    break;

                case 2:
                    if (scriptBytes[offset + 3] == 21) {
                        int x = (scriptBytes[offset + 4 + 1] & 0xFF) << 8 | scriptBytes[offset + 4] & 0xFF;
                        int y = (scriptBytes[offset + 6 + 1] & 0xFF) << 8 | scriptBytes[offset + 6] & 0xFF;
                        actorDx[part] = divideFixed((x << 8) - actorSprites[part].posX, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y << 8) - actorSprites[part].posY, (nx - wait) << 8);
                    }
                    break;

                case 3:
                    if (scriptBytes[offset + 3] == 41) {
                        int x = (scriptBytes[offset + 4 + 1] & 0xFF) << 8 | scriptBytes[offset + 4] & 0xFF;
                        int y = (scriptBytes[offset + 6 + 1] & 0xFF) << 8 | scriptBytes[offset + 6] & 0xFF;
                        actorDx[part] = divideFixed((x << 8) - partSecondary[part].posX, (nx - wait) << 8);
                        actorDy[part] = divideFixed((y << 8) - partSecondary[part].posY, (nx - wait) << 8);
                    }
                    break;
                }
            }
        } else if ((actorFlags[part] & 1) != 0) {
            switch (partType[part]) {
            case 1:
                if (!skipMove) {
                    // The owner is placed one step away from the current view centre of layer 0
                    // each tick, not added to its own previous position.
                    activeSprite.owner.posX = (TileLayers.layerState[0][12] << 8) + ((screenWidth >> 1) << 8) + actorDx[part];
                    activeSprite.owner.posY = (TileLayers.getY(0) << 8) + ((screenHeight >> 1) << 8) + actorDy[part];
                }
                PlayerStats.updateAll();
                redrawNeeded = true;
                break;

            case 2:
                if (actorSprites[part].kind == 16)
                    clearSolidArea(actorSprites[part]);
                actorSprites[part].posX += actorDx[part];
                actorSprites[part].posY += actorDy[part];
                actorSprites[part].syncPosition();
                if (actorSprites[part].kind == 16)
                    markSolidArea(actorSprites[part]);
                break;

            case 3:
                partSecondary[part].posX += actorDx[part];
                partSecondary[part].posY += actorDy[part];
                break;
            }
        }

        return false;
    }

    /* Выполняет скрипты текущей группы. Возвращает true, если все завершились. */
    private static boolean processScripts() {
        boolean completed = true;
        // Camera steps call updateAll and set this. Otherwise updateAll runs once at the end, so
        // sprites are refreshed exactly once per call either way.
        redrawNeeded = false;

        if (actionQueued) {
            while (true) {
                boolean allDone = true;
                for (int i = 0; i < groupCount; i++)
                    if (!stepScript(groupStart + i))
                        allDone = false;
                // With actionQueued set and fadeLevel not 2, an unfinished pass leaves completed
                // true, so updateFrame releases the group anyway. With fadeLevel 2 the whole group
                // is stepped again within this call until every script ends or actionQueued
                // clears.
                if (!allDone && actionQueued) {
                    // При fadeLevel == 2 шаги повторяются до завершения группы
                    if (fadeLevel == 2)
                        continue;
                    break;
                }
                completed = allDone;
                break;
            }
        } else {
            for (int i = 0; i < groupCount; i++)
                completed &= stepScript(groupStart + i);
        }

        if (!redrawNeeded)
            PlayerStats.updateAll();

        return completed;
    }

    /* Возвращает коды команд следующего шага скрипта, если он наступит на следующем тике. */
    private static int[] readScriptArgs(int part) {
        // Returns null when there is no script table, part is -1, the script has ended, the block
        // is not due on the next tick, or the block has no commands.
        if (partScriptStart != null && part != -1 && partScriptStart[part] != -1) {
            int end = (scriptBytes[partScriptStart[part] + 1] & 0xFF) << 8
                    | scriptBytes[partScriptStart[part]] & 0xFF;
            if (partOwner[part] + 1 != end)
                return null;

            int offset = partScriptStart[part] + 2;
            int count;
            if ((count = scriptBytes[offset++] & 0xFF) < 1)
                return null;

            int[] args = new int[count];
            for (int i = 0; i < count; i++)
                args[i] = scriptBytes[offset++] & 0xFF;

            return args;
        }
        return null;
    }

    /* Выполняет скрипты активных частей вне текущей группы; завершённые перезапускает или освобождает. */
    private static void triggerActions() {
        for (int i = 0; i < actorCount; i++) {
            // Group members are stepped by processScripts, so stepping them here too would advance
            // them twice per frame.
            if (!actorActive[i] || i >= groupStart && i < groupStart + groupCount)
                continue;

            boolean stopped = stepScript(i);
            if (stopped) {
                // Flag bit 2 restarts a finished script, otherwise the part is released.
                if ((actorFlags[i] & 2) != 0)
                    initPart(i, true);
                else
                    releasePart(i);
            }
        }
    }

    /* Обновляет состояние кадра. */
    private static void updateFrame() {
        // When this branch runs, the group's scripts are not stepped this frame.
        if (forceAll && isFlagSet(18)) {
            releaseGroup();
            loadSprite(pendingCount, false);
        } else if (processScripts()) {
            releaseGroup();
        }
    }
}
