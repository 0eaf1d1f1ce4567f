/*
 * Declares a one-method callback that receives a finished Android Bitmap.
 */
package org.cocos2dx.lua;

import android.graphics.Bitmap;

public interface BitmapReadyCallbacks {
    void onBitmapReady(Bitmap bitmap);
}
