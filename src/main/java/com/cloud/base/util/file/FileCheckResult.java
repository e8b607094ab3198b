package com.cloud.base.util.file;

/**
 * Where a root-relative name lies on the two storage roots (see {@link PathUtil#checkFile}).
 * For an absolute path outside both roots both paths are the path itself, counted as primary.
 */
public class FileCheckResult {
	private final String primaryPath;
	private final String secondaryPath;
	private final boolean inPrimary;
	private final boolean inSecondary;
	private final String path;

	FileCheckResult(String primaryPath, String secondaryPath, boolean inPrimary,
			boolean inSecondary, String path) {
		this.primaryPath = primaryPath;
		this.secondaryPath = secondaryPath;
		this.inPrimary = inPrimary;
		this.inSecondary = inSecondary;
		this.path = path;
	}

	/** The name under the primary (SD card) root, whether it exists or not. */
	public String getPrimaryPath() {
		return primaryPath;
	}

	/** The name under the secondary (internal) root, whether it exists or not. */
	public String getSecondaryPath() {
		return secondaryPath;
	}

	public boolean existsInPrimary() {
		return inPrimary;
	}

	public boolean existsInSecondary() {
		return inSecondary;
	}

	/** True when the name exists on either root. */
	public boolean isExists() {
		return inPrimary || inSecondary;
	}

	/** The existing file, primary root first; null when the name exists on neither root. */
	public String getFoundPath() {
		return inPrimary ? primaryPath : (inSecondary ? secondaryPath : null);
	}

	/**
	 * For a name that exists on neither root, the place on a root with enough free space to
	 * write it; null when it exists or no root has the space.
	 */
	public String getFallbackPath() {
		return isExists() ? null : path;
	}

	/** The found path, else the fallback path. */
	public String getPath() {
		return path;
	}

	/** True when {@link #getPath()} gives a path. */
	public boolean isAvailable() {
		return path != null;
	}
}
