package unnamed;

import main.CMidlet;

public final class KeyState
{
	private int pressedKeys, heldMask;

	/**
	 * Returns the bit of the last pressed key and clears it, so each press is reported once. press
	 * overwrites rather than adds, so only the newest press is kept.
	 */
	public final int takePressed()
    {
		int i = pressedKeys;
		clearPressed();
		return i;
	}
    	
	private void clearPressed()
    {
		pressedKeys=0;
	}

    public final boolean isHeld(int key)
    {
		return (key & heldMask) != 0;
	}

	public final void press(int i)
    {
		pressedKeys=keyMask(i);
		heldMask|=pressedKeys;
	}

	public final void reset()
    {
		heldMask=0;
	}

	public final void release(int i)
    {
		heldMask&=~keyMask(i);
	}

	/**
	 * Game actions come first, but a digit key carrying an action still gets its own digit bit.
	 * Key 50 with action 1 gives 1024, and any other key with action 1 gives 1. Unmatched keys
	 * give 0.
	 */
	private int keyMask(int i)
    {
		int action=gameAction(i);
		switch(action)
        {
			case 1:
				if(i==50)
					return 1024;
				return 1;
			case 6:
				if(i==56)
					return 65536;
				return 4;
			case 5:
				if(i==54)
					return 16384;
				return 2;
			case 2:
				if(i==52)
					return 4096;
				return 8;
			case 8:
				if(i==53)
					return 8192;
				return 64;
		}
		switch(i)
        {
            case 54:
				return 16384;
			case 52:
				return 4096;
			case 56:
				return 65536;
			case 55:
				return 32768;
			case 49:
				return 512;
			case 51:
				return 2048;
            case 57:
				return 131072;
			case 48:
				return 262144;
            case 42:
				return 16;
			case 35:
				return 32;
            case 53:
				return 8192;
            case 50:
				return 1024;
		}
		switch(i)
        {
            case -7:
			case -22:
			case 22:
				return 256;
            case -6:
			case -21:
			case 21:
				return 128;
		}
        
		return 0;
	}

	private static int gameAction(int i)
    {
		try
		{
			// Invalid key codes throw here, and such keys count as having no action.
			return CMidlet.Canvas.getGameAction(i);
		}
		catch(IllegalArgumentException exceptioninstance)
		{
			return 0;
		}
	}

	public KeyState()
    {
	}
}
