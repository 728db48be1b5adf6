/**
 * Reads a counted list of entries from Game's input, each holding a section id and an object
 * index, and later resolves that index to a node through the owning GameState. readAll returns
 * null rather than an empty array when the count is zero. The index is read unsigned and then
 * narrowed to a signed short, so 65535 becomes -1.
 */
final class SavedEntry {
    int sectionId;
    private int objectIndex;
    private GameState owner;

    static SavedEntry[] readAll(final GameState owner) {
        final int len = Game.readUnsignedShort();
        if (len <= 0) {
            return null;
        }
        final SavedEntry[] entries = new SavedEntry[len];
        for (int i = 0; i < len; ++i) {
            entries[i] = new SavedEntry();
            entries[i].load(owner);
        }
        return entries;
    }

    private SavedEntry() {
        this.sectionId = -1;
        this.objectIndex = -1;
    }

    private void load(final GameState owner) {
        this.readFields();
        this.owner = owner;
    }

    private void readFields() {
        this.sectionId = Game.readUnsignedShort();
        this.objectIndex = (short) Game.readUnsignedShort();
    }

    final ObjectNode startObject() {
        // objectIndex is used as the node key looked up in the owning state.
        return this.owner.objectAt(this.objectIndex);
    }
}
