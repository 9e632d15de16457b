package com.quavemex.ncssafety;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the server: a command, its positional parameters and any photos.
 */
public class BORequest {

	public String _cmd;

	public List<String> _params;

	/**
	 * Photos sent with the request, in order
	 */
	public List<Bitmap> _images = new ArrayList<Bitmap>();

	public BORequest(String cmd, List<String> params){
		this._cmd = cmd;
		this._params = params;
	}
}
