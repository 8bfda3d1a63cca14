/*
 * Receives zip progress as bytes written out of the total, then success or failure.
 */
package my.alvinex.common.download;

public interface ZipListener {

	public void onZipProgress(long done, long total);

	public void onZipDone();
	
	public void onZipFailed();
}
