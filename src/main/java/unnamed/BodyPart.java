/*
 * Drives one piece of a layered character sprite. The constructor takes the part type from a name
 * prefix. applyCommand turns a command number into a frame choice, flags the owning sprite's views
 * that match it, and forwards the same command to any child parts. A main part (type 1) keeps its
 * child parts in a slot array filled from index 0, which releaseChildren and animate rely on when
 * they stop at the first empty slot. animate steps the main part through a timed table that raises
 * and lowers the views of matching child types.
 */
package unnamed;

import java.util.Vector;

public final class BodyPart
{
	/**
	 * Stays -1 when the name matches none of the known prefixes, so such a part is neither main
	 * nor worn.
	 */
	public byte partType = -1;

	/**
	 * Set only on a main part: the last command above 200 that the owner had no view for, or -1
	 * after command 200.
	 */
	public int lastCommand = -1;
	public Sprite owner;
	public Sprite parent;
	/**
	 * Holds a command above 200 that the owner has a view for, or -999 after command 200; the
	 * initial 0 is checked like any saved command.
	 */
	public int savedCommand = 0;
	public int currentState = 0;

	public int frame;
	public boolean isWornPart = false;
	public boolean mirrored = false;
	public BodyPart[] children = null;

	public long nextChangeTime = 0;
	/**
	 * Index into animTable; -1 until animate takes its first step.
	 */
	public int animStep = -1;

	// groups of actions to form the final animation
	private String animTable[][] = { { "500", "5", "y1", "6", "y1" }, { "50", "2", "y1", "4", "y1" },
									 { "1100", "5", "y0", "6", "y0" }, { "50", "2", "y0", "4", "y0" }, { "1700" } };

	// part types: main = 1, body = 2, legs = 3, arm = 4, head = 5, hair = 6
	public BodyPart(Sprite owner, String name, boolean mirrored)
	{
		this.mirrored = mirrored;

		this.owner = owner;

		if (name.startsWith("main"))
		{
			partType = 1;
		}
		else if (name.startsWith("body"))
		{
			partType = 2;
			isWornPart = true;
		}
		else if (name.startsWith("legs"))
		{
			partType = 3;
			isWornPart = true;
		}
		else if (name.startsWith("arm"))
		{
			partType = 4;
			isWornPart = true;
		}
		else if (name.startsWith("head"))
		{
			partType = 5;
			isWornPart = true;
		}
		else if (name.startsWith("hair"))
		{
			partType = 6;
			isWornPart = true;
		}
	}

	/**
	 * Disposes each child's owning sprite and clears its slot, stopping at the first empty slot;
	 * this relies on addChild filling slots from index 0 without gaps.
	 */
	public final void releaseChildren()
	{
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] == null)
					break;

				children[i].owner.dispose();
				children[i] = null;
			}
		}
	}

	public final boolean applyCommand(int command)
	{
		int auxFrame = -999;
		int headFrame = -999;
		int extraFrame = -999;

		int oldCommand = command;

		// Command 200 clears the saved command. A command above 200 is saved only if the owner has
		// a view for it, and is then replaced by currentState so the part keeps its pose. Commands
		// 30 and 31 pick an extra view without changing currentState.
		if (command == 200)
		{
			savedCommand = -999;
		}
		else if (command > 200)
		{
			if (owner.hasViewWithState(command))
			{
				savedCommand = command;
				command = currentState;
			}
		}
		else
		{
			if (command == 30 || command == 31)
				extraFrame = command;
			else
				currentState = command;
		}

		frame = currentState;

		if (partType == 1)
		{
			// A command above 200 that has a matching view was already replaced by currentState,
			// so lastCommand only records commands above 200 that the owner has no view for.
			if (command > 200)
			{
				lastCommand = command;
			}
			else if (command == 200)
			{ // stop the animation
				lastCommand = -1;
			}
		}

		if (isWornPart)
		{
			if (partType == 2 || partType == 5 || partType == 6)
			{ // body | head | hair
				// Commands 5 to 8 fold onto frames 1 to 4; for example, command 6 gives frame 2.
				if (command >= 1 && command <= 8)
				{
					if (command > 4)
						frame = command - 4;
					else
						frame = command;
				}
			}

			// With a saved command, arms show it directly on commands 1 and 5 and its +100 variant
			// on 2 and 6; saved 250 with command 6 gives frame 350. Heads keep their own frame and
			// show the saved view as auxFrame instead.
			if (savedCommand != -999 && owner.hasViewWithState(savedCommand))
			{
				if (partType == 4)
				{ // arm
					if (command == 1 || command == 5)
					{
						frame = savedCommand;
					}
					else if (command == 2 || command == 6)
					{
						frame = savedCommand + 100;
					}
				}

				if (partType == 5)
				{ // head
					if (command == 1 || command == 5)
					{
						auxFrame = savedCommand;
					}
					else if (command == 2 || command == 6)
					{
						auxFrame = savedCommand + 100;
					}
				}
			}

			// Heads also flag view 401 or 402 for these commands.
			if (partType == 5)
			{ // head
				if (command == 1 || command == 5)
				{
					headFrame = 401;
				}
				else if (command == 2 || command == 6)
				{
					headFrame = 402;
				}
			}
		}

		// part is mirrored
		if (mirrored)
		{
			if (partType == 2 || partType == 5 || partType == 6)
			{ // body | head | hair
				if (command >= 1 && command <= 8)
				{
					if (command > 4)
						frame = command - 4;
					else
						frame = command;
				}
			}

			if (partType == 4)
			{ // arms
				// Mirrored arms fold commands 5 to 8 onto 1 to 4 only when the owner has no view
				// of its own for that command.
				if (command > 4 && command <= 8)
					if (owner.getViewByState(command) == null)
						frame = command - 4;

				if (savedCommand != -999 && owner.hasViewWithState(savedCommand))
				{
					if (command == 1 || command == 5)
					{
						frame = savedCommand;
					}
					else if (command == 2 || command == 6)
					{
						frame = savedCommand + 100;
					}
				}
			}
		}

		Vector views;
		if ((views = owner.views) != null)
		{
			for (int i = 0; i < views.size(); i++)
			{
				AnimatedView view = (AnimatedView)views.elementAt(i);

				// The flag is set when frameIndex matches the chosen frame, the fixed index 17, or
				// one of the extra frames; unset extras stay -999 and so match only a view indexed
				// -999.
				view.shadowed = (view.frameIndex == frame) || (view.frameIndex == 17) || (view.frameIndex == extraFrame) || (view.frameIndex == headFrame) || (view.frameIndex == auxFrame);
			}
		}

		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
				{
					// Children receive the original command, not the currentState substituted
					// above, so each child runs the saved-command logic itself.
					children[i].owner.setState(oldCommand);
				}
			}
		}

		return true;
	}

	/**
	 * Returns the first child with this type and mirror flag whose owner is not dead, skipping
	 * empty slots; returns null if there is none.
	 */
	public final BodyPart findChild(int type, boolean mirrored)
	{
		if (children == null)
			return null;

		for (int i = 0; i < children.length; i++)
		{
			if (children[i] != null && children[i].partType == type && children[i].mirrored == mirrored)
				if (!children[i].owner.dead)
					return children[i];
		}
		return null;
	}

	public final void addChild(BodyPart child)
	{
		if (children == null)
			children = new BodyPart[6];

		// When this part has no parent yet, a legs child's owner becomes the parent; any other
		// child gets this part's parent, which is still null at that point.
		if (parent == null)
		{
			if (child.partType == 3)
				parent = child.owner;
			else
				child.parent = parent;
		}

		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == null)
			{
				children[i] = child;
				propagateParent();
				return;
			}
		}

		// All slots are full, so the array grows by two: for example, 6 slots become 8, with the
		// new child at index 6 and index 7 empty.
		BodyPart[] aux = new BodyPart[children.length + 2];
		for (int i = 0; i < children.length; i++)
			aux[i] = children[i];

		aux[children.length] = child;
		children = aux;
		propagateParent();
	}

	/**
	 * Pushes this part's parent to every child, so children added before the legs also pick it up.
	 */
	private void propagateParent()
	{
		if (parent != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
					children[i].parent = parent;
			}
		}
	}

	public final void animate()
	{
		// Runs only on a main part with currentState below 5, and only after the owner's current
		// animation has finished.
		if (partType == 1 && currentState < 5)
		{
			if (!this.owner.isAnimationFinished(false))
				return;

			if (animStep == -1 || System.currentTimeMillis() > nextChangeTime)
			{
				// Each row's first entry is the pause before that row applies, because the
				// deadline uses the following row's delay. Row 1 follows row 0 after 50 ms, row 0
				// comes 500 ms after the last row, and the last row has no pairs, so it changes
				// nothing.
				if (animStep == animTable.length - 1)
					animStep = 0;
				else
					animStep++;

				nextChangeTime = System.currentTimeMillis() + GameConfig.parseInt(animTable[((animStep + 1) % animTable.length)][0]);

				// The remaining entries come in pairs: a target part type, then a letter-prefixed
				// value. For example, "5","y1" sets extraY to 1 on every view of each type-5
				// child; only the 'y' letter has an effect.
				int m = (animTable[animStep].length - 1) / 2;
				for (int i = 0; i < m; i++)
				{

					int partToChange = GameConfig.parseInt(animTable[animStep][1 + i * 2]);
					char modif = animTable[animStep][1 + i * 2 + 1].charAt(0);
					int value = GameConfig.parseInt(animTable[animStep][1 + i * 2 + 1].substring(1));

					if (children != null)
					{
						for (int k = 0; k < children.length; k++)
						{
							if (children[k] == null)
								break;

							if (children[k].partType == partToChange && children[k].owner != null && children[k].owner.views != null)
							{
								for (int j = 0; j < children[k].owner.views.size(); j++)
								{
									AnimatedView view = (AnimatedView)children[k].owner.views.elementAt(j);
									if (modif == 'y')
										view.extraY = value;
								}
							}
						}
					}
				}
			}
		}
	}
	
}
