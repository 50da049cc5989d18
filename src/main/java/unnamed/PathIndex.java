package unnamed;

import java.util.Hashtable;

public final class PathIndex extends Hashtable {
   public final void putAdded(String path, String sourcePath) {
      this.put(path, new AddedEntryInfo(sourcePath));
   }

   public final void putRenamed(String folderPath, String oldName, String newName) {
      String oldPath = folderPath + oldName;
      String newPath = folderPath + newName;
      EntryInfo info = this.getEntry(oldPath);
      if (info == null) {
         this.put(newPath, new RenamedEntryInfo(oldPath));
      } else {
         this.remove(oldPath.toLowerCase());
         switch (info.kind) {
            case 0:
               this.putAdded(newPath, ((AddedEntryInfo)info).sourcePath);
               break;
            case 1:
               this.put(newPath, new RenamedEntryInfo(((RenamedEntryInfo)info).originalPath));
               break;
            case 2:
               this.putMoved(newPath, ((MovedEntryInfo)info).source);
         }
      }

   }

   public final void putMoved(String path, EntryLocation location) {
      String oldPath = location.path;
      EntryInfo info = this.getEntry(oldPath);
      if (info == null) {
         this.put(path, new MovedEntryInfo(location));
      } else {
         this.remove(oldPath.toLowerCase());
         switch (info.kind) {
            case 0:
               this.putAdded(path, ((AddedEntryInfo)info).sourcePath);
               break;
            case 1:
               RenamedEntryInfo renamed = (RenamedEntryInfo)info;
               location = new EntryLocation(renamed.originalPath, location.position);
               this.put(path, new MovedEntryInfo(location));
               break;
            case 2:
               MovedEntryInfo moved = (MovedEntryInfo)info;
               location = moved.source;
               this.put(path, new MovedEntryInfo(location));
         }
      }

   }

   public final void removeEntry(String path) {
      if (this.containsKey(path.toLowerCase())) {
         this.remove(path.toLowerCase());
      }

   }

   public final synchronized Object put(Object path, Object info) {
      return super.put(((String)path).toLowerCase(), info);
   }

   public final EntryInfo getEntry(String path) {
      return (EntryInfo)super.get(path.toLowerCase());
   }
}
