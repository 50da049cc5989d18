package unnamed;

public class RarFileHeader extends BlockHeader2 {
}
