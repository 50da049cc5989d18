/*
 * Runs an archive manager as a MIDlet: the main menu leads to a file browser for opening archives,
 * a name screen for creating ZIP or tar archives, a settings form and an about screen. User
 * actions arrive through commandAction for plain LCDUI screens and through the onCommand and
 * onBack callbacks of the FileBrowser screens. These handlers set shared fields such as archive,
 * packingNewArchive, compressToGzip, archiveName, sourceUrl and selectedItems, then hand the slow
 * work to background threads (ArchiveLoader, ArchiveUnpacker, PackingThread, GzipPacker,
 * EntryOpener). Those threads read and update that state through the public static accessors,
 * which take the app instance, and report progress through onEntry and onProgress. The archive
 * field holds the one archive being browsed; opening another or leaving the archive screen closes
 * it first. Two static helpers also read and write single-file gzip streams, header and trailer
 * included.
 */
package com.norvovik.powergrasp;

import com.norvovik.deflib.GZipDataException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.ComboCanvas;
import unnamed.LogSettingsForm;
import unnamed.SettingsListener;
import unnamed.ZipArchive;
import unnamed.EntryInfo;
import unnamed.TempFileManager;
import unnamed.FileBrowser;
import unnamed.CommandGroup;
import unnamed.InfoScreen;
import unnamed.PauseListener;
import unnamed.ComboListener;
import unnamed.DirectoryLister;
import unnamed.ArchiveType;
import unnamed.BackListener;
import unnamed.PathUtil;
import unnamed.ProgressCanvas;
import unnamed.FileAccessImpl;
import unnamed.HostOsNames;
import unnamed.FileConnectionInputStream;
import unnamed.TextCharset;
import unnamed.ArchiveEntry;
import unnamed.ChapiSupport;
import unnamed.FileNameBox;
import unnamed.GzipWriter;
import unnamed.AboutScreen;
import unnamed.ArchiveBase;
import unnamed.SettingsForm;
import unnamed.ArchiveNameScreen;
import unnamed.Logger;
import unnamed.EntryOpener;
import unnamed.ArchiveLoader;
import unnamed.GzipUtil;
import unnamed.BufferedOutput;
import unnamed.TarFileEntry;
import unnamed.GzipPacker;
import unnamed.TempFileCleaner;
import unnamed.TempFolderCleaner;
import unnamed.TarArchive;
import unnamed.ArchiveUnpacker;
import unnamed.PackingThread;
import unnamed.ProgressListener;
import unnamed.ZipFileEntry;
import unnamed.CommandLabelFilter;
import unnamed.MainMenu;
import unnamed.EntryViewer;
import unnamed.ProgressTracker;

/**
 * The application's entry point
 */
public class PowerGrasp extends MIDlet implements SettingsListener, PauseListener, ComboListener, BackListener, CommandListener, ProgressListener, CommandLabelFilter {

    /**
     * Obtained for this MIDlet before the fields below, because Java runs field initializers in
     * textual order and progressScreen and saveScreen are built with it; moving this line lower
     * would hand them a null display.
     */
    private Display display = Display.getDisplay(this);
    /**
     * Checked only on the main menu, where it triggers destroyApp(false) followed by
     * notifyDestroyed.
     */
    private static Command exitCommand = new Command("Выйти", Command.EXIT, 0);
    private static final Command backCommand = new Command("Назад", Command.BACK, 0);

    /**
     * Main menu labels
     */
    private static final String[] menuLabels = new String[]{"Открыть архив", "Создать архив", "Настройки", "О программе"};
    /**
     * Index-aligned with menuLabels; the constructor loads these icons in the same order, and
     * mainMenu.selected values 0 to 3 are switched on in commandAction.
     */
    private static final String[] iconPaths = new String[]{"/res/open.png", "/res/new.png", "/res/set.png", "/res/about.png"};
    /**
     * Index-aligned with archiveTypes: the constructor assigns archiveIconPaths[i] to
     * archiveTypes[i], so reordering one array without the other gives types the wrong icons.
     */
    private static final String[] archiveIconPaths = new String[]{"/res/zip.png", "/res/rar.png", "/res/tar.png", "/res/targz.png", "/res/gz.png"};

    /**
     * Built in the constructor; commandAction compares the event source against it to pick the
     * main-menu branch.
     */
    private MainMenu mainMenu;
    // key sequences recognised by the main menu
    private int[][] keyCombos = new int[][]{
        {0x31, 0x33, 0x36, 0x31, 0x34, 0x33},
        {0x36, 0x36, 0x36, 0x33, 0x33, 0x33}
    };

    /**
     * The order of these extensions matters: the static block copies extensions[0] to [2] of this
     * type into archiveExtensions by position.
     */
    private static final ArchiveType zipType = new ArchiveType("ZIP", new String[]{"zip", "jar", "nth"});
    private static final ArchiveType rarType = new ArchiveType("RAR", new String[]{"rar"});
    private static final ArchiveType tarType = new ArchiveType("tar", new String[]{"tar", "thm"});
    private static final ArchiveType tarGzType = new ArchiveType("tar.gz", new String[]{"tar.gz"});
    private static final ArchiveType gzipType = new ArchiveType("gzip", new String[]{"gz"});
    /**
     * Order must match archiveIconPaths, since icons are assigned by shared index.
     */
    private final ArchiveType[] archiveTypes = new ArchiveType[]{zipType, rarType, tarType, tarGzType, gzipType};
    /**
     * Indexed by the format index from ArchiveNameScreen, and each type's extensions array by its
     * extension index, so this order defines what the name screen's choices mean.
     */
    public static final ArchiveType[] packableTypes = new ArchiveType[]{zipType, tarType, tarGzType};
    /**
     * Filled in the static block with dot-prefixed extensions; mimeTypes pairs with it by
     * position, six entries each.
     */
    public static final String[] archiveExtensions;
    public static final String[] mimeTypes;

    private Command infoCommand = new Command("Инфо", Command.ITEM, 1);
    private Command openCommand = new Command("Открыть", Command.ITEM, 3);
    private Command extractCommand = new Command("Извлечь", Command.ITEM, 3);
    private Command addCommand = new Command("Добавить", Command.SCREEN, 1);
    private Command renameCommand = new Command("Переим.", Command.ITEM, 1);
    private Command cutCommand = new Command("Вырезать", Command.ITEM, 1);
    private Command pasteCommand = new Command("Вставить", Command.ITEM, 1);
    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
    private Command saveCommand = new Command("Сохранить", Command.SCREEN, 3);
    /**
     * Sub-menu of entry operations; paste and cancel start disabled in the constructor and are
     * enabled only while a cut is pending.
     */
    private CommandGroup operationsMenu = new CommandGroup("Операции",
            new Command[]{renameCommand, FileBrowser.cmdDelete, cutCommand, pasteCommand, cancelCommand});
    /**
     * Positions in this array are used as command indexes by updateCommandStates through
     * setCommandEnabledAt, so reordering changes which command gets toggled.
     */
    private Command[] fileCommands = new Command[]{extractCommand, openCommand, addCommand,
    FileBrowser.cmdNewFolder, saveCommand, operationsMenu};
    /**
     * Commands in this list stay enabled even when the open archive reports itself read-only.
     */
    private Command[] readOnlyCommands = new Command[]{infoCommand, extractCommand, openCommand};

    /**
     * Built in the constructor rather than here; it lists the device's files and opens archives or
     * plain .gz files on select.
     */
    private FileBrowser fileBrowser;

    /**
     * Used in two modes: multi-select to add files to the open archive, and single-select to
     * choose the one source file for the gzip flow.
     */
    private FileBrowser fileSelectScreen = new FileBrowser("Выбор файлов", FileAccessImpl.getInstance(), this, null, true, true, true, false);
    /**
     * Destination picker shared by extraction, saving a new archive, and gzip packing or
     * unpacking; packingNewArchive and archive tell the flows apart in onCommand.
     */
    private FileBrowser saveScreen = new FileBrowser("Сохранить в", FileAccessImpl.getInstance(), this, display);
    /**
     * Browses the entries of the current archive once setFileSystem has been given it; its own
     * path is an archive-internal path.
     */
    private FileBrowser archiveScreen = new FileBrowser(null, null, this, fileCommands, true, true, true, true);
    private Alert rootFolderAlert = new Alert(null, "Нельзя выбирать корневую папку", null, AlertType.ERROR);

    /**
     * Null when no archive is open; many handlers branch on this to choose archive mode or plain
     * gzip mode.
     */
    private ArchiveBase archive;
    /**
     * Set when an archive is opened from fileBrowser so onBack from the archive screen returns
     * there instead of to the main menu.
     */
    private boolean returnToBrowser = false;
    /**
     * Entry paths chosen for extraction, kept from the extract command until the unpacker clears
     * them or onBack resets them.
     */
    private String[] selectedItems;
    /**
     * Folder in which the pending cut was made; non-null only between cut and paste or cancel.
     */
    private String cutBasePath;
    /**
     * Cut entry names relative to cutBasePath, hidden in the archive until paste or cancel.
     */
    private String[] cutEntries;
    /**
     * Shown while ArchiveLoader scans a newly opened archive.
     */
    private ComboCanvas progressScreen = new ComboCanvas("Сканирование архива", display, this);
    /**
     * Replaced with a fresh canvas for each pack; onEntry and onProgress call it directly, so it
     * must be set before packing starts.
     */
    private ProgressCanvas packProgress;
    /**
     * Created in the extract command with the total entry count, before the unpacker is started
     * from the save screen.
     */
    private ProgressCanvas unpackProgress;
    private AboutScreen aboutScreen;
    private SettingsForm settingsForm;
    /**
     * Passed to PackingThread as its gzip flag and read by resumeAfterPack to choose where the
     * user lands after packing.
     */
    private boolean compressToGzip = false;
    private String archiveName;
    /**
     * Destination of a new tar.gz when saving, or the source path when a .gz path is opened
     * through openArchive.
     */
    private String gzipOutputPath;
    /**
     * File URL of the single file to gzip, or of a plain .gz file to unpack.
     */
    private String sourceUrl;
    /**
     * Tells the save screen's flows apart: true means write a new archive or gzip a file, false
     * means extract or gunzip.
     */
    private boolean packingNewArchive = false;
    private boolean paused = false;
    /**
     * Volatile because background threads clear it through triggerCleanup; while true,
     * openInBackground ignores further open requests.
     */
    private volatile boolean busy = false;
    private TempFileManager tempFiles;
    /**
     * Never shown here; exposed to other classes through getErrorAlert.
     */
    private Alert errorAlert = new Alert("Ошибка", null, null, AlertType.ERROR);
    private EntryViewer entryViewer;
    private InfoScreen infoScreen;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Extensions treated as text, which the open command accepts in addition to EntryViewer's
     * viewable extensions.
     */
    private ArchiveType plainTextType = new ArchiveType("Plain text", new String[]{"txt", "log", "MF", "xml"});
    /**
     * Entry paths waiting to be renamed; set by the rename command and consumed when the
     * FileNameBox is confirmed.
     */
    private String[] pendingNames;
    private Logger logger = Logger.getInstance();
    /**
     * Log file handed to the log settings screen and cleared on unconditional destroy.
     */
    private String logPath = "file:///c:/other/powergrasp.log";
    private LogSettingsForm logScreen;

    static {
        // Copies the six extensions by position; reassigning these slots later does not touch the
        // ArchiveType arrays, because only the copy's elements are replaced.
        archiveExtensions = new String[]{zipType.extensions[0], zipType.extensions[1], zipType.extensions[2],
            rarType.extensions[0], tarType.extensions[0], tarType.extensions[1]};

        // Paired by index with archiveExtensions, so ".zip" goes with the first entry and ".thm"
        // with the last.
        mimeTypes = new String[]{
            "application/zip",
            "application/java-archive",
            "application/vnd.nok-s40theme.nth",
            "application/x-rar-compressed",
            "application/x-tar",
            "application/vnd.eri.thm"
        };
        // Turns each copied extension into a suffix, for example "zip" into ".zip".
        for (int i = 0; i < archiveExtensions.length; i++) {
            archiveExtensions[i] = "." + archiveExtensions[i];
        }
    }

    /**
     * Returns null when the resource cannot be loaded, after printing and logging the error;
     * callers store that null as the icon.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.toString());
        }
        return image;
    }

    /**
     * PowerGrasp constructor. Creates all the required objects, loads settings, performs other tasks required to run the
     * midlet.
     */
    public PowerGrasp() {
        // Registers this MIDlet with the shared logger before anything below can log.
        logger.setAppInfo(this);

        // Gives every archive type its icon; a failed load leaves that icon null.
        for (int i = 0; i < archiveTypes.length; i++) {
            archiveTypes[i].icon = loadImage(archiveIconPaths[i]);
        }

        Image[] images = new Image[iconPaths.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = loadImage(iconPaths[i]);
        }
        Image highlightImage = loadImage("/res/highlight.png");

        // The main menu is built before the settings are applied, because applySettings writes
        // mainMenu.colorIndex and several screens use mainMenu as their return target.
        mainMenu = new MainMenu(display, menuLabels, images, highlightImage, this);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCombo(keyCombos, this);
        mainMenu.setCommandListener(this);
        logScreen = new LogSettingsForm(display, mainMenu, logPath);

        // Untitled, single-select browser over the device file system; its select event opens
        // archives or .gz files.
        fileBrowser = new FileBrowser(null, FileAccessImpl.getInstance(), this, null, false, false, false, false);
        // Each browser is activated with the display and this listener before use, so its
        // onCommand and onBack calls reach this object.
        fileBrowser.activate(display, this);
        fileSelectScreen.activate(display, this);
        saveScreen.activate(display, this);
        archiveScreen.activate(display, this);

        // Lets the browser recognise archive files by the extensions of archiveTypes.
        fileBrowser.setFileTypes(archiveTypes);
        fileBrowser.createNewFolderController(display);
        archiveScreen.setCenterCommand(infoCommand);
        // Paste and cancel only make sense after a cut, so both start disabled.
        archiveScreen.setCommandEnabled(pasteCommand, false);
        archiveScreen.setCommandEnabled(cancelCommand, false);
        archiveScreen.createNewFolderController(display);
        // Makes the browser ask acceptLabel whether extract and open apply to the highlighted
        // entry.
        archiveScreen.setCommandFilter(extractCommand, this);
        archiveScreen.setCommandFilter(openCommand, this);

        try {
            // Reads the stored settings from the record store; applySettings then pushes them into
            // the archive classes and the screens.
            settingsForm = new SettingsForm(display, mainMenu);
            settingsForm.listener = this;
            applySettings();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            logger.error(e.toString());
        }

        // The temp file manager is rooted at the configured folder; onSettingsChanged compares
        // against this root to detect a change.
        tempFiles = new TempFileManager(settingsForm.folderPath);

        aboutScreen = new AboutScreen(
                this,
                mainMenu,
                "PowerGrasp - архиватор, который поддерживает ZIP, RAR, tar и tar.gz. "
                + "Программа рассчитана на телефоны Sony Ericsson с JP-7 и выше. "
                + "Работа с более ранними моделями и телефонами других производителей с доступом к файловой системе"
                + " возможна, но не гарантируется.\n\n" + "Если нужна помощь по использованию,"
                + " добро пожаловать на сайт, там есть описание и FAQ.\n"
                + "Если программа понравилась, и хочется поддержать автора,"
                + " пошлите денежку на SMS-копилку моего сайта. "
                + "Когда видишь, что работаешь не зря, это очень приятно и вдохновляет на реализацию новых полезных функций.\n\n"
                + "Автор программы - Sam\n"
                + "Спасибо SE\u0441lub (seclub.org) за участие в бета-тесте!");
        // Addresses shown by the about screen for updates and help.
        aboutScreen.setJadAddress("http://archiver.example/powergrasp/PowerGrasp.jad");
        aboutScreen.setSiteAddress("http://archiver.example/powergrasp/");

        // The property is set only where the content handler API is present, so ChapiSupport is
        // created only on such devices.
        String chapiVersion = System.getProperty("microedition.chapi.version");
        Logger.getInstance().debug("CHAPI version: " + chapiVersion);
        if (chapiVersion != null) {
            new ChapiSupport(this);
        }

        entryViewer = new EntryViewer();
        entryViewer.setListener(this);

        infoScreen = new InfoScreen(font, this);
        // The main menu is shown once every screen and setting is ready.
        display.setCurrent(mainMenu);
    }

    /**
     * Only the paused flag changes; no resources are reacquired on resume.
     */
    public void startApp() {
        paused = false;
    }

    /**
     * Background work reads this flag through isPaused; nothing is released here.
     */
    public void pauseApp() {
        paused = true;
    }

    /**
     * Frees the open archive, then deletes temp files; each step logs its own failure so the other
     * still runs.
     */
    public void destroyApp(boolean isUnconditional) {
        if (archive != null) {
            try {
                archive.close();
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("Unable to free archive resources while closing");
            }
        }

        try {
            tempFiles.deleteAll();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Unable to cleanup temp files");
        }
        // The log is cleared only on unconditional destruction; the exit command passes false,
        // which keeps it.
        if (isUnconditional) {
            try {
                logger.clearLog(logPath);
            } catch (IOException e) {
                // unable to clear the log, doesn't matter
            }
        }
    }

    /**
     * Handles the main menu, the archive name screen and the rename box; FileBrowser events arrive
     * through onCommand and onBack instead.
     */
    public void commandAction(Command command, Displayable source) {
        if (source == mainMenu) {
            if (command == exitCommand) {
                destroyApp(false);
                notifyDestroyed();
            } else if (command == List.SELECT_COMMAND) {
                // Cases follow the order of menuLabels: open, create, settings, about.
                switch (mainMenu.selected) {
                    case 0:
                        display.setCurrent(fileBrowser);
                        break;
                    case 1:
                        // A new name screen is built each time, so no earlier input is kept.
                        display.setCurrent(new ArchiveNameScreen(this));
                        break;
                    case 2:
                        // Reloads stored values so the form drops edits that were never saved.
                        settingsForm.load();
                        display.setCurrent(settingsForm);
                        break;
                    case 3:
                        display.setCurrent(aboutScreen);
                        break;
                }
                return;
            }
        } else if (source instanceof ArchiveNameScreen) {
            // Starts the gzip-a-single-file flow; single-select because only selected[0] is used
            // later.
            if (command == ArchiveNameScreen.goCommand) {
                fileSelectScreen.setMultiSelect(false);
                display.setCurrent(fileSelectScreen);
                return;
            } else {
                if (command == ArchiveNameScreen.okCommand) {
                    ArchiveNameScreen nameScreen = (ArchiveNameScreen) source;
                    String name = nameScreen.getArchiveName();
                    // An empty or null name leaves the name screen showing and changes nothing.
                    if (name == null || name.equals("")) {
                        return;
                    }
                    // For example, name "backup" with the format index pointing at tar.gz and
                    // extension index 0 gives archiveName "backup.tar.gz".
                    String extension = packableTypes[nameScreen.getFormatIndex()].extensions[nameScreen.getExtensionIndex()];
                    archiveName = name + "." + extension;
                    archiveScreen.setTitle(archiveName);
                    // ZIP names get a ZipArchive; both tar and tar.gz names get a TarArchive, and
                    // the gzip step for tar.gz comes later through compressToGzip.
                    if (zipType.matchesExtension(extension)) {
                        archive = new ZipArchive();
                    } else if (tarType.matchesExtension(extension) || tarGzType.matchesExtension(extension)) {
                        archive = new TarArchive();
                    }
                    // The new, empty archive is attached to the archive screen, its writable
                    // commands are enabled and progress is routed here before the screen is shown.
                    archiveScreen.setFileSystem(archive);
                    updateCommandStates();
                    attachArchiveListener();
                    display.setCurrent(archiveScreen);
                } else {
                    // cancelling all from the name screen
                    display.setCurrent(mainMenu);
                    return;
                }
            }
        } else if (source instanceof FileNameBox) {
            // renaming files
            if (command == FileNameBox.OK_COMMAND) {
                // The first selected entry gets the typed name as is; each further entry gets the
                // base name with a counter and the extension. If baseName is "photo" and extension
                // ".jpg", three entries become "photo.jpg", "photo (2).jpg" and "photo (3).jpg".
                String newName = ((FileNameBox) source).getFileName();
                String baseName = PathUtil.getBaseName(newName);
                String extension = PathUtil.getExtensionWithDot(newName, true);
                for (int i = 0; i < pendingNames.length; i++) {
                    archive.renameEntry(pendingNames[i], i == 0
                            ? newName : baseName + " (" + (i + 1) + ")" + (extension == null ? "" : extension));
                }
                // Cleared once used, so a later cancelled rename cannot reuse stale names.
                pendingNames = null;
                archiveScreen.repaintAll();
            }
            // Confirm and cancel both return to the archive screen.
            display.setCurrent(archiveScreen);
        }
    }

    /**
     * The combo index is the position of the matched sequence in keyCombos.
     */
    public final void onCombo(int combo) {
        switch (combo) {
            case 0:
                display.setCurrent(logScreen);
                return;
            case 1: {
                Alert alert = new Alert("О нет! 666!", "Пожалуйста, больше не жмите на клавиши в этом порядке", null, AlertType.INFO);
                // Shown for three seconds, then the main menu returns.
                alert.setTimeout(3000);
                display.setCurrent(alert, mainMenu);
                break;
            }
        }
    }

    /**
     * Central handler for all four FileBrowser screens; each branch returns once it has switched
     * screens or started a background thread.
     */
    public final void onCommand(Displayable source, Command command, String[] selected) {
        if (source == fileSelectScreen) {
            if (command == List.SELECT_COMMAND) {
                if (archive != null) {
                    try {
                        // The first character of the archive screen's path is dropped, so added
                        // entry names start from the current folder inside the archive; an I/O
                        // error keeps the user on the archive screen.
                        addFilesToArchive(archive, archiveScreen.getPath().substring(1), selected, fileSelectScreen.getPath());
                        archiveScreen.repaintAll();
                        display.setCurrent(archiveScreen);
                        return;
                    } catch (IOException e) {
                        showError(e, archiveScreen);
                        return;
                    }
                } // else trying to pack a file into .gz
                // No archive means the gzip flow from the name screen: only the first selected
                // file is packed, and its folder becomes the save screen's start.
                sourceUrl = "file://" + selected[0];
                packingNewArchive = true;
                saveScreen.setPath(fileSelectScreen.getPath());
                display.setCurrent(saveScreen);
                return;
            }
        } else if (source == saveScreen) {
            if ((command == FileBrowser.cmdSelectCurrent) || command == FileBrowser.cmdSelectFolder) {
                // A selection at depth zero or less is refused with an alert, which then returns
                // to the save screen.
                if (saveScreen.getSelectedDepth() <= 0) {
                    display.setCurrent(rootFolderAlert, saveScreen);
                    return;
                }
                String selectedPath = "file://" + saveScreen.getSelectedPath();
                logger.info("Selected folder: " + selectedPath);
                if (archive != null) {
                    if (packingNewArchive) {
                        logger.info("Packing new archive with original name " + archiveName);

                        // For tar.gz the final file goes to gzipOutputPath and the archive gets no
                        // output path here; other formats write straight to the chosen folder.
                        if (tarGzType.matches(archiveName)) {
                            compressToGzip = true;
                            gzipOutputPath = selectedPath + archiveName;
                        } else {
                            compressToGzip = false;
                            archive.setOutputPath(selectedPath + archiveName);
                        }
                        startPacking();
                    } else {
                        logger.info("Unpacking selected items to " + selectedPath);
                        // unpackProgress was created by the extract command with the total entry
                        // count before this screen was shown.
                        display.setCurrent(unpackProgress);
                        new ArchiveUnpacker(this, selectedPath, this).start();
                    }
                } else {
                    logger.info("Processing GZIP, source file: " + sourceUrl);
                    // Both the gzip flow from the name screen (packingNewArchive true) and opening
                    // a plain .gz file (false) end here; the flag is readable through
                    // isPackingNewArchive.
                    new GzipPacker(this, sourceUrl, selectedPath, this).start();
                }
                return;
            }
        } else if (source == archiveScreen) {
            if (command == addCommand) {
                fileSelectScreen.setMultiSelect(true);
                display.setCurrent(fileSelectScreen);
                return;
            } else if (command == extractCommand) {
                // The progress total counts each selected item plus every entry nested under
                // selected folders. A file plus folder "docs/" holding two files and a subfolder
                // with one file gives 2 + 4 = 6.
                selectedItems = selected;
                int count = selectedItems.length;
                for (int i = 0; i < selectedItems.length; i++) {
                    String entryName = selectedItems[i];
                    if (entryName.endsWith("/")) {
                        count += countEntries(entryName);
                    }
                }
                // A fresh canvas per extraction, so counts from an earlier run never carry over.
                unpackProgress = null;
                unpackProgress = new ProgressCanvas("Идет распаковка", display, this, count);
                // The destination picker starts in the folder last browsed in the file browser.
                saveScreen.setPath(fileBrowser.getPath());
                display.setCurrent(saveScreen);
                return;
            } else if (command == infoCommand) {
                // Info describes all selected entries, looked up as archive nodes by their paths.
                ArchiveEntry[] nodes = new ArchiveEntry[selected.length];
                for (int i = 0; i < nodes.length; i++) {
                    nodes[i] = archive.getNode(selected[i]);
                }
                archiveScreen.showInfo(describeEntries(nodes));
                return;
            } else if (command == openCommand) {
                // Only the first selection is opened; its path is made archive-internal by
                // stripping the leading slash.
                openInBackground(ArchiveBase.stripLeadingSlash(selected[0]));
                return;
            } else if (command == saveCommand) {
                // An archive with no path has never been saved, so the destination folder is
                // chosen first; otherwise it is repacked in place.
                if (archive.getArchivePath() == null) {
                    packingNewArchive = true;
                    display.setCurrent(saveScreen);
                } else {
                    startPacking();
                }
                return;
            } else if (command == cutCommand) {
                if (selected.length == 0) {
                    return;
                }
                // Cut names are stored relative to the current folder, which assumes every
                // selected path starts with it: base "/a/" and selection "/a/b.txt" give "b.txt".
                cutBasePath = archiveScreen.getPath();
                cutEntries = new String[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    cutEntries[i] = selected[i].substring(cutBasePath.length());
                }
                // The entries are hidden rather than removed, so cancel can bring them back
                // unchanged.
                archive.hideEntries(cutBasePath, cutEntries);
                archiveScreen.setCommandEnabled(cutCommand, false);
                archiveScreen.setCommandEnabled(pasteCommand, true);
                archiveScreen.setCommandEnabled(cancelCommand, true);

                return;
            } else if ((command == pasteCommand) || (command == cancelCommand)) {
                // Paste and cancel both unhide first; entries move only when pasting into a
                // different folder, so pasting into the same folder behaves like cancel.
                archive.showEntries(cutBasePath, cutEntries);
                String currentPath = archiveScreen.getPath();
                if ((command == pasteCommand) && (!currentPath.equals(cutBasePath))) {
                    archive.moveEntries(cutBasePath, currentPath, cutEntries);
                }
                // return Cut to the menu
                archiveScreen.setCommandEnabled(cutCommand, true);
                archiveScreen.setCommandEnabled(pasteCommand, false);
                archiveScreen.setCommandEnabled(cancelCommand, false);
                cutEntries = null;
                cutBasePath = null;
                return;
            } else if (command == renameCommand) {
                // The selection is remembered for the FileNameBox confirm branch in commandAction,
                // and the box is prefilled with the highlighted label.
                pendingNames = null;
                pendingNames = selected;
                FileNameBox nameBox = new FileNameBox("Введите имя", this);
                nameBox.setString(archiveScreen.getCurrentLabel());
                display.setCurrent(nameBox);
                return;
            }
        } else if (source == fileBrowser) {
            if (command == List.SELECT_COMMAND) {
                // Plain .gz files, not tar.gz, go to the save screen to be unpacked; everything
                // else is opened as an archive, with back returning to this browser.
                String path = "file://" + selected[0];
                if (selected[0].endsWith(".gz") && !tarGzType.matches(selected[0])) {
                    packingNewArchive = false;
                    sourceUrl = path;
                    saveScreen.setPath(fileBrowser.getPath());
                    display.setCurrent(saveScreen);
                } else {
                    returnToBrowser = true;
                    openArchive(path);
                }
            }
        }

    }

    /**
     * Counts every descendant of a folder. enumerate is expected to give names relative to
     * dirPath, with folders ending in "/", so recursion prefixes dirPath. A folder with files x
     * and y and subfolder "s/" holding one file yields 3 + 1 = 4.
     */
    private int countEntries(String dirPath) {
        int result = 0;
        Enumeration entries = archive.enumerate(dirPath);
        while (entries.hasMoreElements()) {
            String entryName = (String) entries.nextElement();
            result++;
            if (entryName.endsWith("/")) {
                result += countEntries(dirPath + entryName);
            }
        }
        return result;
    }

    /**
     * Adds selected files and folders to the current archive
     *
     * @param archive the current archive
     * @param to path to add files to
     * @param selected newly added files
     * @param basePath base path where the new files were selected
     */
    private void addFilesToArchive(ArchiveBase archive, String to, String selected[], String basePath) throws IOException {
        // Each entry name is the target folder plus the path relative to basePath: to "images/",
        // basePath "c:/data/" and "c:/data/pics/a.jpg" give "images/pics/a.jpg".
        String from;
        for (int i = 0; i < selected.length; i++) {
            from = selected[i];
            String entryName = to + from.substring(basePath.length());
            // Only ZIP and tar archives get entries; other archive types are skipped by both
            // tests.
            if (archive instanceof ZipArchive) {
                archive.addEntry(new ZipFileEntry(entryName), "file://" + from);
            } else if (archive instanceof TarArchive) {
                // When the platform property is exactly a fixed vendor prefix plus four
                // characters, only those four characters are kept; any other value is passed on
                // whole to the tar entry.
                String platform = System.getProperty("microedition.platform");
                if ((platform.length() == "SonyEricsson".length() + 4) && platform.startsWith("SonyEricsson")) {
                    platform = platform.substring("SonyEricsson".length(), "SonyEricsson".length() + 4);
                }
                archive.addEntry(new TarFileEntry(entryName, platform), "file://" + from);
            }
            // Folders are expanded by a DirectoryLister thread that is joined at once, so this
            // call blocks until the listing is done; the contents are then added recursively with
            // the same basePath so their relative layout survives.
            if (from.endsWith("/")) {
                Vector nestedNames = new Vector();
                Thread listerThread = new DirectoryLister(this, from, nestedNames);
                listerThread.start();

                try {
                    listerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An empty folder adds only its own entry and stops the recursion.
                if (nestedNames.size() != 0) {
                    String[] entries = new String[nestedNames.size()];
                    nestedNames.copyInto(entries);
                    addFilesToArchive(archive, to, entries, basePath);
                }
            }
        }
    }

    /**
     * One entry shows its truncated name and type, and a folder returns early without sizes;
     * several entries show a count and sum the sizes of non-folder entries only.
     */
    private String describeEntries(ArchiveEntry[] nodes) {
        double originalSize = 0;
        double compressedSize = 0;
        StringBuffer buffer = new StringBuffer();
        if (nodes.length == 1) {
            ArchiveEntry node = nodes[0];
            String name = PathUtil.getFileName(node.getName());
            Font font = archiveScreen.getInfoFont();
            int maxWidth = archiveScreen.getInfoWidth();
            name = PathUtil.truncateText(name, font, maxWidth);
            buffer.append(name);
            buffer.append('\n');
            buffer.append("Тип: ");
            if (node.isDirectory()) {
                buffer.append("папка");
                return buffer.toString();
            }
            buffer.append("файл");
            originalSize = node.originalSize;
            compressedSize = node.compressedSize;
        } else {
            buffer.append(nodes.length);
            buffer.append(" элементов");
            buffer.append('\n');

            for (int i = 0; i < nodes.length; i++) {
                ArchiveEntry node = nodes[i];
                if (!node.isDirectory()) {
                    originalSize += node.originalSize;
                    compressedSize += node.compressedSize;
                }
            }
        }
        // Sizes appear only when both totals are positive. Units step up by 1024 only while both
        // exceed 1024, so original 3,000,000 and compressed 900 stay in bytes.
        if ((originalSize > 0) && (compressedSize > 0)) {
            String unit = " байт";
            if ((originalSize > 1024) & (compressedSize > 1024)) {
                originalSize /= 1024;
                compressedSize /= 1024;
                unit = " КиБ";
                if ((originalSize > 1024) & (compressedSize > 1024)) {
                    originalSize /= 1024;
                    compressedSize /= 1024;
                    unit = " МиБ";
                }
            }
            buffer.append("\n\n");
            buffer.append("Размер (сж./разж.):\n");
            buffer.append(formatSize(compressedSize));
            buffer.append(unit);
            buffer.append("/");
            buffer.append(formatSize(originalSize));
            buffer.append(unit);
            buffer.append('\n');
            buffer.append("Сжатие: ");
            // Rounded ratio minus 100: original 2048 and compressed 512 give 25 - 100 = -75%.
            int compression = (int) (compressedSize / originalSize * 100 + 0.5D);
            buffer.append(compression - 100);
            buffer.append('%');
        }
        return buffer.toString();
    }

    /**
     * Rounds to two decimals by scaling, adding 0.5 and truncating: 1.2345 becomes 123.95, then
     * 123, then 1.23.
     */
    private static String formatSize(double size) {
        return Double.toString((int) (size * 100 + 0.5D) / 100D);
    }

    /**
     * Any open archive is closed first, and a failed close is only logged so the new open still
     * goes ahead.
     */
    public final void openArchive(String path) {
        if (archive != null) {
            try {
                archive.close();
            } catch (IOException e) {
                logger.error("Unable to free resources from previously opened archive, proceeding...");
                e.printStackTrace();
            }
            archive = null;
        }
        // Flags from earlier packing are reset so the new archive is treated as existing and not
        // as a tar.gz in progress.
        compressToGzip = false;
        System.gc();
        packingNewArchive = false;

        // Reached for .gz paths only as tar.gz, because fileBrowser routes plain .gz files
        // elsewhere; the path is kept as the gzip output target.
        if (path.endsWith(".gz")) {
            gzipOutputPath = path;
        }

        display.setCurrent(progressScreen);

        // Loading runs on its own thread while the scanning screen is shown.
        new ArchiveLoader(this, path).start();
    }

    /**
     * Commands in fileCommands that are not in readOnlyCommands are enabled exactly when the
     * archive is writable; the index i given to setCommandEnabledAt is the command's position in
     * fileCommands. Extract and open are never touched.
     */
    private void updateCommandStates() {
        if (archive == null) {
            return;
        }
        boolean readOnly = archive.isReadOnly();
        for (int i = 0; i < fileCommands.length; i++) {
            Command command = fileCommands[i];
            int index = -1;
            for (int j = 0; j < readOnlyCommands.length; j++) {
                if (readOnlyCommands[j].equals(command)) {
                    index = j;
                    break;
                }
            }
            if (index == -1) {
                archiveScreen.setCommandEnabledAt(i, !readOnly);
            }
        }
    }

    /**
     * Synchronized with the busy flag so a second open while an entry is being opened or viewed is
     * silently ignored.
     */
    private synchronized void openInBackground(String internalPath) {
        if (busy) {
            return;
        }
        busy = true;
        display.setCurrent(entryViewer);

        new EntryOpener(this, internalPath, this).start();
    }

    /**
     * Temp files are removed on a separate thread, and busy is cleared so the next open can start.
     */
    private void scheduleCleanup() {
        System.gc();
        new TempFileCleaner(this).start();
        busy = false;
    }

    /**
     * Any back action drops the pending extraction selection first.
     */
    public final void onBack(Displayable source) {
        selectedItems = null;
        if (source == archiveScreen) {
            // Leaving the archive screen cleans its temp folder on a thread, closes the archive
            // and goes to whichever screen it was opened from.
            new TempFolderCleaner(this).start();
            closeArchive();
            display.setCurrent(returnToBrowser ? fileBrowser : mainMenu);
        } else if (source == fileBrowser) {
            returnToMainMenu();
        } else if (source == fileSelectScreen) {
            // Without an archive these pickers belong to the gzip flow, so back leads to the main
            // menu.
            if (archive == null) {
                returnToMainMenu();
            } else {
                display.setCurrent(archiveScreen);
            }
        } else if (source == saveScreen) {
            if (archive == null) {
                returnToMainMenu();
            } else {
                display.setCurrent(archiveScreen);
            }
        } else if ((source == entryViewer) || (source == infoScreen)) {
            display.setCurrent(archiveScreen);
            scheduleCleanup();
        } else {
            // return back to the archive
            busy = false;
            if (archive == null) {
                returnToMainMenu();
            } else {
                display.setCurrent(archiveScreen);
            }
        }
    }

    /**
     * Routes the archive's entry and byte progress to onEntry and onProgress.
     */
    private void attachArchiveListener() {
        archive.setProgressListener(this);
    }

    /**
     * Operation 0 marks an extracted entry on unpackProgress; any other value marks a packed entry
     * and is passed on to packProgress.
     */
    public final void onEntry(String name, int operation) {
        if (operation == 0) {
            unpackProgress.setOperation(name, -1);
        } else {
            packProgress.setOperation(name, operation);
        }
    }

    /**
     * Byte progress is reported for packing only.
     */
    public final void onProgress(long processedBytes, long totalBytes) {
        packProgress.setProgress(processedBytes, totalBytes);
    }

    /**
     * The gzip flag is read once, and the progress total is the archive's entry count at this
     * moment.
     */
    private void startPacking() {
        boolean packToGzip = compressToGzip;
        logger.debug("Preparing to pack " + archive.getArchivePath() + ", compress to gzip: " + packToGzip);
        packProgress = null;
        packProgress = new ProgressCanvas("Идет запаковка", display, this, archive.countEntries());
        display.setCurrent(packProgress);
        new PackingThread(this, packToGzip, this).start();
    }

    /**
     * The alert stays until dismissed; with a safe screen the display moves there afterwards,
     * otherwise back to the screen shown before.
     */
    private void showError(Exception e, Displayable safeScreen) {
        e.printStackTrace();
        logger.error(e.toString());
        Alert alert = new Alert("Ошибка", e.toString(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        if (safeScreen == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, safeScreen);
        }
    }

    /**
     * Clears returnToBrowser so later back actions do not assume an archive opened from the
     * browser.
     */
    private void showErrorAndReturn(Exception e) {
        returnToBrowser = false;
        showError(e, mainMenu);
    }

    /**
     * Filter for the archive screen's commands: extract is hidden when getEntryInfo reports kind 0
     * for the entry, and open is hidden in pick mode, for labels that are neither viewable nor
     * plain text, or for entries the archive reports as added. Every other command is accepted.
     */
    public final boolean acceptLabel(Command command, String label) {
        if (command == extractCommand) {
            EntryInfo info = archive.getEntryInfo(archiveScreen.getPath() + label);
            if ((info != null) && (info.kind == 0)) {
                return false;
            }
            return true;
        }
        if (command == openCommand) {
            if (archiveScreen.isPickMode() || (!PathUtil.matches(label, EntryViewer.viewableExtensions)
                    && !plainTextType.matches(label)) || archive.isAdded(archiveScreen.getPath() + label)) {
                return false;
            } else {
                return true;
            }

        }
        return true;
    }

    /**
     * Status 1 pauses and 2 resumes; any other value leaves the flag as it is.
     */
    public final void onPauseChanged(int pauseStatus) {
        if (pauseStatus == 1) {
            paused = true;
        } else if (pauseStatus == 2) {
            paused = false;
        }
    }

    /**
     * The field is cleared in finally, so a failed close still leaves no archive open.
     */
    private void closeArchive() {
        if (archive == null) {
            return;
        }
        try {
            archive.close();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.toString());
        } finally {
            archive = null;
        }
    }

    /**
     * Also clears returnToBrowser, so the next archive opened from elsewhere returns to the main
     * menu.
     */
    private void returnToMainMenu() {
        returnToBrowser = false;
        closeArchive();
        display.setCurrent(mainMenu);
    }

    /**
     * Settings are applied first; if the temp folder changed, ignoring case, the old temp files
     * are deleted and the root moves to the new folder even if that deletion fails.
     */
    public final void onSettingsChanged() {
        applySettings();
        if (!tempFiles.rootPath.equalsIgnoreCase(settingsForm.folderPath)) {
            try {
                String newFolder = settingsForm.folderPath;
                try {
                    tempFiles.deleteAll();
                } finally {
                    tempFiles.rootPath = newFolder;
                }
            } catch (IOException e) {
                // A deletion failure is reported and the user is sent to the main menu.
                showErrorAndReturn(e);
            }
        }
    }

    /**
     * Both setTempFolder calls run in order, so the value from tempFolder() is the one applied
     * last.
     */
    private void applySettings() {
        ArchiveBase.setTempFolder(settingsForm.folderPath);
        ZipArchive.compressionLevel = settingsForm.compressionLevel();
        ZipArchive.fastCompression = settingsForm.fastCompression();
        ZipArchive.requireCentralDirectory = settingsForm.requireCentralDirectory();
        ArchiveBase.setTempFolder(settingsForm.tempFolder());
        // Sets the charset that loadTextFile uses to decode text entries.
        TextCharset.apply(settingsForm.preferredCharset());

        mainMenu.colorIndex = settingsForm.colorIndex();
        // The refresh and button-bar settings go to all four browsers alike.
        archiveScreen.setRefreshOnExit(settingsForm.refreshOnExit());
        fileBrowser.setRefreshOnExit(settingsForm.refreshOnExit());
        fileSelectScreen.setRefreshOnExit(settingsForm.refreshOnExit());
        saveScreen.setRefreshOnExit(settingsForm.refreshOnExit());
        archiveScreen.setButtonBarVisible(settingsForm.buttonBarVisible());
        fileBrowser.setButtonBarVisible(settingsForm.buttonBarVisible());
        fileSelectScreen.setButtonBarVisible(settingsForm.buttonBarVisible());
        saveScreen.setButtonBarVisible(settingsForm.buttonBarVisible());
    }

    /**
     * These static accessors take the app instance so background threads and helper classes can
     * read and change its private state.
     */
    public static FileBrowser getArchiveScreen(PowerGrasp app) {
        return app.archiveScreen;
    }

    public static Logger getLogger(PowerGrasp app) {
        return app.logger;
    }

    /**
     * The shared type constants are exposed so other classes can match names against the same
     * extensions.
     */
    public static ArchiveType getTarGzType() {
        return tarGzType;
    }

    /**
     * Once set, the next packing run writes gzip output and resumeAfterPack returns to the main
     * menu.
     */
    public static void enableCompression(PowerGrasp app) {
        app.compressToGzip = true;
    }

    /**
     * Lets other classes record the name of the archive being created or opened.
     */
    public static void setArchiveName(PowerGrasp app, String name) {
        app.archiveName = name;
    }

    public static String getGzipOutputPath(PowerGrasp app) {
        return app.gzipOutputPath;
    }

    public static String getArchiveName(PowerGrasp app) {
        return app.archiveName;
    }

    /**
     * Exposes the temp manager whose root onSettingsChanged may move.
     */
    public static TempFileManager getTempFiles(PowerGrasp app) {
        return app.tempFiles;
    }

    /**
     * Unpacks a gzip file into the target file.
     */
    public static void gunzipFile(FileConnection source, FileConnection target) throws IOException {
        // Both streams use the archive buffer size; the header is read byte by byte in gzip field
        // order, so each check depends on the ones before it.
        FileConnectionInputStream input = null;
        BufferedOutput output = null;
        try {
            input = new FileConnectionInputStream(source, ArchiveBase.bufferSize());
            output = new BufferedOutput(target.openOutputStream(), ArchiveBase.bufferSize());
            // A gzip stream must start with the two bytes 31 and 139.
            int id1 = input.read();
            int id2 = input.read();
            if (id1 != 31 || id2 != 139) {
                throw new GZipDataException("Stream contains unindetified data");
            }
            // Method 8, deflate, is the only one accepted.
            if (input.read() != 8) {
                throw new GZipDataException("Unknown compression method");
            }
            int flags = input.read();
            // The top three flag bits are reserved and must be zero; the remaining bits mark
            // optional header fields.
            if ((flags & 0xe0) != 0) {
                throw new GZipDataException("Reserved bit are not set to zeros");
            }
            // Flag bits: 2 header CRC, 4 extra field, 8 file name, 16 comment.
            boolean hasHeaderCrc = (flags & 2) != 0;
            boolean hasExtra = (flags & 4) != 0;
            boolean hasName = (flags & 8) != 0;
            boolean hasComment = (flags & 0x10) != 0;
            new HostOsNames();
            // Four-byte modification time, read to step past it.
            long modified = GzipUtil.readUnsignedInt(input);
            if (modified != 0L) {
                new Date(modified);
            }
            // extra flags and operating system
            input.read();
            input.read();
            // The extra field is a two-byte length followed by that many bytes, which are skipped.
            if (hasExtra) {
                input.skip(GzipUtil.readUnsignedShort(input));
            }
            if (hasName) {
                StringBuffer buffer = new StringBuffer();
                int c;
                // Read until the zero terminator; end of stream (-1) also stops the loop after
                // being appended.
                while ((c = input.read()) != 0) {
                    buffer.append((char) c);
                    if (c == -1) {
                        break;
                    }
                }
                buffer.toString();
            }
            if (hasComment) {
                StringBuffer buffer = new StringBuffer();
                int c;
                // The comment is consumed the same way, so the stream lands on the next header
                // field.
                while ((c = input.read()) != 0) {
                    buffer.append(c);
                    if (c == -1) {
                        break;
                    }
                }
                buffer.toString();
            }
            // Two-byte header CRC, read only to move past it.
            if (hasHeaderCrc) {
                GzipUtil.readUnsignedShort(input);
            }
            // Decompresses the body into the target; the trailer is then read in its fixed order.
            GzipUtil.inflate(input, output);
            // CRC and uncompressed size
            GzipUtil.readUnsignedInt(input);
            GzipUtil.readUnsignedInt(input);
        } finally {
            // Both streams are closed even when the header is rejected, input first.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            System.gc();
        }
    }

    public static ArchiveType getZipType() {
        return zipType;
    }

    public static void setArchive(PowerGrasp app, ArchiveBase archive) {
        app.archive = archive;
    }

    public static ArchiveType getRarType() {
        return rarType;
    }

    public static ArchiveType getTarType() {
        return tarType;
    }

    public static ArchiveBase getArchive(PowerGrasp app) {
        return app.archive;
    }

    public static void refreshCommands(PowerGrasp app) {
        app.updateCommandStates();
    }

    public static void attachArchive(PowerGrasp app) {
        app.attachArchiveListener();
    }

    public static Display getDisplay(PowerGrasp app) {
        return app.display;
    }

    public static FileBrowser getFileBrowser(PowerGrasp app) {
        return app.fileBrowser;
    }

    public static void showErrorOn(PowerGrasp app, Exception e, Displayable safeScreen) {
        app.showError(e, safeScreen);
    }

    public static ArchiveType getPlainTextType(PowerGrasp app) {
        return app.plainTextType;
    }

    /**
     * Reads a text file and shows it on the info screen.
     */
    public static void loadTextFile(PowerGrasp app, String title, FileConnection connection) throws IOException {
        // The whole file is read into one array sized from fileSize, so its size must fit in an
        // int and in memory.
        DataInputStream stream = connection.openDataInputStream();
        byte[] data = new byte[(int) connection.fileSize()];
        stream.readFully(data);
        stream.close();
        String text;
        // Falls back to the platform default encoding when the configured charset is unsupported.
        try {
            text = new String(data, TextCharset.charset);
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        // Only fills the info screen; showing it is left to the caller.
        app.infoScreen.setTitle(title);
        app.infoScreen.setText(text);
    }

    public static InfoScreen getInfoScreen(PowerGrasp app) {
        return app.infoScreen;
    }

    public static SettingsForm getSettingsForm(PowerGrasp app) {
        return app.settingsForm;
    }

    public static EntryViewer getEntryViewer(PowerGrasp app) {
        return app.entryViewer;
    }

    /**
     * Other classes can show this shared error alert, whose message they set themselves.
     */
    public static Alert getErrorAlert(PowerGrasp app) {
        return app.errorAlert;
    }

    /**
     * Starts temp cleanup and clears busy, letting the next entry open.
     */
    public static void triggerCleanup(PowerGrasp app) {
        app.scheduleCleanup();
    }

    public static void reportErrorAndReturn(PowerGrasp app, Exception e) {
        app.showErrorAndReturn(e);
    }

    public static String[] getSelectedItems(PowerGrasp app) {
        return app.selectedItems;
    }

    public static void clearSelectedItems(PowerGrasp app) {
        app.selectedItems = null;
    }

    public static boolean isPackingNewArchive(PowerGrasp app) {
        return app.packingNewArchive;
    }

    public static void setPackProgress(PowerGrasp app, ProgressCanvas progress) {
        app.packProgress = progress;
    }

    public static ProgressCanvas getPackProgress(PowerGrasp app) {
        return app.packProgress;
    }

    public static boolean isPaused(PowerGrasp app) {
        return app.paused;
    }

    /**
     * Compresses the source file into the target file in gzip format.
     */
    public static void gzipFile(PowerGrasp app, FileConnection source, FileConnection target) throws IOException {
        // The header written here is the layout that gunzipFile reads back: magic, method, flags,
        // time, extra flags, OS, then the optional fields.
        FileConnectionInputStream input = null;
        BufferedOutput output = null;
        try {
            app.logger.debug("Gzipping file: " + source.getURL());
            input = new FileConnectionInputStream(source, ArchiveBase.bufferSize());
            output = new BufferedOutput(target.openOutputStream());
            // Tracks progress against the source size.
            ProgressTracker tracker = new ProgressTracker(app, source.fileSize());
            int level = app.settingsForm.compressionLevel();
            boolean fast = app.settingsForm.fastCompression();
            String name = source.getName();
            String comment = "Packed by Sam's PowerGrasp";
            // Gzip magic bytes followed by deflate method 8.
            output.write(31);
            output.write(139);
            output.write(8);
            // The name bit is set only when a name exists; the comment bit 0x10 is always set,
            // since the comment is always written.
            int flags = 0;
            if (name != null) {
                flags = 8;
            }
            output.write(flags | 0x10);
            // Modification time in whole seconds, as the format expects.
            GzipWriter.writeInt(System.currentTimeMillis() / 1000, output);
            int extraFlags = 0;
            // Extra flags hint the level: 4 for fastest when level is under 3, 2 for best when
            // over 7, else 0, so level 9 writes 2.
            if (level < 3) {
                extraFlags = 4;
            } else if (level > 7) {
                extraFlags = 2;
            }
            output.write(extraFlags);
            // Operating-system byte, written as 0.
            output.write(0);
            // The name is written with the platform default encoding and zero-terminated, matching
            // the name flag set above.
            if (name != null) {
                output.write(name.getBytes());
                output.write(0);
            }
            output.write(comment.getBytes());
            output.write(0);
            // Deflates the whole source, passing mode 1 for fast and 2 otherwise; the returned CRC
            // feeds the trailer.
            long crc = GzipWriter.deflate(input, output, fast ? 1 : 2, level, tracker);
            System.out.println("CRC: " + crc);
            // Trailer order is fixed: CRC first, then the input length reported by
            // GzipWriter.totalIn.
            GzipWriter.writeInt(crc, output);
            GzipWriter.writeInt(GzipWriter.totalIn(), output);
        } finally {
            // Both streams are closed on success and on failure.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Plays the bundled tune without waiting for it to end; media errors are only printed, and the
     * paused flag is cleared in every case.
     */
    public static void playAlertSound(PowerGrasp app) {
        try {
            Player player = Manager.createPlayer(PowerGrasp.class.getResourceAsStream("/res/alert.imy"), "audio/imelody");
            // MicroEmulator answers null where it has no player
            if (player != null) {
                // the player goes when the tune is over
                player.addPlayerListener(new PlayerListener() {
                    // Closing at end of media frees the player, since no reference to it is kept.
                    public void playerUpdate(Player done, String event, Object eventData) {
                        if (PlayerListener.END_OF_MEDIA.equals(event)) {
                            done.close();
                        }
                    }
                });
                player.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        app.paused = false;
    }

    /**
     * After packing, the gzip flow returns to the main menu and closes the archive; other formats
     * go back to the archive screen. The paused flag is cleared either way.
     */
    public static void resumeAfterPack(PowerGrasp app) {
        if (app.compressToGzip) {
            app.returnToMainMenu();
        } else {
            app.display.setCurrent(app.archiveScreen);
        }
        app.paused = false;
    }

    /**
     * Lets background threads close the archive and go back to the main menu.
     */
    public static void goToMainMenu(PowerGrasp app) {
        app.returnToMainMenu();
    }

    /**
     * Lets other classes replace or read the extraction progress canvas that onEntry updates.
     */
    public static void setUnpackProgress(PowerGrasp app, ProgressCanvas progress) {
        app.unpackProgress = progress;
    }

    public static ProgressCanvas getUnpackProgress(PowerGrasp app) {
        return app.unpackProgress;
    }
}
