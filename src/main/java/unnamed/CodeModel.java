package unnamed;

public class CodeModel {
}
