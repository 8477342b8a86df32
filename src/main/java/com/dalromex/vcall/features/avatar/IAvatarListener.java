/*
 * Callbacks a listener implements to hear of avatar and thumbnail downloads, keyed by user id.
 */
package com.dalromex.vcall.features.avatar;

public interface IAvatarListener {
	public void onNewAvatarThumbnailDownloaded(String userId);
	public void onNewAvatarDownloaded(String userId);
	public void onMyProfileAvatarDownloaded();
}
