/*
 * Fetches up to NUM_XPROMO_LINKS promoted apps for the host app's package and adds one TableRow
 * per app to a TableLayout as each entry arrives. onCreateView creates the empty table and works
 * out the thumbnail size in pixels, and onActivityCreated then starts LongRunningGetIO with the
 * package name. The background task parses the JSON array, appends the title, package name and
 * thumbnail to three parallel lists, and publishes one progress step per entry. Each
 * onProgressUpdate, on the UI thread, builds the row for the entry at position and then advances
 * it, so rows appear in the order of the response.
 */
package com.welnevik.xpromo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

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

public class XpromoTableFragment extends Fragment {
	/**
	 * Parallel lists indexed alike: entry i of each belongs to the same app, and the background
	 * task appends to all three before each progress step.
	 */
	private LinkedList<Bitmap> bitmapList = new LinkedList<Bitmap>();
	private LinkedList<String> apkList = new LinkedList<String>();
	private LinkedList<String> titleList = new LinkedList<String>();
	private TableLayout layout;
	private int thumbnailPx;
	private int position = 0; // index of the next row to add to the table
	private final int NUM_XPROMO_LINKS = 20;  // maximum number of xpromo links
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new TableLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// convert 80dp to pixels
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 1.5, 80 * 1.5 + 0.5 = 120.5 becomes 120, and at
		// density 2.0, 160.5 becomes 160.
		thumbnailPx =  (int) (80 * scale + 0.5f);
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		// The package name arrives in doInBackground as params[0], which puts it into the request
		// together with the NUM_XPROMO_LINKS limit.
		new LongRunningGetIO().execute(getActivity().getPackageName()); // this fetches the xpromo list by
        								  // calling the xpromo webservice.
		super.onActivityCreated(savedInstanceState);
	}
	
	

	private class LongRunningGetIO extends AsyncTask<String, Void, String> {
		
		// This function turns entity to text.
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
		protected String doInBackground(String... params) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();

			HttpGet httpGet = new HttpGet(
					"http://catalog.example/?channel=AndroidChannel&max_results=" + NUM_XPROMO_LINKS + "&apk_name="
							+ params[0]);
			String text = null;
			try {
				HttpResponse response = httpClient.execute(httpGet,localContext);
				HttpEntity entity = response.getEntity();
				text = getASCIIContentFromEntity(entity);
			} catch (Exception e) {
				// A failed request or read ends the task with the exception's message as its
				// result, and no rows are added.
				return e.getLocalizedMessage();
			}

			if (text == null)
				return text;

			JSONArray jArray;
			try {
				JSONTokener tokener = new JSONTokener(text);
				jArray = new JSONArray(tokener);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = (JSONObject) jArray.get(i);
					titleList.add(json_data
							.getString("name"));
					String thumbUrlString = json_data
							.getString("thumb_url");

					Bitmap bitmap = null;

					try {
						// The package name is appended before the download is tried and the
						// bitmap, null on failure, after it, so each entry adds to all three lists
						// even when its thumbnail cannot be fetched. A missing name or thumb_url
						// throws JSONException instead and stops the loop for all remaining
						// entries.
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
					// One progress step per entry. A step may be handled only after several more
					// entries have been appended, which is why onProgressUpdate reads through its
					// own position counter rather than the list size.
					publishProgress();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return text;

		}

		@Override
		protected void onProgressUpdate(Void... nothing) {
			if (getActivity() == null) // rotated or removed: no activity to show the row in
				return;
			
			//Populate the row with xpromo image and text.
			
			TableRow tr0 = new TableRow(getActivity());
	        tr0.setGravity(Gravity.CENTER_VERTICAL);
	        
			// add xpromo image first. 
			ImageView v = new ImageView(getActivity());
			          
            v.setContentDescription("cool app");
            v.setLayoutParams(new TableRow.LayoutParams(thumbnailPx, thumbnailPx));
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);                                
            v.setPadding(1, 1, 1, 1);
            // position counts the steps handled here, so it stays below the list sizes: the third
            // step reads index 2 even if the lists already hold five entries.
            v.setImageBitmap(bitmapList.get(position));
            System.out.println("setting posn " + position + "to " + apkList.get(position));
            tr0.addView(v);
            
            // add xpromo text.
            TextView t = new TextView(getActivity());
	                
            t.setText(titleList.get(position));
            t.setTextSize(20);
	        t.setPadding(10, 10, 10, 10);
	        t.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 
	                TableRow.LayoutParams.WRAP_CONTENT));
	        
	        tr0.addView(t);
	                             
            // Copied into a final local because position is incremented below and moves on with
            // later rows; the third row, for example, keeps finalposition 2 for its click.
            final int finalposition = position;
            tr0.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					System.out.println("hihi posn"+ position + ", finalposition "+finalposition);
					System.out.println("appurl: market://details?id="+ apkList.get(finalposition));
					FlurryAgent.logEvent("xpromotablefragment - clicked");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="
                            + apkList.get(finalposition)));
					// Opens the store details page for this row's package name through the
					// fragment, after logging an analytics event.
					startActivity(intent);
				}
			});

            System.out.println("posn:" + position);
            position++;
	                                
            // Appended at the end of the table, so rows keep the order in which their entries were
            // published.
            layout.addView(tr0, new TableLayout.LayoutParams(
	                TableLayout.LayoutParams.FILL_PARENT,
	                TableLayout.LayoutParams.WRAP_CONTENT));
		}
		
		@Override
		protected void onPreExecute() {
			
		}


		@Override
		protected void onPostExecute(String results) {

		}
	}

	
	}
