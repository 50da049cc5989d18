/*
 * Holds mutable state as public fields with no methods; children starts null and the other fields
 * start empty or zero.
 */
package unnamed;

import java.util.Vector;

final public class ExplorerState
{
    public Vector entries = new Vector();
    
    public Vector children = new Vector();
    public int selectedIndex;
    public Vector tags = new Vector();

    public Vector marks = new Vector();

    public int[] counters = new int[7];

    public int top;
    
    public int count;

    public ExplorerState()
    {
        // This runs after the field initializers, so children ends up null rather than an empty
        // Vector.
        children = null;
    }
}
