package unnamed;

public interface Callback {
	
	public void call();
}
