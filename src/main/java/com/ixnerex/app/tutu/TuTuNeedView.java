/*
 * A TuTuPlatformView subclass whose constructor passes true as its second argument.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;

/** 需求单浏览。 */
public class TuTuNeedView extends TuTuPlatformView {
	public TuTuNeedView(Activity a) { super(a, true); }
}
