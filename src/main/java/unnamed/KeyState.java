/*
 * Turns key codes into bit masks. press records the last key's bit in pressedKeys and adds it to
 * heldMask, release removes it, and takePressed hands the pressed bits out once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import main.CMidlet;

public final class KeyState
{
	private int pressedKeys, heldMask;

	/**
	 * Returns and clears the pressed bits, so each press is reported by one call only.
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

	public final void press(int keyCode)
    {
		// The assignment replaces pressedKeys instead of OR-ing into it, so only the most recent
		// press before takePressed is kept.
		pressedKeys=keyMask(keyCode);
		heldMask|=pressedKeys;
	}

	/**
	 * Clears only heldMask; any pending pressed bits stay until takePressed.
	 */
	public final void reset()
    {
		heldMask=0;
	}

	public final void release(int keyCode)
    {
		heldMask&=~keyMask(keyCode);
	}

	/**
	 * Game actions are checked first, but a digit key that the device maps to a direction or fire
	 * keeps its digit bit. KEY_NUM2 read as UP gives 1024, while a dedicated up key gives 1.
	 * Unmapped digits, star and pound come next; -6/-21/21 give 128, -7/-22/22 give 256, and
	 * anything else gives 0.
	 */
	private int keyMask(int keyCode)
    {
		int action=gameAction(keyCode);
		switch(action)
        {
			case Canvas.UP:
				if(keyCode==Canvas.KEY_NUM2)
					return 1024;
				return 1;
			case Canvas.DOWN:
				if(keyCode==Canvas.KEY_NUM8)
					return 65536;
				return 4;
			case Canvas.RIGHT:
				if(keyCode==Canvas.KEY_NUM6)
					return 16384;
				return 2;
			case Canvas.LEFT:
				if(keyCode==Canvas.KEY_NUM4)
					return 4096;
				return 8;
			case Canvas.FIRE:
				if(keyCode==Canvas.KEY_NUM5)
					return 8192;
				return 64;
		}
		switch(keyCode)
        {
            case Canvas.KEY_NUM6:
				return 16384;
			case Canvas.KEY_NUM4:
				return 4096;
			case Canvas.KEY_NUM8:
				return 65536;
			case Canvas.KEY_NUM7:
				return 32768;
			case Canvas.KEY_NUM1:
				return 512;
			case Canvas.KEY_NUM3:
				return 2048;
            case Canvas.KEY_NUM9:
				return 131072;
			case Canvas.KEY_NUM0:
				return 262144;
            case Canvas.KEY_STAR:
				return 16;
			case Canvas.KEY_POUND:
				return 32;
            case Canvas.KEY_NUM5:
				return 8192;
            case Canvas.KEY_NUM2:
				return 1024;
		}
		switch(keyCode)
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

	/**
	 * getGameAction throws IllegalArgumentException for codes it does not accept; returning 0 then
	 * lets keyMask try the code directly.
	 */
	private static int gameAction(int keyCode)
    {
		try
		{
			return CMidlet.Canvas.getGameAction(keyCode);
		}
		catch(IllegalArgumentException e)
		{
			return 0;
		}
	}

	public KeyState()
    {
	}
}
