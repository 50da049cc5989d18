package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A menu item that holds a group of other commands.
 */
public final class CommandGroup extends Command 
{
    Command[] items;

    
    public CommandGroup(String label, Command[] items)
    {
        super(label, Command.ITEM, 0);
        
        this.items = items;
        
    }

}
