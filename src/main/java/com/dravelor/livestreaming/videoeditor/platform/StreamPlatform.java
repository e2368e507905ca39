/*
 * Names three live-streaming platforms as enum constants with no fields or behavior.
 */
package com.dravelor.livestreaming.videoeditor.platform;

public enum StreamPlatform {
    FACEBOOK,
    YOUTUBE,
    TWITCH
}
