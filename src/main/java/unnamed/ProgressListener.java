package unnamed;

public interface ProgressListener {

    /**
     * @param name name of the processed item
     * @param operation 0 - unpacking, 1 - copying, 2 - adding, 3 - moving
     */
    void onEntry(String name, int operation);

    void onProgress(long processedBytes, long totalBytes);
}
