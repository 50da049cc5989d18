package unnamed;

/**
 * Symbol counts are 298 with rar20, 299 without it, and 257 from the no-argument constructor.
 */
final class MainTable extends RarHuffmanTable
{
    /**
     * The table size depends on the flag
     * @param rar20
     */
    MainTable(boolean rar20)
    {
        super(rar20 ? 298 : 299);
    }
    

    public MainTable()
    {
        super(257);
    }    
}
