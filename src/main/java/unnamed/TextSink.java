package unnamed;

public interface TextSink {

	int append(String text);
}
