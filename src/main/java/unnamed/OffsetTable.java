package unnamed;

final class OffsetTable extends RarHuffmanTable
{
    /**
     * The table size depends on the flag
     * @param compress
     */
    OffsetTable(boolean compress)
    {
        super(compress ? 48 : 60);
    }
}
