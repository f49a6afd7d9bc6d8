/*
 * Read-only accessors for one mount: device, mount point, info text and usage per thousand;
 * comparable for sorting.
 */
package os.tools.utils;

public interface MountInfo extends Comparable {

	public String getDevice();
	public String getInfo();
	public int getUsedPerThousand();
	public String getMpoint();

}
