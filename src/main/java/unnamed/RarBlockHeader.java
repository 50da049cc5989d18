/*
 * Holds the block type code and header size that the RAR header objects have in common.
 */
package unnamed;

// Base header structure

public class RarBlockHeader {

    // Fields

    public int type,
            headSize;

    // Constructors

    private RarBlockHeader() {
    }

    public RarBlockHeader(int type, int headSize) {
        this.type = type;
        this.headSize = headSize;
    }
}
