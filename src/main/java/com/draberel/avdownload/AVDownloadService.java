/*
 * Subclasses the download library's service with no changes, giving this app its own service
 * component.
 */
package com.draberel.avdownload;

import com.draberel.download_manager.DownloadService;

public class AVDownloadService extends DownloadService
{
}
