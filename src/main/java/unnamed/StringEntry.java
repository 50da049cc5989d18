package unnamed;

public final class StringEntry extends EntryInfo {
   String value;

   public StringEntry(String text) {
      super(0);
      this.value = text;
   }
}
