package unnamed;

final class MainTable extends RarHuffmanTable
{
    /**
     * The table size depends on the flag
     * @param compress
     */
    MainTable(boolean compress)
    {
        super(compress ? 298 : 299);
    }
    

    public MainTable()
    {
        super(257);
    }    
}
