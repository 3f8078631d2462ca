/*
 * Checks map downloading against a local HTTP server that serves, by path, whatever each test puts
 * into files. Each test drives the app through StartApp: launch, tap the first map, press
 * download. It then reads the toast, the title and the drawn bitmap. Before each test,
 * SubwayMapManager.baseUrl is pointed at the server, and the server is stopped after each test.
 */
package com.landalia.subwaymapxml;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	// 地图服务器: 文件名 -> 内容
	Map<String, byte[]> files = new HashMap<>();
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into baseUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			// An unknown path gets 404 with length -1, meaning no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		SubwayMapManager.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// 地图服务器的替身stubs/mapdata/里更新的地图
	void serveNewerMap() throws Exception {
		files.put("hillport.xml", Files.readAllBytes(Paths.get("stubs/mapdata/hillport.xml")));
	}

	static String title(ShowSubWayMapActivity screen) {
		return screen.titleView.getText().toString();
	}

	/**
	 * Built from today's date, so a successful download is expected to stamp the title with the
	 * current day.
	 */
	final String updatedTitle = "Hillport(更新:" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + ")";

	@Test
	public void downloadShowsTheNewerMapAndKeepsItsDate() throws Exception {
		serveNewerMap();
		ActivityController<ShowSubWayMapActivity> screen = StartApp.tap(StartApp.launch(), 0);
		ShowSubWayMapActivity updated = StartApp.download(screen);
		
		// On success, the toast shows the path of the file saved in the app's external files
		// folder.
		assertEquals(new File(updated.getExternalFilesDir(null), "hillport.xml").getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(updatedTitle, title(updated));
		// 新的车站Airport(800, 800)
		Bitmap map = ((BitmapDrawable) updated.mapView.getDrawable()).getBitmap();
		// Across both test classes, map coordinates are drawn offset by 1200 pixels: Market (-300,
		// 0) lands at (900, 1200), so Airport (800, 800) lands at (2000, 2000).
		assertEquals(Color.WHITE, map.getPixel(2000, 2000));
		screen.pause().stop().destroy();
		
		// 重新启动应用以后, 日期还在
		assertEquals(updatedTitle, title(StartApp.tap(StartApp.launch(), 0).get()));
	}

	@Test
	public void failedDownloadShowsTheErrorAndCanBeTriedAgain() throws Exception {
		ActivityController<ShowSubWayMapActivity> screen = StartApp.tap(StartApp.launch(), 0);
		// Nothing is served yet, so the server answers 404.
		ShowSubWayMapActivity failed = StartApp.download(screen);
		assertEquals(failed.getString(R.string.networkerror), ShadowToast.getTextOfLatestToast());
		assertEquals("Hillport", title(failed));
		
		serveNewerMap();
		// Retries on the same controller, proving a failure leaves the screen usable.
		assertEquals(updatedTitle, title(StartApp.download(screen)));
	}

	@Test
	public void shortDownloadIsIgnored() throws Exception {
		// A well-formed but tiny map must leave the bundled map and its title in place.
		files.put("hillport.xml", "<sw c=\"Short\"/>".getBytes());
		ShowSubWayMapActivity screen = StartApp.download(StartApp.tap(StartApp.launch(), 0));
		assertEquals("Hillport", title(screen));
	}
}
