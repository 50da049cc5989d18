package unnamed;

final class OffsetTable extends RarHuffmanTable
{
    /**
     * The table size depends on the flag
     * @param rar20
     */
    OffsetTable(boolean rar20)
    {
        // 48 symbols when rar20 is set, 60 otherwise.
        super(rar20 ? 48 : 60);
    }
}
