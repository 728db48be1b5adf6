/*
 * Builds, orders, updates and draws the actors of a tile world, and holds the shared state for
 * loading sprite sheets, moving the input-driven kind 15 actor, camera following, nearby-actor
 * interaction, script triggers and a few meters. Each actor comes from a level data row:
 * createActorOfType runs init and then links it into one of five layer lists kept in ascending
 * sortKey order. From there, updateLayerStates builds each gfxState, updateLayer calls act,
 * relinkLayer reinserts actors whose dirty bit 1 act set after a move, and drawLayer calls render
 * in list order. Positions are fixed point with 8 fractional bits, and collision works on 12 px
 * cells. The kind 15 step goes through collectNeighbours, chooseMove, moveStep and tryMove, whose
 * mode, speed and direction are static fields shared by every instance.
 */
import javax.microedition.lcdui.Image;

final class PlayerStats implements MaskConstants {

    /**
     * Sheets 0–20, loaded by isSpriteLoaded for each index flagged in spriteLoaded. init flags the
     * spriteIndex of every kept actor except kinds 4 and 15, which draw from altSprites.
     */
    static Sprite[] sprites = null;
    static boolean[] spriteLoaded = null;
    /**
     * Seven alternate sheets, built by hasSlotFrames and filled row by row by drawSlot. Kinds 4
     * and 15 draw from these, and selectAction swaps the actor onto altSprites[2] or back.
     */
    static Sprite[] altSprites = null;
    /**
     * slotUsed[sheet][row] marks the rows of an alternate sheet to load. Any mark makes
     * hasSlotFrames build the sheet, and drawSlot loads only the marked rows.
     */
    static boolean[][] slotUsed = null;
    static boolean[][] slotFlags = null;
    /**
     * Second copy made when an alternate sheet already exists. drawSlot fills both, copies it into
     * altSprites after each palette pass, and then sets it back to null.
     */
    static Sprite[] spareSprites = null;
    public static int score;
    /**
     * Id of the last kind 4 actor whose command interactWithNeighbours dispatched.
     */
    static int lastTarget;
    /**
     * Counted down by frameDelta in the kind 15 actor's act and held at 0.
     */
    static int waitTimer = 0;
    /**
     * Time the current direction has been held in move mode 3. Past 150, chooseMove takes one
     * walking step and restarts it.
     */
    static int holdTimer = 0;
    static int spareCounter = 0;
    static int callCount = 0;
    /**
     * Chooses which column set init reads for kinds 4 and 15 (0 or 1) and which half of pairMap
     * render uses. It is also one of the values the triggers can test.
     */
    static int gameMode;
    /**
     * Ids of kind 4 actors queued by init for resolveEvents, at most 30. clearEvents allocates the
     * queue and resolveEvents sets it to null, so clearEvents has to run before pushEvent is
     * reached.
     */
    static int[] eventQueue;
    static int eventCount;
    /**
     * Set by arriveAtTarget on reaching its cell, and by walkToward when the confirmed target
     * reaches its cell.
     */
    static boolean arrived = false;
    /**
     * Shared by every kind 18 actor. While the marker is within 40 px of the player, act moves
     * swayTimer from 150 down to 0 and back up, with swayDown giving the direction.
     */
    static int swayTimer;
    static boolean swayDown;


    /**
     * Sizes line up with the loops that use them: 21 sheet slots as in clearUnloaded and init's
     * spriteIndex < 21 test, 7 alternate sheets, and 55 rows per sheet as in hasSlotFrames.
     */
    static void allocateSprites() {
        sprites = new Sprite[22 - 1];
        spriteLoaded = new boolean[21];
        altSprites = new Sprite[7];
        spareSprites = new Sprite[7];

        slotUsed = new boolean[7][55];
        slotFlags = new boolean[7 + 7][6 + 2];
    }

    /**
     * Starts a fresh set of flags while keeping sprites, spareSprites and any existing altSprites,
     * so sheets already in memory stay usable.
     */
    static void reallocateSprites() {
        spriteLoaded = new boolean[21];
        if (altSprites == null) altSprites = new Sprite[7];
        slotUsed = new boolean[7][55];
        slotFlags = new boolean[7 + 7][6 + 2];
    }

    /**
     * Drops every sheet and flag array. allocateSprites must run again before the other sheet
     * methods, which index these arrays directly.
     */
    static void releaseSprites() {
        sprites = null;
        spriteLoaded = null;
        altSprites = null;
        slotUsed = null;
        slotFlags = null;
        spareSprites = null;
    }

    /**
     * Loads sheet index when it is flagged but has no sprite yet. Returns false when a load was
     * tried on this call and true when nothing was needed, so a loading loop can handle one sheet
     * per call. If loadSprite returns null, no palette is set, the slot stays empty, and the next
     * call tries again.
     */
    static boolean isSpriteLoaded(int index) {
        if (spriteLoaded[index] && sprites[index] == null) {
            int frame = 0;
            // Slot 6 is the only sheet whose frame follows Game.paletteBank. The mask 1 << frame
            // requests just that frame, e.g. offset 2 gives mask 4.
            if (index == 6) {
                frame = Game.paletteBank;
            }

            sprites[index] = Game.loadSprite(index, (1 << frame), true, true);
            if (sprites[index] != null) {
                sprites[index].setPalette(frame);
            }
            return false;
        }

        return true;
    }

    /**
     * Restores frames 0 and 1 of a loaded sheet from the entries at 2 × index and 2 × index + 1,
     * e.g. index 3 reads entries 6 and 7, then resets paletteIndex to 0. A sheet that is not
     * loaded is skipped.
     */
    static void reloadSprite(int index) {
        if (sprites[index] == null) return;

        if (index < 21) {
            sprites[index].setFrameData(0, Game.readEntry(0 + (index * 2)));
            sprites[index].setFrameData(1, Game.readEntry(1 + (index * 2)));
            sprites[index].paletteIndex = 0;
        }
    }

    /**
     * Slot 6 is dropped even when flagged, so the next isSpriteLoaded pass reloads it with the
     * frame for the current Game.paletteBank.
     */
    static void clearUnloaded() {
        for (int index = 0; index < 21; index++) {
            if (!spriteLoaded[index]) {
                sprites[index] = null;
            } else if (index == 6) {
                sprites[index] = null;
            }
        }
    }

    /**
     * Builds alternate sheet index once any of its 55 rows is marked in slotUsed. The first build
     * goes to altSprites; a later one goes to spareSprites, seeded from the current alternate
     * sheet by copyFrom. Returns false when it built a sheet and true when no row is marked, the
     * same contract as isSpriteLoaded.
     */
    static boolean hasSlotFrames(int index) {
        for (int part = 0; part < 55; part++) {
            if (slotUsed[index][part]) {
                if (altSprites[index] == null) {
                    altSprites[index] = new Sprite();
                    altSprites[index] = Game.loadSprite(index, maskForSheet(index), false, false);
                } else {
                    spareSprites[index] = new Sprite();
                    spareSprites[index] = Game.loadSprite(index, maskForSheet(index), false, false);
                    spareSprites[index].copyFrom(altSprites[index]);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Fills alternate sheet index from its character resource in palette passes. Pass n loads only
     * the marked rows whose classifyCell group is n, setting each row's palette before its data,
     * then fixes loop and order for that pass. With a spare present, both sheets get the data and
     * the alternate sheet is overwritten from the spare after each pass, so they end alike.
     * Returns false after filling and true when the alternate sheet does not exist.
     */
    static boolean drawSlot(int index, boolean startAnims, boolean finish) {
        if (altSprites[index] != null) {
            // The previous stream is closed and this character's resource is opened, so every
            // readEntry below reads rows of sheet index.
            Game.closeStream();
            Game.loadResource(Game.characterPaths[index]);

            // One pass per palette frame. nextFrame advances the sheet being built before the
            // pass's rows go in.
            for (int frame = 0; frame < altSprites[index].paletteCount; frame++) {
                if (spareSprites[index] == null) {
                    altSprites[index].nextFrame();
                } else {
                    spareSprites[index].nextFrame();
                }
                // Rows stop at characterFrameCounts[index], so marks beyond the sheet's row count
                // are ignored. Example: a row whose classifyCell group is 2 loads only on pass 2.
                for (int row = 0; row < Game.characterFrameCounts[index]; row++) {
                    if (classifyCell(index, row) != frame) continue;

                    if (slotUsed[index][row]) {
                        if (spareSprites[index] == null) {
                            altSprites[index].setPalette(classifyCell(index, row));
                            altSprites[index].setFrameData(row, Game.readEntry(row));
                        } else {
                            altSprites[index].setPalette(classifyCell(index, row));
                            altSprites[index].setFrameData(row, Game.readEntry(row));

                            spareSprites[index].setPalette(classifyCell(index, row));
                            spareSprites[index].setFrameData(row, Game.readEntry(row));
                        }

                        // With startAnims, each loaded row is selected through paletteIndex and
                        // started with startAnim(0, -1).
                        if (startAnims) {
                            if (spareSprites[index] == null) {
                                altSprites[index].paletteIndex = row;
                                altSprites[index].startAnim(0, -1);
                            } else {
                                spareSprites[index].paletteIndex = row;
                                spareSprites[index].startAnim(0, -1);
                            }
                        }
                    }
                }

                // Loop and order are set to the pass number once its rows are in. With a spare,
                // the alternate sheet is then overwritten from it so both carry the pass.
                if (spareSprites[index] == null) {
                    altSprites[index].setLoop(frame);
                    altSprites[index].setOrder(frame);
                    altSprites[index].reset();
                } else {
                    spareSprites[index].setLoop(frame);
                    spareSprites[index].setOrder(frame);
                    spareSprites[index].reset();
                    altSprites[index].copyFrom(spareSprites[index]);
                }
            }

            // finish runs only when animations were started and the caller asked for finishing.
            if (startAnims && finish) {
                if (spareSprites[index] != null) {
                    spareSprites[index].finish(true);
                }
                altSprites[index].finish(true);
            }
            // The spare is released here. A later hasSlotFrames call on the same sheet makes a new
            // one from altSprites.
            spareSprites[index] = null;
            return false;
        }

        return true;
    }

    /**
     * Row lengths set the sizes of the imagesA rows in allocateImages, e.g. the four-value row
     * gives four image slots. allocateImages does not use the values themselves.
     */
    static int[][] stateTable = {
            {6, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 20, 21, 43, 44, 45, 46, 47, 48, 48, 50, 51, 52, 53, 56, 57, 58, 59},
            {4, 0, 15, 4, 16, 23},
            {5, 0, 10, 3},
            {15, 17, 38, 4},
            {7, 0},
            {8, 0, 3, 5, 8},
            {11, 0, 1, 2, 3, 6},
            {16, 0, 3, 4},
            {10, 0, 1, 9},
            {12, 1, 2, 3, 4, 5, 12},
            {13, 0},
            {3, 0, 1, 3, 12, 38, 9, 20, 49, 30, 57, 2, 32, 22, 52, 54, 21, 14, 15, 51, 10, 35, 13}
    };
    /**
     * Shapes imagesB the same way: one row of two slots.
     */
    static int[][] pairTable = {
            {6, 7},
    };

    /**
     * Image slots shaped like stateTable and pairTable, created empty by allocateImages.
     */
    static Image[][] imagesA;
    static Image[][] imagesB;

    /**
     * Heads of five doubly linked actor lists, one per layer, joined by nextActor and prevActor
     * and kept in ascending sortKey order. Update and draw walks go from head to tail, so later
     * actors are drawn over earlier ones.
     */
    static PlayerStats[] actorLists = new PlayerStats[5];
    /**
     * Up to 20 rectangles recorded by clampRect; hitboxCount says how many are filled.
     */
    static int[][] hitboxRects = new int[20][4];
    static int hitboxCount;

    /**
     * Every slot starts as null; only the table shapes are used.
     */
    public static void allocateImages() {
        imagesA = new Image[stateTable.length][];
        for (int i = 0; i < stateTable.length; i++) {
            imagesA[i] = new Image[stateTable[i].length];
        }

        imagesB = new Image[pairTable.length][];
        for (int i = 0; i < pairTable.length; i++) {
            imagesB[i] = new Image[pairTable[i].length];
        }
    }

    /**
     * Called for each actor from updateAllStates. Builds gfxState lazily for the kinds that draw. Kinds
     * 16 and 17 return without one while their sprite is still null and simply retry on the next
     * pass.
     */
    private void updateState() {
        // Screen position is refreshed first so any gfxState built below starts at the actor's
        // current place.
        updateScreenPos();

        switch (kind) {
            case 4:
                // A kind 4 actor whose data gave no sprite keeps spriteIndex -1 and never gets a
                // gfxState.
                if (gfxState == null && spriteIndex > -1) {
                    gfxState = new SoundPlayer2(altSprites[spriteIndex], screenX, screenY);
                    gfxState.setAnimation(frameIndex, -1);
                    return;
                }
                break;
            case 6:
                // Each call puts the gate in state 0 (waiting to open) with params[6] cleared. A
                // new gfxState shows the last frame of the closing animation params[1], the same
                // animation startClosing plays, and the area is marked solid.
                params[5] = 0;
                params[6] = 0;
                if (gfxState == null) {
                    gfxState = new SoundPlayer2(sprites[spriteIndex], screenX, screenY);
                    gfxState.setAnimation(frameIndex, 1);
                    gfxState.setFrame(gfxState.getLength() - 1);
                }
                Game.markSolidArea(this);
                return;
            case 10:
                return;
            case 15:
                if (gfxState == null) {
                    gfxState = new SoundPlayer2(altSprites[spriteIndex], screenX, screenY);
                    gfxState.setAnimation(frameIndex, -1);
                }

                // moveStep(0) stops the actor and zeroes speed. altModeOn and secondaryMode are
                // cleared with it, so the frame swaps render applies for those modes end here.
                moveStep(0, this);

                altModeOn = false;
                secondaryMode = false;

                // In chapter 16, blocks 3 and 5, a change in Game.boardTop is stored in params[1]
                // and Game.comboCount in params[4], and the call ends early.
                if (Game.boardTop != params[1] && Game.currentChapter == 16 && (Game.currentBlock == 5 || Game.currentBlock == 3)) {
                    params[1] = Game.boardTop;
                    params[4] = Game.comboCount;
                    return;
                }
                break;
            case 16:
                if (gfxState == null) {
                    // Until isSpriteLoaded has loaded the sheet, the actor gets no gfxState, and
                    // isOnScreen reports it as not visible.
                    if (sprites[spriteIndex] == null) return;

                    gfxState = new SoundPlayer2(sprites[spriteIndex], screenX, screenY);
                }

                // params[5] == 1 keeps the part hidden. act clears it when the player comes within
                // 30 px (7680 units).
                if (params[5] == 1) inactive = true;

                // A visible part marks its area solid on each call; a hidden one falls through
                // without marking.
                if (!inactive) {
                    Game.markSolidArea(this);
                    return;
                }
                break;
            case 17:
                if (gfxState == null) {
                    if (sprites[spriteIndex] == null) return;

                    // params[5] holds the frame index act saved on the last frame, so a rebuilt
                    // gfxState carries on from it. init's -1 keeps the frame from the data.
                    if (params[5] != -1) frameIndex = params[5];

                    gfxState = new SoundPlayer2(sprites[spriteIndex], screenX, screenY);
                    gfxState.setAnimation(frameIndex, -1);
                }

                Game.markSolidArea(this);
                return;
            case 18:
                if (gfxState == null) {
                    // Kind 18 draws from the global sheet Game.sprites[9]. act and render set its
                    // position later, so 0, 0 is only a start value.
                    gfxState = new SoundPlayer2(Game.sprites[9], 0, 0);
                    return;
                }
                break;
            case 26:
                if (gfxState == null) {
                    gfxState = new SoundPlayer2(sprites[spriteIndex], screenX, screenY);
                    gfxState.setAnimation(frameIndex, -1);
                    return;
                }
                break;
            case 51:
                if (gfxState == null) {
                    // Kind 51 starts at its raw pixel position, without the scroll and 30 px
                    // offsets of updateScreenPos; render places it at screenX, screenY before
                    // drawing.
                    gfxState = new SoundPlayer2(Game.sprites[6], Game.roundToPixel(worldX), Game.roundToPixel(worldY));
                    return;
                }
                break;
            case 53:
                // Kind 53 is armed on every call, the same change activateFlag makes.
                params[4] = 1;
                break;
        }
    }

    static void updateAll() {
        for (int i = 0; i < 5; i++) {
            updateLayer(i);
        }
    }

    private static void updateLayer(int world) {
        PlayerStats actor = actorLists[world];

        while (actor != null) {
            // The next actor is read before act, since act can unlink this actor (kind -1) or move
            // it to another layer (kind 18), which rewrites nextActor.
            PlayerStats next = actor.nextActor;

            // For these kinds, an off-screen actor is skipped entirely, so its gfxState does not
            // advance. isOnScreen is false while gfxState or its sprite is null, so these actors
            // do not act until updateState has built one.
            if (actor.kind == 16 || actor.kind == 4 || actor.kind == 6 || actor.kind == 17 || actor.kind == 25 || actor.kind == 26 || actor.kind == 27 || actor.kind == 14 || actor.kind == 5 || actor.kind == 19 || actor.kind == 22 || actor.kind == 23 || actor.kind == 2) {
                actor.updateScreenPos();

                if (!actor.isOnScreen()) {
                    actor = next;
                    continue;
                }
            }

            actor.act();
            actor = next;
        }
    }

    static PlayerStats findActor(int id) {
        // -2 stands for Game.player, which is returned directly rather than searched for in the
        // lists.
        if (id == -2) return Game.player;

        // Layers are searched 0 to 4 and the first match is returned, so an id repeated in a later
        // layer is not found. Returns null when no list holds the id.
        for (int world = 0; world < 5; world++) {
            PlayerStats found = findActorIn(id, world);

            if (found != null) return found;
        }
        return null;
    }

    static PlayerStats findActorIn(int id, int world) {
        if (id == -2) return Game.player;

        PlayerStats actor = actorLists[world];
        while (actor != null) {
            if (actor.id == id) {
                return actor;
            }
            actor = actor.nextActor;
        }
        return null;
    }

    static void drawAll() {
        for (int i = 0; i < 5; i++) {
            drawLayer(i);
        }
    }

    /**
     * Draws the layer. With hitboxes on, hitboxCount restarts and a first pass draws kind 16 actors
     * with params[6] == 0 while dirty bit 4 is set. That pass is the only time render draws their
     * part in this mode. The second pass renders every actor.
     */
    private static void drawLayer(int layer) {
        PlayerStats actor = actorLists[layer];

        if (Game.showHitboxes) {
            hitboxCount = 0;
            while (actor != null) {
                if (actor.kind == 10) {
                    // Each kind 10 actor draws every tile layer of the current block at its own
                    // place in the order. With sortPriority 0, it sorts ahead of the priority 100
                    // actors.
                    for (int tileLayer = 0; tileLayer < Game.layerCounts[Game.currentBlock]; tileLayer++) {
                        SoundPlayer2.drawLayer(null, 0, 30, tileLayer);
                    }
                }

                if (actor.kind == 16 && actor.params[6] == 0) {
                    actor.dirtyFlags |= 4;
                    actor.render();
                    actor.dirtyFlags &= ~4;
                }
                actor = actor.nextActor;
            }
        }

        // The second walk starts again from the head. The first pass only drew tile layers and
        // kind 16 parts with params[6] == 0.
        actor = actorLists[layer];
        while (actor != null) {
            if (actor.kind == 10) {
                for (int tileLayer = 0; tileLayer < Game.layerCounts[Game.currentBlock]; tileLayer++) {
                    SoundPlayer2.drawLayer(null, 0, 30, tileLayer);
                }
            }
            actor.render();
            actor = actor.nextActor;
        }
    }

    static void clearAll() {
        for (int i = 0; i < 5; i++) {
            clearLayer(i);
        }
    }

    private static void clearLayer(int world) {
        // unlink moves actorLists[world] on to the next actor, so the loop empties the list from
        // the head. gfxState is dropped before each unlink.
        while (actorLists[world] != null) {
            actorLists[world].gfxState = null;
            actorLists[world].unlink();
        }
        actorLists[world] = null;
    }

    // keeps each layer list ordered by sortKey
    private static void insertActor(PlayerStats actor, int world) {
        // layerIndex lets unlink find the right list head later.
        actor.layerIndex = world;

        PlayerStats before = null;
        PlayerStats after = actorLists[world];

        // Stops at the first actor whose key is not smaller, so a new actor goes before existing
        // ones with an equal key. Example: keys 10, 20, 30 and a new 20 end as 10, new 20, 20, 30.
        while (after != null && actor.sortKey() > after.sortKey()) {
            before = after;
            after = after.nextActor;
        }

        actor.prevActor = before;
        actor.nextActor = after;

        if (before == null) {
            actorLists[world] = actor;
        } else {
            before.nextActor = actor;
        }

        if (after != null) {
            after.prevActor = actor;
        }
    }

    static void relinkLayer(int world) {
        // After fixActorOrder moves an actor, its nextActor is read at the new place, so the walk
        // carries on from there.
        PlayerStats actor = actorLists[world];

        while (actor != null) {
            if ((actor.dirtyFlags & 1) != 0) {
                fixActorOrder(actor);
                actor.dirtyFlags &= ~1;
            }
            actor = actor.nextActor;
        }
    }

    static void fixActorOrder(PlayerStats actor) {
        // Only an actor out of order with a neighbour is moved; insertActor then walks the layer
        // from its head to find the place.
        if ((actor.nextActor != null && actor.sortKey() > actor.nextActor.sortKey()) || (actor.prevActor != null && actor.sortKey() < actor.prevActor.sortKey())) {
            int world = actor.layerIndex;
            actor.unlink();
            insertActor(actor, world);
        }
    }

    /**
     * Precondition: the actor is linked in list layerIndex. When it has no prevActor it is the
     * head, and the head moves on to nextActor.
     */
    private void unlink() {
        if (prevActor != null) {
            prevActor.nextActor = nextActor;
        } else {
            actorLists[layerIndex] = nextActor;
        }

        if (nextActor != null) {
            nextActor.prevActor = prevActor;
        }

        // Reset so the actor reads as unlinked and insertActor can link it again.
        layerIndex = -1;
        nextActor = null;
        prevActor = null;
    }

    static void updateAllStates() {
        for (int layer = 0; layer < 5; layer++) {
            updateLayerStates(layer);
        }
    }

    /**
     * Runs updateState on each actor in list order, which creates any missing gfxState; drawing
     * happens in drawLayer.
     */
    private static void updateLayerStates(int layer) {
        PlayerStats actor = actorLists[layer];

        while (actor != null) {
            actor.updateState();
            actor = actor.nextActor;
        }
    }

    /**
     * Fills an actor from one level data row: data[0] is the kind, data[1] the id, and data[2] and
     * data[3] the pixel position, stored shifted left by 8 (256 units per pixel). Later columns
     * depend on the kind. Unknown kinds, and kinds whose hide flag is set, become kind -1, which
     * act unlinks on its first call.
     */
    private void init(int[] data) {
        kind = data[0];
        id = data[1];
        worldX = data[2] << 8;
        worldY = data[3] << 8;
        // -1 means no sprite; updateState and the spriteLoaded step at the end both test for it.
        spriteIndex = -1;
        secondIndex = -1;

        switch (kind) {
            case 1:
            case 21:

                break;
            case 3:
                params = new int[13];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                params[6] = data[10];
                params[7] = data[11];
                params[8] = data[12];
                params[9] = data[13];
                params[10] = data[14];
                params[11] = data[15];
                params[12] = data[16];

                break;
            case 4:
                params = new int[27];

                params[13] = 0;

                // gameMode 0 reads columns 4–8 and 24, gameMode 1 columns 9–13 and 25. If the
                // first column of the set is -1, params[0]–params[4] stay 0 and spriteIndex stays
                // -1, so updateState builds no gfxState.
                if (gameMode == 0 && data[6] != -1) {
                    params[1] = data[6];
                    params[2] = data[7];
                    params[3] = data[8];

                    params[0] = data[5];
                    params[4] = data[24];

                    spriteIndex = data[4];
                } else if (gameMode == 1 && data[11] != -1) {
                    params[1] = data[11];
                    params[2] = data[12];
                    params[3] = data[13];

                    params[0] = data[10];
                    params[4] = data[25];

                    spriteIndex = data[9];
                }

                params[24] = data[22];
                params[5] = data[19];
                params[6] = data[14];
                params[7] = data[15];
                params[8] = data[16];
                params[15] = data[17];
                params[17] = data[18];

                // params[0] is the start animation. params[12], the facing that setAction(0) adds
                // to animation 0, starts as params[0] % 4, e.g. 6 gives facing 2.
                frameIndex = params[0];
                secondIndex = params[2];
                params[18] = 0;
                // params[18] = 1 selects the alternate command params[7] in
                // interactWithNeighbours; resolveEvents can also set it.
                if (params[24] == 1) {
                    params[18] = 1;
                }
                params[12] = params[0] % 4;

                sortPriority = 100;
                ticks = 0;
                inactive = false;

                params[20] = -1;
                params[21] = data[20];
                params[22] = data[21];

                // A data value of 0 leaves params[25] at -1, meaning no unlock entry. With an
                // entry, a collected one hides the actor, and an uncollected one sets params[17]
                // until interactWithNeighbours collects it.
                params[25] = data[23] - 1;
                if (params[25] >= 0) {
                    if (Game.isCollected(4, params[25])) {
                        inactive = true;
                    } else {
                        params[17] = 1;
                    }
                }


                // Only actors with no unlock entry and a positive alternate command are queued for
                // resolveEvents.
                if (params[25] < 0 && params[7] > 0) {
                    pushEvent(id);
                }
                break;
            case 5:
                params = new int[6];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                break;
            case 6:
                sortPriority = 100;
                spriteIndex = data[4];
                inactive = false;
                params = new int[7];
                params[0] = data[5];
                params[1] = data[6];
                params[2] = data[7];
                params[3] = data[8];
                params[4] = data[9];
                params[5] = 0;

                frameIndex = params[1];
                break;
            case 10:
                sortPriority = 0;

                // Every tile layer of the current block is placed at the actor's pixel position.
                for (int layer = 0; layer < Game.layerCounts[Game.currentBlock]; layer++) {
                    SoundPlayer2.setPosition(layer, Game.roundToPixel(worldX), Game.roundToPixel(worldY));
                }
                break;
            case 13:
                sortPriority = 100;
                // cameraRect is static and created only here, so setCameraRect and clampCamera
                // need a kind 13 actor to exist first. Following Game.player starts in ownerState
                // 1.
                cameraRect = new int[6 - 2];
                setOwner(Game.player);
                break;
            case 15:
                params = new int[7];

                sortPriority = 100;
                frameIndex = 0;
                ticks = 0;
                inactive = false;
                // Columns follow gameMode as for kind 4. Any other gameMode leaves
                // params[1]–params[4] at 0 and spriteIndex at -1.
                if (gameMode == 0) {
                    params[1] = data[5];
                    params[2] = data[6];
                    params[3] = data[7];
                    params[4] = data[8];
                    spriteIndex = data[4];
                } else if (gameMode == 1) {
                    params[1] = data[10];
                    params[2] = data[11];
                    params[3] = data[12];
                    params[4] = data[13];
                    spriteIndex = data[9];
                }

                secondIndex = params[2];
                // Eight neighbour slots, one for each value neighbourIndex can return.
                neighbours = new PlayerStats[5 + 2 + 1];
                break;
            case 16:
                // A hide flag makes the actor kind -1 before anything else is set. The early
                // return also skips the spriteLoaded flag and the dirty bit at the end.
                if (data[13] == 1) {
                    kind = -1;
                    return;
                }
                spriteIndex = data[5];
                sortPriority = data[8];
                // data[4] == 0 starts the part hidden; event 20 in handleEvent can show it.
                inactive = data[4] == 0;
                params = new int[7];
                params[0] = data[6];
                params[1] = data[7];
                // Ids above 10000 get their command shifted by 10000. collectNeighbours and
                // interactWithNeighbours compare against 10000 for those ids.
                params[2] = data[9] + (id > 10000 ? 10000 : 0);
                params[3] = data[10];
                params[4] = data[11];
                params[5] = data[12];
                params[6] = data[14];
                // A priority above 100 forces params[6] to 1. With hitboxes on, render then
                // records the part's bounds instead of drawing it in drawLayer's first pass.
                if (sortPriority > 100) params[6] = 1;
                // worldY moves down by params[4] pixels for sorting and distance tests, and render
                // subtracts params[4] again, so the picture stays at the data position. Example:
                // data Y 100 and params[4] 20 sort as Y 120 but draw at 100.
                worldY += params[4] << 8;
                break;
            case 17:
                if (data[13] == 1) {
                    kind = -1;
                    return;
                }
                sortPriority = data[8];
                spriteIndex = data[5];
                frameIndex = data[6];
                inactive = data[4] == 0;
                params = new int[7];
                params[0] = data[7];
                // The same 10000 shift of the command for high ids as kind 16 uses.
                params[2] = data[10] + (id > 10000 ? 10000 : 0);
                params[3] = data[11];
                params[1] = data[9] + 10000;
                params[4] = data[12];
                // -1 tells updateState to keep frameIndex from the data; act later stores the
                // running frame here.
                params[5] = -1;
                worldY += params[4] << 8;
                break;
            case 18:
                sortPriority = 100;
                params = new int[6];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                inactive = false;
                // swayTimer and swayDown are static, so creating any kind 18 actor restarts the
                // shared sway.
                swayTimer = 150;
                swayDown = true;
                break;
            case 19:
                params = new int[3 - 1];
                params[1] = data[5];
                params[0] = data[4];
                break;
            case 20:
                params = new int[17];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                params[6] = data[10];
                params[7] = data[11];
                params[8] = data[12];
                params[9] = data[13];
                params[10] = data[14];
                params[11] = data[15];
                params[12] = data[16];
                params[13] = data[17];
                params[14] = data[18];
                params[15] = data[19];
                params[16] = data[20];
                break;
            case 23:
                params = new int[1];
                params[0] = data[4];
                sortPriority = 1000;
                break;
            case 26:
                sortPriority = data[11];
                spriteIndex = data[5];
                frameIndex = data[8];
                inactive = data[4] == 0;
                params = new int[8];
                params[0] = data[6];
                // Stored one lower, so a data value of 1 refers to index 0 for isCollected.
                params[1] = data[7] - 1;
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[12];
                params[6] = data[13];

                // Already unlocked: if the map block's column 8 is 1, the actor stays, showing
                // frame params[3] with params[7] = 1, which makes collectNeighbours and
                // interactWithNeighbours pass it over. Otherwise it becomes kind -1 and is removed.
                if (Game.isCollected(params[0], params[1])) {
                    if (Game.collectionGroups[params[0]][8] == 1) {
                        params[7] = 1;
                        frameIndex = params[3];
                    } else {
                        kind = -1;
                        inactive = true;
                    }
                }

                break;
            case 51:
                params = new int[2];
                params[0] = data[4];
                params[1] = data[5];
                inactive = false;
                sortPriority = 100;
                break;
            case 52:
                params = new int[11];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                params[6] = data[10];
                params[7] = data[11];
                params[8] = data[12];
                params[9] = data[13];
                params[10] = data[14];
                break;
            case 53:
                // A hide flag in column 8 removes the actor at creation and skips the steps at the
                // end.
                if (data[8] == 1) {
                    kind = -1;
                    return;
                }
                params = new int[5];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                break;
            case 54:
                params = new int[5];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                break;
            case 55:
                params = new int[6];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                break;
            case 56:
                params = new int[10];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                params[6] = data[10];
                params[7] = data[11];
                params[8] = data[12];
                break;
            default:
                kind = -1;
                break;
        }

        // Flags the sheet for isSpriteLoaded. Kinds 4 and 15 are left out because they draw from
        // altSprites, and indexes of 21 and above are ignored.
        if (spriteIndex > -1 && kind != 15 && kind != 4 && spriteIndex < 21) {
            spriteLoaded[spriteIndex] = true;
        }

        // Bit 1 asks relinkLayer to check the actor's place in its list.
        dirtyFlags |= 1;
    }

    /**
     * Per-frame step: advances gfxState, marks the actor for reordering when it moved since the
     * last call, then runs the behaviour for its kind.
     */
    final void act() {
        if (gfxState != null) {
            if (kind == 15) {
                // The kind 15 animation runs at speedFactor percent, e.g. frameDelta 50 at 110
                // advances it by 55.
                gfxState.update(Game.frameDelta * speedFactor / 100);
            } else {
                gfxState.update(Game.frameDelta);
            }
        }


        // Kinds 27 and 102 never ask for a reorder, so they keep their list place when they move.
        if ((prevWorldX != worldX || prevWorldY != worldY) && !isBlockedState()) {
            dirtyFlags |= 1;
        }

        prevWorldX = worldX;
        prevWorldY = worldY;

        switch (kind) {
            case -1:
                // A kind -1 actor leaves its list on its first act; updateLayer has already read
                // its successor.
                unlink();
                break;
            case 4:
                // On screen 0, Game.setWalkable is called with 1 before the action may move the
                // actor, and with 0 after it while the actor is active, so the mark follows the
                // new position.
                if (Game.currentScreen == 0) {
                    Game.setWalkable(this, 1);
                }

                // While screen 1 is up, the actor whose id equals Game.speakingActorId does not
                // run its action.
                if (Game.currentScreen != 1 || Game.speakingActorId != id) {
                    dispatchAction();
                }

                if (Game.currentScreen == 0 && !inactive) {
                    Game.setWalkable(this, 0);
                    return;
                }
                break;
            case 6:
                updateGate();
                return;
            case 10:
                return;
            case 13:
                return;
            case 15:
                // The timer stops at 0, even when frameDelta exceeds what is left.
                waitTimer -= Game.frameDelta;
                waitTimer = waitTimer > 0 ? waitTimer : 0;

                // Input is ignored while the game is busy, during an unconfirmed battle, while
                // fadePhase is non-zero, or when another actor is the confirmed target.
                if (Game.busy) return;

                if (Game.battleFlag != 0 && !Game.confirmed) return;

                if (Game.fadePhase != 0) return;

                if (Game.confirmed && targetId != id && targetId != -2) {
                    return;
                }

                // Candidates are gathered before the move is chosen, so the interaction step in
                // chooseMove sees this frame's neighbours.
                collectNeighbours(this);
                chooseMove(this);
                return;
            case 16:
                // A hidden part (params[5] == 1) appears once approxDistance to the player is at
                // most 7680 units, i.e. 30 px.
                if (params[5] == 1 && approxDistance(worldX, worldY, Game.player.worldX, Game.player.worldY) <= 7680) {
                    inactive = false;
                    params[5] = 0;
                    return;
                }
                break;
            case 17:
                // The current frame index is saved so updateState can restore it if gfxState is
                // rebuilt.
                params[5] = frameIndex;
                return;
            case 18: {
                // The marker is hidden when not on screen 0, when no message window is focused, or
                // when that window's column 5 is 1. Game.hintShown shows it regardless.
                if (Game.currentScreen != 0) {
                    inactive = true;
                } else if (Game.focusWindow < 0) {
                    inactive = true;
                } else if (Game.messageWindows[Game.focusWindow][5] == 1) {
                    inactive = true;
                } else {
                    inactive = false;
                }

                if (Game.hintShown) inactive = false;

                if (inactive) return;

                int absScreenX = (screenX - Game.player.screenX < 0) ? -(screenX - Game.player.screenX) : (screenX - Game.player.screenX);
                int absScreenY = (screenY - Game.player.screenY < 0) ? -(screenY - Game.player.screenY) : (screenY - Game.player.screenY);

                // Within 40 px on both axes, the timer falls by frameDelta to 0, climbs back to
                // 150, and repeats. Farther away, it is held at 150 and set to fall.
                if (absScreenX < 40 && absScreenY < 40) {
                    if (swayDown) {
                        swayTimer -= Game.frameDelta;
                        if (swayTimer < 0) {
                            swayTimer = 0;
                            swayDown = false;
                        }
                    } else {
                        swayTimer += Game.frameDelta;
                        if (swayTimer > 150) {
                            swayTimer = 150;
                            swayDown = true;
                        }
                    }
                } else {
                    swayTimer = 150;
                    swayDown = true;
                }

                if (!Game.hintShown) {
                    // Takes the first of five slots whose hint column is not negative. Hint
                    // columns are 2, 6, 9, 12 and 15; position columns are 18, 20, 22, 24 and 26.
                    // Example: slot 2 tests column 9 and reads its position from columns 22 and
                    // 23. With no such slot, the position is left as it was.
                    for (int slot = 0; slot < 5; slot++) {
                        int hintColumn = (slot > 0) ? (6 + (3 * (slot - 1))) : 2;

                        if (Game.messageWindows[Game.focusWindow][hintColumn] >= 0) {
                            int positionColumn = 18 + (slot << 1);
                            worldX = Game.messageWindows[Game.focusWindow][positionColumn + 0] << 8;
                            worldY = Game.messageWindows[Game.focusWindow][positionColumn + 1] << 8;
                            break;
                        }
                    }
                } else {
                    // While a hint is shown, the marker sits on the camera target, copied as world
                    // units without a shift.
                    worldX = Game.cameraTargetX;
                    worldY = Game.cameraTargetY;
                }
                updateScreenPos();

                // On screen, the marker plays animation 28 and lives in layer 1.
                if (isOnScreen()) {
                    gfxState.setAnimation(28, -1);

                    if (layerIndex != 1) {
                        unlink();
                        insertActor(this, 1);
                    }
                } else {
                    // Off screen, the marker picks one of animations 29–36 from the edge band its
                    // screen position falls in and its side of the player. It is then pinned
                    // inside x 10–166 and y 70–200 and moved to layer 2.
                    if (Game.player != null) {
                        if ((screenX > 10) && (screenX < (106 + 60))) {
                            if (screenY < Game.player.screenY) {
                                gfxState.setAnimation(29, -1);
                            } else {
                                gfxState.setAnimation(33, -1);
                            }
                        } else if ((screenY > 70) && (screenY < (130 + 70))) {
                            if (screenX > Game.player.screenX) {
                                gfxState.setAnimation(31, -1);
                            } else {
                                gfxState.setAnimation(35, -1);
                            }
                        } else {
                            if (screenX > Game.player.screenX) {
                                if (screenY < Game.player.screenY) {
                                    gfxState.setAnimation(30, -1);
                                } else {
                                    gfxState.setAnimation(32, -1);
                                }
                            } else {
                                if (screenY < Game.player.screenY) {
                                    gfxState.setAnimation(36, -1);
                                } else {
                                    gfxState.setAnimation(34, -1);
                                }
                            }
                        }

                        // Example: screenX 250 becomes 166 and screenY 20 becomes 70.
                        if (screenX < 10) {
                            screenX = 10;
                        } else if (screenX > (106 + 60)) {
                            screenX = 176 - 10;
                        }

                        if (screenY < 70) {
                            screenY = 70;
                        } else if (screenY > (130 + 70)) {
                            screenY = 330 - 130;
                        }


                        // Left of x 53, screenY is also capped at 168.
                        if (screenX < 53) {
                            if (screenY > 168) {
                                screenY = 168;
                            }
                        }

                        if (layerIndex != 2) {
                            unlink();
                            insertActor(this, 2);
                        }
                    }
                }

                // gfxState takes the final position; render pins it again the same way before
                // drawing.
                gfxState.x = screenX;
                gfxState.y = screenY;
                return;
            }
            case 56:
                // A kind 56 trigger runs only while params[0] is 1.
                if (params[0] == 1) {
                    updateTrigger(this);
                    return;
                }
                break;
        }
    }

    /**
     * True for kinds 27 and 102, the kinds whose moves do not set the reorder bit.
     */
    private boolean isBlockedState() {
        if (kind == 27 || kind == 102) {
            return true;
        }

        return false;
    }

    /**
     * Draws one actor when its kind draws, it is on screen (kinds 10, 18 and 100 skip that test),
     * and it is not inactive. With Game.showHitboxes set, kinds 4, 15, 16 and 26 also record a
     * rectangle through clampRect.
     */
    private void render() {
        // These kinds draw nothing here.
        if (kind == 52 || kind == 13 || kind == 55 || kind == 53 || kind == 54 || kind == 5 || kind == 3 || kind == 20 || kind == 1 || kind == -1 || (kind == 24 && params[0] != 0) || kind == 23 || kind == 25 || kind == 100 || kind == 101 || kind == 102 || kind == 200 || kind == 201 || kind == 2 || kind == 7 || kind == 27 || kind == 19) {
            return;
        }

        if (kind != 18) updateScreenPos();

        if (kind == 18) {
            updateScreenPos();
            // When the marker is on screen (animation 28) it is drawn where it is; otherwise it is
            // pinned to the same box act uses.
            if (gfxState != null && gfxState.animation == 28) {
                gfxState.x = screenX;
                gfxState.y = screenY;
            } else {
                if (screenX < 10) {
                    screenX = 10;
                } else if (screenX > (106 + 60)) {
                    screenX = 176 - 10;
                }

                if (screenY < 70) {
                    screenY = 70;
                } else if (screenY > (130 + 70)) {
                    screenY = 330 - 130;
                }

                if (screenX < 53) {
                    if (screenY > 168) {
                        screenY = 168;
                    }
                }

                gfxState.x = screenX;
                gfxState.y = screenY;
            }
        }

        if (!(kind == 10 || kind == 18 || (kind == 100)) && !isOnScreen()) return;

        if (inactive) return;

        switch (kind) {
            case 4:
                // On screen 24, actors with a positive id that lie below the player are not drawn.
                if (Game.currentScreen == 24 && worldY > Game.player.worldY && id > 0)
                    return;

                if (gfxState != null) {
                    // Unless the action params[9] is 6, the palette is the classifyCell group of
                    // frame params[1] on the actor's sheet; in action 6 it follows the current
                    // animation frame.
                    if (params[9] != 6) {
                        gfxState.sprite.setPalette(classifyCell(spriteIndex, params[1]));
                        gfxState.sprite.paletteIndex = params[1];
                    } else {
                        gfxState.sprite.setPalette(gfxState.frame);
                    }
                    gfxState.x = screenX;
                    gfxState.y = screenY;

                    // On screen 2, a box from 10 px left to 12 px right, and from 50 px above to 5
                    // px below the actor's point, goes to drawTilesInRect before the draw.
                    // Afterwards, if either of the two later calls reports true, the box grows by
                    // 11 px per side before it can be recorded.
                    if (Game.currentScreen == 2) {
                        hitRect[0] = screenX - 10;
                        hitRect[1] = screenY - 50;
                        hitRect[2] = screenX + 12;
                        hitRect[3] = screenY + 5;
                        Game.drawTilesInRect(hitRect, false);
                    }

                    if (Game.currentScreen == 2) {
                        gfxState.draw();
                    } else {
                        // Other screens draw sub-frame 0 of the current animation directly instead
                        // of calling gfxState.draw.
                        gfxState.sprite.drawSubFrame(Game.screenGraphics, gfxState.animation, 0, gfxState.x, gfxState.y, gfxState.drawFlags, 0, 0);
                    }

                    if (Game.currentScreen == 2) {
                        if (Game.drawTilesInRect(hitRect, false) || Game.drawTilesInRect(hitRect, true)) {
                            hitRect[0] -= 11;
                            hitRect[1] -= 11;
                            hitRect[2] += 11;
                            hitRect[3] += 11;
                        }

                        if (Game.showHitboxes) {
                            clampRect(hitRect);
                            return;
                        }
                    }
                }
                break;
            case 10:
                SoundPlayer2.drawLayer(Game.screenGraphics, 0, 30, 0);

                if (Game.hideBackdrop) return;
                break;
            case 15:
                if (gfxState == null) {
                    // If updateState has not built one, the gfxState is made here with the
                    // animation for the current move, and the actor is stopped.
                    gfxState = new SoundPlayer2(altSprites[spriteIndex], screenX, screenY);
                    applyMoveAnim(gfxState);
                    moveStep(0, this);
                }

                if (gfxState != null) {
                    int frame = params[1];
                    int sheet = spriteIndex;

                    // Alt mode swaps the frame through pairMap: rows 0–4 for gameMode 1 and rows
                    // 5–9 for gameMode 0, with each pair turned into frames by remapState.
                    // Example: gameMode 0 on sheet 2 with frame 0 matches pair {0, 45}, and
                    // remapState(2, 45) gives 41 as the new frame.
                    if (altModeOn) {
                        int start = 0;
                        int end = 5;
                        if (gameMode == 0) {
                            start += 5;
                            end += 5;
                        }

                        for (int pair = start; pair < end; pair++) {
                            int fromState = pairMap[pair][0];
                            int toState = pairMap[pair][1];
                            int fromFrame = remapState(sheet, fromState);
                            int toFrame = remapState(sheet, toState);

                            if (fromFrame == frame) {
                                frame = toFrame;
                                break;
                            }
                        }
                    } else if (secondaryMode) {
                        sheet = 2;
                        int state;
                        if (gameMode == 0) {
                            state = 26;
                        } else {
                            state = 25;
                        }
                        frame = remapState(2, state);
                    }

                    // Palette group and frame are set on the shared sprite right before each draw.
                    gfxState.sprite.setPalette(classifyCell(sheet, frame));
                    gfxState.sprite.paletteIndex = frame;
                    gfxState.x = screenX;
                    gfxState.y = screenY;

                    // The box spans 10 px to each side and from 50 px above to 2 px below the
                    // point. If drawTilesInRect reports true for either call, the box grows by 17
                    // px per side.
                    hitRect[0] = screenX - 10;
                    hitRect[1] = screenY - 50;
                    hitRect[2] = screenX + 10;
                    hitRect[3] = screenY + 2;

                    gfxState.draw();

                    int regionsSet = 0;
                    if (Game.drawTilesInRect(hitRect, false)) regionsSet = 1;

                    if (Game.drawTilesInRect(hitRect, true)) regionsSet = 1;

                    if (regionsSet != 0) {
                        hitRect[0] -= 17;
                        hitRect[1] -= 17;
                        hitRect[2] += 17;
                        hitRect[3] += 17;
                    }

                    if (Game.showHitboxes) {
                        clampRect(hitRect);
                        return;
                    }
                }
                break;
            case 16:
                // With hitboxes on and params[6] == 0, the part is drawn only during drawLayer's
                // first pass, when dirty bit 4 is set. It is placed at the pixel position minus
                // params[4].
                if (Game.showHitboxes && params[6] == 0) {
                    if ((dirtyFlags & 4) != 0) {
                        gfxState.sprite.paletteIndex = 0;
                        SoundPlayer2.drawSpritePart(0, gfxState.sprite, params[0], Game.roundToPixel(worldX), Game.roundToPixel(worldY) - params[4], 0);
                    }
                } else if (gfxState != null) {
                    gfxState.sprite.paletteIndex = 0;
                    gfxState.sprite.drawFrame(Game.screenGraphics, params[0], screenX, screenY - params[4], 0, 0, 0);
                }

                // With params[6] == 1, the bounds of frame params[0] at the actor's point are
                // recorded instead.
                if (Game.showHitboxes && params[6] == 1) {
                    gfxState.sprite.getBounds(hitRect, params[0], screenX, screenY, 0);
                    clampRect(hitRect);
                    return;
                }
                break;
            case 17:
                return;
            case 18:
                // Nothing is drawn while an overlay is up, and the marker only shows when
                // Game.menuDepth is above 1.
                if (Game.overlayActive) {
                    return;
                }
                if (gfxState != null && Game.menuDepth > 1) {
                    gfxState.draw();
                }
                break;
            case 19:
                return;
            case 26:
                if (gfxState != null) {
                    gfxState.x = screenX;
                    // Drawn params[5] pixels above its point; the hitbox uses the unshifted point.
                    gfxState.y = screenY - params[5];
                    gfxState.draw();


                    if (Game.showHitboxes) {
                        gfxState.sprite.getStepBounds(hitRect, gfxState.animation, gfxState.frame, screenX, screenY, 0);
                        clampRect(hitRect);
                        return;
                    }
                }
                break;
            case 51:
                // Kind 51 draws only while params[0] is 1.
                if (params[0] == 1) {
                    gfxState.x = screenX;
                    gfxState.y = screenY;
                    gfxState.draw();
                    return;
                }
                break;
            case 56:
                return;
        }
    }

    /**
     * Kinds 56, 27 and 102 always count as visible; all others need a gfxState with a sprite.
     * Kinds 4 and 15 pass when the point lies in y 30 to viewHeight + 50 and x −15 to viewWidth +
     * 15. Other kinds except 16 need the point inside y 30–viewHeight and x 0–viewWidth. Kinds 16
     * and 18 then need a box around the point (±40 by ±50, or ±27) to touch the view with 12 px of
     * slack. Example: a kind 16 at screenX −45 still counts, since its right edge −5 is above −12.
     */
    private boolean isOnScreen() {
        if (kind == 56 || kind == 27 || kind == 102) {
            return true;
        }

        if (gfxState != null && gfxState.sprite != null) {
            if (kind != 16) {
                if (kind == 4 || kind == 15) {
                    if (screenY < 30 || (screenY - 50) > Game.viewHeight || screenX + 15 < 0 || (screenX - 15) > Game.viewWidth) {
                        return false;
                    }
                } else {
                    if (screenY + 0 < 30 || (screenY - 0) > Game.viewHeight) {
                        return false;
                    }

                    if (screenX + 0 < 0 || (screenX - 0) > Game.viewWidth) {
                        return false;
                    }
                }
            }

            if (kind == 16) {
                hitRect[0] = screenX - 40;
                hitRect[1] = screenY - 50;
                hitRect[2] = screenX + 40;
                hitRect[3] = screenY + 50;
            } else if (kind == 18) {
                hitRect[0] = screenX - 27;
                hitRect[1] = screenY - 27;
                hitRect[2] = screenX + 27;
                hitRect[3] = screenY + 27;
            } else {
                return true;
            }

            if (hitRect[3] < 18 || hitRect[1] > Game.viewHeight + 12 || hitRect[2] < -12 || hitRect[0] > Game.viewWidth + 12) {
                return false;

            }
            return true;
        }
        return false;
    }

    /**
     * Records rect in hitboxRects only when it touches the screen. Left, right and top are clamped
     * to the screen, the bottom to viewHeight. hitboxRects holds 20 entries, and hitboxCount is reset
     * only in drawLayer's hitbox pass.
     */
    private static void clampRect(int[] rect) {
        // Rectangles lying fully off the screen are not recorded.
        if (rect[0] > Game.screenWidth || rect[2] < 0) {
            return;
        }

        if (rect[1] > Game.screenHeight || rect[3] < 0) {
            return;
        }

        if (rect[0] < 0) rect[0] = 0;

        if (rect[2] > Game.screenWidth) rect[2] = Game.screenWidth;

        if (rect[1] < 0) rect[1] = 0;

        if (rect[3] > Game.viewHeight) rect[3] = Game.viewHeight;

        for (int i = 0; i < 4; i++) {
            hitboxRects[hitboxCount][i] = rect[i];
        }
        hitboxCount++;
    }

    /**
     * Screen position is the pixel position minus the scroll values, with 30 px added to Y, so the
     * drawable area starts 30 px down; isOnScreen treats y 30 as its top edge.
     */
    final void updateScreenPos() {
        screenX = Game.roundToPixel(worldX) - SoundPlayer2.levelSize[0][12];
        screenY = (Game.roundToPixel(worldY) - SoundPlayer2.getScrollY(0)) + 30;
    }

    /**
     * Priority is weighted 2^20, pixel Y 2^10 and pixel X 1, so priority sorts first, then Y, then
     * X, as long as X and Y stay below 1024. Example: priority 100 at x 30, y 50 gives 104857600 +
     * 51200 + 30.
     */
    private int sortKey() {
        return (sortPriority << 20) + (Game.roundToPixel(worldY) << 10) + Game.roundToPixel(worldX);
    }

    /**
     * Script events: 20 shows the actor; 21 hides it and clears its solid area; 24 turns it into
     * kind -1, so its next act unlinks it; 25 sets sortPriority to arg and asks for a reorder. 22,
     * 23 and other values do nothing.
     */
    final void handleEvent(int event, int arg) {
        switch (event) {
            case 20:
                inactive = false;
                return;
            case 21:
                inactive = true;
                Game.clearSolidArea(this);
                return;
            case 22:
                return;
            case 23:
                return;
            case 24:
                kind = -1;
                return;
            case 25:
                sortPriority = arg;
                dirtyFlags |= 1;
                break;
        }
    }

    private static void updateKeyMasks() {

        // Only the highest held and highest pressed codes count, each turned into a single bit. A
        // -1 from Game gives an empty mask.
        if (Game.highestHeld() != -1) {
            heldMask = keyMask(Game.highestHeld());
        } else {
            heldMask = 0;
        }

        if (Game.highestPressed() != -1) {
            pressedMask = keyMask(Game.highestPressed());
        } else {
            pressedMask = 0;
        }
    }

    /**
     * Several codes share a bit, e.g. 1 and 8 both give 1024, which normaliseMask folds into
     * direction 1028. Unlisted codes give 0.
     */
    private static int keyMask(int value) {
        switch (value) {
            case 6:
                return 1;
            case 7:
                return 2;
            case 1:
            case 8:
                return 1024;
            case 2:
            case 14:
                return 2048;
            case 3:
            case 10:
                return 4096;
            case 4:
            case 12:
                return 8192;
            case 9:
                return 8;
            case 11:
                return 32;
            case 15:
                return 512;
            case 13:
                return 128;
            case 5:
                return 16384;
            case 16:
                return 262144;
            case 17:
                return 524288;
            case 18:
                return 65536;
            case 19:
                return 32768;
        }

        return 0;
    }

    /**
     * Approximates the straight-line distance as the larger axis gap plus the smaller gap squared
     * × 110/256, divided by the larger. Example: dx 768 and dy 1024 give 1024 + 247 = 1271,
     * against an exact 1280. The long keeps dx × dx × 110 from overflowing an int, and equal
     * points return 0 before any division.
     */
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;

        if (dx < 0) dx = -dx;

        if (dy < 0) dy = -dy;

        if (dy >= dx) {
            if (dy == 0) return 0;
            return dy + (int) (((long) dx * dx * 110 / dy) >> 8);
        }

        if (dx == 0) return 0;

        return dx + (int) (((long) dy * dy * 110 / dx) >> 8);
    }

    public static void initTables() {
        // Table values live in 15 entries packed from the front, with -1 meaning empty; slotOrder
        // holds 7 display positions.
        slotList = new int[15];
        slotOrder = new int[7];


        for (int i = 0; i < 15; i++) {
            slotList[i] = -1;
        }


        for (int i = 0; i < 7; i++) {
            slotOrder[i] = -1;
        }
    }

    /**
     * A value already present only becomes selected. Otherwise it goes into the first empty entry
     * and is selected. When all 15 entries are full and the value is absent, nothing changes.
     */
    public static void addTable(int value) {
        int slot = 0;

        while (slotList[slot] > -1) {
            if (slotList[slot] == value) {
                selectedSlot = slot;
                refreshSlotOrder();
                return;
            }

            if (++slot < 15) {
                continue;
            }
            return;
        }

        slotList[slot] = value;
        selectedSlot = slot;
        refreshSlotOrder();
    }

    public static void removeTable(int value) {
        int slot;

        // Finds the first match. slot ends at 15 when the value is absent, so nothing shifts,
        // though the selection still resets to 0. Example: removing c from a, b, c, d leaves a, b,
        // d, with -1 at the end.
        for (slot = 0; slot < 15 && slotList[slot] != value; slot++) ;


        for (int i = slot; i < 15 - 1; i++) {
            slotList[i] = slotList[i + 1];
        }
        if (slot < 15) slotList[15 - 1] = -1;
        selectedSlot = 0;
        refreshSlotOrder();
    }

    public static boolean containsTable(int value) {
        for (int i = 0; i < 15; i++) {
            if (slotList[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean tablesEmpty() {
        for (int i = 0; i < 15; i++) {
            if (slotList[i] > -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Because entries are packed, the first free index is also the count of used entries. Returns
     * 15 when all 15 are used.
     */
    public static int firstFreeTable() {
        for (int i = 0; i < 15; i++) {
            if (slotList[i] == -1) {
                return i;
            }
        }

        return 15;
    }

    // fills the visible ring around the selected slot
    private static void refreshSlotOrder() {
        for (int i = 0; i < 7; i++) {
            slotOrder[i] = -1;
        }

        // Entries spread out from the centre. Position 0 holds the selected value, positions 1, 2
        // and 3 the values after it, and positions 6, 5 and 4 the ones before it, wrapping at the
        // used count. Example: 5 used with slot 0 selected gives positions 0, 1, 2 = entries 0, 1,
        // 2 and positions 6, 5 = entries 4, 3, leaving positions 3 and 4 at -1.
        int used;
        if ((used = firstFreeTable()) == 0) return;

        slotOrder[0] = slotList[selectedSlot];
        if (used == 1) return;

        slotOrder[1] = slotList[(selectedSlot + 1) % used];
        if (used == 2) return;

        slotOrder[6] = slotList[((selectedSlot + (used - 1)) % used)];
        if (used == 3) return;

        slotOrder[2] = slotList[(selectedSlot + 2) % used];
        if (used == 4) return;

        slotOrder[5] = slotList[(selectedSlot + (used - 2)) % used];
        if (used == 5) return;

        slotOrder[3] = slotList[(selectedSlot + 3) % used];
        if (used == 6) return;

        slotOrder[4] = slotList[(selectedSlot + (used - 3)) % used];
    }

    /**
     * currentValue climbs by 2 per call toward goalValue, never above tierValues[19] (2000). It
     * stops at the current tier's threshold, where setScreen(9) is called.
     */
    public static void tickBonus() {
        int state = 0;
        // Nothing happens while the current byte is 152 or 155, on screen 9, or until
        // Game.scriptStop is set.
        if ((state = Game.readCurrentByte()) == 152 || state == 155) {
            return;
        }

        if (Game.currentScreen == 9) return;

        if (!Game.scriptStop) return;

        // The cutscene flag is consumed here, so effect 14 plays once.
        if (Game.cutsceneDone) {
            Game.cutsceneDone = false;
            Game.playEffect(14);
        }

        // Example: current 96 with goal 150 and tierIndex 0 (threshold 100) climbs to 98, then on
        // the next call to 100, where it is held and screen 9 is set.
        if (currentValue < goalValue) {
            currentValue += 2;

            if (currentValue > tierValues[19]) {
                currentValue = tierValues[19];
                goalValue = tierValues[19];
            }
        }

        // A goal lowered below the current value pulls the value down at once.
        if (currentValue > goalValue) {
            currentValue = goalValue;
        }

        if (currentValue >= tierValues[tierIndex] && tierIndex < 20) {
            currentValue = tierValues[tierIndex];
            Game.setScreen(9);
        }
    }

    /**
     * Because scoreGoal is now 0, bestScore is cleared only when it is 0 or less.
     */
    public static void resetBonus() {
        scoreGoal = 0;
        scoreShown = 0;
        scoreMax = 100;

        if (scoreGoal >= bestScore) {
            bestScore = 0;
        }
    }

    /**
     * scoreShown moves toward scoreGoal by (40 × frameDelta) >> 10 per call without passing it,
     * e.g. a step of 1 at frameDelta 50.
     */
    public static void stepBonus() {
        if (scoreShown < scoreGoal) {
            scoreShown += ((40 * Game.frameDelta) >> 10);

            if (scoreShown > scoreGoal) scoreShown = scoreGoal;

            return;
        } else if (scoreShown > scoreGoal) {
            scoreShown -= ((40 * Game.frameDelta) >> 10);

            if (scoreShown < scoreGoal) scoreShown = scoreGoal;

            return;
        }
    }

    /**
     * Below bestScore, the boost decays by (75 × frameDelta) >> 10 per call and turns off at 0. At
     * or above it, the boost is on and Game.cooldownD climbs at the same rate, up to 50 plus half
     * the percentage of the way from bestScore to scoreMax. Example: shown 75, best 0 and max 100
     * give a cap of 50 + 37 = 87. Math.max keeps the divisor from being zero.
     */
    public static void stepBonusDisplay() {
        int target;

        if (scoreShown < bestScore) {
            if (!Game.boostActive) return;

            Game.cooldownD -= ((75 * Game.frameDelta) >> 10);

            if (Game.cooldownD < 0) {
                Game.cooldownD = 0;
                Game.boostActive = false;
            }
            return;
        }

        Game.boostActive = true;
        target = 50 + (((100 * (scoreShown - bestScore)) / Math.max(1, (scoreMax - bestScore))) >> 1);
        Game.cooldownD += ((75 * Game.frameDelta) >> 10);

        if (Game.cooldownD > target) {
            Game.cooldownD = target;
        }
    }

    /**
     * Ids beyond the 30th are dropped.
     */
    private static void pushEvent(int value) {
        if (eventCount < 30) {
            eventQueue[eventCount++] = value;
        }
    }

    /**
     * Creates the queue again after resolveEvents has released it, then empties it.
     */
    public static void clearEvents() {
        if (eventQueue == null) {
            eventQueue = new int[30];
        }

        for (int i = 0; i < 30; i++) eventQueue[i] = 0;

        eventCount = 0;
    }

    /**
     * One round per five queued ids, e.g. 12 ids give 2 rounds. A pick that is not kind 4, or
     * already has params[18] == 1, does not count and is drawn again; the rounds end early when
     * no queued id is left that counts. The queue is released afterwards.
     */
    public static void resolveEvents() {
        int pick;
        int round;
        int rounds = eventCount / 5;

        for (round = 0; round < rounds; round++) {
            // First checks that some queued id still counts; when none does, the rounds stop.
            for (pick = 0; pick < eventCount && (findActor(eventQueue[pick]).kind != 4 || findActor(eventQueue[pick]).params[18] == 1); pick++) ;
            if (pick == eventCount) break;
            pick = Game.randomRange(0, eventCount);
            PlayerStats actor;

            if ((actor = findActor(eventQueue[pick])).kind != 4) {
                round--;
                continue;
            } else if (actor.params[18] == 1) {
                round--;
                continue;
            }

            PlayerStats linked;


            // The pick is marked (params[18] = 1) when the actor whose id equals its params[18] is
            // kind 3 or 5, or when Game.hasBinding accepts that value.
            if ((linked = findActor(actor.params[18])) != null && (linked.kind == 3 || linked.kind == 5) || Game.hasBinding(actor.params[18])) {
                actor.params[18] = 1;
            }
        }

        eventQueue = null;
        eventCount = 0;
    }

    public static void stopCountdown() {
        countdown = -1;
    }

    /**
     * Counts down by frameDelta while not negative. While time remains and a message window is
     * focused, that window's dialog (column 0 + 1) is shown 70 px above the actor on every call.
     * interactWithNeighbours starts it at 2000, so at frameDelta 50 it shows on 40 calls.
     */
    public final void tickCountdown() {
        if (countdown < 0) return;

        countdown -= Game.frameDelta;

        if (Game.focusWindow < 0 || countdown < 0) return;

        Game.showDialog(Game.messageWindows[Game.focusWindow][0] + 1, screenX, screenY - 70, false, false, 0, true);
    }

    /**
     * With player true, values below 100 become bits; with player false, values of 100 and above
     * become bit value mod 100, e.g. 103 sets bit 3.
     */
    public static int tablesMask(boolean player) {
        int mask = 0;

        for (int i = 0; i < 15; i++) {
            if (slotList[i] != -1 && (player ? slotList[i] < 100 : slotList[i] >= 100)) {
                mask |= (1 << (player ? slotList[i] : slotList[i] % 100));
            }
        }

        return mask;
    }

    /**
     * Adds one entry per set bit among bits 0–29. With player false each is offset by 100 ×
     * (currentChapter − 10), e.g. mode 11 turns bit 3 into 103.
     */
    public static void applyTables(int mask, boolean player) {
        for (int bit = 0; bit < 30; bit++) {
            if (((mask >> bit) & 1) == 1) addTable(player ? bit : bit + (100 * (Game.currentChapter - 11 + 1)));
        }

    }

    /**
     * Sets all five follower entries to -1.
     */
    public static void clearFollowers() {
        for (int i = 0; i < 5; i++) {
            Game.followers[i] = -1;
        }
    }

    /**
     * Turns direction 1, 2 or both into 0, depending on the world class: 2 in classes 0 and 7; 1
     * in classes 2, 5, 6, 8 and 10; both in classes 1, 3, 4, 11 and 12. Classes 9 and 13, and
     * unknown classes, pass the direction through.
     */
    public static int remapDirection(int worldClass, int direction) {
        switch (worldClass) {
            case 0:
                switch (direction) {
                    case 2:
                        return 0;
                }
                return direction;
            case 1:
                switch (direction) {
                    case 2:
                        return 0;
                    case 1:
                        return 0;
                }
                return direction;
            case 2:
                switch (direction) {
                    case 1:
                        return 0;
                }
                return direction;
            case 3:
                switch (direction) {
                    case 2:
                        return 0;
                    case 1:
                        return 0;
                }
                return direction;
            case 4:
                switch (direction) {
                    case 2:
                        return 0;
                    case 1:
                        return 0;
                }
                return direction;
            case 5:
                switch (direction) {
                    case 1:
                        return 0;
                }
                return direction;

            case 6:
                switch (direction) {
                    case 1:
                        return 0;
                }
                return direction;
            case 7:
                switch (direction) {
                    case 2:
                        return 0;
                }
                return direction;
            case 8:
                switch (direction) {
                    case 1:
                        return 0;
                }
                return direction;
            case 9:
                return direction;
            case 10:
                switch (direction) {
                    case 1:
                        return 0;
                }
                return direction;
            case 11:
                switch (direction) {
                    case 2:
                        return 0;
                    case 1:
                        return 0;
                }
                return direction;
            case 12:
                switch (direction) {
                    case 2:
                        return 0;
                    case 1:
                        return 0;
                }
                return direction;
            case 13:
                return direction;
        }

        return direction;
    }

    /**
     * Maps a state index to a frame of the given sheet; unlisted states and sheets return the
     * index unchanged. Example: sheet 2, state 45 gives 41; sheet 3, state 28 gives 12.
     */
    public static int remapState(int sheet, int stateIndex) {
        switch (sheet) {
            case 2:
                switch (stateIndex) {
                    case 22:
                        return 0 + 17;
                    case 26:
                        return 0 + 25;
                    case 29:
                        return 0 + 2;
                    case 28:
                        return 0 + 1;
                    case 27:
                        return 0;
                    case 8:
                        return 0 + 3;
                    case 35:
                        return 0 + 3;
                    case 30:
                        return 0 + 3;
                    case 31:
                        return 0 + 4;
                    case 32:
                        return 0 + 5;
                    case 33:
                        return 0 + 6;
                    case 34:
                        return 0 + 7;
                    case 36:
                        return 0 + 9;
                    case 23:
                        return 0 + 20;
                    case 37:
                        return 0 + 10;
                    case 38:
                        return 0 + 11;
                    case 49:
                        return 0 + 12;
                    case 45:
                        return 0 + 41;
                    case 46:
                        return 0 + 42;
                    case 47:
                        return 0;
                    case 48:
                        return 0;
                }
                return stateIndex;

            case 3:
                switch (stateIndex) {
                    case 27:
                        return 0;
                    case 28:
                        return 0 + 12;
                    case 29:
                        return 0 + 1;
                    case 30:
                        return 0 + 2;
                    case 31:
                        return 0 + 3;
                    case 32:
                        return 0 + 4;
                    case 33:
                        return 0 + 5;
                    case 34:
                        return 0 + 6;
                    case 35:
                        return 0 + 7;
                    case 36:
                        return 0 + 8;
                    case 37:
                        return 0 + 9;
                    case 38:
                        return 0 + 10;
                    case 39:
                        return 0 + 11;
                    case 47:
                        return 0 + 45;
                    case 48:
                        return 0 + 46;
                    case 49:
                        return 0 + 45;
                    case 50:
                        return 0 + 8;
                    case 51:
                        return 0 + 10;
                    case 52:
                        return 0 + 13;
                    case 53:
                        return 0 + 14;
                }
                return stateIndex;

            case 4:
                switch (stateIndex) {
                    case 7:
                        return 0 + 1;
                    case 8:
                        return 0 + 1;
                }
                return stateIndex;

            case 5:
                switch (stateIndex) {
                    case 21:
                        return 0;
                    case 22:
                        return 0 + 1;
                    case 23:
                        return 0 + 2;

                    case 24:
                        return 0 + 3;
                    case 25:
                        return 0 + 4;
                    case 26:
                        return 0 + 5;
                    case 27:
                        return 0 + 6;
                    case 28:
                        return 0 + 7;
                    case 29:
                        return 0 + 8;
                    case 30:
                        return 0 + 9;
                    case 31:
                        return 0 + 10;
                    case 32:
                        return 0 + 11;
                    case 33:
                        return 0 + 19;
                }
                return stateIndex;

            case 6:
                switch (stateIndex) {
                    case 2:
                        return 0;
                }
                return stateIndex;
        }

        return stateIndex;
    }

    /**
     * Puts a cell of a sheet into a palette group. render passes the group to setPalette, and
     * drawSlot loads a row only on the pass equal to its group. Unlisted cells and sheets give 0;
     * for example, sheet 3 cell 28 gives 7.
     */
    public static int classifyCell(int sheet, int cell) {
        switch (sheet) {
            case 2:
                switch (cell) {
                    case 11:
                    case 38:
                    case 42:
                    case 46:
                        return 3;
                    case 3:
                    case 5:
                    case 9:
                    case 17:
                    case 19:
                    case 21:
                    case 23:
                    case 25:
                    case 30:
                    case 32:
                    case 34:
                    case 36:
                        return 5;
                    case 12:
                    case 13:
                    case 43:
                    case 44:
                        return 4;


                    case 6:
                    case 7:
                    case 8:
                    case 4:
                    case 10:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 31:
                    case 33:
                    case 35:
                    case 37:
                        return 6;
                    case 1:
                    case 14:
                    case 28:
                        return 1;
                    case 2:
                    case 15:
                    case 16:
                    case 29:
                        return 2;
                    case 49:
                        return 4;
                    case 39:
                    case 41:
                    case 27:
                    case 47:
                    case 48:
                    case 45:
                    case 40:
                        return 0;
                }
                return 0;

            case 3:
                switch (cell) {
                    case 1:
                    case 15:
                    case 29:
                        return 0;
                    case 2:
                    case 17:
                    case 30:
                    case 16:
                        return 1;
                    case 3:
                    case 18:
                    case 31:
                        return 2;
                    case 4:
                    case 19:
                    case 32:
                        return 3;
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 33:
                    case 35:
                    case 37:
                    case 39:
                    case 50:
                        return 4;
                    case 46:
                    case 28:
                    case 12:
                    case 48:
                        return 7;
                    case 43:
                    case 44:
                    case 52:
                    case 53:
                    case 13:
                    case 40:
                    case 14:
                    case 41:
                    case 42:
                        return 6;
                    case 34:
                    case 38:
                    case 10:
                    case 36:
                    case 21:
                    case 51:
                    case 6:
                    case 23:
                    case 8:
                    case 25:
                        return 5;
                    case 0:
                    case 27:
                    case 47:
                    case 49:
                    case 45:
                        return 8;
                }
                return 0;

            case 4:
                switch (cell) {
                    case 0:
                    case 4:
                        return 0;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return 1;
                }
                return 0;

            case 5:
                switch (cell) {
                    case 0:
                    case 14:
                    case 21:
                        return 1;
                    case 1:
                    case 15:
                    case 22:
                        return 2;
                }
                return 0;


            case 6:
                switch (cell) {
                    case 1:
                        return 0;
                    case 0:
                    case 2:
                        return 1;
                }
                return 0;
        }

        return 0;
    }

    /**
     * Frame-bit mask for loadSprite, in the same form isSpriteLoaded passes as 1 << frame. E.g. 63
     * has bits 0–5 set, and unlisted sheets ask for bit 0 only.
     */
    private static int maskForSheet(int sheet) {
        switch (sheet) {
            case 4:
                return 3;
            case 5:
                return 7;
            case 6:
                return 3;
            case 3:
                return 255;
            case 2:
                return 63;
        }

        return 1;
    }

    /**
     * A null target is ignored; otherwise the camera follows it in steady mode 1.
     */
    public final void setOwner(PlayerStats target) {
        if (target != null) {
            owner = target;
            ownerState = 1;
        }
    }

    /**
     * Moves this camera actor to centre on its owner, then passes its pixel position to every tile
     * layer. disabled stops everything, including the layer update. Without an owner, only the
     * layer update runs, using the current position.
     */
    public final void followTarget() {
        if (disabled) return;

        if (owner != null) {
            // On screen 2 the view centres on the owner directly, and the layers move only while
            // both coordinates are not negative.
            if (Game.currentScreen == 2) {
                if (!Game.skipMove && owner.id == -1) {
                    worldX = owner.worldX - ((Game.screenWidth >> 1) << 8);
                    worldY = owner.worldY - ((Game.screenHeight >> 1) << 8);
                } else {
                    worldX = owner.worldX - ((Game.screenWidth >> 1) << 8);
                    worldY = owner.worldY - ((Game.screenHeight >> 1) << 8);

                    if (owner.id == Game.player.id) {
                        worldY -= 0;
                    }
                }

                if (worldX >= 0 && worldY >= 0) {
                    for (int layer = 0; layer < Game.layerCounts[Game.currentBlock]; layer++) {
                        if (!Game.gameOver) {
                            SoundPlayer2.setPosition(layer, Game.roundToPixel(worldX), Game.roundToPixel(worldY));
                        }
                    }
                }
                return;
            }

            int stepX = 0;
            int stepY = 0;
            // The view before this call, easing offset and margin included, so the jump to the new
            // target can be measured.
            int oldX = Game.roundToPixel(this.worldX) + (offsetX + marginX);
            int oldY = Game.roundToPixel(this.worldY) + (offsetY + marginY);

            this.worldX = (owner.worldX) - ((Game.screenWidth >> 1) << 8);
            // Vertical centring uses screenHeight minus 30, the band updateScreenPos adds.
            this.worldY = (owner.worldY) - (((Game.screenHeight - 30) >> 1) << 8);

            if (owner == Game.player) {
                this.worldY -= 0;
            }

            // Margins are taken out for the clamp and put back afterwards, so the clamp works on
            // the view without them.
            this.worldX -= (marginX << 8);
            this.worldY -= (marginY << 8);

            clampCamera();

            this.worldX += (marginX << 8);
            this.worldY += (marginY << 8);

            int elapsed = Game.frameDelta;

            switch (ownerState) {
                case 0:
                    // Travel mode: the offset first absorbs the jump, then shrinks at a rate that
                    // covers the distance to the travel target in the time left. Example: 60 px
                    // away, with 300 left and elapsed 50, gives a step of 10 px. When the offset
                    // reaches 0 or the time is spent, steady mode 1 takes over.
                    offsetX += Game.roundToPixel(this.worldX) - oldX;
                    offsetY += Game.roundToPixel(this.worldY) - oldY;

                    if (travelStep >= 0 && travelStep < (travelLength)) {
                        int remaining = (travelLength - travelStep > 0) ? (travelLength - travelStep) : 1;
                        stepX = Math.abs(travelTargetX - Game.roundToPixel(this.worldX) + marginX) * elapsed / remaining;
                        stepY = Math.abs(travelTargetY - Game.roundToPixel(this.worldY) + marginY) * elapsed / remaining;
                    } else {
                        stepX = Math.abs(offsetX);
                        stepY = Math.abs(offsetY);
                    }

                    travelStep += elapsed;

                    if ((offsetX == 0 && offsetY == 0) || (travelStep >= travelLength)) {
                        ownerState = 1;
                    }
                    break;
                case 1:
                    // Steady mode eases 3 px across and 4 px down per 70 units of elapsed time,
                    // e.g. elapsed 70 gives steps of 3 and 4, elapsed 50 gives 2 and 2.
                    stepX = (3 * elapsed) / 70;
                    stepY = (4 * elapsed) / 70;
                    break;
            }

            // Each offset moves toward 0 by its step without crossing it.
            if (offsetY > 0) offsetY = (offsetY - stepY > 0) ? (offsetY - stepY) : 0;

            if (offsetY < 0) offsetY = (offsetY + stepY < 0) ? (offsetY + stepY) : 0;

            if (offsetX > 0) offsetX = (offsetX - stepX > 0) ? (offsetX - stepX) : 0;

            if (offsetX < 0) offsetX = (offsetX + stepX < 0) ? (offsetX + stepX) : 0;

            // The remaining offset holds the camera back from the target, which gives the lag.
            this.worldX -= ((offsetX + marginX) << 8);
            this.worldY -= ((offsetY + marginY) << 8);

            // Shake offsets are random within ±shakeIntensity pixels, one frame per shakeTimer count.
            if (Game.shakeTimer > 0) {
                Game.shakeTimer--;
                Game.shakeX = (Game.randomRange(0, Game.shakeIntensity * 2) - Game.shakeIntensity) << 8;
                Game.shakeY = (Game.randomRange(0, Game.shakeIntensity * 2) - Game.shakeIntensity) << 8;
            } else {
                Game.shakeX = 0;
                Game.shakeY = 0;
            }

            this.worldX += Game.shakeX;
            this.worldY += Game.shakeY;

            // Only steady mode clamps again after the shake; the level edges below bound the
            // result either way.
            if (ownerState == 1) clampCamera();

            // Keeps the view inside the level size read from SoundPlayer2.levelSize[0].
            if (this.worldX < 0) {
                this.worldX = 0;
            }

            if ((this.worldX + (Game.screenWidth << 8)) > (SoundPlayer2.levelSize[0][4] << 8)) {
                this.worldX = (SoundPlayer2.levelSize[0][4] - Game.screenWidth) << 8;
            }

            if (this.worldY < 0) {
                this.worldY = 0;
            }

            if ((this.worldY + (Game.screenHeight << 8)) > (SoundPlayer2.levelSize[0][5] << 8)) {
                this.worldY = (SoundPlayer2.levelSize[0][5] - Game.screenHeight + 30) << 8;
            }

        }

        for (int layer = 0; layer < Game.layerCounts[Game.currentBlock]; layer++) {
            // A failure on one layer is appended to Game.errorLog, and the remaining layers still
            // update.
            try {
                if (!Game.gameOver) {
                    SoundPlayer2.setPosition(layer, Game.roundToPixel(this.worldX), Game.roundToPixel(this.worldY));
                }
            } catch (Exception ex) {
                Game.errorLog = Game.errorLog + " " + ex;
            }
        }
    }

    /**
     * cameraRect[1] is a top inset that extends the clamp area upwards; cameraRect[2] and
     * cameraRect[3] shrink the usable view width and height.
     */
    public static void setCameraRect(int left, int top, int right, int bottom) {
        cameraRect[0] = left;
        cameraRect[1] = top;
        cameraRect[2] = right;
        cameraRect[3] = bottom;
    }

    /**
     * Keeps the view inside the current area body. If the body's params[10] is 0, the index
     * switches to Game.defaultAreaIndex, and -1 ends the clamp. An area smaller than the view is
     * centred: a 100 px area in a 176 px view puts the view 38 px left of the area. Vertical is
     * handled before the horizontal early returns.
     */
    private void clampCamera() {
        if (Game.areaIndex == -1) return;

        if (Game.bodies[Game.areaIndex].params[10] == 0) {
            Game.areaIndex = Game.defaultAreaIndex;

            if (Game.areaIndex == -1) return;

        }

        int areaX = Game.roundToPixel(Game.bodies[Game.areaIndex].worldX) + Game.bodies[Game.areaIndex].params[2];
        // cameraRect[1] raises the area's top and adds the same amount to its height, so the
        // bottom edge stays put.
        int areaY = ((Game.roundToPixel(Game.bodies[Game.areaIndex].worldY) + Game.bodies[Game.areaIndex].params[3]) - cameraRect[1]);
        int areaWidth = Game.bodies[Game.areaIndex].params[0];
        int areaHeight = Game.bodies[Game.areaIndex].params[1] + cameraRect[1];
        int viewWidth = Game.screenWidth - cameraRect[2];
        int viewHeight = Game.screenHeight - cameraRect[3];

        if (viewHeight >= areaHeight) {
            worldY = (areaY + ((areaHeight - viewHeight) >> 1)) << 8;
        } else if (worldY < (areaY << 8)) {
            worldY = areaY << 8;
        } else if ((worldY + (viewHeight << 8)) > ((areaY + areaHeight) << 8)) {
            worldY = (((areaY + areaHeight) - viewHeight) << 8);
        }

        if (viewWidth >= areaWidth) {
            worldX = (areaX + ((areaWidth - viewWidth) >> 1)) << 8;
            return;
        } else if (worldX < (areaX << 8)) {
            worldX = areaX << 8;
            return;
        } else if ((worldX + (viewWidth << 8)) > ((areaX + areaWidth) << 8)) {
            worldX = (((areaX + areaWidth) - viewWidth) << 8);
        }
    }

    /**
     * Keeps the current direction when the input includes it, so holding two keys does not flip
     * the direction. Otherwise the first group hit, in the order 0x404, 0x900, 0x1092, 0x2248,
     * becomes the direction. Example: moveDirs 2304 with input 1024 gives 1028. An empty mask
     * stays 0.
     */
    private static int normaliseMask(int mask) {
        if ((mask & moveDirs) != 0) {
            mask &= moveDirs;
        } else if ((mask & 0x404) != 0) {
            mask = 1028;
        } else if ((mask & 0x900) != 0) {
            mask = 2304;
        } else if ((mask & 0x1092) != 0) {
            mask = 4242;
        } else if ((mask & 0x2248) != 0) {
            mask = 8776;
        }

        return mask;
    }

    /**
     * Runs one input step for the actor according to moveMode, then moves it with tryMove along
     * moveDirs at the current speed. speedFactor is reset to 110 on each call, which also speeds
     * up the animation in act.
     */
    private static void chooseMove(PlayerStats actor) {
        int dirs = 0;
        PlayerStats.speedFactor = 110;

        SoundPlayer2 gfx = actor.gfxState;
        updateKeyMasks();

        // 0x3fde is exactly the union of the four direction groups, so any held direction bit
        // yields one direction.
        dirs = normaliseMask(heldMask & 0x3fde);

        switch (moveMode) {
            case 0:
                // Mode 0: a direction starts walking; an action key (5 or 11) runs
                // interactWithNeighbours; the 0x10000 bit (keyMask code 18) enters state 21 when
                // tables exist; otherwise idle time grows.
                if (Game.inputLocked) break;

                if (dirs != 0) {
                    if ((moveDirs & dirs) == 0) setMoveDirs(dirs);
                    moveStep(1, actor);
                } else if (Game.isPressed(5) || Game.isPressed(11)) {
                    interactWithNeighbours(actor);
                } else if ((pressedMask & 0x10000) != 0 && !tablesEmpty()) {
                    Game.setState(21);
                } else {
                    accumulateIdleStep();
                }
                break;

            case 1:
                // Mode 1: releasing the direction stops the actor. A new direction resets the
                // action timer; holding the same one adds frameDelta to idle time and action time.
                if (dirs == 0) {
                    actionTimer = 0;
                    nudgeSide = 0;
                    moveStep(0, actor);
                    break;
                }

                if ((moveDirs & dirs) == 0) {
                    setMoveDirs(dirs);
                    actionTimer = 0;
                } else {
                    idleTime += Game.frameDelta;
                    actionTimer += Game.frameDelta;
                }

                if (actionTimer >= 100) {
                    moveStep(1, actor);
                } else {
                    moveStep(1, actor);
                }
                break;
            case 3:
                actionTimer = 0;
                // Mode 3 slows down. A new direction that reverses on the same axis (combined bits
                // exactly 0xd04 or 0x32da) does not turn the actor; any other new direction turns
                // it at once. Holding the current direction for more than 150 restarts walking.
                // Otherwise the actor decelerates and stops when speed reaches 0.
                if (dirs != 0 && (moveDirs & moveDirsPrev) != 0) {
                    if ((moveDirs & dirs) == 0) {
                        if (((dirs | moveDirs) ^ 0xd04) == 0 || ((dirs | moveDirs) ^ 0x32da) == 0) {
                        } else {
                            setMoveDirs(dirs);
                            break;
                        }
                    } else if ((moveDirs & dirs) != 0) {
                        if (holdTimer > 150) {
                            moveStep(1, actor);
                            holdTimer = 0;
                            break;
                        }
                        holdTimer += Game.frameDelta;
                    }

                } else if ((moveDirs & dirs) != 0) {
                    if (holdTimer > 150) {
                        moveStep(1, actor);
                        holdTimer = 0;
                        break;
                    }
                    holdTimer += Game.frameDelta;
                }

                moveStep(3, actor);
                if (speed == 0) {
                    moveStep(0, actor);
                }
                break;
            case 4:
                // Mode 4 stops unless one of animations 12–15, the mode 4 set, is playing, and it
                // also stops once that animation finishes.
                if ((gfx.animation != (3 * 4)) && (gfx.animation != (3 * 4 + 1)) && (gfx.animation != (3 * 4 + 2)) && (gfx.animation != (3 * 4 + 3))) {
                    moveStep(0, actor);
                }

                if (gfx.isFinished()) {
                    moveStep(0, actor);
                } else {
                    moveStep(4, actor);
                }
                break;
            case 6:
                // Mode 6 heads for params[5], params[6] and skips tryMove once there.
                if (actor.arriveAtTarget()) {
                    return;
                }
                break;
        }

        // Mode 4 passes a negative velocity.
        tryMove(actor, moveDirs, (speed * ((moveMode == 4) ? (-1) : 1)));
    }

    // collects the nearest interactable actor of each kind around the player
    private static void collectNeighbours(PlayerStats player) {
        // Skipped entirely when Game.cheatsEnabled is set, which leaves the previous neighbours in
        // place.
        if (Game.cheatsEnabled) return;

        int slot;

        // Only layer 1 is scanned. maxNeighbour ends as the highest slot of any active candidate
        // seen, whether stored or not.
        maxNeighbour = 0;
        for (int i = 0; i < 5 + 2 + 1; i++) {
            player.neighbours[i] = null;
        }

        for (PlayerStats other = actorLists[1]; other != null; other = other.nextActor) {
            if ((slot = neighbourIndex(other.kind)) < 0 || other.inactive) {
                continue;
            }

            switch (other.kind) {
                case 4:
                    // A kind 4 counts when it has talk or a command, lies within 45 px on both
                    // axes, and the player faces it. The closest one wins, with ties going to the
                    // later one.
                    if (other.params[5] > 0 || other.params[6] > 0) {
                        int dx = (player.worldX - other.worldX < 0) ? -(player.worldX - other.worldX) : (player.worldX - other.worldX);
                        int dy = (player.worldY - other.worldY < 0) ? -(player.worldY - other.worldY) : (player.worldY - other.worldY);

                        if (dx <= 11520 && dy <= 11520 && facesTarget(Game.player, other)) {
                            int distance = approxDistance(player.worldX, player.worldY, other.worldX, other.worldY);
                            if (player.neighbours[slot] == null || approxDistance(player.worldX, player.worldY, player.neighbours[slot].worldX, player.neighbours[slot].worldY) >= distance) {
                                player.neighbours[slot] = other;
                            }
                        }
                    }
                    break;

                case 6:
                    if (other.isNearPlayer()) {
                        // A gate counts when it is near and either params[2] is non-zero or it
                        // needs a higher tier.
                        if (other.params[2] != 0 || other.params[4] > tierIndex) {
                            player.neighbours[slot] = other;
                        }
                    }
                    break;

                case 16: {
                    int distance;

                    // A part is skipped when it has neither command nor talk (with the 10000
                    // threshold for high ids), is beyond 45 px, is on sheet 12 with the player
                    // above it, or is farther than the one already kept.
                    if (other.params[3] <= 0 && (other.params[2] <= 0 && other.id < 10000 || other.params[2] <= 10000 && other.id >= 10000)
                            || (distance = approxDistance(player.worldX, player.worldY, other.worldX, other.worldY)) > 11520
                            || other.spriteIndex == 12 && player.worldY < other.worldY
                            || player.neighbours[slot] != null && approxDistance(player.worldX, player.worldY, player.neighbours[slot].worldX, player.neighbours[slot].worldY) < distance) {
                        break;
                    }
                    player.neighbours[slot] = other;
                    break;
                }
                case 17:
                    if (other.params[3] <= 0 && (other.params[2] <= 0 && other.id < 10000 || other.params[2] <= 10000 && other.id >= 10000)
                            || approxDistance(player.worldX, player.worldY, other.worldX, other.worldY) > 11520) {
                        break;
                    }
                    player.neighbours[slot] = other;
                    break;
                case 55: {
                    if (other.params[0] == 0) break;

                    // A zone counts while enabled and while the player's point lies inside its
                    // params[3] by params[4] box.
                    int touchX = Game.roundToPixel(other.worldX);
                    int touchY = Game.roundToPixel(other.worldY);
                    int touchX2 = touchX + other.params[3];
                    int touchY2 = touchY + other.params[4];

                    if (Game.roundToPixel(player.worldY) >= touchY && touchY2 > Game.roundToPixel(player.worldY) && Game.roundToPixel(player.worldX) >= touchX && touchX2 > Game.roundToPixel(player.worldX)) {
                        player.neighbours[slot] = other;
                    }
                    break;
                }
                case 26:
                    // An already unlocked kind 26 (params[7] = 1) is passed over; otherwise it
                    // counts within 45 px.
                    if (other.params[7] == 1) {
                        break;
                    }

                    if (approxDistance(player.worldX, player.worldY, other.worldX, other.worldY) <= 11520) {
                        player.neighbours[slot] = other;
                    }
                    break;
                case 56:
                    // A kind 56 counts when overlapsPlayer holds and its destination params[3] is
                    // not -1.
                    if (other.overlapsPlayer()) {
                        if (other.kind != 56 || other.params[3] != -1) {
                            player.neighbours[slot] = other;
                        }
                    }
            }

            if (maxNeighbour < slot) {
                maxNeighbour = slot;
            }
        }
    }

    /**
     * Slot in neighbours[] for each kind; actorKindForIndex maps back. Slot order matters because
     * interactWithNeighbours tries slots from 0 up.
     */
    private static int neighbourIndex(int kind) {
        switch (kind) {
            case 4:
                return 3;
            case 16:
                return 5;
            case 17:
                return 4;
            case 26:
                return 2;
            case 6:
                return 7;
            case 56:
                return 6;
            case 55:
                return 0;
        }

        return -1;
    }

    /**
     * Inverse of neighbourIndex. Slot 1 maps to kind 22, which neighbourIndex never returns, so
     * collectNeighbours does not fill that slot.
     */
    public final static int actorKindForIndex(int index) {
        switch (index) {
            case 3:
                return 4;
            case 4:
                return 17;
            case 5:
                return 16;
            case 6:
                return 56;
            case 7:
                return 6;
            case 2:
                return 26;
            case 0:
                return 55;
            case 1:
                return 22;
        }

        return -1;
    }

    /**
     * Switches the move mode and updates speed. A mode change, or a turn (moveDirsPrev sharing no
     * bit with moveDirs), refreshes the animation. Mode 3 keeps moveDirsPrev so tryMove can carry
     * on along the old direction.
     */
    static void moveStep(int mode, PlayerStats actor) {
        if (moveMode != mode || (moveDirsPrev & moveDirs) == 0) {
            moveMode = mode;

            if (mode != 3) moveDirsPrev = moveDirs;

            if (actor.gfxState != null) {
                applyMoveAnim(actor.gfxState);
            }
        }

        // Elapsed time is capped at 75, so one long frame adds at most 11 to speed.
        int elapsed = Math.min(75, Game.frameDelta);

        switch (moveMode) {
            case 0:
                actionTimer = 0;
                speed = 0;
                return;

            case 1:
                // Walking adds ((3 × elapsed) << 8) / 4900 to speed, e.g. 7 at elapsed 50, up to a
                // maximum of 43. Modes 3 and 4 take the same amount off, down to 0. Modes 0 and 6
                // stop at once.
                speed += ((3 * elapsed) << 8) / 4900;

                if (speed > 43) {
                    speed = 43;
                    return;
                }
                break;
            case 3:
            case 4:
                actionTimer = 0;
                speed -= ((3 * elapsed) << 8) / 4900;

                if (speed < 0) {
                    speed = 0;
                }
                break;
            case 6:
                actionTimer = 0;
                speed = 0;
                return;
        }
    }

    private static void setMoveDirs(int dirs) {
        moveDirs = dirs;
    }

    /**
     * The animation is the direction base (1028 → 0, 2304 → 1, 4242 → 2, 8776 → 3) plus 4 for
     * modes 1 and 6, 16 for mode 3, or 12 for mode 4, which plays once. Example: walking along
     * 4242 gives 6. An index past the sprite's animation count, or Game.busy, leaves the current
     * animation playing.
     */
    static void applyMoveAnim(SoundPlayer2 gfx) {
        int animation = 0;
        int loop = -1;

        if (moveMode != 3) {
            moveDirsPrev = moveDirs;
        }

        switch (moveDirs) {
            case 1028:
                animation = 0;
                break;
            case 2304:
                animation = 1;
                break;
            case 4242:
                animation = 2;
                break;
            case 8776:
                animation = 3;
                break;
        }

        switch (moveMode) {
            case 1:
            case 6:
                animation += (1 * 4);
                break;
            case 3:
                animation += (4 * 4);
                break;
            case 4:
                loop = 1;

                animation += (3 * 4);
                break;
        }

        if (animation != gfx.animation) {
            if (gfx.sprite != null && animation >= gfx.sprite.animationCount()) {
                return;
            }
            if (!Game.busy) {
                gfx.setAnimation(animation, loop);
            }
        }
    }

    // moves in chunks of at most 8 pixels, sliding diagonally along solid tile edges
    private static boolean tryMove(PlayerStats actor, int direction, int velocity) {
        // This frame's distance is velocity × elapsed × speedFactor / 100, halved in mode 3 while
        // turning. Example: speed 43, elapsed 50 and speedFactor 110 give 2365 units, moved as a
        // 2048 chunk (8 px) and then 317.
        int amount = velocity;
        int elapsed = Math.min(75, Game.frameDelta);

        if (moveMode == 3 && (moveDirs & moveDirsPrev) == 0) {
            amount >>= 1;
        }

        blockedSide = false;

        int remaining = amount * elapsed * speedFactor / 100;

        boolean first = true;
        int chunk;
        for (; remaining > 0; remaining -= chunk) {
            boolean snapX = false;
            boolean snapY = false;
            int pixelX = Game.roundToPixel(actor.worldX);
            int pixelY = Game.roundToPixel(actor.worldY);
            chunk = (remaining > (8 << 8) ? (8 << 8) : remaining);
            // setProbe prepares the isSolidTile checks for this chunk's direction and starting
            // pixel.
            Game.setProbe(direction, pixelX, pixelY, chunk >> 8);

            // About chunk / √2, so a slide along both axes covers roughly the chunk's length, e.g.
            // 2048 gives 1454.
            int diagonal = (chunk * 71 / 100);


            switch (direction) {
                case 1028:
                    if (!Game.isSolidTile(7) && !Game.isSolidTile(3) && !Game.isSolidTile(10)) {
                        if (!Game.isSolidTile(9) && !Game.isSolidTile(4) && !Game.isSolidTile(12)) {
                            actor.worldY -= chunk;
                            // Snap target is the cell start plus halfCell + 1, just past the
                            // centre of the 12 px cell, e.g. pixel 50 gives 48 + 7 = 55. It is
                            // applied only if the chunk ends blocked.
                            pixelY = pixelY / 12 * 12 + halfCell + 1;
                            snapY = true;
                            break;
                        }
                        // A solid cell ahead turns the chunk into a slide: each axis part moves
                        // only if the cell halfCell beyond it is free.
                        blockedSide = true;

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY - (diagonal + (halfCell << 8))) / 12)) {
                            actor.worldY -= diagonal;
                        }

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX + (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            actor.worldX += diagonal;
                        }
                        break;
                    }
                    blockedSide = true;

                    if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY - (diagonal + (halfCell << 8))) / 12)) {
                        actor.worldY -= diagonal;
                    }

                    if (!Game.isBlocked(Game.roundToPixel(actor.worldX - (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                        actor.worldX -= diagonal;
                    }
                    break;
                case 2304:
                    if (!Game.isSolidTile(15) && !Game.isSolidTile(4) && !Game.isSolidTile(12)) {
                        if (!Game.isSolidTile(13) && !Game.isSolidTile(3) && !Game.isSolidTile(10)) {
                            actor.worldY += chunk;
                            pixelY = pixelY / 12 * 12 + halfCell + 1;
                            snapY = true;
                            break;
                        }
                        blockedSide = true;

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY + (diagonal + (halfCell << 8))) / 12)) {
                            actor.worldY += diagonal;
                        }

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX - (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            actor.worldX -= diagonal;
                        }
                        break;
                    }
                    blockedSide = true;

                    if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY + (diagonal + (halfCell << 8))) / 12)) {
                        actor.worldY += diagonal;
                    }

                    if (!Game.isBlocked(Game.roundToPixel(actor.worldX + (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                        actor.worldX += diagonal;
                    }
                    break;
                case 4242:
                    if (!Game.isSolidTile(7) && !Game.isSolidTile(1) && !Game.isSolidTile(8)) {
                        if (!Game.isSolidTile(13) && !Game.isSolidTile(2) && !Game.isSolidTile(14)) {
                            actor.worldX -= chunk;
                            snapX = true;
                        } else {
                            blockedSide = true;

                            if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY + (diagonal + (halfCell << 8))) / 12)) {
                                actor.worldY += diagonal;
                            }

                            if (!Game.isBlocked(Game.roundToPixel(actor.worldX - (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                                actor.worldX -= diagonal;
                            }
                        }
                    } else {
                        blockedSide = true;

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY - (diagonal + (halfCell << 8))) / 12)) {
                            actor.worldY -= diagonal;
                        }

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX - (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            actor.worldX -= diagonal;
                        }
                    }

                    // For horizontal moves, the snap target becomes the cell centre + 1 only when
                    // moveDirs has no vertical bit; otherwise a blocked chunk snaps back to its
                    // starting pixel.
                    if ((moveDirs & 0xd04) == 0) {
                        pixelX = pixelX / 12 * 12 + halfCell + 1;
                    }
                    break;
                case 8776:
                    if (!Game.isSolidTile(9) && !Game.isSolidTile(1) && !Game.isSolidTile(8)) {
                        if (!Game.isSolidTile(15) && !Game.isSolidTile(2) && !Game.isSolidTile(14)) {
                            actor.worldX += chunk;
                            snapX = true;
                        } else {
                            blockedSide = true;

                            if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY + (diagonal + (halfCell << 8))) / 12)) {
                                actor.worldY += diagonal;
                            }

                            if (!Game.isBlocked(Game.roundToPixel(actor.worldX + (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                                actor.worldX += diagonal;
                            }
                        }
                    } else {
                        blockedSide = true;

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY - (diagonal + (halfCell << 8))) / 12)) {
                            actor.worldY -= diagonal;
                        }

                        if (!Game.isBlocked(Game.roundToPixel(actor.worldX + (diagonal + (halfCell << 8))) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            actor.worldX += diagonal;
                        }
                    }

                    if ((moveDirs & 0xd04) == 0) {
                        pixelX = pixelX / 12 * 12 + halfCell + 1;
                    }
                    break;
            }

            // While turning in mode 3, the old direction carries on by the same chunk. The carry
            // is undone when checkCollisionAlt finds it blocked.
            if (moveMode == 3) {
                int savedX = actor.worldX;
                int savedY = actor.worldY;

                switch (direction) {
                    case 1028:
                    case 2304:
                        if ((moveDirsPrev & 0x2248) != 0) {
                            actor.worldX += chunk;
                        }

                        if ((moveDirsPrev & 0x1092) != 0)
                            actor.worldX -= chunk;
                        break;
                    case 4242:
                    case 8776:
                        if ((moveDirsPrev & 0x404) != 0) {
                            actor.worldY -= chunk;
                        }

                        if ((moveDirsPrev & 0x900) != 0) {
                            actor.worldY += chunk;
                        }
                        break;
                }

                if (checkCollisionAlt(actor, moveDirsPrev, false, halfCell, false)) {
                    actor.worldX = savedX;
                    actor.worldY = savedY;
                }
            }

            // Resolution runs only on the first chunk. A blocked probe ends the move with any snap
            // applied and returns false; true means the whole distance was tried without a block.
            if (checkCollisionSimple(actor, direction, false, first)) {
                if (snapX) {
                    actor.worldX = (pixelX << 8);
                }

                if (snapY) {
                    actor.worldY = (pixelY << 8);
                }
                return false;
            }

            first = false;
        }

        return true;
    }

    /**
     * Probes the point reach pixels ahead in the move direction: margin, plus this frame's travel
     * when addSpeed. Vertical moves also probe half to either side. With resolve, an edge clipped
     * on one side is nudged away by NUDGE_STEP or snapped to the cell centre (cell start +
     * halfCell, e.g. x 40 becomes 42), and blocked is set. Vertical moves are 0xd04 bits,
     * horizontal 0x32da. Returns true when the probe is blocked.
     */
    private static boolean checkCollision(PlayerStats actor, int dirs, boolean addSpeed, int margin, boolean resolve) {
        int half = 0;
        int pixelX = Game.roundToPixel(actor.worldX);
        int pixelY = Game.roundToPixel(actor.worldY);
        int reach = margin;

        if (resolve) {
            blocked = false;
        }

        if (addSpeed) {
            int elapsed = Math.min(75, Game.frameDelta);
            reach += Game.roundToPixel(speed * elapsed);
        }

        resolved:
        {
            if ((dirs & 0xd04) != 0) {
                // half keeps the side probes NUDGE_STEP inside the cell's half width. Horizontal
                // moves leave it at 0, so their final test checks the probe point alone.
                half = (halfCell - Game.roundToPixel(BufferConstants.NUDGE_STEP));

                if ((dirs & 0x404) != 0) {
                    pixelY -= reach;
                } else {
                    pixelY += (reach - 1);
                }

                if (resolve) {
                    if (Game.isBlocked((pixelX + halfCell) / 12, pixelY / 12)
                            && !(Game.isBlocked((pixelX - 12) / 12, pixelY / 12) && Game.isBlocked((pixelX - half) / 12, pixelY / 12))) {
                        // The free-side test here uses the player's row rather than the probe row.
                        if (!Game.isBlocked((pixelX - 12) / 12, Game.roundToPixel(Game.player.worldY) / 12)) {
                            actor.worldX -= BufferConstants.NUDGE_STEP;
                            pixelX = Game.roundToPixel(actor.worldX);
                        } else {
                            actor.worldX = ((pixelX / 12) * 12 + halfCell) << 8;
                            half = 0;
                        }
                        blocked = true;
                        break resolved;
                    }

                    if (!(Game.isBlocked((pixelX + 12) / 12, pixelY / 12) && Game.isBlocked((pixelX + half) / 12, pixelY / 12))
                            && Game.isBlocked((pixelX - halfCell) / 12, pixelY / 12)) {
                        if (!Game.isBlocked((pixelX + 12) / 12, Game.roundToPixel(Game.player.worldY) / 12)) {
                            actor.worldX += BufferConstants.NUDGE_STEP;
                            pixelX = Game.roundToPixel(actor.worldX);
                        } else {
                            actor.worldX = ((pixelX / 12) * 12 + halfCell) << 8;
                            half = 0;
                        }
                        blocked = true;
                        break resolved;
                    }

                    // When not already sliding, nudgeSide keeps the side chosen on earlier frames
                    // (3 left, 4 right). A fresh choice prefers left when the actor's cell is past
                    // half of Gfx.bounds[0][2], otherwise right.
                    if (Game.isBlocked((pixelX - halfCell) / 12, pixelY / 12) && !blockedSide) {
                        if (nudgeSide == 3 && !Game.isBlocked(Game.roundToPixel(actor.worldX - BufferConstants.SIDE_PROBE_DISTANCE) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            actor.worldX -= BufferConstants.NUDGE_STEP;
                        } else if (nudgeSide == 4 && !Game.isBlocked(Game.roundToPixel(actor.worldX + BufferConstants.SIDE_PROBE_DISTANCE) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            actor.worldX += BufferConstants.NUDGE_STEP;
                        } else if (Game.roundToPixel(actor.worldX) / 12 > SoundPlayer2.levelSize[0][2] >> 1 && !Game.isBlocked(Game.roundToPixel(actor.worldX - BufferConstants.SIDE_PROBE_DISTANCE) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            nudgeSide = 3;
                            actor.worldX -= BufferConstants.NUDGE_STEP;
                        } else if (!Game.isBlocked(Game.roundToPixel(actor.worldX + BufferConstants.SIDE_PROBE_DISTANCE) / 12, Game.roundToPixel(actor.worldY) / 12)) {
                            nudgeSide = 4;
                            actor.worldX += BufferConstants.NUDGE_STEP;
                        } else {
                            nudgeSide = 0;
                        }

                        pixelX = Game.roundToPixel(actor.worldX);
                    }
                }
            } else if ((dirs & 0x32da) != 0) {
                if ((dirs & 0x2248) != 0) {
                    pixelX += (reach - 1);
                } else
                    pixelX -= reach;

                if (resolve) {
                    if (Game.isBlocked(pixelX / 12, pixelY / 12)
                            && !(Game.isBlocked(pixelX / 12, (pixelY - 8) / 12) && Game.isBlocked(pixelX / 12, (pixelY - 0) / 12))) {
                        if (!Game.isBlocked(Game.roundToPixel(Game.player.worldX) / 12, (pixelY - 8) / 12)) {
                            actor.worldY -= BufferConstants.NUDGE_STEP;
                            pixelY = Game.roundToPixel(actor.worldY);
                        } else {
                            actor.worldY = (((pixelY / 12) * 12 + halfCell) << 8) + 1;
                        }
                        blocked = true;
                        break resolved;
                    }

                    if (!(Game.isBlocked(pixelX / 12, pixelY / 12) && Game.isBlocked(pixelX / 12, (pixelY + 0) / 12))
                            && Game.isBlocked(pixelX / 12, (pixelY - halfCell) / 12)) {
                        if (!Game.isBlocked(Game.roundToPixel(Game.player.worldX) / 12, (pixelY + 12) / 12)) {
                            actor.worldY += BufferConstants.NUDGE_STEP;
                            pixelY = Game.roundToPixel(actor.worldY);
                        } else {
                            actor.worldY = ((pixelY / 12) * 12 + halfCell) << 8;
                        }
                        blocked = true;
                        break resolved;
                    }

                    if (Game.isBlocked(pixelX / 12, (pixelY - halfCell) / 12) && !blockedSide) {
                        if (nudgeSide == 1 && !Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY - BufferConstants.SIDE_PROBE_DISTANCE) / 12)) {
                            actor.worldY -= BufferConstants.NUDGE_STEP;
                        } else if (nudgeSide == 2 && !Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY + BufferConstants.SIDE_PROBE_DISTANCE) / 12)) {
                            actor.worldY += BufferConstants.NUDGE_STEP;
                        } else if (Game.roundToPixel(actor.worldY) / 12 > SoundPlayer2.levelSize[0][3] >> 1 && !Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY - BufferConstants.SIDE_PROBE_DISTANCE) / 12)) {
                            nudgeSide = 1;
                            actor.worldY -= BufferConstants.NUDGE_STEP;
                        } else if (!Game.isBlocked(Game.roundToPixel(actor.worldX) / 12, Game.roundToPixel(actor.worldY + BufferConstants.SIDE_PROBE_DISTANCE) / 12)) {
                            nudgeSide = 2;
                            actor.worldY += BufferConstants.NUDGE_STEP;
                        } else {
                            nudgeSide = 0;
                        }

                        pixelY = Game.roundToPixel(actor.worldY);
                    }
                }
            }
        }

        // Blocked when the probe point, or any of its ±half neighbours on the same row, is solid.
        if (!Game.isBlocked(pixelX / 12, pixelY / 12) && !Game.isBlocked((pixelX + half) / 12, (pixelY + 0) / 12)
                && !Game.isBlocked((pixelX - half) / 12, (pixelY - 0) / 12)
                && !Game.isBlocked((pixelX + half) / 12, (pixelY - 0) / 12)
                && !Game.isBlocked((pixelX - half) / 12, (pixelY - 0) / 12)) {
            return false;
        }

        return true;
    }

    /**
     * Same probe as checkCollision; tryMove uses it to test mode 3's sideways carry. The
     * differences: each axis gets its own half offset, the free-side tests use the probe row, and
     * when both cells on the far side are blocked, resolution stops without a nudge. Returns true
     * when the probe is blocked.
     */
    private static boolean checkCollisionAlt(PlayerStats actor, int dirs, boolean addSpeed, int margin, boolean resolve) {
        int halfX = 0;
        int halfY = 0;
        int pixelX = Game.roundToPixel(actor.worldX);
        int pixelY = Game.roundToPixel(actor.worldY);

        int reach = margin;

        if (resolve) blocked = false;

        if (addSpeed) {
            int elapsed = Math.min(75, Game.frameDelta);
            reach += Game.roundToPixel(speed * elapsed);
        }

        resolved:
        {
            if ((dirs & 0xd04) != 0) {
                halfX = (halfCell - Game.roundToPixel(BufferConstants.NUDGE_STEP));
                if ((dirs & 0x404) != 0) {
                    pixelY -= reach;
                } else {
                    pixelY += (reach - 1);
                }


                if (resolve) {
                    if (Game.isBlocked((pixelX + halfCell) / 12, pixelY / 12)
                            && !(Game.isBlocked((pixelX - 12) / 12, pixelY / 12) && Game.isBlocked((pixelX - halfX) / 12, pixelY / 12))) {
                        if (!Game.isBlocked((pixelX - 12) / 12, pixelY / 12)) {
                            actor.worldX -= BufferConstants.NUDGE_STEP;
                            pixelX = Game.roundToPixel(actor.worldX);
                        } else {
                            actor.worldX = ((pixelX / 12) * 12 + halfCell) << 8;
                            halfX = 0;
                        }
                        blocked = true;
                        break resolved;
                    }

                    // Far side fully blocked: no nudge, only the final test runs.
                    if (Game.isBlocked((pixelX + 12) / 12, pixelY / 12) && Game.isBlocked((pixelX + halfX) / 12, pixelY / 12)) {
                        break resolved;
                    }

                    if (Game.isBlocked((pixelX - halfCell) / 12, pixelY / 12)) {
                        if (!Game.isBlocked((pixelX + 12) / 12, pixelY / 12)) {
                            actor.worldX += BufferConstants.NUDGE_STEP;
                            pixelX = Game.roundToPixel(actor.worldX);
                        } else {
                            actor.worldX = ((pixelX / 12) * 12 + halfCell) << 8;
                            halfX = 0;
                        }
                        blocked = true;
                    }
                }
            } else if ((dirs & 0x32da) != 0) {
                halfY = halfCell - Game.roundToPixel(BufferConstants.NUDGE_STEP);
                if ((dirs & 0x2248) != 0) {
                    pixelX += (reach - 1);
                } else {
                    pixelX -= reach;
                }

                if (resolve) {
                    if (Game.isBlocked(pixelX / 12, (pixelY + halfCell) / 12)
                            && !(Game.isBlocked(pixelX / 12, (pixelY - 12) / 12) && Game.isBlocked(pixelX / 12, (pixelY - halfY) / 12))) {
                        if (!Game.isBlocked(pixelX / 12, (pixelY - 12) / 12)) {
                            actor.worldY -= BufferConstants.NUDGE_STEP;
                            pixelY = Game.roundToPixel(actor.worldY);
                        } else {
                            actor.worldY = ((pixelY / 12) * 12 + halfCell) << 8;
                            halfY = 0;
                        }
                        blocked = true;
                        break resolved;
                    }

                    if (Game.isBlocked(pixelX / 12, (pixelY + 12) / 12) && Game.isBlocked(pixelX / 12, (pixelY + halfY) / 12)) {
                        break resolved;
                    }

                    if (Game.isBlocked(pixelX / 12, (pixelY - halfCell) / 12)) {
                        if (!Game.isBlocked(pixelX / 12, (pixelY + 12) / 12)) {
                            actor.worldY += BufferConstants.NUDGE_STEP;
                            pixelY = Game.roundToPixel(actor.worldY);
                        } else {
                            actor.worldY = ((pixelY / 12) * 12 + halfCell) << 8;
                            halfY = 0;
                        }
                        blocked = true;
                    }
                }
            }
        }

        if (!Game.isBlocked(pixelX / 12, pixelY / 12) && !Game.isBlocked((pixelX + halfX) / 12, (pixelY + halfY) / 12)
                && !Game.isBlocked((pixelX - halfX) / 12, (pixelY - halfY) / 12)
                && !Game.isBlocked((pixelX + halfX) / 12, (pixelY - halfY) / 12)
                && !Game.isBlocked((pixelX - halfX) / 12, (pixelY - halfY) / 12)) {
            return false;
        }

        return true;
    }

    /**
     * Probes one halfCell ahead; moving back probes behind instead.
     */
    private static boolean checkCollisionSimple(PlayerStats actor, int dirs, boolean addSpeed, boolean resolve) {
        int margin = halfCell;

        switch (moveMode) {
            case 4:
                margin = -margin;
                break;
        }
        return checkCollision(actor, dirs, addSpeed, margin, resolve);
    }

    /**
     * Acts on the first filled slot, from 0 up, that handles itself. When no slot does, countdown
     * is set to 2000 for tickCountdown.
     */
    private static void interactWithNeighbours(PlayerStats player) {
        if (Game.cheatsEnabled) return;

        for (int slot = 0; slot < 5 + 2 + 1; slot++) {
            if (player.neighbours[slot] == null) {
                continue;
            }

            int targetKind = actorKindForIndex(slot);
            PlayerStats other = player.neighbours[slot];
            // An unlocked kind 26 is treated as no kind, so the loop moves on to the next slot.
            if (other.kind == 26 && other.params[7] == 1) targetKind = -1;

            switch (targetKind) {
                case 4:
                    // When a higher slot is filled with a kind other than 56 and the player does
                    // not face this actor, the next slot is tried.
                    if (slot < maxNeighbour && actorKindForIndex(maxNeighbour) != 56 && !facesTarget(player, other)) {
                        break;
                    }

                    // An actor in action 6 blocks interaction.
                    if (other.params[9] == 6) {
                        return;
                    }

                    pickDirection(player, other);

                    // A command takes precedence over talk. Talk dispatches 103 with the actor's
                    // id.
                    if (other.params[6] > 0) {
                        other.params[13] = 1;
                        other.facePlayer();
                        lastTarget = other.id;
                        int command = other.params[6];

                        // With an unlock index, the unlocked state runs params[7] instead.
                        // Otherwise params[17] is cleared and collectObject runs before the usual
                        // command. params[18] == 1 also selects params[7].
                        if (other.params[25] >= 0) {
                            if (Game.isCollected(4, other.params[25])) {
                                command = other.params[7];
                            } else {
                                other.params[17] = 0;
                                Game.collectObject(other);
                            }
                        }

                        if (other.params[18] == 1) {
                            command = other.params[7];
                        }
                        Game.dispatchCommand(116, command, -1, -1, -1);
                        return;
                    }

                    if (other.params[5] > 0) {
                        other.params[13] = 1;
                        other.facePlayer();
                        Game.dispatchCommand(103, other.params[5], other.id, -1, -1);
                    }
                    return;
                case 6:
                    // A gate only turns the player toward it.
                    if (other.params[2] == 1 || other.params[4] > tierIndex) {
                        pickDirection(player, other);
                    }
                    return;
                case 16:
                case 17:
                    if (slot < maxNeighbour && actorKindForIndex(maxNeighbour) != 56 && !facesTarget(player, other)) {
                        break;
                    }

                    pickDirection(player, other);

                    // A command above 0, or above 10000 for high ids, runs as 116. Otherwise talk
                    // params[3] runs as 103 with the player's id.
                    if (other.params[2] > 0 && other.id < 10000 || other.params[2] > 10000 && other.id >= 10000) {
                        Game.dispatchCommand(116, other.params[2], -1, -1, -1);
                        return;
                    }

                    if (other.params[3] > 0) {
                        Game.dispatchCommand(103, other.params[3], player.id, -1, -1);
                    }
                    return;
                case 26:
                    Game.collectObject(other);
                    return;
                case 55:
                    selectAction(player, -1);
                    return;
            }
        }

        countdown = 2000;
    }

    /**
     * A zone under the player runs its own commands first: params[5] when the action differs from
     * params[1], params[2] when it matches. The menu is a base per hundreds of the action plus 3
     * per unit, e.g. 102 gives 803 + 6 = 809. -1 (from interactWithNeighbours) gives 785 − 3 = 782,
     * since Java's -1 / 100 is 0 and -1 % 100 is -1. Hundreds outside 0–6 leave menu 0.
     */
    private static void selectAction(PlayerStats player, int action) {
        int slot = neighbourIndex(55);
        PlayerStats zone;
        int menu = 0;

        if ((zone = player.neighbours[slot]) != null) {
            if (zone.params[5] > 0 && zone.params[1] > 0 && zone.params[1] != action) {
                Game.dispatchCommand(116, zone.params[5], -1, -1, -1);
                return;
            }

            if (zone.params[2] > 0 && zone.params[1] == action) {
                Game.dispatchCommand(116, zone.params[2], -1, -1, -1);
                return;
            }
        }

        switch (action / 100) {
            case 1:
                menu = (803 + ((action % 100) * 3));
                break;
            case 0:
                menu = (785 + ((action % 100) * 3));
                break;
            case 2:
                menu = (815 + ((action % 100) * 3));
                break;
            case 3:
                menu = (821 + ((action % 100) * 3));
                break;
            case 4:
                menu = (833 + ((action % 100) * 3));
                break;
            case 5:
                menu = (845 + ((action % 100) * 3));
                break;
            case 6:
                menu = (863 + ((action % 100) * 3));
                break;
        }

        if (action == 0 && Game.currentChapter == 16 && Game.currentBlock == 6) {
            menu = 4742;
        }

        // Action 0 outside chapter 16 block 6 enters state 21 instead of opening a menu.
        if (action != 0 || Game.currentChapter == 16 && Game.currentBlock == 6) {
        } else {
            Game.setState(21);
            return;
        }

        // Action 2 with a kind 4 neighbour plays animation 91 when facing along 1028 or 4242, and
        // 92 otherwise. Without such a neighbour, the menu opens.
        if (action == 2) {
            int itemSlot = neighbourIndex(4);
            PlayerStats item;

            if ((item = player.neighbours[itemSlot]) != null) {
                moveStep(0, player);
                if (moveDirs != 1028 && moveDirs != 4242) {
                    player.gfxState.setAnimation(92, 1);
                } else {
                    player.gfxState.setAnimation(91, 1);
                }
            } else {
                Game.startDialog(menu, player.id, 0, 0);
                moveStep(0, player);
            }
        } else if (action == 4) {
            // Action 4 toggles alt mode and puts the actor on its alternate sheet. Action 5
            // toggles secondary mode, using altSprites[2] while it is on. Each turns the other
            // mode off and unlocks input.
            altModeOn = !altModeOn;

            secondaryMode = false;
            Game.inputLocked = false;

            player.gfxState.setSprite(altSprites[player.spriteIndex]);

            applyMoveAnim(player.gfxState);
            moveStep(0, player);
        } else if (action == 5) {
            secondaryMode = !secondaryMode;

            altModeOn = false;
            Game.inputLocked = false;
            if (secondaryMode) {
                player.gfxState.setSprite(altSprites[2]);
            } else {
                player.gfxState.setSprite(altSprites[player.spriteIndex]);
            }
            applyMoveAnim(player.gfxState);

            moveStep(0, player);
        } else {
            Game.startDialog(menu, player.id, 0, 0);
            moveStep(0, player);
        }
    }

    /**
     * True when the target lies strictly on the side the current direction points to, e.g.
     * moveDirs 1028 with a target of smaller worldY.
     */
    public final static boolean facesTarget(PlayerStats player, PlayerStats target) {
        switch (moveDirs) {
            case 1028:
                if (player.worldY > target.worldY) {
                    return true;
                }
                break;
            case 2304:
                if (player.worldY < target.worldY) {
                    return true;
                }
                break;
            case 4242:
                if (player.worldX > target.worldX) {
                    return true;
                }
                break;
            case 8776:
                if (player.worldX < target.worldX) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Faces the target, checking above first, then left, below and right. Example: same Y with a
     * larger player X gives 4242. Equal positions keep the old direction.
     */
    private static void pickDirection(PlayerStats player, PlayerStats target) {
        if (player.worldY > target.worldY) {
            setMoveDirs(1028);
        } else if (player.worldX > target.worldX) {
            setMoveDirs(4242);
        } else if (player.worldY < target.worldY) {
            setMoveDirs(2304);
        } else if (player.worldX < target.worldX) {
            setMoveDirs(8776);
        }

        applyMoveAnim(player.gfxState);
    }

    public final void snapToTarget() {
        this.worldX = params[5] << 8;
        this.worldY = params[6] << 8;
    }

    /**
     * Moves toward the cell of params[5], params[6] one axis at a time, X first, by (75 × elapsed)
     * >> 10 px, e.g. 3 px at elapsed 50. Returns true once it is in the same 12 px cell.
     */
    private boolean arriveAtTarget() {
        int step;
        int cellX = Game.roundToPixel(this.worldX) / 12;
        int cellY = Game.roundToPixel(this.worldY) / 12;

        int targetCellX = this.params[5] / 12;
        int targetCellY = this.params[6] / 12;

        if (cellX == targetCellX && cellY == targetCellY) {
            moveStep(0, this);
            arrived = true;
            return true;
        }

        step = (75 * Math.min(75, Game.frameDelta)) >> 10;

        if (cellX != targetCellX) {
            if (targetCellX < cellX) {
                this.worldX -= (step << 8);
                moveDirs = 4242;
            } else {
                this.worldX += (step << 8);
                moveDirs = 8776;
            }
        } else if (targetCellY < cellY) {
            this.worldY -= (step << 8);

            moveDirs = 1028;
        } else {
            this.worldY += (step << 8);

            moveDirs = 2304;
        }

        applyMoveAnim(gfxState);

        return false;
    }

    private static void accumulateIdleStep() {
        idleTime += Game.frameDelta;
    }

    /**
     * Records the old action in params[26]. Only action 0 plays an animation: the idle one for
     * facing params[12].
     */
    public final void setAction(int value) {
        if (this.params[9] == value) {
            return;
        }

        switch (value) {
            case 0:
                playAnimation(0 + this.params[12], -1);
                break;
        }

        this.params[26] = this.params[9];
        this.params[9] = value;
    }

    /**
     * Action 0 waits for the player to leave; 1 walks and 2 runs toward params[10], params[11].
     * Other actions, such as the 4 that walkToward sets, do nothing here.
     */
    private void dispatchAction() {
        switch (this.params[9]) {
            case 0:
                checkDropOff();
                return;
            case 1:
            case 2:
                walkToward();
                break;
        }
    }

    public final void snapToAltTarget() {
        this.worldX = params[10] << 8;
        this.worldY = params[11] << 8;
    }

    /**
     * Steps toward the cell of params[10], params[11], X first: 3 px per call at frameDelta 50
     * when walking, 7 when running. On arrival it switches to action 0. It stops with action 4
     * when the player is at most 2 cells ahead and less than 2 cells off the path, unless it is
     * the confirmed target. params[12] records the facing: 0 for −Y, 1 for +Y, 2 for −X, 3 for +X.
     * Walk animations are 4 + facing; run animations are 8 + facing.
     */
    private void walkToward() {
        int step;
        int cellX = Game.roundToPixel(this.worldX) / 12;
        int cellY = Game.roundToPixel(this.worldY) / 12;
        int playerCellX = Game.roundToPixel(Game.player.worldX) / 12;
        int playerCellY = Game.roundToPixel(Game.player.worldY) / 12;
        int targetCellX = this.params[10] / 12;
        int targetCellY = this.params[11] / 12;

        if (cellX == targetCellX && cellY == targetCellY) {
            if (Game.confirmed && id == targetId) {
                arrived = true;
            }
            setAction(0);
            return;
        }

        step = -1;

        if (this.params[9] == 1) {
            step = (75 * Game.frameDelta) >> 10;
        } else if (this.params[9] == 2) {
            step = (150 * Game.frameDelta) >> 10;
        }

        Game.setWalkable(this, 1);
        dirtyFlags |= 1;

        // stops next to the player instead of walking into them
        if (cellX != targetCellX) {
            if (targetCellX < cellX) {
                if ((((playerCellY - cellY) < 0) ? (-(playerCellY - cellY)) : (playerCellY - cellY)) < 2 && playerCellX < cellX && (cellX - playerCellX) <= 2 && (!Game.confirmed || targetId != this.id)) {
                    setAction(4);
                    return;
                }

                this.worldX -= (step << 8);
                this.params[12] = 2;
            } else {
                if ((((playerCellY - cellY) < 0) ? (-(playerCellY - cellY)) : (playerCellY - cellY)) < 2 && playerCellX > cellX && (playerCellX - cellX) <= 2 && (!Game.confirmed || targetId != this.id)) {
                    setAction(4);
                    return;
                }

                this.worldX += (step << 8);
                this.params[12] = 3;
            }
        } else if (targetCellY < cellY) {
            if ((((playerCellX - cellX) < 0) ? (-(playerCellX - cellX)) : (playerCellX - cellX)) < 2 && playerCellY < cellY && (cellY - playerCellY) <= 2 && (!Game.confirmed || targetId != this.id)) {
                setAction(4);
                return;
            }

            this.worldY -= (step << 8);
            this.params[12] = 0;
        } else {
            if ((((playerCellX - cellX) < 0) ? (-(playerCellX - cellX)) : (playerCellX - cellX)) < 2 && playerCellY > cellY && (playerCellY - cellY) <= 2 && (!Game.confirmed || targetId != this.id)) {
                setAction(4);
                return;
            }

            this.worldY += (step << 8);

            this.params[12] = 1;
        }

        if (this.params[9] == 1 && gfxState.animation != 4 + this.params[12]) {
            playAnimation(4 + this.params[12], -1);
            return;
        }

        if (this.params[9] == 2 && gfxState.animation != 8 + this.params[12]) {
            playAnimation(8 + this.params[12], -1);
        }
    }

    /**
     * Faces opposite to the player's direction, using the facing numbers walkToward keeps, e.g. a
     * player moving along 1028 makes the actor play animation 1.
     */
    private void facePlayer() {
        int animation = 0;
        switch (moveDirs) {
            case 1028:
                animation = 0 + 1;
                break;
            case 2304:
                animation = 0;
                break;
            case 4242:
                animation = 0 + 3;
                break;
            case 8776:
                animation = 0 + 2;
                break;
        }

        this.gfxState.setAnimation(animation, -1);
    }

    private void playAnimation(int animation, int loop) {
        this.gfxState.setAnimation(animation, loop);
    }

    /**
     * Both paths return params[3].
     */
    public final int getSpawnCount() {
        if (kind == 15) {
            return params[3];
        }
        return params[3];
    }

    /**
     * Once interactWithNeighbours has set params[13], the actor returns to its start animation when the
     * player is more than 45 px away.
     */
    private void checkDropOff() {
        if (params[13] == 1) {
            if (approxDistance(worldX, worldY, (Game.player).worldX, (Game.player).worldY) > 11520) {
                gfxState.setAnimation(params[0], -1);
                params[13] = 0;
            }
        }

    }

    /**
     * Mode 0 picks one of the leading non-zero commands in params[1..12], at random or by the
     * active kind 4 actor's id mod the count, e.g. id 7 with 3 commands gives params[2]. Other
     * modes read a source value and run params[1 + value], stepping down past zero entries.
     */
    public final void triggerSelected() {
        int value = 0;

        if (params[0] == 0) {
            int count = 0;
            for (int i = 1; i < 13; i++) {
                if (params[i] == 0) {
                    break;
                }

                count++;
            }

            int pick = Game.randomRange(0, count);
            if (Game.activeActor != null && Game.activeActor.kind == 4) {
                pick = Game.activeActor.id % count;
            }

            Game.dispatchCommand(116, params[1 + pick], -1, -1, -1);
            return;
        }

        switch (params[0]) {
            case 6:
                value = Game.gameVariables[3];
                break;
            case 1:
                value = Game.coins2;
                break;
            case 7:
                value = Game.gameVariables[4];
                break;
            case 9:
                value = Game.gameVariables[6];
                break;
            case 8:
                value = Game.gameVariables[5];
                break;
            case 2:
                value = gameMode;
                break;
            case 11:
                value = Game.gameVariables[7];
                break;
            case 13:
                value = Game.gameVariables[9];
                break;
            case 14:
                value = Game.gameVariables[10];
                break;
            case 15:
                value = Game.gameVariables[11];
                break;
            case 16:
                value = Game.gameVariables[12];
                break;
            case 18:
                value = Game.gameVariables[14];
                break;
            case 3:
                value = Game.gameVariables[0];
                break;
            case 21:
                value = Game.gameVariables[15];
                break;
            case 22:
                value = Game.gameVariables[16];
                break;
            case 4:
                value = Game.gameVariables[1];
                break;
            case 5:
                value = Game.gameVariables[2];
                break;
            case 12:
                value = Game.gameVariables[8];
                break;
            case 17:
                value = Game.gameVariables[13];
                break;
            case 19:
                value = (Game.currentChapter - 11) + 1;
                break;
            case 20:
                value = 1;
                break;
            case 0:
                value = Game.randomRange(0, 100);
                break;
        }

        // Example: value 3 with params[4] = 0 and params[3] = 55 runs command 55. When every entry
        // down to params[1] is 0, nothing runs.
        while (value >= 0) {
            if (params[1 + value] == 0) {
                value--;
            } else {
                if (Game.currentChapter == 15 && id == 675 && Game.cheatsEnabled) {
                    value = 0;
                }
                Game.dispatchCommand(116, params[1 + value], -1, -1, -1);
                return;
            }
        }
    }

    /**
     * Compares a source value with params[2] using params[1] (0 equal, 1 not equal, 2 less, 3
     * greater), then runs params[3] when the test holds and params[4] when it fails. A command of
     * 0, or an unknown comparison, runs nothing. The sources match triggerSelected, plus 10 for an
     * achievement bit.
     */
    public final void triggerConditional() {
        int value = 0;
        int comparison = params[1];
        int reference = params[2];
        int thenCommand = params[3];
        int elseCommand = params[4];

        switch (params[0]) {
            case 6:
                value = Game.gameVariables[3];
                break;
            case 1:
                value = Game.coins2;
                break;
            case 7:
                value = Game.gameVariables[4];
                break;
            case 9:
                value = Game.gameVariables[6];
                break;
            case 8:
                value = Game.gameVariables[5];
                break;
            case 2:
                value = gameMode;
                break;
            case 11:
                value = Game.gameVariables[7];
                break;
            case 13:
                value = Game.gameVariables[9];
                break;
            case 14:
                value = Game.gameVariables[10];
                break;
            case 15:
                value = Game.gameVariables[11];
                break;
            case 16:
                value = Game.gameVariables[12];
                break;
            case 18:
                value = Game.gameVariables[14];
                break;
            case 3:
                value = Game.gameVariables[0];
                break;
            case 21:
                value = Game.gameVariables[15];
                break;
            case 22:
                value = Game.gameVariables[16];
                break;
            case 4:
                value = Game.gameVariables[1];
                break;
            case 5:
                value = Game.gameVariables[2];
                break;
            case 12:
                value = Game.gameVariables[8];
                break;
            case 17:
                value = Game.gameVariables[13];
                break;
            case 10:
                value = PlayerStats.bitSet(params[5]);
                break;
            case 19:
                value = (Game.currentChapter - 11) + 1;
                break;
            case 20:
                value = 1;
                break;
            case 0:
                value = Game.randomRange(0, 100);
                break;
        }

        int command = 0;

        switch (comparison) {
            case 0:
                if (value == reference) command = thenCommand;
                else command = elseCommand;
                break;

            case 2:
                if (value < reference) command = thenCommand;
                else command = elseCommand;
                break;

            case 3:
                if (value > reference) command = thenCommand;
                else command = elseCommand;
                break;

            case 1:
                if (value != reference) command = thenCommand;
                else command = elseCommand;
                break;
        }

        if (command != 0) {
            Game.dispatchCommand(116, command, -1, -1, -1);
        }
    }

    /**
     * The given bit of Game.achievementBits, as 0 or 1.
     */
    public static int bitSet(int bit) {
        return ((Game.achievementBits >> bit) & 1);
    }

    /**
     * Gate states in params[5]: 0 is closed and waiting to open, 1 is open, 2 is closing. A
     * non-zero params[6] keeps an open gate open.
     */
    private void updateGate() {
        switch (params[5]) {
            case 0:
                waitToOpen();
                return;
            case 1:
                if (params[6] == 0) {
                    waitToClose();
                }
                return;
            case 2:
                finishClosing();
                return;
            default:
                return;
        }
    }

    /**
     * Opens when the player is near, tierIndex has reached params[4], and params[2] is not 1.
     */
    private void waitToOpen() {
        if (Game.cheatsEnabled) return;

        if (isNearPlayer()) {
            if (PlayerStats.tierIndex < params[4]) return;

            if (params[2] == 1) return;

            startOpening();
        }
    }

    private void waitToClose() {
        if (!isNearPlayer()) {
            startClosing();
        }
    }

    /**
     * Near means within 30 px across, and vertically within 40 px when the gate is below the
     * player or 45 px when it is above.
     */
    private boolean isNearPlayer() {
        int dx = (worldX - (Game.player).worldX < 0) ? -(worldX - (Game.player).worldX) : (worldX - (Game.player).worldX);

        if (dx > 7680) return false;

        if (worldY > (Game.player).worldY) {
            if ((worldY - (Game.player).worldY) > 10240) return false;

        } else if (((Game.player).worldY - worldY) > 11520) return false;

        return true;
    }

    /**
     * Once the closing animation ends, the gate returns to state 0 and blocks its area again.
     */
    private void finishClosing() {
        if (gfxState.isFinished()) {
            Game.playEffect(-1);
            params[5] = 0;
            Game.markSolidArea(this);
        }
    }

    /**
     * Opening plays params[0] once and frees the area immediately.
     */
    public final void startOpening() {
        Game.playEffect(-1);
        params[5] = 1;
        gfxState.setAnimation(params[0], 1);
        Game.clearSolidArea(this);
    }

    public final void startClosing() {
        params[5] = 2;
        gfxState.setAnimation(params[1], 1);
    }

    /**
     * Re-arms a trigger: kind 53 arms its flag, 54 stops its timer, 56 arms its exit. Kind 55 has
     * nothing to reset.
     */
    static void resetTrigger(PlayerStats actor) {
        if (actor == null) return;

        switch (actor.kind) {
            case 53:
                activateFlag(actor);
                break;
            case 54:
                clearTimer(actor);
                break;
            case 55:
                break;
            case 56:
                activateTrigger(actor);
                break;
        }
    }

    static void updateTrigger(PlayerStats actor) {
        if (actor == null) return;

        // With cheats on, only the listed ids still run, some only in the given chapters. Nothing
        // runs on screen 2.
        if (Game.cheatsEnabled && actor.id != 10201 && actor.id != 10202 && actor.id != 10203 && actor.id != 10204 && actor.id != 10299 && actor.id != 10300 && (Game.currentChapter != 11 || actor.id != 283) && (Game.currentChapter != 12 || actor.id != 701) && (Game.currentChapter != 13 || actor.id != 701) && (Game.currentChapter != 15 || actor.id != 711)) {
            return;
        }

        if (Game.currentScreen == 2) return;

        switch (actor.kind) {
            case 56:
            case 53:
                checkTrigger(actor);
                break;
            case 54:
                tickTimer(actor);
                break;
        }
    }

    private static void activateFlag(PlayerStats actor) {
        if (actor == null) return;

        actor.params[4] = 1;
    }

    private static void activateTrigger(PlayerStats actor) {
        if (actor == null) return;

        actor.params[9] = 1;
    }

    /**
     * Fires on entry: when armed and inside, the trigger runs, and then the armed flag stays 1
     * only while the player is outside. Example: stepping in fires once, staying in keeps it
     * disarmed, and stepping out re-arms it. Kind 56 changes level (destination -1 means the
     * current block); kind 53 dispatches params[3] when it is not negative.
     */
    private static void checkTrigger(PlayerStats actor) {
        int width;
        int height;
        int armedFlag;
        int armed;
        int inside;

        if (actor == null || Game.fadePhase != 0) return;

        if ((actor.kind == 53 && actor.params[0] == 1) || (actor.kind == 56 && actor.params[0] == 1)) {
            if (actor.kind == 56) {
                width = actor.params[1];
                height = actor.params[2];
                armedFlag = actor.params[9];
            } else {
                width = actor.params[1];
                height = actor.params[2];
                armedFlag = actor.params[4];
            }

            int playerX = Game.roundToPixel(Game.player.worldX);
            int playerY = Game.roundToPixel(Game.player.worldY);
            int areaX = Game.roundToPixel(actor.worldX);
            int areaY = Game.roundToPixel(actor.worldY);

            if (playerY >= areaY && (areaY + height) > playerY && playerX >= areaX && (areaX + width) > playerX) {
                inside = 1;
            } else {
                inside = 0;
            }

            if (armedFlag == 1) {
                armed = 1;
            } else {
                armed = 0;
            }

            if (armed != 0 && inside != 0) {
                if (actor.kind == 56) {
                    if (actor.params[3] == -1) {
                        actor.params[3] = Game.currentBlock;
                    }

                    Game.changeLevel(actor.params[3], actor.params[4], actor.params[5], -1, 0, 0);
                } else {
                    if (actor.params[3] >= 0) {
                        Game.dispatchCommand(116, actor.params[3], -1, -1, -1);
                    }
                }
            }

            if (actor.kind == 56) {
                actor.params[9] = ((inside != 0) ? 0 : 1);
            } else {
                actor.params[4] = ((inside != 0) ? 0 : 1);
            }
        }
    }

    private static void clearTimer(PlayerStats actor) {
        if (actor == null) return;

        actor.params[4] = -1;
    }

    /**
     * Starts a timer of params[1] × 1000 frameDelta units, e.g. params[1] = 3 runs out after 60
     * calls at frameDelta 50.
     */
    static void armTimer(PlayerStats actor) {
        if (actor == null) return;

        actor.params[0] = 1;
        actor.params[4] = (actor.params[1] * 1000);
    }

    /**
     * When the time runs out, the timer stops and dispatches params[2] if it is not negative.
     */
    private static void tickTimer(PlayerStats actor) {
        if (actor == null) return;

        if (actor.params[0] == 1) {
            if (actor.params[4] >= 0) {
                actor.params[4] -= Game.frameDelta;

                if (actor.params[4] <= 0) {
                    actor.params[4] = -1;
                    actor.params[0] = 0;

                    if (actor.params[2] >= 0) {
                        Game.dispatchCommand(116, actor.params[2], -1, -1, -1);
                    }
                }
            }
        }
    }

    /**
     * True when the player is within 40 px of the box's sides across and within 60 px of its top
     * and bottom.
     */
    private boolean overlapsPlayer() {
        if ((worldX - (Game.player).worldX) > 10240) return false;

        if (((Game.player).worldX - (worldX + (params[1] << 8))) > 10240) return false;

        if ((worldY - (Game.player).worldY) > 15360) return false;

        if (((Game.player).worldY - (worldY + (params[2] << 8))) > 15360) return false;

        return true;
    }

    /**
     * New actors go to layer 1, the layer collectNeighbours scans.
     */
    public static PlayerStats createActor(int[] data) {
        return createActorOfType(1, data);
    }

    public static PlayerStats createActorOfType(int world, int[] data) {
        PlayerStats actor;
        (actor = new PlayerStats()).init(data);
        insertActor(actor, world);
        return actor;
    }


    /**
     * -1 while the actor is unlinked.
     */
    int layerIndex = -1;

    int kind;
    int id;
    boolean inactive;
    public static int[] slotList;
    public static int[] slotOrder;
    public static int selectedSlot;
    /**
     * Percent applied to movement distance and to the kind 15 animation speed: 100 at class load,
     * 110 after chooseMove.
     */
    public static int speedFactor;
    int spriteIndex;
    int frameIndex;
    int secondIndex;
    int ticks;

    /**
     * Highest part of sortKey: 0 sorts kind 10 first, and 1000 puts kind 23 after the priority 100
     * actors.
     */
    int sortPriority;

    int worldY;
    int worldX;

    int screenX;
    int screenY;

    int prevWorldX;
    int prevWorldY;
    /**
     * Bit 1: reorder needed (relinkLayer). Bit 4: set only during drawLayer's hitbox pass.
     */
    int dirtyFlags;

    /**
     * Per-kind data whose length and layout init sets; some kinds never allocate it.
     */
    int[] params;

    public static int goalValue;
    public static int currentValue;
    public static int tierIndex;

    /**
     * Meter thresholds indexed by tierIndex; entry 19 (2000) also caps currentValue.
     */
    public static int[] tierValues = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 9999};

    /**
     * Pairs of state indices for render's alt mode: rows 0–4 for gameMode 1, rows 5–9 for gameMode
     * 0.
     */
    public static int[][] pairMap = {{0, 41}, {11, 42}, {12, 43}, {13, 44}, {27, 45}, {0, 45}, {12, 46}, {13, 52}, {14, 53}, {27, 47}};

    public static int scoreGoal;
    public static int scoreShown;
    public static int scoreMax;
    public static int bestScore;
    SoundPlayer2 gfxState;
    SoundPlayer2 gfxStateAlt;

    /**
     * Shared scratch rectangle for render and isOnScreen; its contents hold only until the next
     * method writes it.
     */
    public static int[] hitRect = new int[4];

    PlayerStats nextActor;
    PlayerStats prevActor;

    static int actionTimer;
    static int speed = 0;
    /**
     * Nearest candidate per neighbourIndex slot, allocated only for kind 15.
     */
    public PlayerStats[] neighbours;
    static int idleTime;
    public PlayerStats owner = null;
    /**
     * 0 means travel easing toward the travel target; 1 means steady follow.
     */
    public int ownerState;
    public int offsetX;
    public int offsetY;
    public int marginX;
    public int marginY;
    public int travelStep;
    public int travelLength;
    public int travelTargetX;
    public int travelTargetY;
    /**
     * Set by checkCollision when resolve nudged or snapped the actor.
     */
    static boolean blocked;
    /**
     * Move mode: 0 stopped, 1 walking, 3 slowing, 4 playing its animation once, 6 heading for a
     * target.
     */
    static int moveMode = 0;
    /**
     * Current direction: 1028 for −Y, 2304 for +Y, 4242 for −X, 8776 for +X.
     */
    static int moveDirs = 2304;
    static int moveDirsPrev = 0;
    /**
     * Side checkCollision keeps nudging toward: 1 for −Y, 2 for +Y, 3 for −X, 4 for +X, 0 for
     * none.
     */
    public static int nudgeSide;
    /**
     * Set by tryMove when the chunk turned into a slide; checkCollision then skips its own side
     * nudge.
     */
    static boolean blockedSide;
    /**
     * Half of the 12 px collision cell, so cell start + halfCell is the cell centre.
     */
    public static int halfCell = 6;
    /**
     * Id of the confirmed target; act's kind 15 step also runs when it is -2.
     */
    public static int targetId;
    static int[] cameraRect = null;
    static boolean altModeOn;
    static boolean secondaryMode;

    static int maxNeighbour;
    static int heldMask;
    static int pressedMask;
    public static boolean disabled;
    public static int countdown;

    /** The chapter played (currentChapter - 11), the meter threshold per chapter, the meter at the
     *  chapter's start, the point where the player enters a level, and the scroll origin. */
    static int stage, prevScore, startX, startY, cameraX, cameraY;
    static int[] levelScores = new int[7];
    /** The script machines' meter at their start, and their attack value. */
    static int scoreStart, scriptAttack;
    /** A quest marker's show flag, a speaker's name text (563 + nameIndex), script flag bits. */
    boolean markerShown, highFlag;
    int nameIndex, flags;

    /** A new game: the experience meter, its level and the chapter meter start from zero. */
    static void resetAll() {
        currentValue = 0;
        goalValue = 0;
        tierIndex = 0;
        scoreGoal = 0;
        scoreShown = 0;
        stage = 0;
    }

    static {
        PlayerStats.speedFactor = 100;
    }
}
