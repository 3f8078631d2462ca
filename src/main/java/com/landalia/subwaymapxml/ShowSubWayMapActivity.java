/*
 * Renders a subway map into a fixed 2400×2400 bitmap and shows it in a zoomable TouchImageView. It
 * also offers a download action that replaces the map XML. onCreate calls drawMap, which parses
 * the XML from SubwayMapManager and sets the title. For each "l" element, drawMap sets the shared
 * lineColor field and then calls drawRoute, which draws segments and then stations through
 * drawStation, and then drawLabel. All of these paint onto the shared canvas field.
 * downloadSubwayMap starts fetchMap, whose success handler saves the XML through saveMapXml and
 * recreates the activity, so onCreate redraws from the new file. Zoom state is restored from the
 * manager on create and handed back on destroy.
 */
package com.landalia.subwaymapxml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import analytics.UsageStats;
import com.landalia.util.TouchImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class ShowSubWayMapActivity extends Activity {
	
	RelativeLayout container;
	TouchImageView mapView;
	TextView titleView;
	
	/**
	 * Every draw method adds half of these to the XML coordinates, so XML (0,0) lands at the
	 * bitmap centre (1200,1200).
	 */
	double canvasHeight; // 画布原始的高度
	double canvasWidth; // 画布原始的宽度
	
	double screenWidth; // 显示设备初始画布宽度的尺寸
	double screenHeight; // 显示设备初始画布高度的尺寸
	
	double scale; // 显示画布的缩放比
	
	int lineColor; // 当前线路颜色
	int backgroundColor; // 背景颜色
	
	Bitmap bitmap; // 显示的图片
	Canvas canvas; // 绘图对象
	
	/**
	 * downloadSubwayMap sets 1 and saveMapXml sets 2, while only onFailure returns it to 0. After
	 * a success, recreate() builds a new instance whose field starts at 0 again.
	 */
	int downloadState = 0; // 下载的状态, 0: 不在下载, 1:等待下载, 2:已经开始下载
	
	// 绘图的一些基本参数
	final double stationRadius = 8.0;			// 站点的半径
	final double labelTextSize = 12.0;
	final double nameTextSize = 14.0;
	
	/**
	 * Static, so it is shared by every instance of the activity. fetchMap dereferences it, so
	 * initClient (called from onCreate) must have run first.
	 */
	static AsyncHttpClient client = null;
	
	private void initClient() {
		// 只允许初始化一次
		if(client == null) {
			client = new AsyncHttpClient();
			client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:26.0) Gecko/20100101 Firefox/26.0");
			client.addHeader("Referer", "http://www.baidu.com/");
		}
	}

	/**
	 * Writes to the same external-files path that SubwayMapManager.loadUpdateMapXml reads.
	 * markUpdated then records the download date, and recreate reruns onCreate, where loadMapXml
	 * picks up this file if it holds at least 100 characters.
	 */
	private void saveMapXml(final String xml) {
		downloadState = 2;
		
		String filename = getExternalFilesDir(null) + "/" + SubwayMapManager.getManager(this).getMapFileName();
		Log.i("saveImageToSDCard", filename);
		
		File file=new File(filename);  
		
		try (FileOutputStream fout = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(fout)) {
			writer.write(xml);
	        writer.close();
	        fout.close();
	        
	        Toast.makeText(this, file.getPath(), Toast.LENGTH_SHORT).show();
	        SubwayMapManager.getManager(this).markUpdated();
	        // 重新启动
	        recreate();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Places the text from "lb" at the offset ("lbx","lby") from the canvas centre. The baseline
	 * is pushed down by nameTextSize so the text hangs below that point; for example lby=-300
	 * gives centerY 900 and a baseline at 914.
	 */
	private void drawLabel(Node route) {
		String label = route.getAttributes().getNamedItem("lb").getNodeValue();

		double cx = Double.parseDouble(route.getAttributes().getNamedItem("lbx").getNodeValue());
		double cy = Double.parseDouble(route.getAttributes().getNamedItem("lby").getNodeValue());
		
		float centerX = (float) (canvasWidth / 2 + cx);
		float centerY = (float) (canvasHeight / 2 + cy);
		
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT); 
		paint.setColor(Color.BLACK);
		paint.setTextSize((float) nameTextSize);
		
		canvas.drawText(label, centerX, (float) (centerY + nameTextSize), paint);
	}
	
	/**
	 * Both ends are shifted by half the canvas, so x=-100, y=50 becomes (1100,1250). The stroke is
	 * 6 px in lineColor, which the caller must set before drawing the route.
	 */
	private void drawSegment(Node from, Node to) {
		// 当前站点的x,y信息
		NamedNodeMap attributes = from.getAttributes();
		double cx = Double.parseDouble(attributes.getNamedItem("x").getNodeValue());
		double cy = Double.parseDouble(attributes.getNamedItem("y").getNodeValue());
				
		double cx2 = Double.parseDouble(to.getAttributes().getNamedItem("x").getNodeValue());
		double cy2 = Double.parseDouble(to.getAttributes().getNamedItem("y").getNodeValue());
		
		float startX = (float) (canvasWidth / 2 + cx);
		float startY = (float) (canvasHeight / 2 + cy);
		 
		float stopX = (float) (canvasWidth / 2 +  cx2);
		float stopY = (float) (canvasHeight / 2 + cy2);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(lineColor);
		paint.setStrokeWidth(6);
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}
	
	private void drawMap() {
		
		// 计算显示区域的屏幕clientSize, 最大的/合适的
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// In portrait the pixel height and width are swapped. Each value is scaled by density and
		// rounded by adding 0.5 and truncating, so 1920 × 2.0 + 0.5 = 3840.5 becomes 3840.
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			screenWidth = (int) (dm.heightPixels * dm.density + 0.5f);
			screenHeight = (int) (dm.widthPixels * dm.density + 0.5f);
		} else {
			screenWidth = (int) (dm.widthPixels * dm.density + 0.5f);
			screenHeight = (int) (dm.heightPixels * dm.density + 0.5f);
		}
		
		// 首先创建一张图片, 固定尺寸, 2400*2400
		canvasHeight = 2400;
		canvasWidth = 2400;
		
		// At 4 bytes per pixel this takes 2400 × 2400 × 4 = 23,040,000 bytes; onDestroy recycles
		// it.
		bitmap = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		
		// Takes the smaller of the two ratios; for example 3840/2400 = 1.6 and 2160/2400 = 0.9
		// give 0.9.
		scale = Math.min(screenWidth / canvasHeight, screenHeight / canvasWidth);
		
		// 从地图xml数据过来的
		String xml = SubwayMapManager.getManager(this).loadMapXml();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(
				new ByteArrayInputStream(xml.getBytes("utf-8")));
			
			Element mapElement = document.getDocumentElement();
			String mapName = mapElement.getAttributes().getNamedItem("c").getNodeValue();
			
			// getUpdateDate and isUsingUpdate reflect the loadMapXml call above. The date suffix
			// appears only when the downloaded file, rather than the asset, was the one parsed.
			String updateDate = SubwayMapManager.getManager(this).getUpdateDate();
			
			if(updateDate.length() != 0 && SubwayMapManager.getManager(this).isUsingUpdate()) {
				mapName = mapName + "(更新:" + updateDate + ")";
			}
			
			// 设置抬头
			titleView.setText(mapName);
			
	        // 每一个Line或者Route对象.
			NodeList routes = mapElement.getElementsByTagName("l");  
			// Routes are processed in document order, each completely (lines, stations, label)
			// before the next, so later routes paint over earlier ones.
			for( int i=0; i<routes.getLength(); i++ ) {
				Node route = routes.item(i);
				String colorString = route.getAttributes().getNamedItem("lc").getNodeValue();
				// 修改Alpha通道
				int inputColor = Integer.decode(colorString);
				// Integer.decode accepts "0x", "#" or decimal forms. Masking to the low 24 bits
				// forces full opacity, so "0x00FF8800" becomes argb(255, 255, 136, 0).
				lineColor = Color.argb(255, (inputColor >> 16) & 0xff, (inputColor >> 8) & 0xff, (inputColor) & 0xff);
				drawRoute(route);
				// 画label
				drawLabel(route);
			}
			// This is reached only when parsing succeeds; on a parse error the exception is
			// printed and the view keeps its previous image.
			mapView.setImageBitmap(bitmap);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only "p" children count as stations, and each consecutive pair is joined by a segment.
	 * Stations are drawn in a second pass so their circles sit on top of every segment of this
	 * route.
	 */
	private void drawRoute(Node route) {
		
		Node lastStation = null;
		Node firstStation = null;
		Node prevStation = null;
		
		NodeList stations = route.getChildNodes();
		for( int j=0; j<stations.getLength(); j++ ) {
			Node station = stations.item(j);
			
			if(station.getNodeName().equalsIgnoreCase("p")) {
				
				if(firstStation == null) {
					firstStation = station;
				}
				
				// Draw Line
				if(prevStation != null) {
					drawSegment(prevStation, station);
				}
				
				prevStation = station;
				lastStation = station;
			}
		}
		
		// 判断是否首尾连接
		Boolean isLoop = Boolean.parseBoolean(route.getAttributes().getNamedItem("loop").getNodeValue());
		
		// Boolean.parseBoolean is true only for "true" in any letter case. When set, it joins the
		// last station back to the first.
		if( isLoop.booleanValue() ) {
			drawSegment(lastStation, firstStation);
		}
		
		// 画站点
		for( int j=0; j<stations.getLength(); j++ ) {
			Node station = stations.item(j);
			if(station.getNodeName().equalsIgnoreCase("p")) {
				drawStation(station);
			}
		}
	}
	
	private void drawStation(Node station) {
				
		NamedNodeMap attributes = station.getAttributes();
		
		// 判读是否换乘站
		Boolean haltStation = Boolean.parseBoolean(attributes.getNamedItem("st").getNodeValue());
		// A missing "ex" attribute means the station is not an exchange station.
		Boolean isExchangeStation = false;
		Node exNode = attributes.getNamedItem("ex");
		
		if(exNode != null) {
			isExchangeStation = Boolean.parseBoolean(exNode.getNodeValue());
		}

		// A missing x or y keeps 0, which places the station at the canvas centre.
		double cx = 0;
		double cy = 0;
		
		Node node;
		
		node = attributes.getNamedItem("x");
		if(node != null) {
			cx = Double.parseDouble(node.getNodeValue());
		}
		
		node = attributes.getNamedItem("y");
		if(node != null) {
			cy = Double.parseDouble(node.getNodeValue());
		}
	
		// 转换画布中心为坐标轴中心
		cx = canvasWidth / 2 + cx;
		cy = canvasHeight / 2 + cy;
		
		// 下面为处理变量得情况
		Paint paint;
		
		// When "st" is true, the station gets a circle of radius 8 with a white fill and a 3 px
		// edge in lineColor. Otherwise it gets a 3 px dot in lineColor.
		if(haltStation.booleanValue()) {
			double dx = 0;
			double dy = 0;
			
			node = attributes.getNamedItem("dx");
			if(node != null) {
				try {
					// An unparsable value is ignored and the offset stays 0.
					dx = Double.parseDouble(node.getNodeValue());
				} catch (RuntimeException e) {
				}
			}
			
			node = attributes.getNamedItem("dy");
			if(node != null) {
				try {
					dy = Double.parseDouble(node.getNodeValue());
				} catch (RuntimeException e) {
				}
			}
					
			// Draw stops
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			
			paint.setTypeface(Typeface.DEFAULT); 
			// SRC replaces destination pixels instead of blending with them, so the white fill
			// hides the route line beneath the station.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			
			if(isExchangeStation) {

				// 颜色:ARGB. a为255. 不透明
				paint.setColor(Color.WHITE);
				// draw inner fill
				paint.setStyle(Paint.Style.FILL);
				// dx and dy shift only the exchange-station circle and its icon; plain halt
				// stations use cx and cy directly.
				canvas.drawCircle((float) (cx + dx), (float) (cy + dy), (float) stationRadius, paint);
				// draw edge
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(lineColor);
				paint.setStrokeWidth(3);	
				canvas.drawCircle((float) (cx + dx), (float) (cy + dy), (float) stationRadius, paint);
				
				try {
					// The icon is decoded from the assets again for every exchange station drawn.
					Bitmap exchangeIcon = BitmapFactory.decodeStream(getAssets().open("exchange.png"));
					
					// The icon square has side stationRadius × 1.2 = 9.6 and starts 4.8 up and
					// left, which centres it on the circle. For a centre at 500, the left edge is
					// 495.2, truncated to 495, and the right edge is 504.8, truncated to 504.
					double left = cx + dx - 4.8;
					double top = cy + dy - 4.8;
					
					Rect srcRect = new Rect(0, 0, exchangeIcon.getWidth(), exchangeIcon.getHeight());
					Rect dstRect = new Rect((int)left, (int)top, (int)(left + stationRadius * 1.2), (int)(top + stationRadius * 1.2));
					// scale the image
					canvas.drawBitmap(exchangeIcon, srcRect, dstRect, null);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				// draw inner fill
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawCircle((float) (cx), (float) (cy), (float) stationRadius, paint);
				// draw edge
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(lineColor);
				paint.setStrokeWidth(3);
				canvas.drawCircle((float) cx, (float) cy, (float) stationRadius, paint);
			}
		} else {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.DEFAULT); 
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			
			// 颜色:ARGB. a为255. 不透明
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(lineColor);
			paint.setStrokeWidth(2);
			canvas.drawCircle((float) cx, (float) cy, 3, paint);
		}
		
		// The label reuses the paint from the branch above, keeping its typeface and SRC mode.
		node = attributes.getNamedItem("slb");
		Boolean shouldDrawStationLabel = false;
		if(node != null) {
			shouldDrawStationLabel = Boolean.parseBoolean(node.getNodeValue());
		}
		
		if(shouldDrawStationLabel) {
			String label = attributes.getNamedItem("lb").getNodeValue();
			paint.setTextSize((float) labelTextSize);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(lineColor);
			// rx,ry
			double rx = 0;
			double ry = 0;
			Node anode;
			
			anode = attributes.getNamedItem("rx");
			
			if(anode != null) {
				try {
					rx = Double.parseDouble(anode.getNodeValue());
				} catch (RuntimeException e) {
				}
			}
			
			anode = attributes.getNamedItem("ry");
			if(anode != null) {
				try {
					ry = Double.parseDouble(anode.getNodeValue());
				} catch (RuntimeException e) {
				}
			}
			
			paint.setColor(Color.BLACK);
			// The text is drawn in black with its baseline at cy + ry + 12, so it sits below the
			// (rx,ry) offset point.
			canvas.drawText(label, (float) (cx + rx), (float) (cy + ry + labelTextSize), paint);
		}
	}
	
	/**
	 * The URL comes from SubwayMapManager.getMapUrl. onSuccess hands the body to saveMapXml.
	 * onFailure shows a toast and resets downloadState to 0 so the user can try again.
	 */
	private void fetchMap() {
		// 从线路的信息得到地图的文件信息, 然后获取
		
		try {
			String mapUrl = SubwayMapManager.getManager(this).getMapUrl();
			Log.i("ShowSubWayMapActivity", mapUrl);
			
			// 进行网络访问
			client.get(mapUrl, new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					saveMapXml(responseBody);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
					// 请求失败.
					Toast.makeText(
						ShowSubWayMapActivity.this,
						R.string.networkerror,
						Toast.LENGTH_SHORT).show();
					downloadState = 0;
					Log.e("ShowSubWayMapActivity", 
						statusCode + "  " + responseBody);
					error.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The public method taking a View has the signature of a layout onClick handler. The guard
	 * allows only one download at a time, while downloadState is 0.
	 */
	public void downloadSubwayMap(View view) {
		Log.i("ShowSubWayMapActivity", "downloadSubwayMap");
		
		// 同时只允许一个下载!!!
		if( downloadState == 0) {
			downloadState = 1;
			
			fetchMap();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_map);
		
		container = findViewById(R.id.flContainer);
		
		titleView = findViewById(R.id.tvMyTitle);
		mapView = findViewById(R.id.touchImageView);
		
		// 设置touchImageView的最小和最大的缩放比例
		mapView.setMinZoom(1.0f);
		mapView.setMaxZoom(10.0f);
		
		// The bitmap is drawn before the saved zoom state is applied, so the restored state acts
		// on the new image.
		drawMap();
		
		SubwayMapManager.getManager(this).restoreViewState();
		
		// 获取底图颜色
		backgroundColor = SubwayMapManager.getManager(this).getBackgroundColor();
		container.setBackgroundColor(Color.WHITE);
		
		// This is the Bundle loaded by restoreViewState; it is null when nothing was saved for
		// this map.
		Bundle vs = SubwayMapManager.getManager(this).getViewState();
		
		mapView.onRestoreInstanceState(vs);		
		
		initClient();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		// setViewState must come before saveViewState, because saveViewState serialises the
		// manager's own viewState. getManager(null) works here because the instance already
		// exists.
		Bundle vs = (Bundle) mapView.onSaveInstanceState();
		// 保存ViewState
		SubwayMapManager.getManager(null).setViewState(vs);
		
		bitmap.recycle();
		
		// 保存设置
		SubwayMapManager.getManager(this).saveViewState();
		SubwayMapManager.getManager(this).saveUpdateDates();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with UsageStats.onResume in onResume.
		UsageStats.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UsageStats.onResume(this);
	}
}
