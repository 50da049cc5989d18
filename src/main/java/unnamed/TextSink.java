package unnamed;

public interface TextSink {
}
