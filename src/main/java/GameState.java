public class GameState
{

	protected ObjectNode[] objects;
	protected ObjectNode currentObject;
	protected ObjectNode rootObject;
	protected SavedEntry[] sections;
	protected SavedEntry currentSection;
	protected int currentIndex;
	protected boolean[] flags;
	protected int[] values;
	protected boolean handled;
	protected int[] handlers;

	GameState()
	{
		flags = new boolean[1];
		values = new int[1];
		handled = true;
	}

	void reset()
	{
		objects = null;
		sections = null;
		currentObject = null;
		currentSection = null;
		currentIndex = -1;
	}

	final void loadState(int id)
	{
		reset();

		// Load level data
		Game.seekEntry(id);
		objects = ObjectNode.readAll(this);

		int indice;
		rootObject = objectAt(indice = (short) Game.readUnsignedShort());

		sections = SavedEntry.readAll(this);
	}

	final void setFlag(int i, boolean b)
	{
		flags[i] = b;
	}

	final boolean getFlag(int i)
	{
		return flags[i];
	}

	final void setValue(int i, int v)
	{
		values[i] = v;
	}

	final int getValue(int i)
	{
		return values[i];
	}

	void enterSection(int id)
	{
		ObjectNode next;

		if (rootObject != null && currentIndex < 0)
		{
			rootObject.enable();
		}

		currentSection = sectionById(id);
		currentObject = null;

		for (next = currentSection.getAction(); next != null && next.enabled; next = currentObject.firstChild())
		{
			currentObject = next;
			currentObject.update();
		}

		currentIndex = -1;
	}

	final boolean advance()
	{
		if (currentSection == null)
		{
			return false;
		}

		ObjectNode next;

		// Keeps stepping while the reached object is enabled
		do
		{
			if (currentObject == null)
			{
				if ((currentObject = currentSection.getAction()) == null)
				{
					return false;
				}
			}
			else
			{
				if (currentObject.finished)
				{
					return false;
				}

				if ((next = currentObject.firstChild()) == null)
				{
					if (currentIndex <= 0)
					{
						return false;
					}
					else
					{
						enterSection(currentIndex);
					}
				}
				else
				{
					currentObject = next;
				}
			}

			currentObject.update();
		}
		while (currentObject.enabled);

		return true;
	}

	final void disableCurrent()
	{
		currentObject.disable();
	}

	final ObjectNode objectAt(int i)
	{
		if (i >= 0 && i < objects.length)
		{
			return objects[i];
		}

		return null;
	}

	final SavedEntry sectionById(int id)
	{
		for (int i = 0; i < sections.length; i++)
		{
			if (id == sections[i].nodeId)
			{
				return sections[i];
			}
		}

		return null;
	}

	final int[] saveState()
	{
		int[] saved = new int[ values.length + flags.length ];

		try
		{
			Game.copyArray(values, 0, saved, 0, values.length);
		}
		catch (Exception localException)
		{
		}

		for (int i = 0; i < flags.length; i++)
		{
			saved[i + values.length] = flags[i] ? 1 : 0;
		}

		return saved;
	}

	final void restoreState(int[] saved)
	{
		try
		{
			Game.copyArray(saved, 0, values, 0, values.length);
		}
		catch (Exception localException)
		{
		}

		for (int i = 0; i < flags.length; i++)
		{
			flags[i] = (saved[i + values.length] == 1);
		}
	}

	public final void dispatch(int i, int[] args, boolean writing)
	{
		boolean b = this.handled;

		for (int j = 0; !b && handlers != null && j < handlers.length;)
		{
			b = handlers[j++] == i;
		}

		if (b)
		{
			onUnhandled(i, args, writing);
		}
	}

	protected static void setScriptResult(int i)
	{
		ScriptProgram.setResult(i);
	}

	void onUnhandled(int i, int[] args, boolean writing)
	{
		new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(i);
	}
	
}
