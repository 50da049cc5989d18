package unnamed;

public final class RenamedEntryInfo extends EntryInfo {

	String originalPath;

	/**
	 * Creates the record of a renamed item.
	 * @param originalPath path of the item in the archive as it was opened
	 */
	public RenamedEntryInfo( String originalPath ){
		super( 1 );
		this.originalPath = originalPath;
	}

}
