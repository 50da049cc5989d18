/*
 * Holds one decoded deflate item: either a literal byte value or a length/distance back-reference,
 * with type telling which fields are valid.
 */
package unnamed;

final public class DecodeToken
{
    // 1 when a literal is held, 2 when a pair is held
    int type;

    int literal;

    int length;
    int distance;

    public final void setLiteral (int literal)
    {
        this.literal = literal;
        type = 1;
    }

    public final void setPair (int length, int distance)
    {
        this.length = length;
        this.distance = distance;
        type = 2;
    }

    public final String toString()
    {
        switch (type)
        {
        case 1:
            return Integer.toHexString(literal);
        case 2:
            return "<" + length + ", " + distance + ">";
        }
        // Reached while type is still 0, meaning neither setter has been called.
        return super.toString();
    }
}
