package unnamed;

final class ReadThread extends Thread {
   private final FileBrowser loader;

   ReadThread(FileBrowser loader) {
      this.loader = loader;
   }

   public final void run() {
      try {
         this.loader.setEntries(FileBrowser.fileSystemOf(this.loader)
               .enumerate(FileBrowser.currentPathOf(this.loader)));
      } catch (SecurityException e) {
         this.loader.showBusy();
      } catch (Exception e2) {
         e2.printStackTrace();
         Logger.getInstance().error(e2.toString());
      }

   }
}
