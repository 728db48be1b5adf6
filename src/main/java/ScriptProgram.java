final class ScriptProgram
{

	private int[] code;
	private int[] stack;
	private int stackPointer = 0;
	private boolean writing;
	private static final int trueValue;
	private static final int falseValue;
	private static int result;
	private GameState host;

	static
	{
		trueValue = stripFlags(1);
		falseValue = stripFlags(0);
	}

	static ScriptProgram[] readList(GameState owner)
	{
		int len;
		if ((len = Game.readUnsignedByte()) <= 0)
		{
			return null;
		}

		ScriptProgram[] programs = new ScriptProgram[len];

		for (int i = 0; i < len; i++)
		{
			programs[i] = new ScriptProgram();
			programs[i].load(owner);
		}

		return programs;
	}

	static boolean allFalse(ScriptProgram[] programs)
	{
		if (programs == null)
		{
			return true;
		}

		boolean b = true;
		for (int i = 0; i < programs.length; i++)
		{
			b = programs[i].evaluateFalse() && b;
		}

		return b;
	}

	static boolean allTrue(ScriptProgram[] programs)
	{
		if (programs == null)
		{
			return true;
		}

		boolean b = true;
		for (int i = 0; i < programs.length; i++)
		{
			b = programs[i].evaluateTrue() && b;
		}

		return b;
	}

	private void load(GameState owner)
	{
		host = owner;

		short len = (short)Game.readUnsignedShort();
		code = null;

		if (len > 0)
		{
			code = new int[len];
			stack = new int[code.length];

			if (code != null)
			{
				for (int i = 0; i < code.length; i++)
				{
					code[i] = Game.readInt();
				}
			}
		}
	}

	private boolean evaluateTrue()
	{
		writing = true;
		return run();
	}

	private boolean evaluateFalse()
	{
		writing = false;
		return run();
	}

	private boolean run()
	{
		if (code == null)
		{
			return true;
		}

		stackPointer = 0;

		for (int i = 0; i < code.length; i++)
		{

			int instruction;
			if (isVarRef(instruction = code[i]))
			{

				if (isTypeTwo(instruction))
				{
					push(callFunction(instruction));
				}
				else
				{
					int op;
					if ((op = getValue(instruction)) == 5 || op == 30 ||
					        op == 23 || op == 25)
					{
						// Unary instructions
						push(unaryOp(op));
					}
					else if (op == 16)
					{
						// Ternary instruction
						push(ternaryOp(op));
					}
					else
					{
						// Binary instructions
						push(binaryOp(op));
					}
				}
			}
			else
			{
				push(instruction);
			}

		}

		if (stackPointer == 1)
		{
			if (stack[0] != trueValue && stack[0] != falseValue)
			{
				pop();
				return true;
			}

			if (pop() == trueValue)
			{
				return true;
			}

			return false;
		}

		return true;
	}

	private void push(int i)
	{
		stack[ stackPointer++ ] = i;
	}

	private int pop()
	{
		return stack[ --stackPointer ];
	}

	private int resolve(int instruction)
	{
		if (isLiteral(instruction))
		{
			return getValue(instruction);
		}

		if (isConstant(instruction))
		{
			if (host.getFlag(getValue(instruction)))
			{
				return 1;
			}

			return 0;
		}

		if (isBit28(instruction))
		{
			return host.getValue(getValue(instruction));
		}

		return 0;
	}

	private int assign(int instruction, int value)
	{
		int i = getValue(instruction);

		if (isConstant(instruction))
		{
			if (writing)
			{
				host.setFlag(i, value != 0);
			}

			if (value != 0)
			{
				return trueValue;
			}
			else
			{
				return falseValue;
			}
		}
		else if (isBit28(instruction))
		{
			if (writing)
			{
				host.setValue(i, value);
			}
			return makeRef(value);
		}

		return 0;
	}

	private int binaryOp(int op)
	{
		int right = pop();
		int left = pop();

		if (isConstant(right) && isConstant(left))
		{
			boolean r = resolve(right) != 0;
			boolean l = resolve(left) != 0;

			if (op == 22) // &&
			{
				if (r && l)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 1) // ||
			{
				if (r || l)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 19) // ==
			{
				if (r == l)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 4) // !=
			{
				if (r != l)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 14 && isBit29(left)) // =
			{
				return assign(left, r ? 1 : 0);
			}
		}
		else if (isBit28(right) && isBit28(left))
		{
			int r = resolve(right);
			int l = resolve(left);

			if (op == 19) // ==
			{
				if (l == r)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 4) // !=
			{
				if (l != r)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 17) // >
			{
				if (l > r)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 0) // >=
			{
				if (l >= r)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 15) // <
			{
				if (l < r)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 2) // <=
			{
				if (l <= r)
				{
					return trueValue;
				}
				return falseValue;
			}
			else if (op == 9) // +
			{
				return makeRef(l + r);
			}
			else if (op == 11) // -
			{
				return makeRef(l - r);
			}
			else if (op == 10) // *
			{
				return makeRef(l * r);
			}
			else if (op == 12) // /
			{
				return makeRef(l / r);
			}
			else if (op == 6) // %
			{
				return makeRef(l % r);
			}
			else if (op == 8) // &
			{
				return makeRef(l & r);
			}
			else if (op == 28) // |
			{
				return makeRef(l | r);
			}
			else if (op == 24) // ^
			{
				return makeRef(l ^ r);
			}
			else if (op == 14 && isBit29(left)) // =
			{
				return assign(left, r);
			}
			else if (op == 29 && isBit29(left)) // +=
			{
				return assign(left, l + r);
			}
			else if (op == 27 && isBit29(left)) // -=
			{
				return assign(left, l - r);
			}
			else if (op == 21 && isBit29(left)) // &=
			{
				return assign(left, l & r);
			}
			else if (op == 20 && isBit29(left)) // |=
			{
				return assign(left, l | r);
			}
			else if (op == 7 && isBit29(left)) // ^=
			{
				return assign(left, l ^ r);
			}
			else if (op == 18 && isBit29(left)) // *=
			{
				return assign(left, l * r);
			}
			else if (op == 26 && isBit29(left)) // /=
			{
				return assign(left, l / r);
			}
			else if (op == 3 && isBit29(left)) // %=
			{
				return assign(left, l % r);
			}
		}

		return trueValue;
	}

	private int unaryOp(int op)
	{
		int operand;

		if (isConstant(operand = pop()))
		{
			if (op == 5) // !
			{
				if (resolve(operand) == 0)
				{
					return trueValue;
				}
				return falseValue;
			}
		}
		else if (isBit28(operand))
		{
			if (op == 30) // ~
			{
				return makeRef(~resolve(operand));
			}
			else if (op == 25) // -
			{
				return makeRef(-resolve(operand));
			}
			else if (op == 23) // +
			{
				return operand;
			}
		}

		return trueValue;
	}

	private int ternaryOp(int op)
	{
		int v0 = pop();
		int v1 = pop();
		int v2;

		if (isConstant(v2 = pop()) && op == 16) // ?
		{
			if (resolve(v2) != getValue(falseValue))
			{
				return v1;
			}
			return v0;
		}

		return trueValue;
	}

	private int callFunction(int instruction)
	{
		int id = getValue(instruction);
		int paramCount = (instruction & 0xff0000) >> 16;

		result = trueValue;

		/* Function call */
		host.dispatch(id, popArgs(paramCount), writing);

		return result;
	}

	private int[] popArgs(int len)
	{
		int[] params = new int[len];

		for (int i = len - 1, j = 0; j < len; i--, j++)
		{
			params[i] = resolve(pop());
		}

		return params;
	}

	private static boolean isVarRef(int i)
	{
		if ((i & 0x40000000) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isTypeTwo(int i)
	{
		if ((i & 0x60000000) == 1610612736)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isLiteral(int i)
	{
		if (!isBit29(i))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isBit29(int i)
	{
		if ((i & 0x20000000) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isConstant(int i)
	{
		if (!isBit28(i))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isBit28(int i)
	{
		if ((i & 0x10000000) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static int getValue(int i)
	{
		if (isVarRef(i))
		{
			return i & 0xffff;
		}
		else if ((i & 0x80000000) != 0)
		{
			return i | 0x70000000;
		}
		else
		{
			return i & 0x8fffffff;
		}
	}

	private static int makeRef(int i)
	{
		return (i & 0x8fffffff) | 0x10000000;
	}

	private static int stripFlags(int i)
	{
		return i & 0x8fffffff;
	}

	public static void setResult(int i)
	{
		result = makeRef(i);
	}
}
