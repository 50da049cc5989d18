package unnamed;

public final class NamedType extends EntryInfo {

	String name;

	/**
	 * Creates a type with the supplied name.
	 * @param name name of the type
	 */
	public NamedType( String name ){
		super( 1 );
		this.name = name;
	}

}
