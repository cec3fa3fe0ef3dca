/*
 * Downloads one queued resource on a background thread and writes it under the cache directory the
 * request names, creating the relative directory when needed. Each result has "resource", "path"
 * and "error". On success these name the written file; on failure they hold the base URL and the
 * still-escaped filename. onPostExecute runs on the main thread and passes the result to the
 * plugin's onResourceLoaded or onResourceFailed.
 */
package com.ea.gp.fifaultimate.plugins.resourcecache;

import android.os.AsyncTask;

import com.ea.gp.fifaultimate.plugins.PluginResourceCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDownloader extends AsyncTask<RequestDataObject, Void, JSONObject>
{
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	/**
	 * Supplies the cache directories and receives the completion callback.
	 */
	private PluginResourceCache _plugin;
	/**
	 * Set in doInBackground and read in onPostExecute to reach the caller's callback; each
	 * instance handles one request.
	 */
	private RequestDataObject _rdo;

	public ResourceDownloader(PluginResourceCache plugin)
	{
		LOG.d("Plugin RD", "ResourceDownloader()");

		_plugin = plugin;
		_rdo = null;
	}

	@Override
	protected JSONObject doInBackground(RequestDataObject... params)
	{
		JSONObject resultJSON;

		// Only the first argument is used, and the plugin passes exactly one.
		_rdo = params[0];

		try
		{
			File file;
			URL url = new URL(_rdo.getFullPath());
			URLConnection connection = url.openConnection();

			connection.setUseCaches(false);

			// The connection is opened before the target file is decided, so an unreachable
			// resource fails before any directory is created.
			BufferedInputStream input = new BufferedInputStream(connection.getInputStream());

			if(_rdo.get_relativePath().length() > 0)
			{
				if(_rdo.get_storageType() == RequestDataObject.SD_CARD)
				{
					// If the relative directory already exists, the file goes straight into it.
					if(_plugin.hasExternalStorageResource(_rdo.get_relativePath()))
					{
						file = new File(_plugin.getApplicationContext().getExternalCacheDir() + "/" + _rdo.getFullRelativeUnescapedPath());
					}
					else
					{
						// A false mkdirs gives an error result, after the already open input
						// stream is closed.
						boolean created = new File(_plugin.getApplicationContext().getExternalCacheDir() + "/" + _rdo.get_relativePath()).mkdirs();

						if(created)
						{
							file = new File(_plugin.getApplicationContext().getExternalCacheDir() + "/" + _rdo.getFullRelativeUnescapedPath());
						}
						else
						{
							LOG.d("Plugin RD", "doInBackground() Could not create directories");
							input.close();
							resultJSON = getResultJSONObject(_rdo.get_url(), _rdo.get_filename(), true);
							return resultJSON;
						}
					}
				}
				else
				{
					if(_plugin.hasLocalStorageResource(_rdo.get_relativePath()))
					{
						file = new File(_plugin.getApplicationContext().getCacheDir() + "/" + _rdo.getFullRelativeUnescapedPath());
					}
					else
					{
						boolean created = new File(_plugin.getApplicationContext().getCacheDir() + "/" + _rdo.get_relativePath()).mkdirs();

						if(created)
						{
							file = new File(_plugin.getApplicationContext().getCacheDir() + "/" + _rdo.getFullRelativeUnescapedPath());
						}
						else
						{
							LOG.d("Plugin RD", "doInBackground() Could not create directories");
							input.close();
							resultJSON = getResultJSONObject(_rdo.get_url(), _rdo.get_filename(), true);
							return resultJSON;
						}
					}
				}
			}
			else
			{
				// With no relative directory the file goes into the cache root, still with "%40"
				// decoded.
				String filename = _rdo.getUnescapedString(_rdo.get_filename());

				if(_rdo.get_storageType() == RequestDataObject.SD_CARD)
				{
					file = new File(_plugin.getApplicationContext().getExternalCacheDir() + "/" + filename);
				}
				else
				{
					file = new File(_plugin.getApplicationContext().getCacheDir() + "/" + filename);
				}
			}

			// Opening the stream replaces any existing file of that name.
			FileOutputStream outputStream = new FileOutputStream(file);
			BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream, DOWNLOAD_BUFFER_SIZE);
			byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
			int dataLength = 0;

			// read returns -1 at end of stream. A read of 0 bytes writes nothing. The streams are
			// closed whether or not the copy completes, and a failed copy leaves no partial file.
			try
			{
				while ((dataLength = input.read(data, 0, data.length)) >= 0)
				{
					bufferedOutput.write(data, 0, dataLength);
				}
			}
			catch(IOException exception)
			{
				file.delete();
				throw exception;
			}
			finally
			{
				bufferedOutput.close();
				outputStream.close();
				input.close();
			}

			// Success reports the local file path and the decoded name.
			resultJSON = getResultJSONObject(file.getPath(), file.getName(), false);
		}
		catch(MalformedURLException exception)
		{
			LOG.d("Plugin RD", "call fail function BAD URL");
			resultJSON = getResultJSONObject(_rdo.get_url(), _rdo.get_filename(), true);
		}
		catch(FileNotFoundException exception)
		{
			LOG.d("Plugin RD", "call fail function FILE NOT FOUND");
			resultJSON = getResultJSONObject(_rdo.get_url(), _rdo.get_filename(), true);
		}
		catch(Exception exception)
		{
			LOG.d("Plugin RD", "call fail function ERROR ENCOUNTERED");
			resultJSON = getResultJSONObject(_rdo.get_url(), _rdo.get_filename(), true);
		}

		return resultJSON;
	}

	@Override
	protected void onPostExecute(JSONObject result)
	{
		LOG.d("Plugin RD", "onPostExecute()");

		try
		{
			// "error" is always put as a Boolean by getResultJSONObject, which lets this cast
			// hold.
			if((Boolean)result.get("error"))
			{
				_plugin.onResourceFailed(result, _rdo.get_callbackContext());
			}
			else
			{
				_plugin.onResourceLoaded(result, _rdo.get_callbackContext());
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A JSONException from put is only printed, and the object is returned with whatever keys were
	 * added.
	 */
	private JSONObject getResultJSONObject(String path, String filename, boolean error)
	{
		JSONObject result = new JSONObject();

		try
		{
			result.put("resource", filename);
			result.put("path", path);
			result.put("error", error);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
