// Stand-in for the usage-analytics service, which can't be had here: it reports nothing.
package com.b.a;

import android.content.Context;

public class b {
	// the screen is paused
	public static void a(Context context) {
	}

	// the screen is resumed
	public static void b(Context context) {
	}
}
