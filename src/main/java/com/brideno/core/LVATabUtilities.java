/*
 * Holds the static state the tabs share: the store helper, the purchasable videos, the class used
 * to watch a video, the tab and sub-tab on screen, and the last read properties_app. Raw resources
 * are read as lines and then parsed either as key=value maps or as |-separated tables of videos.
 * Per-video download sizes go to and from the package's shared preferences. getAppProperty returns
 * a value only after readPropertiesFile has read properties_app.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.brideno.core.inappbilling.util.IabHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the tabs share: the app's settings and data files, the screen, the network, the store and
 * the tab on screen.
 */
public class LVATabUtilities
{
	public static IabHelper				iabHelper;
	public static LVAVideo[]			inAppPurchases		= new LVAVideo[0];
	public static Class<?>				WatchVideoClass;
	public static int					tabBeingDisplayed;
	/**
	 * Starts at -1, before any sub-tab has been shown.
	 */
	public static int					subTabBeingDisplayed	= -1;
	static Map<String, String>			appProperties		= new HashMap<String, String>();

	/** The lines of a raw resource; a missing one throws Resources.NotFoundException. */
	static List<String> readRawLines(Context context, String name)
	{
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		List<String> lines = new ArrayList<String>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Blank lines and lines starting with # are dropped. A # that comes after leading
				// spaces is kept as data.
				if (!line.trim().isEmpty() && !line.startsWith("#")) lines.add(line);
			}
			reader.close();
		}
		catch (IOException e)
		{
			// Rethrown unchecked, with the resource name as the message.
			throw new IllegalStateException(name, e);
		}
		return lines;
	}

	/** A raw key=value file as a map. properties_app is also kept for getAppProperty. */
	public static Map<String, String> readPropertiesFile(Context context, String name)
	{
		Map<String, String> properties = new HashMap<String, String>();
		for (String line : readRawLines(context, name))
		{
			int equals = line.indexOf('=');
			// Splits at the first =, so a=b=c gives key a and value b=c. A line with no =, or one
			// that starts with =, is skipped, and a repeated key keeps its last value.
			if (equals > 0) properties.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}
		// Each read of properties_app replaces the stored map.
		if (name.equals("properties_app")) appProperties = properties;
		return properties;
	}

	/** A raw file of videos: the first line names the fields, split by |, and each line after it is a video. */
	public static LVAVideo[] readVideoVariables(Context context, String name)
	{
		List<String> lines = readRawLines(context, name);
		// The header is the first line left after filtering, so a file with no such line makes
		// get(0) throw.
		String[] fields = lines.get(0).split("\\|");
		// There is one video per line after the header, so a header alone gives an empty array.
		LVAVideo[] videos = new LVAVideo[lines.size() - 1];
		for (int i = 0; i < videos.length; i++)
		{
			// Limit -1 keeps trailing empty values, so a|b| gives three values. In a row shorter
			// than the header, the missing fields keep LVAVideo's defaults; values past the header
			// are ignored.
			String[] values = lines.get(i + 1).split("\\|", -1);
			LVAVideo video = videos[i] = new LVAVideo();
			for (int f = 0; f < fields.length && f < values.length; f++)
			{
				String value = values[f].trim();
				// Columns match by trimmed name, in any order, and unknown column names set
				// nothing.
				switch (fields[f].trim())
				{
				case "DisplayName": video.setDisplayName(value); break;
				case "Subtitle": video.setSubtitle(value); break;
				case "Filename": video.setFilename(value); break;
				case "Thumbnail": video.setThumbnailName(value); break;
				case "PreviewVideo": video.setPreviewVideo(value); break;
				case "ProductID": video.setProductId(value); break;
				case "ParentProductID": video.setParentProductId(value); break;
				case "VideoType": video.setVideoType(value); break;
				case "Description": video.setDescription(value); break;
				case "VideoEntryTime": video.setVideoEntryTime(value); break;
				default: break;
				}
			}
		}
		return videos;
	}

	/** Gives each video the download size kept under the tab's key. */
	public static void updateVideosArrayFromSharedPreferences(LVAVideo[] videos, Context context, String key)
	{
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		for (LVAVideo video : videos)
		{
			// The key is the tab key, a slash and the S3 file name, so key K and a.webm read
			// K/a.webm. A missing key keeps the current size.
			video.setFileSize(preferences.getLong(key + "/" + video.getS3Filename(), video.getFileSize()));
		}
	}

	/** Keeps each video's download size under the tab's key. */
	public static void writeVideosArrayToSharedPreferences(Context context, LVAVideo[] videos, String key)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		for (LVAVideo video : videos)
		{
			editor.putLong(key + "/" + video.getS3Filename(), video.getFileSize());
		}
		// commit writes synchronously, so the sizes are stored when this returns.
		editor.commit();
	}

	public static int[] getScreenSize(Context context)
	{
		return new int[] { context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels };
	}

	public static float getScreenDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getDeviceSizeCategory(Context context)
	{
		// Masks out the size bits of screenLayout; any other value, such as the undefined size,
		// gives "undefined".
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		{
		case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
		default: return "undefined";
		}
	}

	public static boolean isConnected(Context context)
	{
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as not connected.
		return network != null && network.isConnected();
	}

	/** An address as it is, a file path as that file, any other name as an entry of the expansion zip. */
	public static Uri getVideoUri(String title, Context context)
	{
		if (title.startsWith("http")) return Uri.parse(title);
		if (title.startsWith("/")) return Uri.fromFile(new File(title));
		return Uri.parse("content://" + context.getPackageName() + ".LVAZipUriProvider/" + (title.contains(".") ? title : title + ".mp4"));
	}

	/** A query-string-signed S3 GET link (signature version 2) to the object of that name, or to the path of an address. */
	public static String generateSignedUrl(Context context, String name)
	{
		// Rereads properties_app on each call, which also refreshes the map that getAppProperty
		// reads.
		Map<String, String> properties = readPropertiesFile(context, "properties_app");
		String url = name.startsWith("http") ? name : properties.get("S3Endpoint") + "/" + name;
		try
		{
			// Expiry is in seconds since the epoch: with the clock at 1000 s and S3LinkSeconds set
			// to 600, the link expires at 1600.
			long expires = System.currentTimeMillis() / 1000 + Long.parseLong(properties.get("S3LinkSeconds"));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(properties.get("S3SecretKey").getBytes("UTF-8"), "HmacSHA1"));
			// The signed text is GET, an empty Content-MD5, an empty Content-Type, the expiry and
			// the path, one per line. Because the path comes from URL.getPath, any query already
			// on the link is left out of the signature.
			byte[] signature = mac.doFinal(("GET\n\n\n" + expires + "\n" + new URL(url).getPath()).getBytes("UTF-8"));
			// The key id and the Base64 signature are URL-encoded because Base64 can contain +, /
			// and =.
			return url + "?AWSAccessKeyId=" + URLEncoder.encode(properties.get("S3AccessKeyId"), "UTF-8") + "&Expires=" + expires
					+ "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature), "UTF-8");
		}
		catch (Exception e)
		{
			// Any failure, including a missing or non-numeric S3LinkSeconds, is rethrown unchecked
			// with the link in the message.
			throw new IllegalStateException("Cannot sign " + url, e);
		}
	}

	public static void setUpTabBackgroundFINAL(Context context, ViewGroup rootView, Map<String, String> viewProperties)
	{
		String colour = viewProperties.get("BackgroundColourHEX");
		// A tab with no BackgroundColourHEX gets white.
		rootView.setBackgroundColor(Color.parseColor(colour != null ? colour : "#FFFFFF"));
	}

	public static String getAppProperty(String key)
	{
		return appProperties.get(key);
	}

	/** The height in dp of all the items of a list or grid, one above the other. */
	public static int getAbsListViewHeight(AbsListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Each item is built fresh, with no recycled view, and measured with no limit, so this
			// costs one getView per item.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		// Divides pixels by density to give dp: 900 px at density 3.0 gives 300, and the cast
		// truncates any fraction.
		return (int) (height / getScreenDensity(listView.getContext()));
	}

	public static void showDetailsAlert(Context context, LVAVideo video, Map<String, String> viewProperties)
	{
		new AlertDialog.Builder(context).setTitle(video.getDisplayName()).setMessage(video.getDescription()).setPositiveButton("OK", null).show();
	}

	public static boolean alreadyMadeAPurchase(Context context)
	{
		// Reads from the package-named preferences file and gives false when the flag was never
		// stored.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("AlreadyMadeAPurchase", false);
	}
}
