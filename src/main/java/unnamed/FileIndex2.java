package unnamed;

import java.util.Hashtable;

public final class FileIndex2 extends Hashtable {
   public final void putString(String symbol, String value) {
      this.put(symbol, new AddedEntryInfo(value));
   }

   public final void putRenamed(String namespace, String oldSymbol, String newSymbol) {
      String oldFullSymbol = namespace + oldSymbol;
      String newFullSymbol = namespace + newSymbol;
      EntryInfo info = this.getEntry(oldFullSymbol);
      if (info == null) {
         this.put(newFullSymbol, new RenamedEntryInfo(oldFullSymbol));
      } else {
         this.remove(oldFullSymbol.toLowerCase());
         switch (info.kind) {
            case 0:
               this.putString(newFullSymbol, ((AddedEntryInfo)info).sourcePath);
               break;
            case 1:
               this.put(newFullSymbol, new RenamedEntryInfo(((RenamedEntryInfo)info).originalPath));
               break;
            case 2:
               this.putReference(newFullSymbol, ((MovedEntryInfo)info).source);
         }
      }

   }

   public final void putReference(String symbol, EntryLocation reference) {
      String targetSymbol = reference.path;
      EntryInfo info = this.getEntry(targetSymbol);
      if (info == null) {
         this.put(symbol, new MovedEntryInfo(reference));
      } else {
         this.remove(targetSymbol.toLowerCase());
         switch (info.kind) {
            case 0:
               this.putString(symbol, ((AddedEntryInfo)info).sourcePath);
               break;
            case 1:
               RenamedEntryInfo namedType = (RenamedEntryInfo)info;
               reference = new EntryLocation(namedType.originalPath, reference.position);
               this.put(symbol, new MovedEntryInfo(reference));
               break;
            case 2:
               MovedEntryInfo typeFilter = (MovedEntryInfo)info;
               reference = typeFilter.source;
               this.put(symbol, new MovedEntryInfo(reference));
         }
      }

   }

   public final void removeEntry(String symbol) {
      if (this.containsKey(symbol.toLowerCase())) {
         this.remove(symbol.toLowerCase());
      }

   }

   public final synchronized Object put(Object symbol, Object info) {
      return super.put(((String)symbol).toLowerCase(), info);
   }

   public final EntryInfo getEntry(String symbol) {
      return (EntryInfo)super.get(symbol.toLowerCase());
   }
}
