/*
 * Answers a content URI by finding the zip entry named by the URI's path in the app's main
 * expansion file, copying it into the cache directory and returning a read-only descriptor on that
 * copy. Only openFile does real work; the other provider methods return null or 0, so the provider
 * gives no MIME type, no rows and no writes. A subclass supplies the authority that each URI must
 * carry.
 */
package com.brideno.DanielleCollinsFaceYogaJournalist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves the entries of the app's main expansion file, the zip getObbDir()/main.VERSIONCODE.PACKAGE.obb,
 * as content://AUTHORITY/ENTRY, so that a VideoView or a ContentResolver can open them.
 */
public abstract class LVAApezProvider extends ContentProvider
{
	public abstract String getAuthority();

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// A URI with a different authority is turned away before the zip is opened.
		if (!getAuthority().equals(uri.getAuthority())) throw new FileNotFoundException("Not this provider's: " + uri);
		Context context = getContext();
		try
		{
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// The name comes from the installed version code, so version 12 of package p reads
			// getObbDir()/main.12.p.obb.
			ZipFile zip = new ZipFile(new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb"));
			try
			{
				ZipEntry entry = zip.getEntry(uri.getPath().substring(1));
				if (entry == null) throw new FileNotFoundException("No entry " + uri.getPath());
				// Slashes become underscores so that nested entries land directly in the cache
				// directory: videos/a.mp4 is copied to videos_a.mp4, and the copy is replaced on
				// every open.
				File copy = new File(context.getCacheDir(), entry.getName().replace('/', '_'));
				Files.copy(zip.getInputStream(entry), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
			}
			finally
			{
				zip.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing entry is rethrown unchanged. Any other failure, from the package lookup,
			// the zip or the copy, becomes a FileNotFoundException, which is the one checked
			// exception openFile may throw.
			throw e;
		}
		catch (Exception e)
		{
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
