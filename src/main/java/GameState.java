/**
 * Holds a level's node graph, its sections and the script variables (boolean flags and int
 * values), and walks that graph for scripts. loadState reads the nodes, a root index and the
 * sections from the entry stream in that order. enterSection and advance then move currentObject
 * down through first active children, updating each node they reach and stepping past nodes marked
 * passThrough. saveState and restoreState pack values and then flags into one int array. dispatch
 * filters script function calls by id before handing them to the non-final executeFunction hook.
 */
public class GameState
{

	protected ObjectNode[] objects;
	protected ObjectNode currentObject;
	protected ObjectNode rootObject;
	protected SavedEntry[] sections;
	protected SavedEntry currentSection;
	protected int nextSectionId;
	protected boolean[] flags;
	protected int[] values;
	protected boolean acceptAll;
	protected int[] acceptedIds;

	GameState()
	{
		// Each array starts with one slot, so any index other than 0 throws until larger arrays
		// are assigned.
		flags = new boolean[1];
		values = new int[1];
		acceptAll = true;
	}

	void reset()
	{
		objects = null;
		sections = null;
		currentObject = null;
		currentSection = null;
		// -1 means no section change is pending: enterSection runs the root scripts only while
		// this is negative, and advance jumps only when it is above zero.
		nextSectionId = -1;
	}

	final void loadState(int id)
	{
		reset();

		// Load level data
		Game.seekEntry(id);
		objects = ObjectNode.readAll(this);

		// The short cast turns indexes above 32767 negative, and objectAt maps those to null,
		// leaving no root.
		rootObject = objectAt((short) Game.readUnsignedShort());

		sections = SavedEntry.readAll(this);
	}

	final void setFlag(int index, boolean value)
	{
		flags[index] = value;
	}

	final boolean getFlag(int index)
	{
		return flags[index];
	}

	final void setValue(int index, int value)
	{
		values[index] = value;
	}

	final int getValue(int index)
	{
		return values[index];
	}

	void enterSection(int id)
	{
		ObjectNode next;

		// When advance calls this method, nextSectionId is positive, so the root scripts are
		// skipped; they run only on a direct call.
		if (rootObject != null && nextSectionId < 0)
		{
			rootObject.runWriting();
		}

		currentSection = sectionById(id);
		currentObject = null;

		// Descends from the section's start node while nodes are passThrough, updating each one;
		// the first node that is not passThrough is not made current here.
		for (next = currentSection.startObject(); next != null && next.passThrough; next = currentObject.firstChild())
		{
			currentObject = next;
			currentObject.update();
		}

		nextSectionId = -1;
	}

	final boolean advance()
	{
		if (currentSection == null)
		{
			return false;
		}

		ObjectNode next;

		// Keeps stepping while the reached object is passThrough
		do
		{
			// The first step after entering a section begins at that section's start node.
			if (currentObject == null)
			{
				if ((currentObject = currentSection.startObject()) == null)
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

				// firstChild relies on the child activity computed by this node's most recent
				// update.
				if ((next = currentObject.firstChild()) == null)
				{
					if (nextSectionId <= 0)
					{
						return false;
					}
					else
					{
						enterSection(nextSectionId);
					}
				}
				else
				{
					currentObject = next;
				}
			}

			// Updating refreshes the reached node's children and runs its scripts; a passThrough
			// node repeats the loop, so callers stop only on nodes that are not passThrough.
			currentObject.update();
		}
		while (currentObject.passThrough);

		return true;
	}

	final void runCurrentReadOnly()
	{
		currentObject.runReadOnly();
	}

	final ObjectNode objectAt(int index)
	{
		// Out-of-range indexes, including negative ones from short casts, give null.
		if (index >= 0 && index < objects.length)
		{
			return objects[index];
		}

		return null;
	}

	final SavedEntry sectionById(int id)
	{
		// Linear search that returns the first section with a matching id, or null.
		for (int i = 0; i < sections.length; i++)
		{
			if (id == sections[i].sectionId)
			{
				return sections[i];
			}
		}

		return null;
	}

	final int[] saveState()
	{
		// Layout is values first, then one 0/1 int per flag; for example, values {7} and flags
		// {true} give {7, 1}.
		int[] saved = new int[ values.length + flags.length ];

		try
		{
			Game.copyArray(values, 0, saved, 0, values.length);
		}
		catch (Exception e)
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
			// Expects the array sizes and layout that saveState produced.
			Game.copyArray(saved, 0, values, 0, values.length);
		}
		catch (Exception e)
		{
		}

		for (int i = 0; i < flags.length; i++)
		{
			// Any stored number other than 1 restores the flag as false.
			flags[i] = (saved[i + values.length] == 1);
		}
	}

	public final void dispatch(int id, int[] args, boolean writing)
	{
		// With acceptAll set, every id passes; otherwise the id must appear in acceptedIds, and a
		// null list blocks all calls.
		boolean execute = this.acceptAll;

		for (int j = 0; !execute && acceptedIds != null && j < acceptedIds.length;)
		{
			execute = acceptedIds[j++] == id;
		}

		if (execute)
		{
			executeFunction(id, args, writing);
		}
	}

	protected static void setScriptResult(int value)
	{
		ScriptProgram.setResult(value);
	}

	void executeFunction(int id, int[] args, boolean writing)
	{
		// The base version builds a message and returns, so the script result stays as
		// callFunction preset it.
		new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(id);
	}
	
}
