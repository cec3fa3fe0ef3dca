/*
 * Holds one resource request: the download base, the location under a cache directory, which cache
 * to use, and the callback that gets the answer. The path methods join these parts with "/".
 */
package com.ea.gp.fifaultimate.plugins.resourcecache;

import org.apache.cordova.CallbackContext;

public class RequestDataObject
{
	private String _filename;
	private String _relativePath;
	private String _url;
	private CallbackContext _callbackContext;
	/**
	 * Holds SD_CARD or LOCAL; callers compare it with ==, so it must be set to one of these
	 * constants themselves.
	 */
	private String _storageType;

	public static final String SD_CARD = "sd_card";
	public static final String LOCAL = "local";

	public RequestDataObject()
	{
		_filename = "";
		_relativePath = "";
		_url = "";

		_callbackContext = null;
		_storageType = "";
	}

	public String get_filename()
	{
		return _filename;
	}

	public void set_filename(String _filename)
	{
		this._filename = _filename;
	}

	public String get_relativePath()
	{
		return _relativePath;
	}

	public void set_relativePath(String _relativePath)
	{
		this._relativePath = _relativePath;
	}

	public String get_url()
	{
		return _url;
	}

	public void set_url(String _url)
	{
		this._url = _url;
	}

	public CallbackContext get_callbackContext()
	{
		return _callbackContext;
	}

	public void set_callbackContext(CallbackContext _callbackContext)
	{
		this._callbackContext = _callbackContext;
	}

	public String get_storageType()
	{
		return _storageType;
	}

	public void set_storageType(String _storageType)
	{
		this._storageType = _storageType;
	}

	/**
	 * Download address: base "B", relative path "img" and filename "a%40b.png" give
	 * "B/img/a%40b.png", and an empty relative path gives "B//a%40b.png".
	 */
	public String getFullPath()
	{
		return get_url() + "/" + getFullRelativePath();
	}

	public String getFullRelativePath()
	{
		return get_relativePath() + "/" + get_filename();
	}

	public String getFullRelativeUnescapedPath()
	{
		return get_relativePath() + "/" + getUnescapedString(get_filename());
	}

	/**
	 * Decodes only "%40" to "@"; other percent escapes are kept.
	 */
	public String getUnescapedString(String string)
	{
		if(string.indexOf("%40") != -1)
		{
			string = string.replace("%40", "@");
		}

		return string;
	}

	/**
	 * Storage type is not included.
	 */
	@Override
	public String toString()
	{
		String string = new String();

		string += "callbackContext: " + get_callbackContext() + "\n";
		string += "url: " + get_url() + "\n";
		string += "relativePath: " + get_relativePath() + "\n";
		string += "filename: " + get_filename() + "\n";

		return string;
	}
}
