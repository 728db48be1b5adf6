final class ObjectNode
{

	boolean finished;
	boolean enabled;
	ScriptProgram[] scripts;
	private int[] childIndices;
	private ScriptProgram[][] childScripts;
	private boolean[] childActive;
	int activeCount;
	private GameState owner;

	static ObjectNode[] readAll(GameState owner)
	{
		short len;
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
			short indice = (short)Game.readUnsignedShort();
			objects[i].readNode(indice);
		}

		return objects;
	}

	private ObjectNode(GameState owner)
	{
		finished = false;
		enabled = false;

		this.owner = owner;
	}

	private void readFlags()
	{
		finished = Game.readUnsignedByte() != 0;
		enabled = Game.readUnsignedByte() != 0;
	}

	private void readNode(int paramInt)
	{
		readFlags();

		scripts = ScriptProgram.readList(owner);

		readChildren();
	}

	private void readChildren()
	{
		int len;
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
			childIndices[i] = (short)Game.readUnsignedShort();
			childScripts[i] = ScriptProgram.readList(owner);
		}
	}

	final void update()
	{
		refreshChildren();

		enable();
	}

	final void evaluate(boolean b)
	{
		setChildStates(b);

		if (b)
		{
			enable();
		}
		else
		{
			disable();
		}
	}

	final void enable()
	{
		ScriptProgram.allTrue(scripts);
	}

	final void disable()
	{
		ScriptProgram.allFalse(scripts);
	}

	final void triggerChild(int i)
	{
		child(i).disable();
	}

	final ObjectNode firstChild()
	{
		return child(0);
	}

	final ObjectNode child(int paramInt)
	{
		if (childActive == null)
		{
			return null;
		}

		int j = 0;
		int i;
		int k = 0;

		do
		{
			if (!childActive[k])
			{
				j++;
			}

			i = k++;
		}
		while (k < childActive.length && i - j < paramInt);

		if (childIndices[i] >= 0 && childActive[i])
		{
			return owner.objectAt(childIndices[i]);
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

			childActive[i] = childScripts[i] != null ? ScriptProgram.allTrue(childScripts[i]) : true;

			if (childActive[i])
			{
				activeCount++;
			}
		}
	}

	final void setChildStates(boolean enabled)
	{
		activeCount = 0;

		if (childActive == null)
		{
			return;
		}

		for (int i = 0; i < childActive.length; i++)
		{

			if (enabled)
			{

				childActive[i] = childScripts[i] != null ? ScriptProgram.allTrue(childScripts[i]) : true;
			}
			else
			{

				childActive[i] = childScripts[i] != null ? ScriptProgram.allFalse(childScripts[i]) : true;
			}

			if (childActive[i])
			{
				activeCount++;
			}
		}
	}
}
