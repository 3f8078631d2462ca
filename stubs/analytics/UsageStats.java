// Stand-in for the usage-analytics service, which can't be had here: it reports nothing.
package analytics;

import android.content.Context;

public class UsageStats {
	// the screen is paused
	public static void onPause(Context context) {
	}

	// the screen is resumed
	public static void onResume(Context context) {
	}
}
