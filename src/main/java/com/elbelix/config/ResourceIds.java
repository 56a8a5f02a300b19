/*
 * Exposes the generated R resource classes through static instances, so code reads ids as
 * ResourceIds.strings.name; Java resolves these static fields through each instance's class.
 */
package com.elbelix.config;

import com.dotool.flashlockscreen.theme.tfb.R;

public final class ResourceIds {
    public static final R.attr attrs = new R.attr();
    public static final R.dimen dimens = new R.dimen();
    public static final R.drawable drawables = new R.drawable();
    public static final R.id ids = new R.id();
    public static final R.layout layouts = new R.layout();
    public static final R.string strings = new R.string();
    public static final R.styleable styleables = new R.styleable();
    public static final R.color colors = new R.color();

}
