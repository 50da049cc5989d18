/*
 * Lists the browser's current path through its file system on a background thread and passes the
 * entries to setEntries; access errors show the denied screen, others are logged.
 */
package unnamed;

final class ReadThread extends Thread {
   private final FileBrowser browser;

   ReadThread(FileBrowser browser) {
      this.browser = browser;
   }

   public final void run() {
      try {
         this.browser.setEntries(FileBrowser.fileSystemOf(this.browser)
               .enumerate(FileBrowser.currentPathOf(this.browser)));
      } catch (SecurityException e) {
         this.browser.showAccessDenied();
      } catch (Exception e) {
         e.printStackTrace();
         Logger.getInstance().error(e.toString());
      }

   }
}
