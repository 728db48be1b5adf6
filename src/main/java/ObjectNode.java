/**
 * A node of the level graph: it carries its own flags and scripts plus a list of child references,
 * each child guarded by optional condition scripts. readAll creates every node before reading any
 * of them, then fills them from the stream in order. refreshChildren and setChildStates run the
 * guards to mark children active and count them. child maps a position among the active children
 * to the node held by the owner. update and evaluate combine guard evaluation with running the
 * node's own scripts.
 */
final class ObjectNode
{

	boolean finished;
	boolean passThrough;
	ScriptProgram[] scripts;
	private int[] childIndices;
	private ScriptProgram[][] childScripts;
	private boolean[] childActive;
	int activeCount;
	private GameState owner;

	static ObjectNode[] readAll(GameState owner)
	{
		short len;
		// A count of zero, or one above 32767 (negative after the cast), gives null instead of an
		// array.
		if ((len = (short)Game.readUnsignedShort()) <= 0)
		{
			return null;
		}

		ObjectNode[] objects = new ObjectNode[len];

		for (int i = 0; i < len; i++)
		{
			objects[i] = new ObjectNode(owner);
		}

		for (int i = 0; i < len; i++)
		{
			short index = (short)Game.readUnsignedShort();
			objects[i].readNode(index);
		}

		return objects;
	}

	private ObjectNode(GameState owner)
	{
		finished = false;
		passThrough = false;

		this.owner = owner;
	}

	private void readFlags()
	{
		finished = Game.readUnsignedByte() != 0;
		passThrough = Game.readUnsignedByte() != 0;
	}

	private void readNode(int index)
	{
		readFlags();

		scripts = ScriptProgram.readList(owner);

		readChildren();
	}

	private void readChildren()
	{
		int len;
		// A node with no children keeps childActive null, and child and the refresh methods treat
		// that as no children.
		if ((len = Game.readUnsignedByte()) <= 0)
		{
			return;
		}

		activeCount = 0;
		childIndices = new int[len];
		childScripts = new ScriptProgram[len][];
		childActive = new boolean[len];

		for (int i = 0; i < len; i++)
		{
			// The short cast keeps large indexes negative, and child returns null for those
			// entries.
			childIndices[i] = (short)Game.readUnsignedShort();
			childScripts[i] = ScriptProgram.readList(owner);
		}
	}

	final void update()
	{
		refreshChildren();

		runWriting();
	}

	final void evaluate(boolean writing)
	{
		// Children are recomputed before the node's own scripts run.
		setChildStates(writing);

		if (writing)
		{
			runWriting();
		}
		else
		{
			runReadOnly();
		}
	}

	final void runWriting()
	{
		ScriptProgram.runAllWriting(scripts);
	}

	final void runReadOnly()
	{
		ScriptProgram.runAllReadOnly(scripts);
	}

	final void runChildReadOnly(int index)
	{
		child(index).runReadOnly();
	}

	final ObjectNode firstChild()
	{
		return child(0);
	}

	/**
	 * Counts inactive slots until position minus skipped reaches activeIndex; for example, with
	 * {false, true, true} and activeIndex 1, the scan stops at slot 2, the second active child. If
	 * the scan ends on an inactive slot, the result is null.
	 */
	final ObjectNode child(int activeIndex)
	{
		if (childActive == null)
		{
			return null;
		}

		int skipped = 0;
		int index;
		int k = 0;

		do
		{
			if (!childActive[k])
			{
				skipped++;
			}

			index = k++;
		}
		while (k < childActive.length && index - skipped < activeIndex);

		if (childIndices[index] >= 0 && childActive[index])
		{
			return owner.objectAt(childIndices[index]);
		}

		return null;
	}

	private void refreshChildren()
	{
		activeCount = 0;

		if (childActive == null)
		{
			return;
		}

		for (int i = 0; i < childActive.length; i++)
		{

			// A child with no guard scripts is always active; otherwise all of its guards must
			// pass, and running them here may change variables.
			childActive[i] = childScripts[i] != null ? ScriptProgram.runAllWriting(childScripts[i]) : true;

			if (childActive[i])
			{
				activeCount++;
			}
		}
	}

	final void setChildStates(boolean writing)
	{
		activeCount = 0;

		if (childActive == null)
		{
			return;
		}

		for (int i = 0; i < childActive.length; i++)
		{

			// The mode decides whether assignments inside guard scripts are stored in the host.
			if (writing)
			{

				childActive[i] = childScripts[i] != null ? ScriptProgram.runAllWriting(childScripts[i]) : true;
			}
			else
			{

				childActive[i] = childScripts[i] != null ? ScriptProgram.runAllReadOnly(childScripts[i]) : true;
			}

			if (childActive[i])
			{
				activeCount++;
			}
		}
	}
}
