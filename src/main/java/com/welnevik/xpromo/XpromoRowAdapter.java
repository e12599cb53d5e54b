/*
 * Adapts three parallel lists of thumbnails, app titles and package names into ListView rows, and
 * makes each row open that app's store details page when tapped. getCount takes its size from the
 * bitmap list, so the other two lists must be at least as long, or binding throws for the missing
 * index. getView builds a horizontal row from createLayout, createThumbnailView and
 * createXpromoTextView, or reuses a recycled one, and then binds the entry at the given position.
 * getView2, with makeFrame, makeImageView and makeTextView, builds a different row in which the
 * text sits over a full-size image inside a fixed-height FrameLayout; it also logs an analytics
 * event on tap.
 */
package com.welnevik.xpromo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.LinkedList;

public class XpromoRowAdapter extends BaseAdapter {
	private Context context;
	private LinkedList<Bitmap> bitmaps;
	private LinkedList<String> appTitles;
	private LinkedList<String> apkNames; // package name of the app.

	// Gets the context so it can be used later
	public XpromoRowAdapter(Context c, LinkedList<Bitmap> bitmaps,
			 LinkedList<String> appTitles, LinkedList<String> apks) {
		context = c;
		// The lists are stored as given, not copied, so a later change to them by the caller is
		// seen by the next getView call.
		this.bitmaps = bitmaps;
		this.appTitles = appTitles;

		this.apkNames = apks;
	}

	private LinearLayout createLayout(Context c) {
		LinearLayout xpromoRow = new LinearLayout(c);
		AbsListView.LayoutParams xpromoRowParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		xpromoRow.setLayoutParams(xpromoRowParams);
		xpromoRow.setOrientation(LinearLayout.HORIZONTAL);

		return xpromoRow;
	}

	private ImageView createThumbnailView(Context c, LinearLayout xpromoRow) {
		ImageView thumbnailView = new ImageView(c);
		AbsListView.LayoutParams viewParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		thumbnailView.setLayoutParams(viewParams);

		// This is supposed to be the thumbnail

		thumbnailView.setContentDescription("");

		// Here we want the fix the size of the thumbnails in pixels.
		// This is used to layout the linearlayout.

		thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(90,
				90));

		// Here we scale the image to fit within the layout without losing the
		// image
		// aspect ratio, while also cutting away the part that would exceed the
		// bounds of the layout
		thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The LinearLayout params set just above replace the AbsListView ones from the start of
		// this method, since the parent is a LinearLayout; 90 is in raw pixels, so the thumbnail
		// looks smaller on denser screens. It is added first, which makes it child 0 of the row.
		xpromoRow.addView(thumbnailView);

		return thumbnailView;
	}

	private TextView createXpromoTextView(Context c, LinearLayout xpromoRow) {
		TextView textXpromo = new TextView(c);
		AbsListView.LayoutParams textParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

		// The row's gravity is set here rather than in createLayout, so both children are centred
		// vertically only after this method has run.
		xpromoRow.setGravity(Gravity.CENTER_VERTICAL);

		textXpromo.setTextSize(20);
		textXpromo.setPadding(10, 10, 10, 10);

		textXpromo.setLayoutParams(textParams);
		// Added after the thumbnail, so the text is child 1.
		xpromoRow.addView(textXpromo);
		return textXpromo;
	}

	// Tells the list how many items to show so that the its correct space
	// can be shown.
	@Override
	public int getCount() {
		// The row count follows the bitmaps list only, so a null entry left by a failed thumbnail
		// still counts as a row.
		return bitmaps.size();
	}

	// Returns the individual item at positon
	@Override
	public Bitmap getItem(int position) {
		return bitmaps.get(position);
	}

	// Item ids are not used, so this always returns 0
	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Here we determine what the row currently shown looks like: a layout
	// containing a thumbnail and a text
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		LinearLayout rowView;
		ImageView thumbnailView;
		TextView textXpromo;

		System.out.println("getView position" + position);
		if (convertView == null) {
			System.out.println("convertview is null");
			rowView = createLayout(context);
			thumbnailView = createThumbnailView(context, rowView);
			textXpromo = createXpromoTextView(context, rowView);

		} else {
			// reuse the recycled row and its child views
			System.out.println("convertview is NOT null");
			// A recycled row always came from the branch above, so it is a LinearLayout with the
			// thumbnail at index 0 and the text at index 1; changing the order of the create calls
			// would break these casts.
			rowView = (LinearLayout) convertView;

			thumbnailView = (ImageView) rowView.getChildAt(0);
			textXpromo = (TextView) rowView.getChildAt(1);

		}

		// make the row(layout) clickable
		rowView.setOnClickListener(new View.OnClickListener() {
			// Whenever the rows are clicked, this function will be called
			@Override
			public void onClick(View v) {
				System.out
						.println("XpromoRowAdapter: Onclicklistener: position: "
								+ position);
				System.out.println("appurl: " + apkNames.get(position));
				// position is the final parameter captured when this row was bound, and a new
				// listener is set on every bind, so a recycled row opens the app at its current
				// position, not the one it showed before.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="
						+ apkNames.get(position)));
				context.startActivity(intent);
				
			}
		});

		textXpromo.setText(appTitles.get(position));
		thumbnailView.setImageBitmap(bitmaps.get(position));

		return rowView;
	}

	private FrameLayout makeFrame(Context c) {
		System.out.println("omg0");
		FrameLayout xpromoRow = new FrameLayout(c);
		AbsListView.LayoutParams xpromoRowParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 100);
		xpromoRow.setLayoutParams(xpromoRowParams);
		return xpromoRow;
	}

	private ImageView makeImageView(Context c, FrameLayout xpromoRow) {
		System.out.println("omg1");
		ImageView view = new ImageView(c);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		view.setContentDescription("");
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A FrameLayout stacks its children, so the image added here is drawn beneath the text
		// view that makeTextView adds afterwards.
		xpromoRow.addView(view);
		return view;
	}

	private TextView makeTextView(Context c, FrameLayout xpromoRow) {
		System.out.println("omg2");
		TextView text = new TextView(c);
		AbsListView.LayoutParams textParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		text.setTextSize(15);
		text.setPadding(1, 1, 1, 1);
		text.setGravity(Gravity.TOP);
		text.setLayoutParams(textParams);
		xpromoRow.addView(text);
		return text;
	}

	public View getView2(final int position, View convertView,
			ViewGroup parent) {
		FrameLayout rowView;
		ImageView thumbnailView;
		TextView textXpromo;
		System.out.println("omg3");

		// here we set convertView to our view if we aren't recycling an old row
		if (convertView == null) {
			rowView = makeFrame(context);
			System.out.println("omg4");
			thumbnailView = makeImageView(context, rowView);
			textXpromo = makeTextView(context,rowView);            
		} 

		else {
			// reuse the recycled row and its child views
			rowView = (FrameLayout) convertView;
			// These casts assume a row built by makeFrame; a LinearLayout row recycled from
			// getView would fail the FrameLayout cast, so the two methods cannot share one list's
			// recycled views.
			thumbnailView = (ImageView) rowView.getChildAt(0);
			textXpromo = (TextView) rowView.getChildAt(1);
		}


		// make the row(layout) clickable
		rowView.setOnClickListener(new View.OnClickListener() {

			// Whenever the rows are clicked, this function will be called
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("xpromo more page - clicked");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="
						+ apkNames.get(position)));
				context.startActivity(intent);
			}
		});

		textXpromo.setText(appTitles.get(position));
		thumbnailView.setImageBitmap(bitmaps.get(position));
		return rowView;
	}

}
