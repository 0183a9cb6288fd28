/*
 * Holds one static Vector, created when the class loads, with initial capacity ten.
 */
package unnamed;

import java.util.Vector;

public final class SharedPool
{
    public static Vector pool;
    
    static {
        SharedPool.pool = new Vector(10);
    }
}
