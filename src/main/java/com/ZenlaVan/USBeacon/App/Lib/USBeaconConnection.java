/*
 * Talks to a beacon server over HTTP and keeps the beacon list it loads from a downloaded zip.
 * setServerInfo must come first: it stores the server info and builds the URL builder that the
 * other requests use. The usual flow is login, which fills queryUuid; then checkForUpdates, which
 * stores the zip URL in webZipFile; then downloadBeaconListFile, which saves the zip, extracts
 * myxml.xml and replaces mBeaconList. Each request runs on a new thread and reports its outcome as
 * one of the MSG_ codes through the single OnResponse listener, so most callbacks arrive off the
 * calling thread.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ZenlaVan.Util.THLLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class USBeaconConnection
{
	/**
	 * Result codes passed to OnResponse.onResponse. A download that succeeds sends
	 * MSG_DOWNLOAD_FINISHED and then one of the MSG_DATA_UPDATE_ codes once the file has been
	 * parsed.
	 */
	public static final int		MSG_NETWORK_NOT_AVAILABLE		= 1000;
	public static final int		MSG_LOGIN_SUCCESSFUL			= 1001;
	public static final int		MSG_LOGIN_FAILED				= 1002;
	public static final int		MSG_HAS_UPDATE					= 1003;
	public static final int		MSG_HAS_NO_UPDATE				= 1004;
	public static final int		MSG_DOWNLOAD_FINISHED			= 1005;
	public static final int		MSG_DOWNLOAD_FAILED				= 1006;
	public static final int		MSG_DATA_UPDATE_FINISHED		= 1007;
	public static final int		MSG_DATA_UPDATE_FAILED			= 1008;

	public static final int		MSG_LOAD_BEACON_LIST_SUCCESSFULLY	= 1009;
	public static final int		MSG_LOAD_BEACON_LIST_FAILED			= 1010;

	@Deprecated
	public static final int		MSG_FETCH_IMAGE_SUCCESSFULLY	= 1011;
	@Deprecated
	public static final int		MSG_FETCH_IMAGE_FAILED			= 1012;

	/**
	 * Receives every result code. It is called from the worker threads started here, except for
	 * the download failures that downloadBeaconListFile reports before it starts its thread.
	 */
	public interface OnResponse
	{
		public void onResponse(int response);
	}

	/**
	 * Name of the zip under mServerInfo.downloadPath; downloadBeaconListFile writes it and
	 * loadLocalBeaconList reads it.
	 */
	final String		FILE_NAME		= "USBeaconList.zip";

	USBeaconServerInfo	mServerInfo		= null;
	USBeaconHttpCommand	mHttpCmd		= null;
	/**
	 * Replaced as a whole by loadBeaconListFile on each successful parse; it starts as a new
	 * instance rather than null.
	 */
	USBeaconList		mBeaconList		= new USBeaconList();
	/**
	 * Shared by every request method: each one stores its connection here, and the thread it
	 * starts reads this field later.
	 */
	HttpURLConnection	mHttpConn		= null;
	CookieManager		mCookieManager	= new CookieManager();
	/**
	 * Zip URL from the last successful checkForUpdates; downloadBeaconListFile reports
	 * MSG_DOWNLOAD_FAILED while it is empty.
	 */
	String				webZipFile		= "";

	OnResponse			mResponse		= null;

	public void setServerInfo(USBeaconServerInfo serverInfo, OnResponse response)
	{
		mServerInfo = serverInfo;
		mResponse = response;
		// Normalizes downloadPath so file names can be appended directly, for example "
		// /sdcard/beacon " becomes "/sdcard/beacon/". The path must be non-empty after trimming,
		// since charAt(length - 1) throws on an empty string.
		mServerInfo.downloadPath = mServerInfo.downloadPath.trim();
		if (mServerInfo.downloadPath.charAt(mServerInfo.downloadPath.length() - 1) != '/')
		{
			mServerInfo.downloadPath = mServerInfo.downloadPath + "/";
		}

		// The URL builder is made only once, so a later call with a different serverUrl keeps the
		// first builder.
		if (mHttpCmd == null)
			mHttpCmd = new USBeaconHttpCommand(serverInfo.serverUrl);

		// Setup CookieManager
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	public void loadLocalBeaconList()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String pathFile = mServerInfo.downloadPath + FILE_NAME;

				File file = new File(pathFile);
				if (file.exists() == true)
				{
					// A parse that yields an empty list is logged as a failure here, even though
					// loadBeaconListFile still returns true for it.
					if (loadBeaconListFile(pathFile) == true && mBeaconList != null && mBeaconList.getList().isEmpty() == false)
					{
						THLLog.d("debug", "loadBeaconListFile() finished.");
					}
					else
					{
						THLLog.d("debug", "loadBeaconListFile() failed.");
					}
				}
				else
				{
					THLLog.d("debug", "Local BeaconListFile not found.");
				}

				if (mResponse != null)
				{
					// Judged on the list in memory, not on this load alone: if the file is missing
					// but a list was loaded earlier, the result is still
					// MSG_LOAD_BEACON_LIST_SUCCESSFULLY.
					if (mBeaconList != null && mBeaconList.getList().isEmpty() == false)
						mResponse.onResponse(MSG_LOAD_BEACON_LIST_SUCCESSFULLY);
					else
						mResponse.onResponse(MSG_LOAD_BEACON_LIST_FAILED);
				}
			}
		}).start();
	}

	public void setOnResponse(OnResponse response)
	{
		mResponse = response;
	}

	@Deprecated
	public void loginWithEmail(String email, String password)
	{
		try
		{
			// The URL is built and opened on the calling thread; only connecting and reading run
			// on the worker thread.
			URL url = new URL(mHttpCmd.getEmailLoginUrl(email, password));
			mHttpConn = (HttpURLConnection) url.openConnection();
		}
		catch (MalformedURLException e)
		{
			THLLog.e("error", "new URL", e);
		}
		catch (IOException e)
		{
			THLLog.e("error", "url.openConnection()", e);
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mHttpConn.connect();
				}
				catch (IOException e)
				{
					THLLog.e("error", "mHttpConn.connect()", e);
				}

				XmlParserLogin xmlLogin = new XmlParserLogin();
				try
				{
					xmlLogin.parse(mHttpConn.getInputStream());
				}
				catch (XmlPullParserException e)
				{
					THLLog.e("error", "xmlLogin.parse()", e);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				mHttpConn.disconnect();

				if (mResponse != null)
				{
					// queryUuid, which checkForUpdates reads, is stored only when a listener is
					// set, because this check sits inside the listener test.
					if (xmlLogin.status.equals("success"))
					{
						mServerInfo.queryUuid = UUID.fromString(xmlLogin.data_uuid);
						mResponse.onResponse(MSG_LOGIN_SUCCESSFUL);
					}
					else
					{
						mResponse.onResponse(MSG_LOGIN_FAILED);
					}
				}
			}
		}).start();
	}

	/**
	 * Same flow as loginWithEmail, but with login_type facebook and the Facebook id as the
	 * account.
	 */
	@Deprecated
	public void loginWithFB(String fbId)
	{
		try
		{
			URL url = new URL(mHttpCmd.getFBLoginUrl(fbId));
			mHttpConn = (HttpURLConnection) url.openConnection();
		}
		catch (MalformedURLException e)
		{
			THLLog.e("error", "new URL", e);
		}
		catch (IOException e)
		{
			THLLog.e("error", "url.openConnection()", e);
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mHttpConn.connect();
				}
				catch (IOException e)
				{
					THLLog.e("error", "mHttpConn.connect()", e);
				}

				XmlParserLogin xmlLogin = new XmlParserLogin();

				try
				{
					xmlLogin.parse(mHttpConn.getInputStream());
				}
				catch (XmlPullParserException e)
				{
					THLLog.e("error", "xmlLogin.parse()", e);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				mHttpConn.disconnect();

				if (mResponse != null)
				{
					if (xmlLogin.status.equals("success"))
					{
						mServerInfo.queryUuid = UUID.fromString(xmlLogin.data_uuid);
						mResponse.onResponse(MSG_LOGIN_SUCCESSFUL);
					}
					else
					{
						mResponse.onResponse(MSG_LOGIN_FAILED);
					}
				}
			}
		}).start();
	}

	public void checkForUpdates()
	{
		// Always sends time_stamp 0 to the server.
		long timeStamp = 0;

		try
		{
			URL url = new URL(mHttpCmd.getUpdateDataUrl(mServerInfo.queryUuid.toString(), timeStamp));
			mHttpConn = (HttpURLConnection) url.openConnection();
		}
		catch (MalformedURLException e)
		{
			THLLog.e("error", "new URL", e);
		}
		catch (IOException e)
		{
			THLLog.e("error", "url.openConnection()", e);
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mHttpConn.connect();
				}
				catch (IOException e)
				{
					THLLog.e("error", "mHttpConn.connect()", e);
				}

				XmlParserDownloadFile xmlDownload = new XmlParserDownloadFile();
				try
				{
					xmlDownload.parse(mHttpConn.getInputStream());
				}
				catch (XmlPullParserException e)
				{
					THLLog.e("error", "xmlLogin.parse()", e);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				mHttpConn.disconnect();

				if (mResponse != null)
				{
					// Only a status of exactly "success" counts as an update; its zipPath then
					// becomes the URL that downloadBeaconListFile fetches.
					if (xmlDownload.status.equals("success"))
					{
						webZipFile = xmlDownload.zipPath;
						mResponse.onResponse(MSG_HAS_UPDATE);
					}
					else
					{
						mResponse.onResponse(MSG_HAS_NO_UPDATE);
					}
				}
			}
		}).start();
	}

	public void downloadBeaconListFile()
	{
		// Needs the zip URL from an earlier successful checkForUpdates; without it the method
		// fails at once on the calling thread.
		if (webZipFile != null && webZipFile.isEmpty() == false)
		{
			try
			{
				URL url = new URL(webZipFile);
				mHttpConn = (HttpURLConnection) url.openConnection();
			}
			catch (MalformedURLException e)
			{
				THLLog.e("error", "new URL", e);
				if (mResponse != null)
					mResponse.onResponse(MSG_DOWNLOAD_FAILED);
				return;
			}
			catch (IOException e)
			{
				THLLog.e("error", "url.openConnection()", e);
				if (mResponse != null)
					mResponse.onResponse(MSG_DOWNLOAD_FAILED);
				return;
			}

			// Connect and read timeouts of 60000 ms, one minute each.
			mHttpConn.setConnectTimeout(60000);
			mHttpConn.setReadTimeout(60000);

			try
			{
				mHttpConn.setRequestMethod("GET");
			}
			catch (ProtocolException e)
			{
				THLLog.e("error", "setRequestMethod(), ProtocolException", e);
			}

			mHttpConn.setDoOutput(false);
			mHttpConn.setDoInput(true);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mHttpConn.connect();
					}
					catch (IOException ioe)
					{
						THLLog.e("error", "connect()", ioe);
					}

					// Nothing is written or reported when downloadPath is null or empty.
					if (mServerInfo.downloadPath != null && mServerInfo.downloadPath.isEmpty() == false)
					{
						String pathFile = mServerInfo.downloadPath + FILE_NAME;
						FileOutputStream fos = null;
						try
						{
							// With append set to false, any earlier copy of the zip is
							// overwritten.
							fos = new FileOutputStream(pathFile, false);
						}
						catch (FileNotFoundException e1)
						{
							THLLog.e("error", "new FileOutputStream()", e1);
							mHttpConn.disconnect();
							if (mResponse != null)
								mResponse.onResponse(MSG_DOWNLOAD_FAILED);
							return;
						}

						try
						{
							byte[] buf = new byte[1024];
							InputStream is = mHttpConn.getInputStream();
							// Copies the response body in 1024-byte chunks until read returns -1
							// at the end of the stream.
							while (true)
							{
								int readLen = is.read(buf, 0, buf.length);
								if (-1 == readLen)
								{
									break;
								}

								fos.write(buf, 0, readLen);
							}
							fos.flush();
							fos.close();

							if (mResponse != null)
								mResponse.onResponse(MSG_DOWNLOAD_FINISHED);
						}
						catch (IOException e)
						{
							THLLog.e("error", "IOUtils.copy", e);
							// a partial file is not parsed, and the list already loaded stays
							if (mResponse != null)
								mResponse.onResponse(MSG_DOWNLOAD_FAILED);
							return;
						}
						finally
						{
							mHttpConn.disconnect();
							try
							{
								fos.close();
							}
							catch (IOException e)
							{
								THLLog.e("error", "fos.close()", e);
							}
						}

						// Runs only after the whole file was written. A parse failure leaves the
						// previous mBeaconList in place, and the check below judges that list.
						if (loadBeaconListFile(pathFile) == false)
						{
							THLLog.d("debug", "loadBeaconListFile() failed.");
						}

						if (mResponse != null)
						{
							if (mBeaconList != null && mBeaconList.getList().isEmpty() == false)
								mResponse.onResponse(MSG_DATA_UPDATE_FINISHED);
							else
								mResponse.onResponse(MSG_DATA_UPDATE_FAILED);
						}
					}
				}

			}).start();
		}
		else
		{
			if (mResponse != null)
				mResponse.onResponse(MSG_DOWNLOAD_FAILED);
		}
	}

	/**
	 * Extracts myxml.xml from the zip at pathFile and parses it into a new list that replaces
	 * mBeaconList. Returns true whenever the entry was found and parsed, even if the list is
	 * empty. Returns false if the file, the entry or the XML fails, leaving mBeaconList unchanged.
	 */
	boolean loadBeaconListFile(String pathFile)
	{
		try
		{
			FileInputStream fin = new FileInputStream(pathFile);
			byte[] fileData = unZipFile(fin, "myxml.xml");
			fin.close();

			if (fileData != null)
			{
				InputStream is = new ByteArrayInputStream(fileData);
				XmlParserUSBeaconList beaconParser = new XmlParserUSBeaconList();
				beaconParser.parse(is);
				is.close();

				mBeaconList = beaconParser.BeaconList;
				return true;
			}
			else
			{
				THLLog.d("debug", "unZipFile failed.");
			}
		}
		catch (FileNotFoundException e)
		{
			THLLog.e("error", "new FileInputStream()", e);
		}
		catch (XmlPullParserException e)
		{
			THLLog.e("error", "new FileInputStream()", e);
		}
		catch (IOException e)
		{
			THLLog.e("error", "new FileInputStream()", e);
		}

		return false;
	}

	/**
	 * Returns the bytes of the first non-directory entry whose name equals fileName exactly, or
	 * null when is is null, no entry matches or an IOException occurs. bs is set only after the
	 * whole entry has been read, so a failed read never yields partial data. The zip stream is not
	 * closed here; the caller closes the underlying stream.
	 */
	byte[] unZipFile(InputStream is, String fileName)
	{
		byte[] bs = null;

		if (is != null)
		{
			try
			{
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

				ZipEntry ze = null;
				while ((ze = zis.getNextEntry()) != null)
				{
					if (ze.isDirectory() == false)
					{
						String tmpFile = ze.getName();
						if (tmpFile.equals(fileName))
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[2048];

							while (true)
							{
								int readLen = zis.read(buffer);
								if (-1 == readLen)
								{
									break;
								}

								// A readLen of 0 is skipped; only -1 ends the loop.
								if (readLen > 0)
									baos.write(buffer, 0, readLen);
							}

							bs = baos.toByteArray();
							break;
						}
					}
				}
			}
			catch (IOException e)
			{
				THLLog.d("DEBUG", "", e);
			}
		}

		return bs;
	}

	public USBeaconList getUSBeaconList()
	{
		return mBeaconList;
	}

	@Deprecated
	public void fetchWebImage(final URL url, final String pathFile)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					URLConnection conn = url.openConnection();
					conn.connect();

					InputStream is = conn.getInputStream();
					Bitmap bmp = BitmapFactory.decodeStream(is);
					is.close();
					// decodeStream returns null for data it cannot decode; that case is turned
					// into an exception so the catch reports MSG_FETCH_IMAGE_FAILED.
					if (bmp == null)
						throw new IOException("not an image");

					File file = new File(pathFile);
					// Any old file is removed before the new image is written.
					if (file.exists())
					{
						file.delete();
					}

					saveImage(pathFile, bmp);

					THLLog.d("debug", "Image(" + pathFile + ")");
					if (mResponse != null)
						mResponse.onResponse(MSG_FETCH_IMAGE_SUCCESSFULLY);
				}
				catch (Exception e)
				{
					THLLog.e("error", "Download Image Failed.(" + url.toString() + ")", e);
					if (mResponse != null)
						mResponse.onResponse(MSG_FETCH_IMAGE_FAILED);
				}

			}
		}).start();
	}

	void saveImage(String pathFile, Bitmap bmp)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(pathFile);
			// PNG is lossless, so compress ignores the quality value 90.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);

			fos.flush();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
