/**
 * A small stack machine that runs postfix programs made of tagged 32-bit words read from the level
 * stream. Each word is a literal, a reference to a host flag or int value, an operator, or a host
 * function call, and bits 0x40000000, 0x20000000 and 0x10000000 tell these apart. run pushes
 * operands, applies each operator to popped words, and turns a single remaining word into pass or
 * fail. In read-only mode, assignments compute their results without changing the host. The static
 * result value is shared by all programs as the return channel for function calls.
 */
final class ScriptProgram
{

	private int[] code;
	/**
	 * The stack is sized to the program length, which is the most words run can push.
	 */
	private int[] stack;
	private int stackPointer = 0;
	/**
	 * Set by runWriting or runReadOnly before each run; assign and callFunction read it.
	 */
	private boolean writing;
	private static final int trueValue;
	private static final int falseValue;
	private static int result;
	private GameState host;

	static
	{
		// Both are untagged boolean literals: trueValue is 1 and falseValue is 0.
		trueValue = boolLiteral(1);
		falseValue = boolLiteral(0);
	}

	/**
	 * A zero count gives null, which both runAll methods treat as passing.
	 */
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

	static boolean runAllReadOnly(ScriptProgram[] programs)
	{
		if (programs == null)
		{
			return true;
		}

		boolean allPassed = true;
		for (int i = 0; i < programs.length; i++)
		{
			// The call is placed before allPassed so every program runs even after one fails.
			allPassed = programs[i].runReadOnly() && allPassed;
		}

		return allPassed;
	}

	static boolean runAllWriting(ScriptProgram[] programs)
	{
		if (programs == null)
		{
			return true;
		}

		boolean allPassed = true;
		for (int i = 0; i < programs.length; i++)
		{
			allPassed = programs[i].runWriting() && allPassed;
		}

		return allPassed;
	}

	private void load(GameState owner)
	{
		host = owner;

		// A length that is zero or negative leaves code null, so run passes without doing
		// anything.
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

	private boolean runWriting()
	{
		writing = true;
		return run();
	}

	private boolean runReadOnly()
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

		// The stack is reset each run, so no words carry over between runs.
		stackPointer = 0;

		for (int i = 0; i < code.length; i++)
		{

			int instruction;
			if (isOperator(instruction = code[i]))
			{

				if (isFunctionCall(instruction))
				{
					push(callFunction(instruction));
				}
				else
				{
					int op;
					// Ops 5, 30, 23 and 25 take one operand, 16 takes three, and all others take
					// two.
					if ((op = payload(instruction)) == 5 || op == 30 ||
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
				// Operand words are pushed unresolved, keeping their tag bits so operators can
				// tell flags, ints and literals apart.
				push(instruction);
			}

		}

		// Only a single leftover word decides the outcome: falseValue fails, and any other word
		// passes. An empty stack, or one with several words left, also passes.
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

	private void push(int value)
	{
		stack[ stackPointer++ ] = value;
	}

	private int pop()
	{
		return stack[ --stackPointer ];
	}

	/**
	 * Turns a tagged word into a plain number: a literal gives its payload, a flag reference gives
	 * 0 or 1, and an int reference reads the host value.
	 */
	private int resolve(int instruction)
	{
		if (isLiteral(instruction))
		{
			return payload(instruction);
		}

		if (isBool(instruction))
		{
			if (host.getFlag(payload(instruction)))
			{
				return 1;
			}

			return 0;
		}

		if (isInt(instruction))
		{
			return host.getValue(payload(instruction));
		}

		return 0;
	}

	/**
	 * The value is stored only in writing mode, but the tagged result is returned either way, so
	 * read-only runs still see the computed value.
	 */
	private int assign(int instruction, int value)
	{
		int index = payload(instruction);

		if (isBool(instruction))
		{
			if (writing)
			{
				host.setFlag(index, value != 0);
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
		else if (isInt(instruction))
		{
			if (writing)
			{
				host.setValue(index, value);
			}
			return intLiteral(value);
		}

		return 0;
	}

	private int binaryOp(int op)
	{
		int right = pop();
		int left = pop();

		// Type comes from the 0x10000000 bit of both words; a bool and int pair matches neither
		// branch and gives trueValue.
		if (isBool(right) && isBool(left))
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
			else if (op == 14 && isVariable(left)) // =
			{
				return assign(left, r ? 1 : 0);
			}
		}
		else if (isInt(right) && isInt(left))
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
				return intLiteral(l + r);
			}
			else if (op == 11) // -
			{
				return intLiteral(l - r);
			}
			else if (op == 10) // *
			{
				return intLiteral(l * r);
			}
			else if (op == 12) // /
			{
				// A right operand of zero throws ArithmeticException out of run; the same holds
				// for % and the compound forms.
				return intLiteral(l / r);
			}
			else if (op == 6) // %
			{
				return intLiteral(l % r);
			}
			else if (op == 8) // &
			{
				return intLiteral(l & r);
			}
			else if (op == 28) // |
			{
				return intLiteral(l | r);
			}
			else if (op == 24) // ^
			{
				return intLiteral(l ^ r);
			}
			else if (op == 14 && isVariable(left)) // =
			{
				return assign(left, r);
			}
			else if (op == 29 && isVariable(left)) // +=
			{
				// Compound forms start from the current value; for example, an int of 4 with += 3
				// stores 7.
				return assign(left, l + r);
			}
			else if (op == 27 && isVariable(left)) // -=
			{
				return assign(left, l - r);
			}
			else if (op == 21 && isVariable(left)) // &=
			{
				return assign(left, l & r);
			}
			else if (op == 20 && isVariable(left)) // |=
			{
				return assign(left, l | r);
			}
			else if (op == 7 && isVariable(left)) // ^=
			{
				return assign(left, l ^ r);
			}
			else if (op == 18 && isVariable(left)) // *=
			{
				return assign(left, l * r);
			}
			else if (op == 26 && isVariable(left)) // /=
			{
				return assign(left, l / r);
			}
			else if (op == 3 && isVariable(left)) // %=
			{
				return assign(left, l % r);
			}
		}

		// Unknown ops, and assignments to non-variables, fall through to trueValue.
		return trueValue;
	}

	private int unaryOp(int op)
	{
		int operand;

		if (isBool(operand = pop()))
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
		else if (isInt(operand))
		{
			if (op == 30) // ~
			{
				return intLiteral(~resolve(operand));
			}
			else if (op == 25) // -
			{
				return intLiteral(-resolve(operand));
			}
			else if (op == 23) // +
			{
				// Unary + returns the operand word unresolved, so a variable reference stays a
				// reference.
				return operand;
			}
		}

		return trueValue;
	}

	private int ternaryOp(int op)
	{
		int whenFalse = pop();
		int whenTrue = pop();
		int condition;

		// The condition is compared with payload(falseValue), which is 0. The chosen branch word
		// is returned unresolved.
		if (isBool(condition = pop()) && op == 16) // ?
		{
			if (resolve(condition) != payload(falseValue))
			{
				return whenTrue;
			}
			return whenFalse;
		}

		return trueValue;
	}

	private int callFunction(int instruction)
	{
		int id = payload(instruction);
		// Bits 16 to 23 hold the argument count; for example, 0x60020007 calls id 7 with 2
		// arguments.
		int paramCount = (instruction & 0xff0000) >> 16;

		result = trueValue;

		/* Function call */
		host.dispatch(id, popArgs(paramCount), writing);

		return result;
	}

	private int[] popArgs(int len)
	{
		int[] params = new int[len];

		// Pops fill the array from the end, so params keep source order; each one is resolved to a
		// plain number.
		for (int i = len - 1, j = 0; j < len; i--, j++)
		{
			params[i] = resolve(pop());
		}

		return params;
	}

	private static boolean isOperator(int word)
	{
		if ((word & 0x40000000) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isFunctionCall(int word)
	{
		// Function calls have both 0x40000000 and 0x20000000 set.
		if ((word & 0x60000000) == 1610612736)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isLiteral(int word)
	{
		if (!isVariable(word))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isVariable(int word)
	{
		if ((word & 0x20000000) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isBool(int word)
	{
		if (!isInt(word))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static boolean isInt(int word)
	{
		if ((word & 0x10000000) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static int payload(int word)
	{
		if (isOperator(word))
		{
			// An operator or call id lives in the low 16 bits.
			return word & 0xffff;
		}
		else if ((word & 0x80000000) != 0)
		{
			// Restores the sign of a negative literal; for example, intLiteral(-1) is 0x9fffffff,
			// and OR-ing it with 0x70000000 gives -1 again.
			return word | 0x70000000;
		}
		else
		{
			return word & 0x8fffffff;
		}
	}

	private static int intLiteral(int value)
	{
		// Keeps the sign bit and the low 28 bits, then tags the word as int, so values outside
		// that range wrap.
		return (value & 0x8fffffff) | 0x10000000;
	}

	private static int boolLiteral(int value)
	{
		return value & 0x8fffffff;
	}

	/**
	 * Host functions call this during dispatch to replace the preset trueValue with a numeric
	 * result.
	 */
	public static void setResult(int value)
	{
		result = intLiteral(value);
	}
}
