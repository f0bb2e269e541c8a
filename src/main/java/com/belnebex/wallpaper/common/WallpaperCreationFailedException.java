/*
 * Checked exception that carries the string resource ID of the message to show the user when a
 * wallpaper cannot be created.
 */
package com.belnebex.wallpaper.common;

/**
 * 壁紙の作成に失敗したことを表します。toastMessageId はユーザーに表示するメッセージの文字列リソースIDです
 */
public class WallpaperCreationFailedException extends Exception {
    public final int toastMessageId;

    public WallpaperCreationFailedException(int toastMessageId) {
        this.toastMessageId = toastMessageId;
    }
}
