/*
 * Runs the app inside Robolectric on an 800x900 dp screen and drives it like a user. StartApp
 * provides the launch, tap, download and screenshot helpers that the other tests reuse. The start
 * test picks a map by the "map" property. It saves the list screen and the map screen as PNGs. If
 * "server" is given, it also downloads from that address.
 */
package com.landalia.subwaymapxml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// 在Robolectric里启动应用: mvn -q test -Dtest=StartApp [-Dmap=NAME] [-Dserver=URL]
// 它只做设备的部分: 启动, 点击列表, 点击下载按钮, 把每个画面保存到target/screens/
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h900dp")
public class StartApp {

	// 启动应用, 如同一个新的进程
	static MapListActivity launch() {
		// Dropping the singleton makes the next getManager build a new manager, like a new
		// process.
		SubwayMapManager.instance = null;
		return Robolectric.buildActivity(MapListActivity.class).setup().get();
	}

	// 点击列表中的一项, 打开它启动的画面
	static ActivityController<ShowSubWayMapActivity> tap(MapListActivity list, int position) {
		shadowOf(list.getListView()).performItemClick(position);
		// Builds the map screen from the intent the list captured, rather than whatever the shadow
		// would launch itself.
		return Robolectric.buildActivity(ShowSubWayMapActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	// 点击下载按钮, 等待服务器的回答
	static ShowSubWayMapActivity download(ActivityController<ShowSubWayMapActivity> screen) throws InterruptedException {
		ShowSubWayMapActivity activity = screen.get();
		activity.findViewById(R.id.btnDownload).performClick();
		// Polls for up to 100 rounds of 100 ms. It stops early when downloadState returns to 0 or
		// the controller holds a different activity. Each round runs the main looper's queued
		// tasks so the result can be delivered.
		for (int i = 0; i < 100 && screen.get() == activity && activity.downloadState != 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen.get();
	}

	static void save(Activity activity, String name) throws IOException {
		View view = activity.getWindow().getDecorView();
		// Draws the whole decor view off screen at its laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screens/" + name + ".png");
	}

	@Test
	public void start() throws Exception {
		MapListActivity list = launch();
		ListAdapter maps = list.getListAdapter();
		int position = 0;
		for (int i = 0; i < maps.getCount(); i++) {
			System.out.println("map: " + maps.getItem(i));
			// With no matching "map" property, position stays 0. If names repeat, the last match
			// wins.
			if (maps.getItem(i).equals(System.getProperty("map"))) {
				position = i;
			}
		}
		save(list, "list");
		
		ActivityController<ShowSubWayMapActivity> screen = tap(list, position);
		String map = (String) maps.getItem(position);
		System.out.println("title: " + screen.get().titleView.getText());
		save(screen.get(), map);
		
		String server = System.getProperty("server");
		if (server != null) {
			// Adds a trailing slash so file names can be appended directly to the base URL.
			SubwayMapManager.baseUrl = server.endsWith("/") ? server : server + "/";
			ShowSubWayMapActivity activity = download(screen);
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("title: " + activity.titleView.getText());
			save(activity, map + "-download");
		}
	}
}
