/*
 * Runs the update check on its own thread: it reads the JAD at the about screen's download URL,
 * takes the MIDlet-Version value and compares it part by part with the installed version. The
 * result is written into the about screen's status item. When a newer version is found, the check
 * command is swapped for the download command. All of this is skipped once the UI thread has set
 * the cancelled flag.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

final class UpdateChecker extends Thread {
   /**
    * Written by the UI thread on back and read here, hence volatile; it only suppresses output,
    * while the network read still runs to its end.
    */
   volatile boolean cancelled;
   private final AboutScreen form;

   UpdateChecker(AboutScreen parentForm) {
      this.form = parentForm;
      this.cancelled = false;
   }

   public final void run() {
      try {
         this.form.statusItem.setText("Проверка обновлений");
         String newerVersion = findNewerVersion(
               this.form.midlet, this.form.downloadUrl);
         if (!this.cancelled) {
            if (newerVersion == null) {
               this.form.statusItem.setText("Уже установлена последняя версия");
            } else {
               this.form.statusItem.setText("Обнаружена новая версия: " + newerVersion
                     + "\nТекущая версия: "
                     + this.form.midlet.getAppProperty("MIDlet-Version"));
               this.form.updateForm.removeCommand(this.form.checkCommand);
               this.form.updateForm.addCommand(this.form.downloadCommand);
            }
         }
      } catch (IOException e) {
         if (!this.cancelled) {
            this.form.statusItem.setText(this.form.networkErrorText);
            e.printStackTrace();
         }
      } catch (Exception e) {
         if (!this.cancelled) {
            this.form.statusItem.setText(
                  "Возникла ошибка при проверке обновлений");
            e.printStackTrace();
         }
      }
   }

   /**
    * Synchronized on the class, so concurrent checks read the JAD one at a time; returns the
    * remote version string when it is higher than the installed one, otherwise null.
    */
   public static synchronized String findNewerVersion (MIDlet midlet, String jadURL) throws IOException
   {
      InputStream in = null;

      try
      {
         in = Connector.openInputStream(jadURL);

         outer: while (true)
         {
            // Each attribute is read into name up to its colon, and lines with other names are
            // skipped whole; hitting the end of the stream before the version attribute raises
            // EOFException.
            StringBuffer name = new StringBuffer();

            while (true)
            {
               int c = in.read();

               switch (c)
               {
               case '\n':
                  continue;
               case ':':
                  if (name.toString().equals("MIDlet-Version"))
                  {
                     String version = readValue(in);
                     in.close();

                     int latest[] = parseVersion(version);
                     int installed[] = parseVersion(midlet.getAppProperty("MIDlet-Version"));

                     // Compares major, minor and micro in turn, stopping at the first difference:
                     // installed 1.2.0 against 1.10 gives 2 < 10, so 1.10 is returned; equal
                     // versions fall through to null.
                     for (int i = 0; i < installed.length; i++)
                     {
                        if (installed[i] < latest[i])
                        {
                           return version;
                        }
                        if (installed[i] > latest[i])
                        {
                           return null;
                        }
                     }
                     return null;                        
                  }
                  skipLine(in);
                  continue outer;
               case -1:
                  throw new EOFException("End of the stream has been reached");
               default:
                  name.append((char) c);
               }
            }
         }
      }
      catch (Throwable t)
      {
         // The compiler sees a RuntimeException here, but the original Throwable, such as an
         // IOException, propagates unchanged for run to report.
         throw sneakyThrow(t);
      }
      finally
      {
         if (in != null) in.close();
      }
   }

   /**
    * A missing third part counts as 0: 1.2 gives [1, 2, 0] and 2.0.3 gives [2, 0, 3]. A value
    * without a dot makes substring throw, which run reports with the generic error text.
    */
   private static int[] parseVersion (String s)
   {
      int[] v = new int[3];
      int a = s.indexOf('.');
      int b = s.indexOf('.', a + 1);

      v[0] = Integer.parseInt(s.substring(0, a));
      v[1] = Integer.parseInt(s.substring(a + 1, b == -1 ? s.length(): b));
      v[2] = b == -1? 0: Integer.parseInt(s.substring(b + 1));

      return v;
   }

   /**
    * Skips leading blanks and takes characters up to the next whitespace or end of stream, then
    * drops the rest of the line; from "  1.3\r\n" it returns 1.3.
    */
   private static String readValue (InputStream in) throws IOException
   {
      char c = (char) in.read();

      while (c == ' ' || c == '\t')
      {
         c = (char) in.read();
      }
      StringBuffer sb = new StringBuffer();

      while (true)
      {
         sb.append(c);
         c = (char) in.read();

         // (char) -1 marks the end of the stream
         if (c == '\n' || c == ' ' || c == '\t' || c == '\r' || c == (char) -1)
         {
            break;
         }
      }

      if (c != '\n')
      {
         skipLine(in);
      }
      return sb.toString();
   }

   private static void skipLine (InputStream in) throws IOException
   {
      while (true)
      {
         int t = in.read();

         if (-1 == t)
         {
            return;
         }

         if ((char) t == '\n')
         {
            return;
         }
      }
   }

   /**
    * The cast to T is unchecked and erased, so any Throwable is rethrown unwrapped; the declared
    * return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T
   {
      throw (T) t;
   }
}
