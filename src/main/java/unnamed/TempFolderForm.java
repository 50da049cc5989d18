/*
 * A settings form that shows a temporary-folder path, lets the user pick another through a
 * separate folder browser screen, and persists it in a record store. The button and the form
 * command both open folderBrowser, and setPath is how a chosen folder comes back. The edited text
 * lives only in pathField until storeFolderPath copies it into folderPath; showFolderPath copies
 * the other way. saveSettings writes the general settings and the folder path as two records,
 * which loadSettings reads back by record ids 1 and 2.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A form with temporary file folder path setting.
 */
public abstract class TempFolderForm extends BaseScreen implements ItemCommandListener {
    
    /**
     * Persisted value; it is kept apart from what pathField currently displays.
     */
    public String folderPath;
    
    private StringItem pathField = new StringItem( "Папка врем. файлов\n", folderPath ),
		       chooseItem = new StringItem( null, "Выбрать", Item.BUTTON );
    private Command chooseCommand = new Command( "Выбр. др.", Command.ITEM, 2 );
	
    protected Displayable folderBrowser;
    
    private Alert invalidPathAlert = new Alert(
			"Неверный путь"
			,"Папка временных файлов не может располагаться в корневой директории дисков или самого телефона,выберите уже существующую папку на любом диске."
			,null,AlertType.ERROR);
	
    public TempFolderForm( String title, Display display, Displayable returnScreen, String storeName ){
	super( title, display, returnScreen, storeName );
	append( pathField );
	chooseItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
	chooseItem.setDefaultCommand( chooseCommand );
	chooseItem.setItemCommandListener( this );
	append( chooseItem );
	addCommand( chooseCommand );
    }
    
    protected final boolean loadSettings() throws RecordStoreException {
        RecordStore appStore = null;
        byte[] settingsBytes, folderBytes;
	boolean success = false;
        try{
            // Opened with createIfNecessary false, so a store that was never saved raises
            // RecordStoreNotFoundException and leaves appStore null.
            appStore = RecordStore.openRecordStore( storeName, false );
            settingsBytes = appStore.getRecord( 1 );
            folderBytes = appStore.getRecord( 2 );
	    applySettings(settingsBytes);
	    try{
		folderPath = new String( folderBytes, "UTF-8" );
	    }catch( UnsupportedEncodingException uee ){
		System.out.println( "UTF-8 is not supported" );
		folderPath = new String( folderBytes );
	    }
	    success = true;
	}catch( javax.microedition.rms.RecordStoreNotFoundException r ){
            Logger.getInstance().info("Store " + this.storeName + " doesn't exist yet");
        }catch( Exception e ){
            e.printStackTrace();
	    Logger.getInstance().error( e.toString() );
	}finally{
            if( appStore != null ) appStore.closeRecordStore();
        }
	// A store that opened but could not be read fully is removed, so the next save starts from an
	// empty store; a store that never existed is left alone because appStore stays null.
	if( !success && appStore != null ) RecordStore.deleteRecordStore( storeName );
	return success;
    }
    
    protected final void saveSettings() throws RecordStoreException {
	byte[] settingsBytes = serializeSettings();
	byte[] folderBytes = getFolderBytes();
	RecordStore appStore;
        try{
            // Deleting first makes the new store assign ids 1 and 2 to the two addRecord calls
            // below, matching the ids loadSettings reads.
            RecordStore.deleteRecordStore(storeName);
        }catch( RecordStoreNotFoundException e ){}
	appStore = RecordStore.openRecordStore( storeName, true );			
	try{
	    appStore.addRecord( settingsBytes, 0, settingsBytes.length );
	    appStore.addRecord( folderBytes, 0, folderBytes.length );
	}finally{
	    appStore.closeRecordStore();
	}
    }
    
    public final void setPath( String path ){
	if( path.startsWith("file://") ) path = path.substring(7);
	if( !path.endsWith("/") ) path = path.concat( "/" );
	if( PathUtil.countChar(path, '/') < 3 ){
	    display.setCurrent( invalidPathAlert, folderBrowser );
	    return;
	}
	pathField.setText( path );
	display.setCurrent( this );
    }
    
    public void storeFolderPath(){
	folderPath = pathField.getText();
    }
    
    public void showFolderPath(){
	pathField.setText( folderPath );
    }
    
    /**
     * Encodes with the same UTF-8 fallback that loadSettings uses for decoding.
     */
    private byte[] getFolderBytes(){
	byte[] folderBytes;
	try{
	    folderBytes = folderPath.getBytes("UTF-8");
	}catch( UnsupportedEncodingException uee ){
	    System.out.println( "UTF-8 is not supported" );
	    folderBytes = folderPath.getBytes();
	}
	return folderBytes;
    }
    
    public void setDefaultPath(){
	folderPath = "/c:/other/temp/";
    }
    
    public void commandAction( Command command, Item item ){
	if( item == chooseItem ) display.setCurrent( folderBrowser );
    }
    
    public void commandAction( Command command, Displayable d ){
	// Routes the form-level command to the button handler so both open the folder browser.
	if( command == chooseCommand ) commandAction( command, chooseItem );
	else super.commandAction( command, d );
    }
	
}
