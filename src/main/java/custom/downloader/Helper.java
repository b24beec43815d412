/*
 * Formats sizes and durations for display, reads free space on a filesystem, and picks a server
 * from the list that AppUtility.getServerList returns. getServerUrl probes each listed address
 * through getConnectionLatency and returns the one that connected fastest. The other methods are
 * independent static utilities with no shared state.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {
	/**
	 * Picks the largest 1024-based unit the value reaches and prints at most two decimals, e.g.
	 * 1536 gives "1.5 KB" and 500 gives "500 byte". Negative values fall into the byte branch.
	 */
	public static String bytesToHuman(long value) {
		String format = "";
		
		if (value < 1024) {
			double size = value;
			DecimalFormat df = new DecimalFormat("#.##");
			format = df.format(size) + " byte";
		} else if (value >= 1024 && value < 1024*1024) {
			double size = (double)(value) / 1024;
			DecimalFormat df = new DecimalFormat("#.##");
			format = df.format(size) + " KB";
		} else if (value >= 1024*1024 && value < 1024*1024*1024) {
			double size = (double)(value) / (1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			format = df.format(size) + " MB";
		} else if (value >= 1024*1024*1024) {
			double size = (double)(value) / (1024 * 1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			format = df.format(size) + " GB";
		}
		
		return format;
	}
	
	/**
	 * Treats millis as a duration by formatting it as a UTC instant, so no zone offset shifts the
	 * digits. Under a minute it shows two-digit seconds, so 5000 gives "05 s". Under an hour it
	 * shows only the minute field, so 90000 gives "01 m" and the seconds are dropped. From an hour
	 * up it prints whole hours, so 7200000 gives "02 h".
	 */
	public static String timeToHuman(long millis) {
		String format = "";
		
		Date date = new Date(millis);
		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (millis < 60000) {
			formatter.applyPattern("ss");
			format = formatter.format(date);
			format += " s";
		} else if (millis >= 60000 && millis < 3600000) {
			formatter.applyPattern("mm");
			format = formatter.format(date);
			format += " m";
		} else if (millis >= 3600000) {
			format = String.format("%02d", millis / 3600000);
			format += " h";
		}
		
		return format;
	}
		
	public static long getAvailableBytes(String path) {
		StatFs stat = new StatFs(path);
		// Casting the block count to long makes the multiplication 64-bit, so large volumes don't
		// overflow int.
		return stat.getBlockSize() * (long)stat.getAvailableBlocks();
	}
	
	public static String getServerUrl(Context context) {		
		ArrayList<String> array = AppUtility.getServerList(context);
		
		// A single entry is returned without probing it.
		if (array.size() == 1) {
			return array.get(0);
		} else if (array.size() > 1) {
			int minPosition = -1;
			long minValue = 0;
			
			for (int i = 0; i < array.size(); ++i) {
				long value = Helper.getConnectionLatency(array.get(i));
				
				// The minPosition test seeds the minimum with the first address, and a later one
				// wins only when it is strictly faster, so ties keep the earlier entry. For
				// example, latencies 120, MAX_VALUE and 80 choose index 2. An empty list falls
				// through and returns "".
				if (minPosition < 0 || value < minValue) {
					minPosition = i;
					minValue = value;
				}
			}
			
			return array.get(minPosition);
		}
				
		return "";
	}
	
	private static long getConnectionLatency(String address) {
		long start = 0;
		long end = 0;
		
		try {
			URL url = new URL(address);
			
			// Timing covers only connect(), which has a 2000 ms connect timeout. uptimeMillis is
			// monotonic, so wall-clock changes can't skew the result. Any exception yields
			// Integer.MAX_VALUE, which ranks the address last.
			start = SystemClock.uptimeMillis();

			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(2000);
			connection.connect();

			end = SystemClock.uptimeMillis();

			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Integer.MAX_VALUE;
		}
		
		return end - start;
	}
}
