/*
 * Wraps the deprecated StatFs block getters in one place so that their deprecation warnings stay
 * suppressed here.
 */
package com.gartatix.common;

import android.os.StatFs;

class Deprecated {
	
	@SuppressWarnings("deprecation")
	public static long statFsGetAvailableBlocks(StatFs stat){
		return stat.getAvailableBlocks();
	}
	
	@SuppressWarnings("deprecation")
	public static long statFsGetBlocksSize(StatFs stat){
		return stat.getBlockSize();
	}
}
