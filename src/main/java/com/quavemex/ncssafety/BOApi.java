package com.quavemex.ncssafety;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the server at the string resource server_url. A request is a form-encoded POST of
 * cmd, one param per parameter and one image per photo (base64 JPEG); the reply is one JSON
 * object that becomes a BOResult.
 */
public class BOApi {

	private Context context;

	public BOApi(Context context){
		this.context = context;
	}

	/**
	 * Sends the request and waits for the reply, so it must not run on the UI thread.
	 * @throws Exception when the server cannot be reached or its reply is not a result
	 */
	public BOResult sendRequest(BORequest request) throws Exception {
		StringBuilder body = new StringBuilder("cmd=").append(URLEncoder.encode(request._cmd, "UTF-8"));
		for (String param : request._params) {
			body.append("&param=").append(URLEncoder.encode(param, "UTF-8"));
		}
		for (Bitmap image : request._images) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
			body.append("&image=").append(URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url)).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			String raw = reply.toString("UTF-8");

			JSONObject json = new JSONObject(raw);
			List<Object> data = new ArrayList<Object>();
			JSONArray array = json.optJSONArray("data");
			for (int i = 0; array != null && i < array.length(); i++) {
				data.add(array.get(i));
			}
			return new BOResult(json.optString("cmd", request._cmd), json.optBoolean("state"),
					json.getInt("messageNo"), json.optString("message"), data, raw);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * True when the device has an active, connected network.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Shows a message as a Toast, which needs no activity: callers pass the application context.
	 */
	public static void showMessage(Context context, String title, String message) {
		Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
	}
}
