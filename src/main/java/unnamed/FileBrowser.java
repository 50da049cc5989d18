/*
 * Shows a full-screen list of folders and files on a canvas and lets the user browse, mark and act
 * on them. startReading launches a ReadThread bound to this browser, and setEntries takes the
 * resulting names, where a name ending in "/" is a folder. setEntries sorts the folders first,
 * adds a ".." row below the root, and then adds the files, either sorted or grouped by the
 * configured type patterns. It also recomputes the markable range, the icons, the cursor window
 * and the scrollbar. Key handlers and the button bar feed handleCommand and performCommand, which
 * turn the cursor row or the marked rows into full paths. Those paths are then deleted or passed
 * to the BackListener.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The constructor installs the browser as the button bar's command listener and command filter, so
 * menu picks come back through commandAction.
 */
public final class FileBrowser extends ComboCanvas implements CommandFilter, CommandListener {
    
    /**
     * Receives onBack when the browser is closed and onCommand with the chosen paths for every
     * command except delete.
     */
    private BackListener navigator;
    private Command cmdSome = new Command("Несколько", Command.SCREEN, 1);
    private Command cmdAll = new Command("Все", Command.SCREEN, 2);
    private Command cmdClearAll = new Command("Снять все", Command.SCREEN, 3);
    private Command cmdDone = new Command("Готово", Command.OK, 3);
    /**
     * markMenu is the trailing command outside selection mode and unmarkMenu is the trailing
     * command inside it. setCommands keeps exactly one of them at the end of the command array
     * while multiSelect is on.
     */
    private CommandGroup markMenu = new CommandGroup("Отметить", new Command[] { cmdSome, cmdAll });
    private CommandGroup unmarkMenu = new CommandGroup("Отм. элем.", new Command[] { cmdAll, cmdClearAll, cmdDone });
    /**
     * Slot of unmarkMenu that setCommands overwrites with centerCommand. With three items it is 2,
     * so the group's last entry follows setCenterCommand.
     */
    private int lastMenuIndex = unmarkMenu.items.length - 1;
    public static final Command cmdSelectFolder = new Command("Выбрать папку", Command.ITEM, 1);
    public static final Command cmdSelectCurrent = new Command("Выбрать текущую", Command.SCREEN, 2);
    public static final Command cmdNewFolder = new Command("Новая папка", Command.SCREEN, 2);
    public static final Command cmdDelete = new Command("Удалить", Command.ITEM, 4);
    /**
     * Installed by enterPickMode, which replaces any commands given to the constructor.
     */
    private static Command[] defaultCommands = {cmdNewFolder, cmdSelectCurrent, cmdSelectFolder};
    private NewFolderController newFolderController;
    private boolean pickMode = false;
    /**
     * Recomputed from canCreateFolder after each listing in pick mode. While it is true,
     * createNewFolderController returns without creating anything.
     */
    private boolean newFolderDenied = false;
    private static String SEPARATOR = "/";
    private static String PARENT_DIR = "..";
    /**
     * Index into names and labels. topIndex..endIndex (endIndex exclusive) is the window of rows
     * paint draws, and it normally spans visibleRows entries.
     */
    private int cursor = 0;
    private final int visibleRows;
    private int topIndex;
    private int endIndex;
    /**
     * After setPath it always starts and ends with "/", and displayPath is the same path truncated
     * to the title width.
     */
    private String currentPath = SEPARATOR;
    private String displayPath = SEPARATOR;
    /**
     * The folder just left. When it is longer than currentPath, setEntries moves the cursor back
     * onto the child entry.
     */
    private String previousPath = null;
    private String selectedPath;
    /**
     * Number of "/" characters minus one, so "/" gives 0 and "/a/b/" gives 2.
     */
    private int depth = 0;
    /**
     * names keeps raw entry names, with folders keeping their trailing "/". labels holds the
     * display text at the same index, and dirCount counts folder rows including "..".
     */
    private Vector names = new Vector();
    private Vector labels = new Vector();
    private int dirCount = 0;
    private int[] typeGroupEnds;
    /**
     * Marking and selectAll cover [firstFileIndex, fileEndIndex), which starts after ".." (and
     * after all folders when showFiles is off) and ends at the first entry isSelectable rejects.
     */
    private int firstFileIndex;
    private int fileEndIndex;
    /**
     * Parallel to names, so marks are indexed by list position, not by file index.
     */
    private boolean[] selected;
    private boolean multiSelect;
    private boolean showFiles;
    private boolean allowAllFiles;
    private boolean allowDelete;
    private Image folderIcon;
    private Image fileIcon;
    private Image cursorIcon;
    private Image traversingIcon;
    private Image tickIcon;
    private Image phoneIcon;
    private Image msIcon;
    /**
     * Folder icon width plus 2, used as the x position of every label.
     */
    private int iconTextGap;

    /**
     * True while items are being marked. paint then shows ticks and the right soft label reads as
     * cancel, and the centre key toggles marks instead of running the centre command.
     */
    private boolean selectionMode = false;
    private int titleHeight;
    private int rowHeight;
    private final int listHeight;
    private final int rightX;
    /**
     * Pixel offset and height of the scrollbar thumb inside the listHeight track.
     */
    private int scrollOffset;
    private final int scrollbarWidth;
    private int thumbHeight;
    /**
     * Copied into needsRefresh when a folder is entered, so the next setEntries starts the refresh
     * animation instead of a plain repaint.
     */
    private boolean refreshOnExit = true;
    private RefreshThread refreshThread;
    private boolean needsRefresh = false;
    /**
     * Horizontal inset: while positive, paint clips the screen to a centred strip of width -
     * 2*scrollX. startRefresh sets it and shrinkScrollX lowers it.
     */
    private volatile int scrollX = 0;
    /**
     * firstShow means a listing is still owed, and showNotify starts one when it is set. loading
     * makes repaintAll return early, defers showInfo and shows the traversing icon.
     */
    private volatile boolean firstShow = true;
    private volatile boolean loading = false;
    private boolean accessDenied = false;
    private boolean confirmDelete = false;
    /**
     * Whether the row under the cursor accepts the centre action. updateActions computes it and
     * paint uses it to draw the centre tick or label.
     */
    private boolean hasActions = false;
    private FileTypeIndex typeIndex;
    private String[] filterPatterns;
    private boolean hasIcons = false;
    private Image[] itemIcons;
    private boolean hasDrives = false;
    private FileSystem fileSystem = null;
    private Menu buttonBar;
    private Command[] commands;
    private Vector hiddenCommands;
    /**
     * Maps a Command to the CommandLabelFilter that decides, per current item name, whether that
     * command applies.
     */
    private Hashtable commandFilters = new Hashtable();
    private Command centerCommand = cmdDone;
    private ScrollingText infoPanel;
    private int infoX;
    private int infoY;
    /**
     * Set by showInfo during a listing, so the info panel starts only when setEntries finishes.
     */
    private boolean pendingInfo = false;
    
    public FileBrowser(String title, FileSystem fileSystem, BackListener navigator,
            Command[] commands, boolean showFiles, boolean allowAllFiles, boolean multiSelect,
            boolean allowDelete) {
        super(title);
        showHint = false;
        active = false;
        this.titleHeight = titleFont.getHeight();
        this.rowHeight = hintFont.getHeight();
        this.multiSelect = multiSelect;
        this.showFiles = showFiles;
        this.allowAllFiles = allowAllFiles;
        this.allowDelete = allowDelete;
        this.typeIndex = new FileTypeIndex(null);
        this.navigator = navigator;
        this.fileSystem = fileSystem;
        // Full-screen mode is set before width and height are read, so every layout value below
        // uses the whole display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // One thirty-second of the width, rounded, minus one. For a width of 240 this is (int)(7.5
        // + 0.5) - 1 = 7 pixels.
        this.scrollbarWidth = (int)(width / 32.0 + 0.5) - 1;
        // Left edge of the scrollbar and width of the cursor gradient. For a width of 240 it is
        // 240 - 7 - 1 = 232.
        this.rightX = width - scrollbarWidth - 1;
        // Scrollbar track height: the screen minus the top title strip, the bottom strip and one
        // row. For example 320 - 20 - (20 + 16) = 264.
        this.listHeight = height - titleHeight - (titleHeight + rowHeight);
        // Top of the scrollbar track, which matches the y of the first list row because paint
        // starts counting rows at 1.
        this.lineHeight = titleHeight + rowHeight;
        // The button bar is anchored at the top of the bottom strip.
        buttonBar = new Menu(this, commands, height - titleHeight, titleFont);
        buttonBar.setCommandListener(this);
        buttonBar.commandFilter = this;
        setCommands(commands, true);
        infoPanel = new ScrollingText(this, width * 7 / 8,
                ScrollingText.UNLIMITED_HEIGHT, hintFont);
        infoX = width / 16;
        // Puts the browser at the root. Before the screen is shown, repaintAll only sets
        // firstShow, so the first listing waits for showNotify.
        setPath(null);
        // Rows that fit between the two bars and the blank first row. For example (320 - 60) / 16
        // = 16.
        visibleRows = (height - 3 * titleHeight) / rowHeight;
        topIndex = 0;
        endIndex = visibleRows;
        try {
            folderIcon = Image.createImage("/res/folder.png");
            fileIcon = Image.createImage("/res/file.png");
            traversingIcon = Image.createImage("/res/traversing.png");
            tickIcon = Image.createImage("/res/tick.png");
            phoneIcon = Image.createImage("/res/phone.png");
            msIcon = Image.createImage("/res/ms.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        cursorIcon = null;
        cursorIcon = GradientImages.createGradient(Theme.highlightColor, this.rightX, rowHeight);
        // Labels start just right of the folder icon, so this needs folderIcon loaded above.
        iconTextGap = folderIcon.getWidth() + 2;
    }

    /**
     * Browser with no commands that shows files, accepts every file, allows single selection only
     * and has no delete.
     */
    private FileBrowser(String title, FileSystem fileSystem, BackListener navigator) {
        this(title, fileSystem, navigator, null, true, true, false, false);
    }
    
    /**
     * Goes straight into pick mode. The display is needed for the new-folder screen.
     */
    public FileBrowser(String title, FileSystem fileSystem, BackListener navigator,
            Display display) {
        this(title, fileSystem, navigator);
        enterPickMode(display);
    }
    
    /**
     * Hands the new file system to the folder controller as well, then restarts at the root and
     * relists.
     */
    public final void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
        if (newFolderController != null) {
            newFolderController.fileSystem = fileSystem;
        }
        currentPath = SEPARATOR;
        resetCursor();
        repaintAll();
    }

    public final void setRefreshOnExit(boolean refresh) {
        this.refreshOnExit = refresh;
    }
    
    public final void setButtonBarVisible(boolean visible) {
        buttonBar.setOpening(visible);
    }
    
    /**
     * When multiSelect is on, the mark group is kept as the last command. A new slot is appended
     * if the array has no group, and an existing group slot is overwritten so repeated calls do
     * not grow the array. For example, {A, B} becomes {A, B, markMenu}, and it becomes {A, B,
     * unmarkMenu} after entering selection mode. When multiSelect is off, a trailing group is
     * dropped, leaving null if it was the only command.
     */
    private void setCommands(Command[] commands, boolean rebuildFilter) {
        this.commands = commands;
        if (multiSelect) {
            unmarkMenu.items[lastMenuIndex] = centerCommand;
            if (this.commands == null) {
                this.commands = new Command[1];
            } else {
                Command lastCommand = this.commands[this.commands.length - 1];
                if (lastCommand != markMenu && lastCommand != unmarkMenu) {
                    Command[] newCommands = new Command[this.commands.length + 1];
                    System.arraycopy(this.commands, 0, newCommands, 0, this.commands.length);
                    this.commands = newCommands;
                }
            }
            this.commands[this.commands.length - 1] =
                    selectionMode ? unmarkMenu : markMenu;
        } else if (this.commands != null) {
            Command lastCommand = this.commands[this.commands.length - 1];
            if (lastCommand == markMenu || lastCommand == unmarkMenu) {
                if (this.commands.length == 1) {
                    this.commands = null;
                } else {
                    Command[] newCommands = new Command[this.commands.length - 1];
                    System.arraycopy(this.commands, 0, newCommands, 0, this.commands.length - 1);
                    this.commands = newCommands;
                }
            }
        }
        // rebuildFilter discards every hidden mark, so commands disabled earlier become visible
        // again.
        if (rebuildFilter) {
            hiddenCommands = null;
            hiddenCommands = new Vector(this.commands == null ? 0 : this.commands.length);
        }
        // A lone group is unpacked, so the bar lists its items directly instead of one nested
        // entry.
        if (this.commands != null) {
            buttonBar.setCommands((this.commands.length == 1
                && this.commands[0] instanceof CommandGroup)
                    ? ((CommandGroup)this.commands[0]).items
                    : this.commands);
        }
        repaint();
    }
    
    private void refreshCommands() {
        setCommands(commands, false);
    }
    
    /**
     * Forces single selection with files visible and installs defaultCommands. The display must be
     * non-null unless new folders are already denied.
     */
    public final void enterPickMode(Display display) {
        pickMode = true;
        showFiles = true;
        multiSelect = false;
        selectionMode = false;
        setCommands(defaultCommands, true);
        createNewFolderController(display);
    }
    
    public final boolean isPickMode() {
        return pickMode;
    }
    
    public final void createNewFolderController(Display display) {
        if (newFolderDenied) {
            return;
        }
        if (display == null) {
            throw new NullPointerException(
                    "Display can't be null, it's needed to switch screens");
        }
        newFolderController = new NewFolderController(this, display, fileSystem);
    }
    
    /**
     * The type index supplies the extension patterns used to group files and to decide which files
     * are selectable when allowAllFiles is off. It also decides whether per-file icons are looked
     * up. Ends by relisting the folder.
     */
    public final void setFileTypes(ArchiveType[] types) {
        typeIndex = null;
        filterPatterns = null;
        typeIndex = new FileTypeIndex(types);
        filterPatterns = typeIndex.extensions;
        hasIcons = typeIndex.hasIcons;
        repaintAll();
    }
    
    /**
     * Rebuilds the commands only on an actual change, which adds or removes the mark group.
     */
    public final void setMultiSelect(boolean multiSelect) {
        if (this.multiSelect == multiSelect) {
            return;
        }
        this.multiSelect = multiSelect;
        refreshCommands();
    }
    
    /**
     * Normalises the path to a leading and trailing "/". For example "docs" becomes "/docs/", "/a"
     * becomes "/a/", and "" becomes "/".
     */
    public final void setPath(String path) {
        if (path == null) {
            currentPath = SEPARATOR;
        } else {
            currentPath = path;
            if (currentPath.length() == 0 || currentPath.charAt(0) != '/') {
                currentPath = SEPARATOR + currentPath;
            }
            if (!currentPath.endsWith(SEPARATOR)) {
                currentPath = currentPath + SEPARATOR;
            }
        }
        // Cleared so the next listing does not move the cursor toward a child of some earlier
        // folder.
        previousPath = null;
        updateDepth();
        repaintAll();
    }
    
    /**
     * Closes the button bar and centres the panel vertically. During a listing, start is deferred
     * to the end of setEntries.
     */
    public final void showInfo(String info) {
        buttonBar.reset();
        infoPanel.setText(info);
        infoY = (height - infoPanel.getHeight()) / 2;
        if (loading) {
            pendingInfo = true;
        } else {
            infoPanel.start();
        }
    }
    
    public final int getInfoWidth() {
        return infoPanel.getWidth();
    }
    
    public final Font getInfoFont() {
        return infoPanel.getFont();
    }
    
    /**
     * Index -1 addresses centerCommand. Other indexes refer to the installed commands array, which
     * may end with the mark group.
     */
    public final void setCommandEnabledAt(int index, boolean enabled) {
        setCommandEnabled((index == -1) ? centerCommand : commands[index], enabled);
    }
    
    /**
     * Disabled commands are kept in hiddenCommands, which isCommandHidden checks.
     */
    public final void setCommandEnabled(Command command, boolean enabled) {
        if (enabled) {
            hiddenCommands.removeElement(command);
        } else {
            hiddenCommands.addElement(command);
        }
    }
    
    /**
     * A null filter removes the entry, so checkCommandFilter then accepts every item for that
     * command.
     */
    public final void setCommandFilter(Command command, CommandLabelFilter filter) {
        if (filter == null) {
            commandFilters.remove(command);
        } else {
            commandFilters.put(command, filter);
        }
    }
    
    public final String getPath() {
        return currentPath;
    }
    
    public final String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Counts slashes like updateDepth. For example "/a/b.txt" has two, giving 1.
     */
    public final int getSelectedDepth() {
        return PathUtil.countChar(selectedPath, SEPARATOR.charAt(0)) - 1;
    }
    
    /**
     * Null restores cmdDone. The refresh also copies the new command into unmarkMenu's last slot.
     */
    public final void setCenterCommand(Command command) {
        this.centerCommand = (command == null) ? cmdDone : command;
        refreshCommands();
    }
    
    /**
     * While shown, it starts a listing now. Otherwise it sets firstShow so showNotify lists later.
     * It does nothing while loading is set.
     */
    public final void repaintAll() {
        if (loading) {
            return;
        }
        if (isShown()) {
            startLoading();
        } else {
            firstShow = true;
        }
    }
    
    private void updateDepth() {
        depth = PathUtil.countChar(currentPath, SEPARATOR.charAt(0)) - 1;
    }
    
    public final void paint(Graphics g) {
        // A modal panel replaces the whole list. It is inset by one eighth on each side, so a
        // 240x320 screen gives a 180x240 panel at (30, 40) with 15x20 corner arcs.
        if (accessDenied || confirmDelete) {
            int panelX = width / 8;
            int panelY = height / 8;
            int panelWidth = width - width / 4;
            int panelHeight = height - height / 4;
            int arcWidth = width / 16;
            int arcHeight = height / 16;
            g.setColor(Theme.textColor);
            g.drawRoundRect(panelX - 1, panelY - 1, panelWidth + 1,
                    panelHeight + 1, arcWidth, arcHeight);
            g.setColor(0);
            g.fillRoundRect(panelX, panelY, panelWidth, panelHeight,
                    arcWidth, arcHeight);
            drawWrappedText(g, confirmDelete ?
                    "Вы действительно хотите удалить выделенный(е) элемент(ы)?" :
                    "Программа не получила необходимых разрешений на доступ и не "
                    + "может дальше продолжить работу. При запросе дайте разрешение "
                    + "на доступ (возможно, нужен перезапуск).", hintFont, Theme.textColor,
                    panelX + (arcWidth >> 2), panelY + (arcHeight >> 2),
                    panelWidth - (arcWidth >> 2));
            // The delete prompt adds its own footer, which replaces the usual soft labels.
            if (confirmDelete) {
                g.setColor(0);
                g.fillRect(0, height - titleHeight, width, titleHeight);
                g.setColor(Theme.textColor);
                g.drawString("ОК", 0, height, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("Отмена", width, height, Graphics.RIGHT
                        | Graphics.BOTTOM);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, width, titleHeight);
        g.fillRect(0, height - titleHeight, width, titleHeight);
        g.setColor(Theme.titleColor);
        g.setFont(titleFont);
        g.drawString(title == null ? displayPath : title, 0, 0, Graphics.TOP
                | Graphics.LEFT);
        g.setColor(Theme.lineColor);
        g.drawLine(0, height - titleHeight, width, height - titleHeight);
        g.setColor(Theme.textColor);
        // In button bar state -2 the footer shows a centre tick and the back label on the right
        // instead of the usual labels.
        if (buttonBar.state == -2) {
            g.drawImage(tickIcon, width >> 1, height - (titleHeight >> 1),
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawString("Назад", width, height, Graphics.RIGHT
                    | Graphics.BOTTOM);
        } else {
            // The left label is the lone command's label, or a generic options label when there
            // are several. It is hidden while the bar is open.
            if (!buttonBar.isOpen() && commands != null) {
                g.drawString(commands.length == 1
                        ? commands[0].getLabel()
                        : "Опции", 0, height, Graphics.LEFT | Graphics.BOTTOM);
            }
            g.drawString(selectionMode ? "Отмена" : "Закрыть", width, height,
                    Graphics.RIGHT | Graphics.BOTTOM);
            boolean centerHidden = isCommandHidden(centerCommand);
            // The centre mark needs a non-empty list and an actionable row. A hidden centre
            // command still shows when it is not cmdDone or in pick mode.
            if (hasActions && (!centerHidden || centerCommand != cmdDone || pickMode)
                    && !names.isEmpty()) {
                // A tick is shown for cmdDone, in selection mode and on folder rows. Otherwise the
                // centre command's label is shown, dimmed when it is hidden.
                if (centerCommand == cmdDone || selectionMode
                        || cursor < dirCount) {
                    g.drawImage(tickIcon, width >> 1, height - (titleHeight
                            >> 1), Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.setFont(titleFont);
                    if (centerHidden) {
                        g.setColor(Theme.dimColor);
                    }
                    g.drawString(centerCommand.getLabel(), width >> 1, height,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        g.setColor(0);
        g.fillRect(0, titleHeight, width, height - (titleHeight << 1));
        if (loading) {
            g.drawImage(traversingIcon, width, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // While scrollX is positive, drawing is clipped to a centred strip. With width 240 and
        // scrollX 120 the strip is 2 pixels wide, and each decrease of 4 widens it by 8.
        int shiftedWidth = width - (scrollX << 1);
        if (scrollX > 0) {
            g.setClip(scrollX - 1, 0, shiftedWidth + 2, height);
        }
        g.setFont(hintFont);
        g.setColor(Theme.textColor);

        // Rows start at index 1, so the first entry sits one row below the title strip at
        // lineHeight.
        int row = 1;
        // Bounded by both vectors, so a window reaching past the list end stops at the last entry.
        int end = Math.min(endIndex, Math.min(names.size(), labels.size()));
        for (int i = topIndex; i < end; i++) {
            int rowY = titleHeight + (row * rowHeight);
            // The cursor row gets the gradient and the selected text colour. The colour is reset
            // after the label is drawn.
            if (cursor == i) {
                g.setColor(Theme.selectedTextColor);
                g.drawImage(cursorIcon, 0, rowY, Graphics.TOP | Graphics.LEFT);
            }
            String label = (String)labels.elementAt(i);
            g.drawString(label, iconTextGap, rowY, Graphics.TOP | Graphics.LEFT);
            g.setColor(Theme.textColor);
            Image icon = fileIcon;
            if (i < dirCount) {
                icon = folderIcon;
                // Drive icons replace the folder icon for "c:" and "e:" only when setEntries found
                // such a drive at the root.
                if (hasDrives) {
                    if (label.equalsIgnoreCase("c:")) {
                        icon = phoneIcon;
                    } else if (label.equalsIgnoreCase("e:")) {
                        icon = msIcon;
                    }
                }
            } else {
                if (itemIcons != null) {
                    // itemIcons is indexed by list position, and an empty slot falls back to the
                    // generic file icon.
                    icon = itemIcons[i] == null ? fileIcon : itemIcons[i];
                }
            }
            g.drawImage(icon, 0, rowY + (rowHeight / 2), Graphics.LEFT | Graphics.VCENTER);

            if (selectionMode && selected != null && selected[i]) {
                g.drawImage(tickIcon, width - scrollbarWidth - 2, rowY + (rowHeight / 2),
                        Graphics.RIGHT | Graphics.VCENTER);
            }
            row++;
        }
        // The scrollbar is drawn only when the list does not fit the window.
        if (topIndex > 0 || endIndex < names.size()) {
            g.setColor(Theme.dimColor);
            g.fillRect(rightX, lineHeight, scrollbarWidth, listHeight);
            g.setColor(Theme.highlightColor);
            g.fillRect(rightX + 1, lineHeight + scrollOffset,
                    scrollbarWidth - 2, thumbHeight);
        }

        // The button bar and info panel are drawn after the list so they overlay it.
        buttonBar.paint(g);
        if (infoPanel.isScrolling()) {
            infoPanel.paint(g, infoX, infoY);
        }
        // Marks the edges of the centred strip with vertical lines.
        if (scrollX > 0) {
            g.setColor(Theme.highlightColor);
            g.drawLine(scrollX - 1, 0, scrollX - 1, height);
            g.drawLine(scrollX + shiftedWidth, 0, scrollX + shiftedWidth, height);
        }
    }

    // Word-wraps the text to maxWidth and draws it line by line.
    private static void drawWrappedText(Graphics g, String text, Font font, int color,
            int x, int y, int maxWidth) {
        g.setColor(color);
        g.setFont(font);
        Vector lines = new Vector();
        StringBuffer rest = new StringBuffer(text);
        String fitting = null;
        int pos = 0;
        // pos walks the remaining text. At each space or at the last character, the prefix before
        // pos is measured, and a prefix that fits becomes the current line candidate.
        while (rest.length() > 0) {
            if (rest.charAt(pos) == ' ' || pos == rest.length() - 1) {
                char[] chars = new char[pos];
                rest.getChars(0, pos, chars, 0);
                String candidate = new String(chars);
                if (font.stringWidth(candidate) > maxWidth) {
                    // Thrown when the first word alone is wider than maxWidth, because there is no
                    // shorter line to fall back to.
                    if (fitting == null) {
                        throw new IllegalArgumentException("Text has such long words that they don't fit");
                    }
                    // The last fitting prefix becomes a line and is removed together with the
                    // space after it. pos restarts from the front of the shortened text.
                    lines.addElement(fitting);
                    rest.delete(0, fitting.length() + 1);
                    fitting = candidate.substring(fitting.length() + 1);
                    pos = -1;
                    if (pos == rest.length() - 1) {
                        lines.addElement(rest.toString());
                        break;
                    }
                } else {
                    if (pos == rest.length() - 1) {
                        lines.addElement(rest.toString());
                        break;
                    }
                    fitting = candidate;
                }
            }
            pos++;
        }
        Enumeration lineEnum = lines.elements();
        int lineY = y;
        while (lineEnum.hasMoreElements()) {
            g.drawString((String)lineEnum.nextElement(), x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
        }
    }
    
    public final void keyPressed(int keyCode) {
        // While the permissions message is up, any key resets the state and leaves through onBack.
        if (accessDenied) {
            resetState();
            navigator.onBack(this);
            return;
        }
        if (confirmDelete) {
            // Only -7, which dismisses the prompt, and -6, which performs the delete, act here.
            // Every other key is swallowed.
            switch (keyCode) {
                case -7:
                    confirmDelete = false;
                    repaint();
                    break;
                case -6:
                    performCommand(cmdDelete);
                    break;
            }
            return;
        }
        if (infoPanel.isScrolling()) {
            // Codes from -11 upward scroll the info panel back. Any key is consumed while the
            // panel scrolls.
            if (keyCode >= -11) {
                infoPanel.scrollBack();
            }
            return;
        }
        // While the bar is open it gets every key except the listed ones. Those fall through so
        // they can still close the bar or run soft-key actions.
        if (buttonBar.isVisible()) {
            switch (keyCode) {
                case -11:
                case -7:
                case -6:
                case KEY_POUND:
                case KEY_STAR:
                    break;
                default:
                    buttonBar.handleKey(keyCode);
                    return;
            }
        }
        switch (keyCode) {
            // Up movement wraps from the first entry to the last, and down movement wraps the
            // other way.
            case -36:
            case -1:
            case KEY_NUM2:
                moveUp();
                repaint();
                break;
            case -37:
            case -2:
            case KEY_NUM8:
                moveDown();
                repaint();
                break;
            // Only asks for confirmation. commandAction checks emptiness, the ".." row and whether
            // delete is hidden.
            case -8:
                if (!buttonBar.isVisible()) {
                    commandAction(cmdDelete, this);
                }
                break;
            case -7:
            case KEY_POUND:
                // Depending on the bar state, this toggles or closes the bar. Otherwise it leaves
                // selection mode, or, when no marking is in progress, resets and leaves the
                // browser.
                switch (buttonBar.state) {
                    case -2:
                        buttonBar.toggle();
                        break;
                    case 1:
                        buttonBar.reset();
                        break;
                    default:
                        if (selectionMode) {
                            toggleSelectionMode();
                        } else {
                            resetState();
                            navigator.onBack(this);
                        }
                }
                break;
            case -6:
            case KEY_STAR:
                // A single plain command runs at once. Several commands, or a group, open the bar
                // instead.
                if (commands == null) {
                    break;
                }
                if (commands.length == 1 && !(commands[0] instanceof CommandGroup)) {
                    handleCommand(commands[0]);
                } else {
                    buttonBar.toggle();
                }
                break;
            case -5:
            case KEY_NUM5:
                // On a folder outside selection mode the key enters it. loading is painted
                // synchronously through serviceRepaints, so the traversing icon shows before the
                // read starts.
                if (cursor < dirCount && !selectionMode) {
                    if (!names.isEmpty()) {
                        loading = true;
                        repaint();
                        serviceRepaints();

                        needsRefresh = refreshOnExit;
                        previousPath = currentPath;
                        String item;
                        if ((item = (String)names.elementAt(cursor)).equals(PARENT_DIR)) {
                            // Drops the last path segment. "/a/b/" finds "/" at index 2 and
                            // becomes "/a/", while "/a/" finds index 0 and becomes "/".
                            int slashPos = currentPath.lastIndexOf('/',
                                    currentPath.length() - 2);
                            if (slashPos != -1) {
                                currentPath = currentPath.substring(0, slashPos + 1);
                            } else {
                                currentPath = "/";
                            }
                            --depth;
                        } else {
                            if (cursor < dirCount) {
                                // Folder names keep their trailing "/", so the new path still ends
                                // in "/".
                                currentPath = currentPath + item;
                                ++depth;
                            }
                        }
                        this.displayPath = PathUtil.truncatePath(currentPath, titleFont, width);
                        // Marks belong to the old listing, so selection mode is left before
                        // reading the new folder.
                        if (selectionMode) {
                            toggleSelectionMode();
                        }
                        resetCursor();
                        startReading();
                    }
                    break;
                }
                // On other rows in selection mode the key toggles the mark and updates the mark
                // commands. Outside selection mode it runs the centre command, provided the row
                // has actions.
                if (hasActions) {
                    if (selectionMode) {
                        if (selected[cursor]) {
                            selected[cursor] = false;
                            // Both scans start at dirCount, so only file rows decide. Unmarking
                            // the last marked file disables "clear all", and marking the last
                            // unmarked file disables "all".
                            boolean noSelection = true;
                            for (int i = this.dirCount; i < this.selected.length; i++) {
                                if (this.selected[i]) {
                                    noSelection = false;
                                    break;
                                }
                            }
                            setCommandEnabled(cmdAll, true);
                            setCommandEnabled(cmdClearAll, !noSelection);
                        } else {
                            selected[cursor] = true;
                            boolean allSelected = true;
                            for (int i = this.dirCount; i < this.selected.length; i++) {
                                if (!this.selected[i]) {
                                    allSelected = false;
                                    break;
                                }
                            }
                            setCommandEnabled(cmdAll, !allSelected);
                            setCommandEnabled(cmdClearAll, true);
                        }
                        repaint();
                    } else {
                        handleCommand(centerCommand);
                    }
                }
                break;
            case KEY_NUM9:
                // Key 9 goes to the base canvas handler.
                super.keyPressed(keyCode);
                break;
        }
    }
    
    public final void keyRepeated(int keyCode) {
        // Only up and down movement repeats. Repeats are ignored before the first listing and
        // under the modal panels.
        if (firstShow || accessDenied || confirmDelete) {
            return;
        }
        if (buttonBar.isVisible()) {
            switch (keyCode) {
                case -37:
                case -36:
                case -2:
                case -1:
                case KEY_NUM2:
                case KEY_NUM8:
                    buttonBar.handleKey(keyCode);
                    break;
            }
            return;
        }
        switch (keyCode) {
            case -36:
            case -1:
            case KEY_NUM2:
                moveUp();
                repaint();
                break;
            case -37:
            case -2:
            case KEY_NUM8:
                moveDown();
                repaint();
                break;
        }
    }
    
    public final void commandAction(Command command, Displayable screen) {
        // Events raised for any other displayable are ignored.
        if (screen != this) {
            return;
        }
        if (command == cmdDelete) {
            // Delete is a no-op on an empty list, on the ".." row or while hidden. Otherwise the
            // bar closes and the confirmation panel appears; the actual deletion happens on -6.
            if (names.isEmpty() || cursor == 0 && names.elementAt(cursor).equals(PARENT_DIR)
                    || isCommandHidden(cmdDelete)) {
                return;
            }
            buttonBar.reset();
            confirmDelete = true;
            repaint();
        } else {
            buttonBar.reset();
            handleCommand(command);
        }
    }
    
    private void handleCommand(Command command) {
        // Hidden commands do nothing, which also stops new-folder when no controller exists, since
        // isCommandHidden reports that case.
        if (isCommandHidden(command)) {
            return;
        }
        if (command == cmdSome) {
            toggleSelectionMode();
        } else if (command == cmdAll) {
            if (selectionMode) {
                selectAll();
            } else {
                toggleSelectionMode();
                selectAll();
            }
        } else if (command == cmdClearAll) {
            // Clears only the markable range, matching what selectAll sets.
            for (int i = firstFileIndex; i < fileEndIndex; i++) {
                this.selected[i] = false;
            }
            this.setCommandEnabled(cmdAll, true);
            this.setCommandEnabled(cmdClearAll, false);
            this.repaint();
        } else if (command == cmdDone) {
            // cmdDone reaches the navigator as the standard List.SELECT_COMMAND with the chosen
            // paths.
            performCommand(List.SELECT_COMMAND);
        } else if (command == cmdNewFolder) {
            NewFolderController controller = this.newFolderController;
            String path = this.currentPath;
            // The controller gets the target folder, this screen to return to and an empty name,
            // and its name box becomes current. This only happens if the file system allows
            // creating a folder here.
            if (controller.fileSystem.canCreateFolder(path)) {
                controller.folderPath = path;
                controller.returnScreen = this;
                controller.nameBox.setString("");
                controller.display.setCurrent(controller.nameBox);
            }
        } else {
            performCommand(command);
        }
    }
    
    private void toggleSelectionMode() {
        // Entering selection mode requires multiSelect, but leaving it is always allowed. An empty
        // list leaves the mode unchanged.
        if (!multiSelect && !selectionMode) {
            throw new IllegalStateException("Multiple selection unallowed");
        }
        if (names.isEmpty()) {
            return;
        }
        this.selectionMode = !selectionMode;
        setCommandEnabled(cmdClearAll, false);
        setCommandEnabled(cmdAll, true);
        // Marks are recreated empty on entry and dropped on exit. refreshCommands then swaps
        // markMenu and unmarkMenu, and updateActions re-evaluates the row, because the
        // selection-mode rule differs.
        selected = null;
        if (this.selectionMode) {
            selected = new boolean[names.size()];
        }
        refreshCommands();
        updateActions();
    }
    
    private void selectAll() {
        // Marks only [firstFileIndex, fileEndIndex), then flips the enablement of "all" and "clear
        // all".
        for (int i = firstFileIndex; i < this.fileEndIndex; i++) {
            this.selected[i] = true;
        }
        this.setCommandEnabled(cmdAll, false);
        this.setCommandEnabled(cmdClearAll, true);
        this.repaint();
    }
    
    private void moveUp() {
        if (names.isEmpty()) {
            return;
        }
        // Wrapping to the last entry shifts the window so it ends at the list end.
        if (this.cursor == 0) {
            this.cursor = names.size() - 1;
            if (names.size() > visibleRows) {
                endIndex = names.size();
                topIndex = endIndex - visibleRows;
            }
        } else {
            --this.cursor;
            // The window scrolls up once the cursor is in its first two rows. With topIndex 5 and
            // the cursor going from 7 to 6, 6 - 5 = 1, so the window becomes 4..14 for 10 visible
            // rows.
            if (this.topIndex != 0 && this.cursor - this.topIndex < 2) {
                --this.topIndex;
                --this.endIndex;
            }
        }
        updateActions();
        updateThumb();
    }
    
    private void moveDown() {
        if (names.isEmpty()) {
            return;
        }
        if (this.cursor >= names.size() - 1) {
            this.cursor = 0;
            if (names.size() > visibleRows) {
                endIndex = visibleRows;
                topIndex = 0;
            }
        } else {
            ++this.cursor;
            // The window scrolls down while fewer than 3 rows remain below the cursor. With
            // endIndex 10 and the cursor going from 7 to 8, 10 - 8 = 2, so the window becomes
            // 1..11.
            if (this.endIndex < names.size() && this.endIndex - this.cursor < 3) {
                ++this.endIndex;
                ++this.topIndex;
            }
        }
        updateActions();
        updateThumb();
    }
    
    private void updateThumb() {
        // Thumb position proportional to topIndex. For example 264 * 10 / 40 = 66. Callers reach
        // this only with a non-empty list.
        scrollOffset = listHeight * topIndex / labels.size();
    }
    
    public final void setEntries(Enumeration entries) {
        // A null enumeration leaves the listing, flags and cursor unchanged.
        if (entries == null) {
            return;
        }
        Logger.getInstance().info("Traversing " + currentPath);
        names.removeAllElements();
        labels.removeAllElements();
        this.dirCount = 0;
        this.firstFileIndex = 0;
        this.fileEndIndex = 0;
        this.scrollOffset = 0;
        this.thumbHeight = 0;
        hasDrives = false;
        Vector files = new Vector();
        // Drive names and the absence of ".." depend on being at the root.
        boolean onRoot = this.currentPath.equals(SEPARATOR);
        while (entries.hasMoreElements()) {
            String entry;
            // Names ending in "/" are folders and are counted in dirCount. Files are kept apart so
            // they follow all folders.
            if ((entry = (String)entries.nextElement()).endsWith(SEPARATOR)) {
                names.addElement(entry);
                ++this.dirCount;
            } else {
                files.addElement(entry);
            }
        }
        SortUtils.sortStrings(names);
        for (int i = 0; i < names.size(); i++) {
            String entry = (String)names.elementAt(i);
            // Labels drop the trailing "/" and are truncated to the row width.
            String label = entry.substring(0, entry.length() - 1);
            if (onRoot && (label.equalsIgnoreCase("c:")
                    || label.equalsIgnoreCase("e:"))) {
                hasDrives = true;
            }
            labels.addElement(shortenName(label));
        }
        // the root has no parent entry
        if (!onRoot) {
            names.insertElementAt(PARENT_DIR, 0);
            labels.insertElementAt(PARENT_DIR, 0);
            ++this.dirCount;
            ++this.firstFileIndex;
        }
        // Without showFiles, marking starts after the folders. With it, folders after ".." are
        // part of the markable range.
        if (!showFiles) {
            firstFileIndex = this.dirCount;
        }
        if (filterPatterns == null) {
            SortUtils.sortStrings(files);
        } else {
            // With type patterns, files are grouped by type instead of sorted. The group ends are
            // then adjusted by prefixSum with dirCount so they refer to list positions.
            typeGroupEnds = SortUtils.partitionByType(files, filterPatterns);
            SortUtils.prefixSum(typeGroupEnds, this.dirCount);
        }
        Enumeration filesEnum = files.elements();
        while (filesEnum.hasMoreElements()) {
            String name = (String)filesEnum.nextElement();
            names.addElement(name);
            labels.addElement(shortenName(name));
        }
        // fileEndIndex is the first entry at or after firstFileIndex that isSelectable rejects, or
        // the list size if there is none.
        if (!names.isEmpty()) {
            fileEndIndex = names.size();
            for (int i = firstFileIndex; i < names.size(); i++) {
                if (!isSelectable((String)names.elementAt(i))) {
                    fileEndIndex = i;
                    break;
                }
            }
            this.selected = new boolean[names.size()];
            // Icons are looked up only for the selectable files, from dirCount to fileEndIndex.
            // Rows with no typed icon keep a null slot.
            if (hasIcons) {
                this.itemIcons = null;
                this.itemIcons = new Image[this.names.size()];
                ArchiveType type;
                for (int i = this.dirCount; i < this.fileEndIndex; i++) {
                    if ((type = typeIndex.findType((String)names.elementAt(i))) != null) {
                        Image icon = type.icon;
                        if (icon != null) {
                            itemIcons[i] = icon;
                        }
                    }
                }
            }
        }
        // When the cursor was kept, as on a relisting of the same folder, the window slides back
        // while it runs past the shorter list, and the cursor is clamped to the last entry.
        if (cursor != 0) {
            if (names.isEmpty()) {
                resetCursor();
            } else {
                while (endIndex > names.size() && topIndex != 0) {
                    endIndex--;
                    topIndex--;
                }
                if (cursor >= names.size()) {
                    cursor = names.size() - 1;
                }
            }
        } else if (previousPath != null && previousPath.length() > currentPath.length()) {
            String childName = previousPath.substring(currentPath.length());
            int childIndex = names.indexOf(childName);
            if (childIndex >= 0) {
                while(cursor != childIndex) {
                    moveDown();
                }
            }
        }
        
        if (labels.size() > 0) {
            // Thumb height proportional to the visible share, at least 1 pixel. For example 264 *
            // 16 / 40 = 105.
            this.thumbHeight = Math.max(1, listHeight * visibleRows / labels.size());
            updateThumb();
        }
        
        updateActions();
        updateDepth();
        if (multiSelect) {
            // The mark group is disabled when the markable range is empty.
            boolean enabled = this.firstFileIndex < this.fileEndIndex;
            this.setCommandEnabled(markMenu, enabled);
        }
        if (pickMode) {
            newFolderDenied = !fileSystem.canCreateFolder(currentPath);
        }
        // loading is cleared before the deferred info panel starts, so later repaintAll calls work
        // again.
        loading = false;
        if (pendingInfo) {
            pendingInfo = false;
            infoPanel.start();
        }
        
        // After entering a folder with refreshOnExit set, the refresh animation starts instead of
        // a plain repaint.
        if (needsRefresh) {
            startRefresh();
        } else {
            repaint();
        }
    }
    
    private void resetCursor() {
        topIndex = 0;
        endIndex = visibleRows;
        cursor = 0;
    }
    
    /**
     * Starts a separate ReadThread bound to this browser to list currentPath.
     */
    private void startReading() {
        (new ReadThread(this)).start();
    }
    
    /**
     * Shows the missing-permissions message.
     */
    final void showAccessDenied() {
        // Until a key is pressed, paint shows only the permissions panel, and that key press then
        // leaves through onBack.
        this.accessDenied = true;
        repaint();
    }
    
    private String shortenName(String name) {
        // In selection mode labels lose twice the icon width plus 2, which leaves room for the
        // tick. For example, with rightX 232 and a 16-pixel icon the text width is 196 pixels, and
        // 216 pixels otherwise.
        int maxTextW = this.selectionMode
                ? this.rightX - ((this.folderIcon.getWidth() + 2) << 1)
                : this.rightX - this.folderIcon.getWidth();
        return PathUtil.truncateText(name, hintFont, maxTextW);
    }
    
    /**
     * ".." is never selectable and folders are selectable only when showFiles is on. Files are all
     * accepted with allowAllFiles, and otherwise only when they match filterPatterns, so no files
     * are accepted without patterns.
     */
    private boolean isSelectable(String name) {
        if (name.equals(PARENT_DIR)) {
            return false;
        }
        if (name.endsWith(SEPARATOR)) {
            return this.showFiles;
        }
        if (this.allowAllFiles) {
            return true;
        }
        if (filterPatterns == null) {
            return false;
        }
        return PathUtil.matches(name, filterPatterns);
    }
    
    private void updateActions() {
        if (names.isEmpty()) {
            this.hasActions = false;
            return;
        }
        String name = getCurrentName();
        // In selection mode any selectable row can be toggled. Outside it, the row must also pass
        // the centre command's label filter and must not be "..".
        if (this.selectionMode) {
            this.hasActions = this.isSelectable(name);
            return;
        }
        this.hasActions = !name.equals(PARENT_DIR)
                && checkCommandFilter(centerCommand, name)
                        && this.isSelectable(name);
    }
    
    public final boolean isCommandHidden(Command command) {
        // Item commands are hidden on an empty list and on the ".." row, which only ever sits at
        // index 0.
        if (command.getCommandType() == Command.ITEM) {
            if (names.isEmpty() || cursor == 0
                    && names.elementAt(cursor).equals(PARENT_DIR)) {
                return true;
            }
        }
        if (this.hiddenCommands.contains(command)) {
            return true;
        }
        if (command == cmdSelectFolder) {
            return !getCurrentName().endsWith(SEPARATOR);
        }
        // New-folder needs a controller, a file system, no denial from the last listing and
        // permission for the current folder.
        if (command == cmdNewFolder) {
            return this.newFolderDenied || this.newFolderController == null
                    || this.fileSystem == null
                    || !this.fileSystem.canCreateFolder(currentPath);
        }
        if (command == cmdDelete) {
            // Delete depends on allowDelete and on the file system allowing deletion in the
            // current folder, not on the individual item.
            return !(allowDelete && this.fileSystem != null && this.fileSystem.canDelete(currentPath));
        }
        if (!checkCommandFilter(command, getCurrentName())) {
            return true;
        }
        return false;
    }
    
    private boolean checkCommandFilter(Command command, String name) {
        CommandLabelFilter filter = (CommandLabelFilter)commandFilters.get(command);

        // A command without a filter accepts every item.
        if (filter != null) {
            return filter.acceptLabel(command, name);
        }
        return true;
    }
    
    private String getCurrentName() {
        // Returns null on an empty list, otherwise the raw name, which ends in "/" for folders.
        return names.isEmpty() ? null : (String)names.elementAt(cursor);
    }
    
    public final String getCurrentLabel() {
        return labels.isEmpty() ? null : (String)labels.elementAt(cursor);
    }
    
    private void performCommand(Command command) {
        String[] paths = null;

        // In selection mode, paths are the marked rows in the markable range, and paths stays null
        // when nothing is marked. Otherwise the cursor row gives one path, and an empty list gives
        // an empty array. For example "/a/" + "b.txt" gives "/a/b.txt".
        if (!names.isEmpty()) {
            if (selectionMode) {
                Vector items = new Vector();
                for (int i = firstFileIndex; i < fileEndIndex; i++) {
                    if (selected[i]) {
                        items.addElement(currentPath + names.elementAt(i));
                    }
                }
                if (items.size() != 0) {
                    paths = new String[items.size()];
                    items.copyInto(paths);
                }
            } else {
                paths = new String[1];
                paths[0] = currentPath + names.elementAt(cursor);
            }
        } else {
            paths = new String[0];
        }
        if (pickMode) {
            // cmdSelectCurrent picks the open folder itself. Any other command picks the first
            // path.
            this.selectedPath = command == cmdSelectCurrent
                    ? currentPath
                    : paths[0];
        }
        if (command == cmdDelete) {
            // nothing to delete when no item is marked
            for (int i = 0; paths != null && i < paths.length; i++) {
                // Each failure is logged, and deletion continues with the remaining paths.
                try {
                    fileSystem.delete(paths[i]);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Logger.getInstance().error(ex.toString());
                }
            }
        } else {
            navigator.onCommand(this, command, paths);
        }
        // Every command ends by leaving selection mode, closing the bar and relisting the folder.
        resetState();
        repaintAll();
    }
    
    protected final void showNotify() {
        // A file system must be set before the screen is shown. The first show starts the listing
        // that repaintAll deferred.
        if (fileSystem == null) {
            throw new IllegalStateException("Cannot run whithout file structure");
        }
        super.showNotify();
        if (firstShow) {
            startLoading();
        }
    }
    
    private void startLoading() {
        // firstShow is cleared before the read starts and is set again only by repaintAll while
        // the screen is hidden.
        this.firstShow = false;
        repaint();
        startReading();
    }
    
    private void resetState() {
        // Clears both modal panels and any pending refresh, restores the full-width view and drops
        // the refresh thread reference.
        accessDenied = false;
        confirmDelete = false;
        needsRefresh = false;
        scrollX = 0;
        refreshThread = null;
        if (selectionMode) {
            toggleSelectionMode();
        }
        buttonBar.reset();
    }
    
    private synchronized void startRefresh() {
        // The strip starts at zero width, with scrollX at half the width. A new thread is started
        // only if none is alive, so repeated calls reuse a running one.
        needsRefresh = false;
        scrollX = width / 2;
        if (refreshThread == null || !refreshThread.isAlive()) {
            refreshThread = null;
            refreshThread = new RefreshThread(this);
            refreshThread.setPriority(Thread.MAX_PRIORITY);
            refreshThread.start();
        }
    }

    // Accessors for the helper classes of this package.
    static String currentPathOf(FileBrowser browser) {
        return browser.currentPath;
    }

    static FileSystem fileSystemOf(FileBrowser browser) {
        return browser.fileSystem;
    }

    static int scrollXOf(FileBrowser browser) {
        return browser.scrollX;
    }

    static int shrinkScrollX(FileBrowser browser) {
        // Narrows the inset by 4 and returns the new value. For example 120 becomes 116, widening
        // the strip by 8 pixels.
        return browser.scrollX -= 4;
    }
}
