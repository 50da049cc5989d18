package unnamed;

final public class DecodeToken
{
    // 1 when a literal is held, 2 when a pair is held
    int mode;

    int literal;

    int length;
    int distance;

    public final void setLiteral (int literal)
    {
        this.literal = literal;
        mode = 1;
    }

    public final void setPair (int length, int distance)
    {
        this.length = length;
        this.distance = distance;
        mode = 2;
    }

    public final String toString()
    {
        switch (mode)
        {
        case 1:
            return Integer.toHexString(literal);
        case 2:
            return "<" + length + ", " + distance + ">";
        }
        return super.toString();
    }
}
