/*
 * Callback for reporting the file being processed and a numeric progress value.
 */
package os.tools.browser;

public interface ProgressStatus {
	void setProcessingFile(String s);

	void setProcessingFile(String s, long t);

	void setFileProgress(long t);
}
