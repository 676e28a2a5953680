/*
 * Declares setters for a settings screen's category title and subtype enabler title and icon, each
 * by resource id or direct value.
 */
package com.solravel.blindkeyboard;

import android.graphics.drawable.Drawable;

public interface InputMethodSettingsInterface {
    void setInputMethodSettingsCategoryTitle(int resId);
    void setInputMethodSettingsCategoryTitle(CharSequence title);
    void setSubtypeEnablerTitle(int resId);
    void setSubtypeEnablerTitle(CharSequence title);
    void setSubtypeEnablerIcon(int resId);
    void setSubtypeEnablerIcon(Drawable drawable);
}
