/*
 * Shows the application's name and version, read from the MIDlet's JAD properties, followed by a
 * caller-supplied description. A second form drives an update check. The site and update commands
 * appear only after setSiteAddress or setJadAddress supply a URL. One listener serves both forms:
 * it opens URLs through platformRequest and starts an UpdateChecker thread that writes into
 * statusItem. On back it flags that thread as cancelled before returning to the previous screen.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class AboutScreen extends Form implements CommandListener {
   MIDlet midlet;
   private Display display;
   private Displayable previousScreen;
   public String siteUrl;
   public String downloadUrl;
   private UpdateChecker checkerThread;
   /**
    * Second screen for the update check; its only item is statusItem, whose text the UpdateChecker
    * thread rewrites as the check goes on.
    */
   Form updateForm = new Form("Поиск обновлений");
   StringItem statusItem = new StringItem(null, null);
   public Command siteCommand = new Command("На сайт", Command.SCREEN, 0);
   Command downloadCommand = new Command("Скачать", Command.SCREEN, 1);
   Command checkCommand = new Command("Поиск", Command.SCREEN, 2);
   public Command updatesCommand = new Command("Обн.", Command.SCREEN, 2);
   private Command backCommand = new Command("Назад", Command.BACK, 1);
   private final String hintText;
   final String networkErrorText;

   public AboutScreen(MIDlet midlet, Displayable previousScreen, String description) {
      super("О программе");
      // Field initializers run before this body, so checkCommand already exists and its label can
      // be quoted in both messages.
      this.hintText = "Нажмите \""
            + this.checkCommand.getLabel()
            + "\", чтобы начать проверку обновлений";
      this.networkErrorText = "Файл программы не найден или произошла ошибка в работе"
            + " сети, нажмите \""
            + this.checkCommand.getLabel()
            + "\", чтобы попробовать еще раз";
      this.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.previousScreen = previousScreen;
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      this.append(midlet.getAppProperty("MIDlet-Name") + " "
            + midlet.getAppProperty("MIDlet-Version") + "\n");
      this.append(description);
      this.updateForm.append(this.statusItem);
      this.updateForm.addCommand(this.backCommand);
      this.updateForm.setCommandListener(this);
   }

   public final void setJadAddress(String url) {
      this.downloadUrl = url;
      this.addCommand(this.updatesCommand);
   }

   public final void setSiteAddress(String url) {
      this.siteUrl = url;
      this.addCommand(this.siteCommand);
   }

   public final void commandAction(Command cmd, Displayable disp) {
      if (cmd == this.backCommand) {
         if (this.checkerThread != null) {
            // The thread is not interrupted; it tests this flag before touching the status text,
            // so a late result is dropped once the user has left.
            this.checkerThread.cancelled = true;
            this.checkerThread = null;
         }

         this.display.setCurrent(this.previousScreen);
      } else if (cmd == this.siteCommand) {
         try {
            this.midlet.platformRequest(this.siteUrl);
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            this.showError("Невозможно открыть сайт из программы");
         }
      } else if (cmd == this.updatesCommand) {
         // Resets the form for a fresh check, since an earlier run may have swapped the check
         // command for the download command; in MIDP, removing an absent command or adding a
         // present one has no effect.
         this.updateForm.removeCommand(this.downloadCommand);
         this.updateForm.addCommand(this.checkCommand);
         this.statusItem.setText(this.hintText);
         this.display.setCurrent(this.updateForm);
      } else if (cmd == this.checkCommand) {
         // A press while the current checker is alive is ignored; after back has cleared the
         // reference, a new thread can start even if the old one has not finished.
         if (this.checkerThread == null || !this.checkerThread.isAlive()) {
            this.checkerThread = null;
            this.checkerThread = new UpdateChecker(this);
            this.checkerThread.start();
         }
      } else if (cmd == this.downloadCommand) {
         try {
            this.midlet.platformRequest(this.downloadUrl);
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            this.showError("Невозможно скачать новую версию автоматически");
         }
      }
   }

   private void showError(String message) {
      Alert errorAlert = new Alert(
            null, message, null, AlertType.ERROR);
      // When dismissed, the alert returns to this about form, also when the failed download was
      // started from updateForm.
      this.display.setCurrent(errorAlert, this);
   }
}
