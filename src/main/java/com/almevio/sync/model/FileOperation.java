/*
 * Mutable bean holding two strings, a download URL and a target-server path, which are set and
 * read through plain accessors, alongside three action-name constants.
 */
package com.almevio.sync.model;

public class FileOperation {

    /**
     * These actions are strings, so compare them with equals rather than ==.
     */
    public static final String ACT_CREATE = "create";
    public static final String ACT_UPDATE = "update";
    public static final String ACT_DELETE = "delete";

	private String downloadUrl;

    private String pathOnTargetServer;

	public String getDownloadUrl() {
		return this.downloadUrl;
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getPathOnTargetServer() {
		return this.pathOnTargetServer;
	}
	
	public void setPathOnTargetServer(String pathOnTargetServer) {
		this.pathOnTargetServer = pathOnTargetServer;

	}
	
}
