/*
 * Settings form base that keeps one serialized settings record in a named RMS record store. load()
 * reads it through loadSettings and the subclass's applySettings. When nothing could be read, it
 * falls back to setDefaults and saveSettings, then always calls refreshView. The save command runs
 * readFields, rewrites the store, notifies the listener and returns to the previous screen, while
 * cancel returns without writing. Subclasses supply the conversion between form fields, settings
 * and bytes through the five abstract methods.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

abstract public class BaseScreen extends Form implements CommandListener
{
    protected Display display;
    protected String storeName;
    /**
     * Screen shown again after save, cancel or a failed save.
     */
    private Displayable returnTo;
    private Command saveCommand, cancelCommand;
    private Alert errorAlert;
    /**
     * Optional, and notified only after a successful save.
     */
    public SettingsListener listener;

    public BaseScreen(String title, Display display, Displayable returnTo, String storeName)
    {
        super(title);
        this.display = display;
        this.returnTo = returnTo;
        saveCommand = new Command("Сохр.", Command.OK, 0);
        cancelCommand = new Command("Отмена", Command.CANCEL, 1);
        errorAlert = new Alert("Ошибка", "Не удалось сохранить настройки", null, AlertType.ERROR);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        this.storeName = storeName;
    }
    
    
    /**
     * Загружает из RecordStore настройки.<br>
     * При отсутствии RecordStore создается новое хранилище с настройками по умолчанию.
     * Затем они применяются к экрану настроек.
     */
    public final void load()
    {
        boolean loaded = false;

        // Any exception, including one thrown by applySettings on a malformed record, is logged
        // and treated like a missing store.
        try { loaded = loadSettings(); }
        catch (Exception e) { e.printStackTrace(); Logger.getInstance().error(
                "Settings couldn't be loaded: " + e.toString()); }

        if (!loaded)
        {
            // Defaults are written back at once so the next load finds a store.
            setDefaults();
            try { saveSettings(); }
            catch (Exception e) { e.printStackTrace(); Logger.getInstance().error(e.toString()); }
        }
        refreshView();
    }
    
    
    protected boolean loadSettings() throws RecordStoreException
    {
        RecordStore store = null;
        boolean loaded = false;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            // Only record ID 1 is read, and saveSettings recreates the store so its single record
            // gets that ID.
            applySettings(store.getRecord(1));
            loaded = true;
        }
        catch (RecordStoreNotFoundException error)
        {
            Logger.getInstance().info(
                    "Store " + storeName + " doesn't exist yet");
        }
        finally
        {
            if (store != null) store.closeRecordStore();
        }
        if (!loaded && store != null) RecordStore.deleteRecordStore(storeName);
        return loaded;
    }
    
    
    
    protected void saveSettings() throws RecordStoreException
    {
        byte[] bin = serializeSettings();
        // Deleting first leaves exactly one record, and a store that does not exist yet is not an
        // error here.
        try { RecordStore.deleteRecordStore(storeName); } catch (RecordStoreNotFoundException e) {}
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try { store.addRecord(bin, 0, bin.length); }
        finally { store.closeRecordStore(); }
    }
    

    public abstract void setDefaults();
    public abstract void refreshView();
    public abstract void readFields();
    public abstract void applySettings(byte[] bin);
    public abstract byte[] serializeSettings();

    
    public void commandAction(Command command, Displayable d)
    {
        // Commands from other displayables are ignored.
        if (d != this) return;
        if (command == saveCommand)
        {
            try
            {
                // Field values are read into the settings before serializing, so saveSettings
                // writes what the user entered.
                readFields();
                saveSettings();
                if (listener != null)
                    listener.onSettingsChanged();
                display.setCurrent(returnTo);
            }
            catch (Exception e)
            {
                Logger.getInstance().error(
                        "Settings couldn't be saved: " + e.toString());
                e.printStackTrace();
                // The alert is shown first and dismissing it leads to returnTo, and the listener
                // is not notified.
                display.setCurrent(errorAlert, returnTo);
            }
        }
        else
        {
            // Any command other than save acts as cancel: nothing is stored, and refreshView
            // redraws the form from settings that readFields did not touch on this path.
            display.setCurrent(returnTo);
            refreshView();
        }
    }

    
}
