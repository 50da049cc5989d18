package unnamed;

final public class DecodeToken
{
    // 1 when a value is held, 2 when a pair is held
    int mode;

    int value;

    int x;
    int y;

    public final void setValue (int value)
    {
        this.value = value;
        mode = 1;
    }

    public final void setPair (int x, int y)
    {
        this.x = x;
        this.y = y;
        mode = 2;
    }

    public final String toString()
    {
        switch (mode)
        {
        case 1:
            return Integer.toHexString(value);
        case 2:
            return "<" + x + ", " + y + ">";
        }
        return super.toString();
    }
}
