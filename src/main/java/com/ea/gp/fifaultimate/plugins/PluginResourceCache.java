/*
 * Serves Cordova calls "cacheResource", "getCachedResource" and "clearCache" by mapping a
 * requested resource path onto the app's external cache directory when external storage is
 * mounted, and onto the internal cache otherwise. A cached file is answered at once with its name
 * and path. A miss under "cacheResource" is queued and passed to ResourceDownloader, which later
 * calls onResourceLoaded or onResourceFailed. The queue and the running flag let only one download
 * run at a time, and each finished download starts the next.
 */
package com.ea.gp.fifaultimate.plugins;

import android.content.Context;
import android.os.Environment;

import com.ea.gp.fifaultimate.plugins.resourcecache.RequestDataObject;
import com.ea.gp.fifaultimate.plugins.resourcecache.ResourceDownloader;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginResourceCache extends CordovaPlugin
{
	/**
	 * Pending downloads in arrival order; only cacheResource removes from it, always from the
	 * front.
	 */
	private Vector<RequestDataObject> _resourcesToLoad = new Vector<RequestDataObject>();
	/**
	 * True while a ResourceDownloader is in flight; only the two completion callbacks clear it.
	 */
	private boolean _isRunning = false;

	/**
	 * Failures inside the three actions are caught below and sent as an error callback with the
	 * exception message, so they return true. These include the JSONException thrown here on bad
	 * input and the IOException from path checks. An unknown action returns false.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
	{
		try
		{
			if(action.equals("cacheResource"))
			{
				RequestDataObject rdo = createRequestDataObject(data, callbackContext);

				if(rdo == null)
				{
					throw new JSONException("Failed to create RDO");
				}
				else
				{
					// Storage is chosen anew on each call from the current mount state, so the
					// same resource may be looked up in a different cache if the mount state
					// changes between calls.
					rdo.set_storageType(hasSDCard() == true ? RequestDataObject.SD_CARD : RequestDataObject.LOCAL);

					// Rejects requests whose directory or file would resolve outside the chosen
					// cache, such as "../x.png", before any lookup or download.
					if(!isInCacheDirectory(rdo))
					{
						throw new JSONException("Invalid resource path");
					}

					// Storage type is compared by reference, which matches because it was just set
					// from one of the two constants.
					if(rdo.get_storageType() == RequestDataObject.SD_CARD)
					{
						if(hasExternalStorageResource(rdo.getFullRelativeUnescapedPath()))
						{
							callbackContext.success(getCachedResource(rdo.getFullRelativeUnescapedPath()));
							return true;
						}
						else
						{
							// On a miss no result is sent now; the callback travels in the queued
							// object and is answered later by onResourceLoaded or
							// onResourceFailed.
							_resourcesToLoad.add(rdo);
							cacheResource();

							return true;
						}
					}
					else
					{
						if(hasLocalStorageResource(rdo.getFullRelativeUnescapedPath()))
						{
							callbackContext.success(getCachedResource(rdo.getFullRelativeUnescapedPath()));
							return true;
						}
						else
						{
							_resourcesToLoad.add(rdo);
							cacheResource();

							return true;
						}
					}
				}
			}
			else if(action.equals("clearCache"))
			{
				return clearCache(callbackContext);
			}
			else if(action.equals("getCachedResource"))
			{

				RequestDataObject rdo = createRequestDataObject(data, callbackContext);

				if(rdo == null)
				{
					throw new JSONException("Data is empty");
				}
				else
				{
					rdo.set_storageType(hasSDCard() == true ? RequestDataObject.SD_CARD : RequestDataObject.LOCAL);

					if(!isInCacheDirectory(rdo))
					{
						throw new JSONException("Invalid resource path");
					}

					if(rdo.get_storageType() == RequestDataObject.SD_CARD)
					{
						if(hasExternalStorageResource(rdo.getFullRelativeUnescapedPath()))
						{
							callbackContext.success(getCachedResource(rdo.getFullRelativeUnescapedPath()));
							return true;
						}
						else
						{
							// Unlike "cacheResource", a miss here never starts a download.
							callbackContext.error("action: file is not cached");
							return true;
						}
					}
					else
					{
						if(hasLocalStorageResource(rdo.getFullRelativeUnescapedPath()))
						{
							callbackContext.success(getCachedResource(rdo.getFullRelativeUnescapedPath()));
							return true;
						}
						else
						{
							callbackContext.error("action: file is not cached");
							return true;
						}
					}
				}
			}
		}
		catch(Exception exception)
		{
			callbackContext.error(exception.getMessage());
			return true;
		}

		return false;
	}

	/**
	 * Splits "resourcePath" at its last slash: "img/players/12%40x.png" gives relative path
	 * "img/players" and filename "12%40x.png", while "logo.png" gives an empty relative path.
	 * Returns null when data has no object at index 0 or either key is missing. Storage type is
	 * left empty for the caller to set.
	 */
	private RequestDataObject createRequestDataObject(JSONArray data, CallbackContext callbackContext)
	{
		RequestDataObject requestDataObject = new RequestDataObject();

		try
		{
			JSONObject jsonObject = data.getJSONObject(0);
			String resourcePath;

			requestDataObject.set_callbackContext(callbackContext);
			requestDataObject.set_url(jsonObject.getString("baseUrl"));

			resourcePath = jsonObject.getString("resourcePath");

			int fileNameLocation = resourcePath.lastIndexOf("/");

			if(fileNameLocation == -1)
			{
				requestDataObject.set_relativePath("");
				requestDataObject.set_filename(resourcePath);
			}
			else
			{
				requestDataObject.set_relativePath(resourcePath.substring(0, fileNameLocation));
				requestDataObject.set_filename(resourcePath.substring(fileNameLocation + 1));
			}
		}
		catch(JSONException exception)
		{
			requestDataObject = null;
		}

		LOG.d("Plugin PRC", "createRequestDataObject() |  rdo: " + requestDataObject);
		return requestDataObject;
	}

	/**
	 * Checks both the bare directory and the full unescaped file path, so a filename that climbs
	 * upward is caught as well as a bad directory part.
	 */
	private boolean isInCacheDirectory(RequestDataObject rdo) throws IOException
	{
		File cacheDir = rdo.get_storageType() == RequestDataObject.SD_CARD ? getApplicationContext().getExternalCacheDir() : getApplicationContext().getCacheDir();

		return isInDirectory(cacheDir, rdo.get_relativePath()) && isInDirectory(cacheDir, rdo.getFullRelativeUnescapedPath());
	}

	/**
	 * Compares canonical paths, which resolve "..". With base "/data/cache", "img/a.png" resolves
	 * to "/data/cache/img/a.png" and passes, while "../x" resolves to "/data/x" and fails. The
	 * appended separator stops a sibling such as "/data/cache2" from passing a plain prefix test,
	 * and an empty path resolves to the base and passes.
	 */
	private boolean isInDirectory(File directory, String resourcePath) throws IOException
	{
		String base = directory.getCanonicalPath();
		String target = new File(directory, resourcePath).getCanonicalPath();

		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Starts at most one download, and nothing happens while one is running or the queue is empty.
	 * The AsyncTask is created and started on the main thread, as AsyncTask requires. The flag is
	 * set under this method's lock; the callbacks below clear it and call back in to pull the next
	 * request.
	 */
	private synchronized void cacheResource()
	{
		if(_resourcesToLoad.isEmpty() == false && _isRunning == false)
		{
			final PluginResourceCache plugin = this;
			final RequestDataObject rdo = _resourcesToLoad.remove(0);

			LOG.d("Plugin PRC", "cacheResource() | resource not found on local drive");

			cordova.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ResourceDownloader rd = new ResourceDownloader(plugin);
					rd.execute(rdo);
				}
			});

			_isRunning = true;
		}
	}

	/**
	 * Called from ResourceDownloader's onPostExecute on the main thread with a result holding
	 * "resource", "path" and "error".
	 */
	public void onResourceLoaded(JSONObject result, CallbackContext callbackContext)
	{
		_isRunning = false;

		callbackContext.success(result);
		cacheResource();
	}

	/**
	 * Sends the failure to the caller and still moves on to the next queued request, so one
	 * failure does not block the rest.
	 */
	public void onResourceFailed(JSONObject result, CallbackContext callbackContext)
	{
		_isRunning = false;

		callbackContext.error(result);
		cacheResource();
	}

	/**
	 * Always returns true, and the outcome goes only through the callback. The cache directory
	 * itself is deleted as well, so success is reported only when it and everything under it are
	 * gone. A cache directory that does not exist gives "Item not deleted".
	 */
	private boolean clearCache(CallbackContext callbackContext)
	{
		LOG.d("Plugin PRC", "clear cache function");

		try
		{
			File dir;

			if(hasSDCard())
			{
				dir = getApplicationContext().getExternalCacheDir();
			}
			else
			{
				dir = getApplicationContext().getCacheDir();
			}

			LOG.d("Plugin PRC", "Cache directory path: " + dir.toString());

			if(deleteDirectory(dir))
			{
				callbackContext.success();
			}
			else
			{
				callbackContext.error("Item not deleted");
			}
		}
		catch(Exception exception)
		{
			callbackContext.error(exception.getMessage());
		}

		return true;
	}

	/**
	 * Deletes children depth first and then the given file. Child results are ignored, and only
	 * the final delete decides the return value. A missing file returns false, and an existing
	 * entry that cannot be listed returns true without being deleted.
	 */
	private boolean deleteDirectory(File file)
	{
		if(file.exists())
		{
			File[] files = file.listFiles();
			if (null == files)
			{
				return true;
			}

			for (int index = 0; index < files.length; index++)
			{
				if (files[index].isDirectory())
				{
					deleteDirectory(files[index]);
				}
				else
				{
					files[index].delete();
				}
			}
		}

		return (file.delete());
	}

	/**
	 * Determine if a local resource exists on the application cache drive
	 *
	 * @param resourcePath		the path of the resource
	 *
	 * @return <code>true</code> if the resource exists in the local cache.
	 * 			<code>false</code> if the resource is not found on the local cache
	 */
	public boolean hasLocalStorageResource(String resourcePath)
	{
		// A path beginning with "/" still resolves under the cache directory, so "/logo.png" from
		// an empty relative path names the cache's logo.png. The downloader also uses this to test
		// whether a directory exists.
		return new File(getApplicationContext().getCacheDir(), resourcePath).exists();
	}

	public boolean hasExternalStorageResource(String resourcePath)
	{
		return new File(getApplicationContext().getExternalCacheDir(), resourcePath).exists();
	}

	public boolean hasSDCard()
	{
		// Only a read-write mount counts; a read-only mount selects the internal cache.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public Context getApplicationContext()
	{
		return cordova.getActivity().getApplicationContext();
	}

	/**
	 * Builds the response for a cached file with "resource" (file name) and "path", and no "error"
	 * key. The cache is picked again from hasSDCard, so it matches the lookup only if the mount
	 * state has not changed.
	 */
	private JSONObject getCachedResource(String resourcePath)
	{
		LOG.d("Plugin PRC", "resource found on local drive: " + resourcePath);

		JSONObject result = new JSONObject();
		File resource;

		if(hasSDCard())
		{
			resource = new File(getApplicationContext().getExternalCacheDir(), resourcePath);
		}
		else
		{
			resource = new File(getApplicationContext().getCacheDir(), resourcePath);
		}

		try
		{
			result.put("resource", resource.getName());
			result.put("path", resource.getPath());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
