/*
 * Process-wide singleton that holds the current map id and file name. From the file name it builds
 * the download URL, the asset path, the external-storage path and the SharedPreferences keys. Map
 * XML comes from the downloaded file when that is usable, otherwise from the bundled asset. Per
 * map, a TouchImageView state Bundle and a background colour are stored as SharedPreferences
 * entries, the Bundle as Base64 of a marshalled Parcel. Download dates are kept per map id in a
 * HashMap serialised to a private file. updateDates is created only by loadUpdateDates, so that
 * must run before getUpdateDate or markUpdated.
 */
package com.landalia.subwaymapxml;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SubwayMapManager {
	/**
	 * Set by the constructor; since getManager constructs only once, it keeps the context from the
	 * first call.
	 */
	static Context appContext;
	
	static SubwayMapManager instance = null;
	
	String updateDateFile = "updatedate.dat";
	boolean dirty; // 更新日期是否被修改过
	boolean usingUpdate = false; // 是否使用新的更新地图
	
	HashMap<String, String> updateDates; // 永久地图的更新日期
	
	String mapId = ""; 	// 当前线路地图的ID
	String mapFile = ""; // 当前线路地图的文件名
	
	// 地图的Base Url
	static String baseUrl = "http://map.baidu.com/subways/data/";
	
	public SubwayMapManager(Context context) {
		super();
		appContext = context;
	}

	
	/**
	 * Later calls ignore the context argument, which is why getManager(null) works once the
	 * instance exists.
	 */
	public static SubwayMapManager getManager(Context context) 
	{
		if(instance == null) {
			instance = new SubwayMapManager(context);
		}
		return instance;
	}
	
	// 依据当前的mapfile返回访问的URL
	public String getMapUrl() {
		return baseUrl + mapFile;		
	}
	
	Boolean initialized = false; // 是否进行过初始化
	Bundle viewState = null; 		// 图片的ViewState
	int backgroundColor = Color.WHITE; // 系统底图的默认颜色
	
	public void setViewState(Bundle viewState) {
		this.viewState = viewState;
	}
	
	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getMapFile() {
		return mapFile;
	}
	
	public void setMapFile(String mapFile) {
		this.mapFile = mapFile;
	}
	
	public Bundle getViewState() {
		return viewState;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * Keys are prefixed with mapFile, so "a.xml" reads "a.xml_backgroundcolor". The colour
	 * defaults to black when absent. viewState is cleared first, so when there is no saved state
	 * or decoding fails, it ends up null rather than left over from another map.
	 */
	public void restoreViewState() {
		SharedPreferences settings = appContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		
		backgroundColor = settings.getInt(mapFile + "_backgroundcolor", Color.BLACK);
		
		String bundleString = settings.getString(mapFile + "_touchimageviewstate", null);
		viewState = null;
		
		if(bundleString != null) {
			Parcel parcel = Parcel.obtain(); 
					
			try {
				byte[] st = Base64.decode(bundleString, Base64.DEFAULT);
		        parcel.unmarshall(st, 0, st.length);
		        parcel.setDataPosition(0);
		        viewState = parcel.readBundle();
		    } catch (Exception e) {
		    } finally {
		        parcel.recycle();
		    }
		}
	}
	
	public void saveViewState() {
		// 当前设置的图片状态bundle保存
		SharedPreferences settings = appContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("version", 10);
		// 保存底图背景颜色
		editor.putInt(mapFile + "_backgroundcolor", backgroundColor);
		
		Parcel parcel = Parcel.obtain(); 
		
		String appStateString = null;
		try {
			// If viewState is null this throws and is caught; appStateString then stays null and
			// the previously stored key is left unchanged.
			viewState.writeToParcel(parcel, 0);
			
	        appStateString = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);           
	    } catch (Exception e) {
	    } finally {
	        parcel.recycle();
	    }
		
		if(appStateString != null) {
			editor.putString(mapFile + "_touchimageviewstate", appStateString);
		}
		
		editor.commit();
	}
	
	public boolean isUsingUpdate() {
		return usingUpdate;
	}
	
	/**
	 * The downloaded text is used only if it holds at least 100 characters. A missing file yields
	 * an empty string, because loadUpdateMapXml swallows the exception, so it also falls back to
	 * the asset.
	 */
	public String loadMapXml() {
		// 检查文件是否存在, 如果存在则更改显示
		usingUpdate = true;
		
		String usingMapXml = loadUpdateMapXml();
		
		if(usingMapXml.length() < 100) {
			usingMapXml = loadAssetMapXml();
			usingUpdate = false;
		}
		
		return usingMapXml;
	}
	
	/**
	 * readLine strips line terminators and each line is re-appended with "\n". On a read error the
	 * method returns whatever was read so far, possibly empty.
	 */
	public String loadAssetMapXml() {
		Log.i("SubWayMapsManager", "loadCurrentMapXmlFromAsset");
		
		StringBuilder fileContent = new StringBuilder();
		try {
			String mapPath = "maps/" + this.getMapFile();
			InputStreamReader isr = new InputStreamReader(appContext.getAssets().open(mapPath));
			BufferedReader bufReader = new BufferedReader(isr);
			
			String line = "";
			while((line = bufReader.readLine()) != null) {
				fileContent.append(line).append("\n");
			}
			
			bufReader.close();
		} catch (Exception e) {
		}
		
		return fileContent.toString();
	}

	/**
	 * Reads the same path that ShowSubWayMapActivity.saveMapXml writes.
	 */
	public String loadUpdateMapXml() {
		Log.i("SubWayMapsManager", "loadCurrentMapXmlFromUpdate");
		
		StringBuilder fileContent = new StringBuilder();
		try {
			String filename = 
					appContext.getExternalFilesDir(null) + "/" + this.getMapFileName();
			File file=new File(filename);  
			
	        FileInputStream fin;
	        // Read from the file
			fin = new FileInputStream(file);
			
			InputStreamReader isr = new InputStreamReader(fin);
			BufferedReader bufReader = new BufferedReader(isr);
			
			String line = "";
			while((line = bufReader.readLine()) != null) {
				fileContent.append(line).append("\n");
			}
			
			bufReader.close();
		} catch (Exception e) {
		}
		
		return fileContent.toString();
	}

	
	public String getMapFileName() {
		return this.mapFile;
	}

	// 更新地图的下载日期
	public void markUpdated() {
		// Stores the current date as a yyyy/MM/dd string under mapId, replacing any earlier entry,
		// and sets dirty so saveUpdateDates will write it.
		Date date =  new Date();
		SimpleDateFormat sdf  =  new SimpleDateFormat( "yyyy/MM/dd" );
		String formatedDate = sdf.format(date);
		
		updateDates.put(mapId, formatedDate);
		dirty = true;
	}
	
	/**
	 * Returns an empty string when there is no entry, which drawMap treats as "no date suffix".
	 */
	public String getUpdateDate() {
		if(updateDates.containsKey(mapId)) {
			return updateDates.get(mapId);
		} else {
			return "";
		}
	}
	
	// 保存日期数据
	public void saveUpdateDates() {
		// dirty is cleared only after writeObject succeeds, so a failed write is retried on the
		// next call.
		synchronized (this) {
			// 如果数据被更改了
			if(dirty) {
				try { 
					FileOutputStream fos = appContext.openFileOutput(updateDateFile, Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos); 
					os.writeObject(updateDates); 
					dirty = false;
					os.close(); 
					fos.close(); 
				} catch (Exception e) {
					Log.e("SubWayMapsManager", e.toString());
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadUpdateDates() {
		synchronized (this) {
			HashMap<String, String> obj = null;
			try {
				try { 
					FileInputStream fis = appContext.openFileInput(updateDateFile);
					ObjectInputStream is = new ObjectInputStream(fis); 
					obj = (HashMap<String, String>) is.readObject();
					is.close(); 
					fis.close(); 
				} catch (Exception e) {
					Log.e("SubWayMapsManager", e.getMessage());
				}
			} finally {
				if(obj == null) {
					obj = new HashMap<String, String>();
				}
				
				// 设置更新日期表
				updateDates = obj;
			}
		}
	}
}
