/**
 * Runs script function calls for a GameState, keeping their arguments in 24 register slots and
 * writing shared PlayerStats and Game fields. executeFunction dispatches on a function id. While
 * currentTarget is not -1, most ids return early unless they equal it. run walks an ObjectNode
 * tree depth first: it evaluates each node, restores the saved state after each child and tracks
 * the lowest and highest value of one metric in static fields. The child methods read, run or step
 * into the children of the current object only once it is finished.
 */
public final class ScriptMachine extends GameState {
    /**
     * Slots are indexed by function id. Each array is allocated lazily and replaced only when a
     * stored argument list has a different length, and any id outside 0..23 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[][] registers = new int[24][];
    /**
     * These bounds are static, so every instance shares them, and run only narrows them by
     * comparison, so their starting values decide what gets recorded.
     */
    static int maxRecorded;
    static int minRecorded;
    /**
     * A value of -1 lets every function id through, while any other value makes the guarded cases
     * return unless the id matches.
     */
    static int currentTarget;
    private static int depth;
    private static int callCount;

    ScriptMachine() {
    }

    final void reset() {
        super.reset();
        clearSlots();
    }

    /**
     * Slots are cleared before the parent switches section, so the new section starts with zeroed
     * registers and no target filter.
     */
    final void enterSection(final int id) {
        clearSlots();
        super.enterSection(id);
    }

    /** Whether the conversation stands at a line that has not finished. */
    final boolean isRunning() {
        return this.currentObject != null && !this.currentObject.finished;
    }

    final int getResult() {
        // Slot 4 is filled by function 4 and gives -1 before that. After clearSlots it gives 0,
        // because its array is zeroed rather than removed.
        if (this.registers[4] != null) {
            return this.registers[4][0];
        }
        return -1;
    }

    final void executeFunction(final int id, final int[] args, final boolean mutate) {
        switch (id) {
            // Function 0 stores into slot 16, the same slot function 16 uses, so whichever runs
            // last wins; function 3 shares slot 15 in the same way.
            case 0:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                // When PlayerStats.gameMode is nonzero the second argument overwrites the first before
                // storing, which changes the caller's array too.
                if (PlayerStats.gameMode != 0) {
                    args[0] = args[1];
                }
                storeSlot(16, args);
                break;
            case 1:
            case 4:
            case 13:
            case 15:
            case 16:
            case 17:
            case 21:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                storeSlot(id, args);
                break;
            case 14:
            default:
                new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(id);
                break;
            case 2:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                this.setScriptResult(PlayerStats.scoreGoal);
                break;
            case 3:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                if (PlayerStats.gameMode != 0) {
                    args[0] = args[1];
                }
                storeSlot(15, args);
                break;
            case 5:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                if (mutate) {
                }
                break;
            case 6:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                PlayerStats.scriptAttack = args[0];
                break;
            case 7:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                storeSlot(id, args);
                // Adds the first argument to value 0 and clamps the result to 0..100: 95 plus 10
                // gives 105 and is stored as 100, and 5 minus 20 is stored as 0.
                setValue(0, getValue(0) + args[0]);
                setValue(0, 0 > getValue(0) ? 0 : getValue(0));
                setValue(0, 100 < getValue(0) ? 100 : getValue(0));
                if (mutate) {
                    PlayerStats.scoreGoal += args[0];
                    if (args[0] > 0) {
                        Game.playEffect(14);
                    } else {
                        Game.playEffect(-1);
                    }
                    // Health is clamped after the effect is triggered, to 0..PlayerStats.scoreMax;
                    // with scoreMax 50, scoreGoal 45 plus 10 becomes 50.
                    PlayerStats.scoreGoal = 0 > PlayerStats.scoreGoal ? 0 : PlayerStats.scoreGoal;
                    PlayerStats.scoreGoal = PlayerStats.scoreGoal < PlayerStats.scoreMax ? PlayerStats.scoreGoal : PlayerStats.scoreMax;
                }
                break;
            case 8:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                if (mutate) {
                    try {
                        // Any exception from the dispatch is swallowed, so a failed command gives
                        // no sign to the caller; function 23 performs the same dispatch.
                        Game.dispatchCommand(116, args[0], -1, -1, -1);
                    } catch (final Exception e) {
                    }
                }
                break;
            case 9:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                PlayerStats.scoreMax = args[0];
                break;
            case 10:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                PlayerStats.scoreGoal = args[0];
                // The goal and start values both receive the same argument.
                PlayerStats.scoreStart = args[0];
                break;
            case 11:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                this.setScriptResult(PlayerStats.scoreGoal);
                break;
            // Ids 12, 18, 19 and 22 have no currentTarget check, so they run even while another id
            // is targeted.
            case 12:
                this.setScriptResult(PlayerStats.scriptAttack);
                break;
            case 18:
                // args[0] indexes Game.gameVariables directly, so it must be within that array's
                // bounds.
                this.setScriptResult(Game.gameVariables[args[0]]);
                break;
            case 19:
                this.setScriptResult(PlayerStats.scoreGoal);
                break;
            case 20:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                Game.accumulator = args[0];
                break;
            case 22:
                this.setScriptResult(PlayerStats.gameMode);
                break;
            case 23:
                if (currentTarget != -1 && id != currentTarget) {
                    return;
                }
                if (mutate) {
                    try {
                        Game.dispatchCommand(116, args[0], -1, -1, -1);
                    } catch (final Exception e) {
                    }
                }
                break;
        }
    }

    private void setSlot(final int id, final int value) {
        // A single-element array is reused; any other shape is replaced, which drops a longer
        // argument list stored there earlier.
        if (this.registers[id] == null || this.registers[id].length != 1) {
            this.registers[id] = new int[1];
        }
        this.registers[id][0] = value;
    }

    private void storeSlot(final int id, final int[] values) {
        // The array is reused only when the lengths match. An exception from copyArray is ignored,
        // leaving the slot with its previous or freshly zeroed contents.
        if (this.registers[id] == null || this.registers[id].length != values.length) {
            this.registers[id] = new int[values.length];
        }
        try {
            Game.copyArray(values, 0, this.registers[id], 0, values.length);
        } catch (final Exception e) {
        }
    }

    final int getSlot(final int id) {
        return getSlotAt(id, 0);
    }

    final int getSlotAt(final int id, final int pos) {
        // A missing slot or a position past its end reads as 0, so callers cannot tell an unset
        // slot from a stored zero.
        if (this.registers[id] == null || this.registers[id].length <= pos) {
            return 0;
        }
        return this.registers[id][pos];
    }

    private int[] copySlot(final int id) {
        // Returns null for a slot never written, and otherwise a new array of the same length
        // filled through Game.copyArray.
        if (this.registers[id] == null) {
            return null;
        }
        final int[] copy = new int[this.registers[id].length];
        try {
            Game.copyArray(this.registers[id], 0, copy, 0, copy.length);
        } catch (final Exception e) {
        }
        return copy;
    }

    private void clearSlots() {
        currentTarget = -1;
        // Arrays are zeroed in place rather than set to null, so their lengths survive and reads
        // give 0 instead of defaults such as getResult's -1.
        for (int i = 0; i < this.registers.length; ++i) {
            if (this.registers[i] != null) {
                for (int j = 0; j < this.registers[i].length; ++j) {
                    this.registers[i][j] = 0;
                }
            }
        }
    }

    /**
     * Returns one result per active child, each read from the given slot after zeroing it and
     * running that child read-only; yields null until the current object is finished.
     */
    final int[] evaluateChildren(final int slot) {
        if (this.currentObject != null && this.currentObject.finished) {
            final int[] results = new int[this.currentObject.activeCount];
            int count = 0;
            for (int i = 0; i < this.currentObject.activeCount; ++i) {
                // Zeroing before each child means a child that writes nothing to the slot yields
                // 0, not the previous child's value.
                this.setSlot(slot, 0);
                this.currentObject.child(i).runReadOnly();
                if (this.copySlot(slot) != null) {
                    results[count++] = this.copySlot(slot)[0];
                } else {
                    results[count++] = 0;
                }
            }
            // After all children have run, the current object itself runs read-only again.
            this.currentObject.runReadOnly();
            return results;
        }
        return null;
    }

    final int getChildCount() {
        if (this.currentObject != null && this.currentObject.finished) {
            return this.currentObject.activeCount;
        }
        return 0;
    }

    final void selectChild(final int index) {
        // No current object, an index outside 0..activeCount-1 or an unfinished object leaves
        // everything unchanged.
        if (this.currentObject == null || index < 0 || index >= this.currentObject.activeCount) {
            return;
        }
        if (!this.currentObject.finished) {
            return;
        }
        this.currentObject.runChildReadOnly(index);
    }

    final boolean enterChild(final int index) {
        if (this.currentObject == null || !this.currentObject.finished) {
            return false;
        }
        if (index < 0 || index >= this.currentObject.activeCount) {
            return false;
        }
        // The conversation moves to the chosen child, which is updated immediately. The failure
        // paths above return false without changing the current object.
        this.currentObject = this.currentObject.child(index);
        this.currentObject.update();
        return true;
    }

    // Walks the node tree, restoring the saved state between children, and records the min/max of the metric.
    public final void run(final int metric, final int targetId, final ObjectNode root, final boolean mutate) {
        // callCount counts every call, including null roots, while depth rises only for non-null
        // roots and falls again before returning.
        callCount++;
        if (root == null) {
            return;
        }
        ++depth;
        // Each nested call sets currentTarget again on entry and resets it to -1 on exit, so after
        // a child returns it stays -1 until the next child call sets it.
        currentTarget = targetId;
        root.evaluate(mutate);
        final int childCount = root.activeCount;
        // The snapshot is taken after this node is evaluated, so each child starts from the state
        // this node left. When saveState returns null, the children share state cumulatively and
        // setChildStates is not called.
        final int[] snapshot = this.saveState();
        for (int i = 0; i < childCount; ++i) {
            this.run(metric, targetId, root.child(i), mutate);
            if (snapshot != null) {
                this.restoreState(snapshot);
                root.setChildStates(mutate);
            }
        }
        currentTarget = -1;
        // The metric is read after the whole subtree has run, with the state restored after the
        // last child. A value of 30 with minRecorded 50 and maxRecorded 20 sets both to 30.
        minRecorded = (this.getValue(metric) < minRecorded) ? this.getValue(metric) : minRecorded;
        maxRecorded = (this.getValue(metric) > maxRecorded) ? this.getValue(metric) : maxRecorded;
        --depth;
    }

}
