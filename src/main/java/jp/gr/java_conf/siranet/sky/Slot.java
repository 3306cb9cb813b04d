/*
 * A plain record pairing a time with azimuth and elevation angles.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

class Slot {
	/** スロットの時刻 */
	Date time;
	/** スロットの方位角[rad] */
	double azimuth;
	/** スロットの高度角[rad] */
	double elevation;
}
