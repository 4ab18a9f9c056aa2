package com.evretec.notification.sounds;

/**
 * Marks the audio cache service.
 */
public interface AudioCacheApi {
}
