package unnamed;

public final class AddedEntryInfo extends EntryInfo {
   String sourcePath;

   public AddedEntryInfo(String sourcePath) {
      super(0);
      this.sourcePath = sourcePath;
   }
}
