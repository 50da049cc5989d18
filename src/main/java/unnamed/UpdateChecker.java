package unnamed;

import java.io.IOException;

final class UpdateChecker extends Thread {
   volatile boolean cancelled;
   private final AboutScreen form;

   private UpdateChecker(AboutScreen parentForm, byte marker) {
      this.form = parentForm;
      this.cancelled = false;
   }

   public final void run() {
      try {
         String status = "Проверка обновлений";
         this.form.statusItem.setText(status);
         String updateUrl = UpdateChecker2.findNewerVersion(
               this.form.midlet, this.form.downloadUrl);
         if (!this.cancelled) {
            if (updateUrl == null) {
               status = "Уже установлена последняя версия";
               this.form.statusItem.setText(status);
            } else {
               status = "Обнаружена новая версия: " + updateUrl
                     + "\nТекущая версия: "
                     + this.form.midlet.getAppProperty("MIDlet-Version");
               this.form.statusItem.setText(status);
               this.form.resultForm.removeCommand(this.form.checkCommand);
               this.form.resultForm.addCommand(this.form.downloadCommand);
            }
         }
      } catch (IOException e2) {
         if (!this.cancelled) {
            this.form.statusItem.setText(this.form.networkErrorText);
            e2.printStackTrace();
         }
      } catch (Exception e) {
         if (!this.cancelled) {
            this.form.statusItem.setText(
                  "Возникла ошибка при проверке обновлений");
            e.printStackTrace();
         }
      }
   }

   UpdateChecker(AboutScreen parentForm) {
      this(parentForm, (byte) 0);
   }
}
