/*
 * Form that asks for the name, packing format and file extension of a new archive. Formats come
 * from PowerGrasp.packableTypes, and choosing one rebuilds the extension list from that type's
 * extensions. getExtensionIndex therefore indexes the array of the format currently selected.
 * Soft-key commands and the gzip button both go to the listener given to the constructor, which
 * reads the choices back through the getters.
 */
package unnamed;

import com.norvovik.powergrasp.PowerGrasp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final public class ArchiveNameScreen extends Form implements ItemCommandListener, ItemStateListener
{
    /**
     * Free text of at most 128 characters; getArchiveName passes it through FileNameBox.sanitize
     * before returning it.
     */
    private TextField archiveNameField = new TextField("Имя архива", null, 128, TextField.ANY);
    private ChoiceGroup formatChoice = new ChoiceGroup("Формат", Choice.EXCLUSIVE);
    private ChoiceGroup extensionChoice = new ChoiceGroup("Расширение", Choice.EXCLUSIVE);
    private StringItem gzipItem = new StringItem(null, "Сжать файл в gzip", Item.BUTTON);
    
    private CommandListener listener;
    
    /**
     * Public and static, so a listener can compare an incoming command against these shared
     * instances.
     */
    public static Command goCommand = new Command("Перейти", Command.SCREEN, 0);
    public static Command okCommand = new Command("ОК", Command.OK, 1);
    private static Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);

    public ArchiveNameScreen (final CommandListener listener)
    {
        super("Введите имя");

        // Format indices follow packableTypes order, and getFormatIndex returns an index in that
        // order.
        for (int i = 0; i < PowerGrasp.packableTypes.length; i++)
        {
            formatChoice.append(PowerGrasp.packableTypes[i].name, null);
        }
        
        append(archiveNameField);
        append(gzipItem);
        append(formatChoice);
        append(extensionChoice);

        addCommand(okCommand);
        addCommand(cancelCommand);
        addCommand(goCommand);
        setCommandListener(listener);
        this.listener = listener;
        
        setItemStateListener(this);
        // Called by hand because setting the listener does not fire it; this fills the extension
        // list for the initially selected format.
        itemStateChanged(formatChoice);
        
        gzipItem.addCommand(goCommand);
        gzipItem.setItemCommandListener(this);
    }

    public final String getArchiveName()
    {
        return FileNameBox.sanitize(archiveNameField.getString());
    }

    public final int getFormatIndex()
    {
        return formatChoice.getSelectedIndex();
    }

    public final int getExtensionIndex()
    {
        return extensionChoice.getSelectedIndex();
    }

    public final void itemStateChanged (Item item)
    {
        if (item == formatChoice)
        {
            String[] extensions = PowerGrasp.packableTypes[formatChoice.getSelectedIndex()].extensions;
            // Old extensions are removed first, so the list never mixes two formats.
            extensionChoice.deleteAll();

            for (int i = 0; i < extensions.length; i++)
            {
                extensionChoice.append(extensions[i], null);
            }
        }
    }

    public final void commandAction (Command command, Item item)
    {
        if (item == gzipItem && command == goCommand)
        {
            // The button's Go command is forwarded with the form as the displayable, so the form's
            // listener receives the same command and source as from the soft key.
            listener.commandAction(command, this);
        }
    }
    
}
