/*
 * Mutable pair of integer coordinates held in public x and y fields.
 */
package unnamed;

public final class Point
{
    public int x;
    public int y;
}
