/*
 * Exposes an instance of each nested R class, so resource ids can be read as fields such as
 * ResourceHolder.idRes.radio_wallpaper. R fields are static, so reading them through these
 * instances gives the same values as reading R directly.
 */
package com.ralrotro.beautify.center.util;

import com.ralrotro.beautify.center.R;

/**
 * Instances of the generated R classes of this module.
 */
public final class ResourceHolder {
    public static final R.anim animRes = new R.anim();
    public static final R.attr attrRes = new R.attr();
    public static final R.color colorRes = new R.color();
    public static final R.dimen dimenRes = new R.dimen();
    public static final R.drawable drawableRes = new R.drawable();
    public static final R.id idRes = new R.id();
    public static final R.layout layoutRes = new R.layout();
    public static final R.string stringRes = new R.string();
    public static final R.style styleRes = new R.style();
    public static final R.styleable styleableRes = new R.styleable();
}
