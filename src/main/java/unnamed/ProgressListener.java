package unnamed;

public interface ProgressListener {

    /**
     * @param message name of the processed item
     * @param code 0 - unpacking, 1 - copying, 2 - adding, 3 - moving
     */
    void onMessage(String message, int code);

    void onProgress(long processedBytes, long totalBytes);
}
