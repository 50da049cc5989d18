package unnamed;

final class OffsetTable extends HuffmanTable2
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
