/*
 * Fetches a JSON list of promoted apps on a background task and shows it in a full-screen list
 * that grows one row at a time. onCreate builds a RelativeLayout holding a single ListView and
 * then starts LongRunningGetIO. For each JSON array entry, doInBackground appends the title,
 * package name and downloaded thumbnail to three parallel lists. After each entry it publishes a
 * new XpromoRowAdapter built from copies of those lists, and onProgressUpdate, which runs on the
 * UI thread, swaps that adapter into the ListView.
 */
package com.welnevik.xpromo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XpromoActivity extends Activity {

	private ListView listView;
	private RelativeLayout xpromoActivityLayout;
	/**
	 * Parallel lists: index i of bitmapList, apkList and titleList all describe the same app, so
	 * every entry must add to all three exactly once; only the background task writes them.
	 */
	private LinkedList<Bitmap> bitmapList = new LinkedList<Bitmap>();
	private LinkedList<String> apkList = new LinkedList<String>();
	private LinkedList<String> titleList = new LinkedList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.xpromoActivityLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.xpromoActivityLayout.setLayoutParams(relativeLayoutParams);

		this.listView = new ListView(this);
		RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.listView.setLayoutParams(listViewLayoutParams);
		this.xpromoActivityLayout.addView(this.listView);
		setContentView(this.xpromoActivityLayout);

		// Started after the ListView is attached, so every progress update has a list to set its
		// adapter on.
		new LongRunningGetIO().execute();
	}

	private class LongRunningGetIO extends AsyncTask<Void, XpromoRowAdapter, String> {

		/**
		 * Reads the whole body in 4096-byte chunks, decoding each chunk to a String and appending
		 * it, and stops when read returns 0 or -1 at end of stream.
		 */
		protected String getASCIIContentFromEntity(HttpEntity entity)
				throws IllegalStateException, IOException {
			InputStream in = entity.getContent();
			StringBuffer out = new StringBuffer();
			int n = 1;
			while (n > 0) {
				byte[] b = new byte[4096];
				n = in.read(b);
				if (n > 0)
					out.append(new String(b, 0, n));
			}
			return out.toString();
		}

		@Override
		protected String doInBackground(Void... params) {

			System.out.println("WOWdo in background");
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			
			HttpGet httpGet = new HttpGet(
					"http://catalog.example/?channel=AndroidChannel&max_results=50&apk_name="+getApplicationContext().getPackageName());
			String text = null;
			try {
				HttpResponse response = httpClient.execute(httpGet,
						localContext);
				HttpEntity entity = response.getEntity();
				text = getASCIIContentFromEntity(entity);
			} catch (Exception e) {
				// Any failure in the request or the body read ends the task here, with the
				// exception's message as the result instead of the body.
				return e.getLocalizedMessage();
			}

			if (text == null)
				return text;

			JSONArray jArray;
			try {
				JSONTokener tokener = new JSONTokener(text);
				jArray = new JSONArray(tokener);
				// A missing name or thumb_url throws JSONException, which leaves this loop and
				// skips all later entries; rows already published stay shown.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = (JSONObject) jArray.get(i);
					titleList.add(json_data.getString("name"));
					System.out.println("WOW-do in background"
							+ json_data.getString("name"));
					String thumbUrlString = json_data.getString("thumb_url");

					Bitmap bitmap = null;

					try {
						// The package name is added before the download is tried, and the bitmap
						// is added after it even when null, so the three lists stay the same
						// length when a thumbnail cannot be fetched.
						apkList.add(json_data.optString("apk_name"));
						InputStream in = new URL(thumbUrlString)
								.openStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e) {
						Log.e("Error", e.getMessage());
						e.printStackTrace();
					}
					bitmapList.add(bitmap);
					// A fresh adapter for each entry: after the third entry, for example, it holds
					// three bitmaps, titles and package names, and the ListView shows three rows.
					publishProgress(new XpromoRowAdapter(XpromoActivity.this, new LinkedList<Bitmap>(bitmapList),
							new LinkedList<String>(titleList), new LinkedList<String>(apkList)));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return text;

		}

		@Override
		protected void onProgressUpdate(XpromoRowAdapter... adapter) {

			// the adapter holds copies: this task goes on adding to the lists
			listView.setAdapter(adapter[0]);
			System.out
					.println("WOW-onProgressUpdate, size of titleList:" + titleList.size());
		}
		
		@Override
		protected void onPostExecute(String results) {
			

		}
	}
}
