/*
 * Plain holder that pairs an app id with a version string.
 */
package com.uzmap.pkg.uzkit.data;

public class PackageInfo {
	public String appId;
	public String version;
}
