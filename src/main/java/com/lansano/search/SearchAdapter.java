/*
 * Feeds a list with the results held by the SearchManager singleton: a summary header at position
 * 0, then one row per result, so result i appears at position i + 1. The adapter loads an arrow
 * image once in its constructor, and every result row shows that same bitmap at its right edge.
 * HeaderView is built anew on each request and reads the query, the current issue date and the
 * result count at that moment. ResultView rows are recycled, and getView refreshes their text.
 * DividerView draws the grey rule that closes the header and each row.
 */
package com.lansano.search;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansano.config.PublicationManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class SearchAdapter extends BaseAdapter {

	/**
	 * Used to build views and read assets; set once by the constructor.
	 */
	private Context context = null;
	/**
	 * Shared by every ResultView; stays null if loadArrow fails, in which case rows show an empty
	 * image column 100 dp wide.
	 */
	private Bitmap arrowBitmap;
	
	/**
	 * Draws one horizontal grey rule along its top edge, from 130 dp from the left to the right
	 * edge; its height comes from the layout params the parent assigns, 4 dp in both uses here.
	 */
	class DividerView extends View {

		private Paint paint;
		
		public DividerView(Context context) {
			super(context);
			initPaint(context);
		}

		private void initPaint(Context context) {
			this.paint = new Paint();
			
	        this.paint.setStyle(Paint.Style.STROKE);
	        // Stroke width matches the 4 dp height the parents give this view.
	        this.paint.setStrokeWidth(PublicationManager.getInstance().dpToPx(4));
	        this.paint.setColor(Color.parseColor("#FFBABABA"));
	        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Width is read at each draw, so the rule tracks the laid-out size rather than a fixed
			// length.
			int w = this.getWidth();
			
			canvas.drawLine(PublicationManager.getInstance().dpToPx(130), 0, w, 0, this.paint);
		}

	}

	/**
	 * One result row: a horizontal strip with a weighted text column beside the arrow image,
	 * followed by a divider. The accessors hand its TextViews to getView, so a recycled row can be
	 * refilled without rebuilding the tree.
	 */
	public class ResultView extends LinearLayout {

		private WeakReference<Bitmap> imageRef = null;
		private TextView date = null;
		private TextView section = null;
		private TextView page = null;
		private TextView title = null;
		private TextView signature = null;
		
		
		/**
		 * The result currently shown; setItem replaces it when the row is reused, and
		 * getDataString and getPaginaString read from it.
		 */
		private SearchResult result = null;
		
		public ResultView(Context context, SearchResult result) {
			super(context);
			
			this.result = result;
			
			this.setOrientation(LinearLayout.VERTICAL);
			
			// Top strip: text column on the left, arrow on the right.
			LinearLayout mainLayout = new LinearLayout(context);
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(mainLayout);

			LinearLayout textContainer = new LinearLayout(context);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the text column take all the width left after the fixed 100 dp arrow
			// column.
			llp.weight = 1;
			textContainer.setLayoutParams(llp);
			textContainer.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(textContainer);

			ImageView image = new ImageView(context);
			image.setMinimumHeight(PublicationManager.getInstance().dpToPx(60));
			// arrowBitmap belongs to the enclosing adapter, so a ResultView can only be built
			// through an adapter instance whose constructor has already run loadArrow.
			image.setImageBitmap(arrowBitmap);
			llp = new LinearLayout.LayoutParams(PublicationManager.getInstance().dpToPx(100), LayoutParams.WRAP_CONTENT);
			image.setLayoutParams(llp);
			llp.setMargins(0, 0, 0, 0);
			llp.gravity = Gravity.CENTER_VERTICAL;
			mainLayout.addView(image);
				
			this.date = new TextView(context);
			this.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			this.date.setText(result.getDate());
			this.date.setTypeface(PublicationManager.getTypefaceLightItalic());
			this.date.setTextColor(Color.BLACK);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins of 30 dp on the left, top and right, and 6 dp below, separate the date from
			// the section line.
			llp.setMargins(PublicationManager.getInstance().dpToPx(30), PublicationManager.getInstance().dpToPx(30), PublicationManager.getInstance().dpToPx(30), PublicationManager.getInstance().dpToPx(6));
			this.date.setLayoutParams(llp);
			textContainer.addView(this.date);
				

			// Section and page sit side by side on one line under the date; a section "sport" on
			// page string "12" shows as "SPORT" then "PAG. 12".
			LinearLayout infoContainer = new LinearLayout(context);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(PublicationManager.getInstance().dpToPx(30), 0, 0, PublicationManager.getInstance().dpToPx(10));
			infoContainer.setLayoutParams(llp);
			infoContainer.setOrientation(LinearLayout.HORIZONTAL);
			textContainer.addView(infoContainer);
			
			this.section = new TextView(context);
			this.section.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			// getSection must not return null here, or toUpperCase throws a NullPointerException
			// and the row is not built.
			this.section.setText(result.getSection().toUpperCase());
			this.section.setTextColor(Color.BLACK);
			this.section.setTypeface(PublicationManager.getTypefaceLight());
			infoContainer.addView(this.section);
			
			this.page = new TextView(context);
			this.page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			this.page.setText("PAG. " + result.getPageString());
			this.page.setTextColor(Color.BLACK);
			this.page.setTypeface(PublicationManager.getTypefaceLightItalic());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(PublicationManager.getInstance().dpToPx(15), PublicationManager.getInstance().dpToPx(4), 0, 0);
			this.page.setLayoutParams(llp);
			infoContainer.addView(this.page);
			
			// Read now but applied only after the signature view exists below.
			String signature = result.getSignature();
			
			this.title = new TextView(context);
			this.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			this.title.setText(result.getTitle());
			this.title.setTextColor(Color.BLACK);
			this.title.setTypeface(PublicationManager.getTypefaceRegular());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 100 dp right margin narrows the title further inside the text column.
			llp.setMargins(PublicationManager.getInstance().dpToPx(30), 0, PublicationManager.getInstance().dpToPx(100), 0);
			this.title.setLayoutParams(llp);
			textContainer.addView(this.title);
			
			this.signature = new TextView(context);
			this.signature.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			this.signature.setTextColor(Color.BLACK);
			this.signature.setTypeface(PublicationManager.getTypefaceThinItalic());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(PublicationManager.getInstance().dpToPx(30), 0, 0, 0);
			this.signature.setLayoutParams(llp);
			textContainer.addView(this.signature);
			
			// Only a null signature hides the view, with GONE, so it takes no space; an empty
			// string leaves a visible, empty view.
			if (signature != null) {
				this.signature.setText(signature);
				this.signature.setVisibility(TextView.VISIBLE);
			} else {
				this.signature.setText("");
				this.signature.setVisibility(TextView.GONE);
			}

			// Added to the outer vertical layout, not the text column, so the rule spans under
			// both the text and the arrow, 30 dp below them.
			DividerView dividerView = new DividerView(context);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PublicationManager.getInstance().dpToPx(4));
			llp.setMargins(0, PublicationManager.getInstance().dpToPx(30), 0, 0);
			dividerView.setLayoutParams(llp);
			this.addView(dividerView);			
		}
		
		/**
		 * Accessors return the live TextViews; getView writes into them directly when it recycles
		 * a row.
		 */
		public TextView getFirma() {
			return this.signature;
		}

		public TextView getTitolo() {
			return this.title;
		}

		public TextView getSezione() {
			return this.section;
		}

		public TextView getData() {
			return this.date;
		}

		public TextView getPagina() {
			return this.page;
		}
		
		/**
		 * Reads the stored result rather than the TextView, so after setItem it reflects the new
		 * result.
		 */
		public String getDataString() {
			return this.result.getDateString();
		}
		
		public String getPaginaString() {
			return this.result.getPageString();
		}

		/**
		 * Swaps only the stored result; the text on screen stays as it was until the caller
		 * updates the TextViews, as getView does.
		 */
		public void setItem(SearchResult result) {
			this.result = result;
		}
		
	}
	
	/**
	 * Summary above the list: the query in quotes, the current issue date in upper case, and the
	 * result count, so 3 results give "3 RISULTATI". The values are captured at construction,
	 * which is why getView builds a new header each time.
	 */
	class HeaderView extends LinearLayout {

		public HeaderView(Context context) {
			super(context);
			
			this.setOrientation(LinearLayout.VERTICAL);
			
			TextView tv1 = new TextView(context);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
			tv1.setTypeface(PublicationManager.getTypefaceThin());
			tv1.setText("Hai cercato \"" + SearchManager.getInstance().getQuery() + "\"");
			tv1.setTextColor(Color.parseColor("#FFBABABA"));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			llp.setMargins(PublicationManager.getInstance().dpToPx(30), PublicationManager.getInstance().dpToPx(20), PublicationManager.getInstance().dpToPx(30), PublicationManager.getInstance().dpToPx(6));
			tv1.setLayoutParams(llp);
			this.addView(tv1);
			
			TextView tv2 = new TextView(context);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
			// The chained calls need a current issue with issue info and a date; a null anywhere
			// in the chain throws.
			tv2.setText(PublicationManager.getInstance().getCurrentIssue().getIssueInfo().getIssueDate().toUpperCase());
			
			tv2.setTextColor(Color.BLACK);
			tv2.setTypeface(PublicationManager.getTypefaceLight());
			llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			llp.setMargins(PublicationManager.getInstance().dpToPx(30), 0, PublicationManager.getInstance().dpToPx(30), 0);
			tv2.setLayoutParams(llp);
			this.addView(tv2);

			TextView tv3 = new TextView(context);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			tv3.setText(SearchManager.getInstance().getResults().size() + " RISULTATI");
			tv3.setTextColor(Color.BLACK);
			tv3.setTypeface(PublicationManager.getTypefaceThin());
			llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			llp.setMargins(PublicationManager.getInstance().dpToPx(35), PublicationManager.getInstance().dpToPx(40), PublicationManager.getInstance().dpToPx(30),
					PublicationManager.getInstance().dpToPx(40));
			tv3.setLayoutParams(llp);
			this.addView(tv3);
			
			// With zero results there is nothing to separate, so no rule is drawn under the count.
			if (SearchManager.getInstance().getResults().size() > 0) {
				DividerView dividerView = new DividerView(context);
				dividerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PublicationManager.getInstance().dpToPx(4)));
				this.addView(dividerView);
			}
		}
	
	}
	
	/**
	 * The Context must give access to assets holding the arrow images; the bitmap is loaded here,
	 * before any row can be built.
	 */
	public SearchAdapter(Context context) {
		super();
		this.context = context;
		this.loadArrow();
	}
	
	private void loadArrow() {
		InputStream is = null;
		try {
			AssetManager am = this.context.getAssets();
			
			if (PublicationManager.highDensity)
				is = am.open("images/arrow_dx@2x.png");
			else
				is = am.open("images/arrow_dx.png");
			
			// decodeStream returns null for data it cannot decode, which leaves rows without an
			// arrow and throws no exception.
			this.arrowBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Throwable e) {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable e1) {
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		// One more than the result count, for the header; an empty result list still gives a count
		// of 1 and shows the header alone.
		return SearchManager.getInstance().getResults().size() + 1;
	}

	/** The header and the result rows are two view types, so a recycled header never comes back as a row. */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the header, type 0; every other position is a result row, type 1.
		return position == 0 ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the SearchResult.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is rebuilt on every call and convertView is ignored for it, so its text
		// follows the current query and results.
		if (position == 0) {
			return new HeaderView(this.context);
		}
		
		// Position p maps to result p − 1; with 5 results, positions 1 to 5 cover indices 0 to 4.
		SearchResult searchResult = SearchManager.getInstance().getResults().get(position - 1);
		
		if (convertView == null) {
			// A fresh row fills its text in its constructor, so no refresh is needed here.
			return new ResultView(this.context, searchResult);
		} else {
			// A recycled view is a ResultView: the header has a view type of its own.
			ResultView resultView = (ResultView)convertView;
			resultView.setItem(searchResult);
		
			// A reused row is refreshed field by field, as the constructor fills it.
			resultView.getData().setText(searchResult.getDate());
			resultView.getSezione().setText(searchResult.getSection().toUpperCase());
			resultView.getPagina().setText("PAG. " + searchResult.getPageString());
			resultView.getTitolo().setText(searchResult.getTitle());
			
			TextView firma = resultView.getFirma();
			String signature = searchResult.getSignature();
			
			if (signature != null) {
				firma.setText(signature);
				firma.setVisibility(TextView.VISIBLE);
			} else {
				firma.setText("");
				firma.setVisibility(TextView.GONE);
			}
		}
		// Reached only on the recycling path, where convertView is the refreshed row.
		return convertView;
	}

}
