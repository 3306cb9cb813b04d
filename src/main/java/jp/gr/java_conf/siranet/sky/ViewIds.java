/*
 * Holds a one-element array containing the mode attribute's resource id.
 */
package jp.gr.java_conf.siranet.sky;

import com.charmingstars.map.R;

public final class ViewIds {
	public static final int[] viewIds = new int[] {
		R.attr.mode
	};
}
