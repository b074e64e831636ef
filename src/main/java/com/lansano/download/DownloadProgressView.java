/*
 * Builds a centered 250dp square overlay that shows download progress. It stacks a title row, a
 * percentage label, an indeterminate spinner and a cancel button in four rows, each a quarter of
 * the height. initViews builds the whole hierarchy once from either constructor, setNewPercentage
 * updates the label, and the button forwards clicks to whichever CancelListener was passed to
 * setListner. dispatchDraw paints a rounded card and two divider lines around the middle rows
 * before the children draw. On detach, release removes the children and clears the listener, the
 * paints and the bounds.
 */
package com.lansano.download;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansano.config.PublicationManager;

public class DownloadProgressView extends RelativeLayout {

    /**
     * Receives cancel clicks; it is null until setListner is called and is set back to null by
     * release, and while it is null clicks are ignored.
     */
    private CancelListener listener;
    /**
     * Created in initViews and read only by dispatchDraw; the divider's stroke width of 0 makes
     * Android draw a one-pixel hairline.
     */
    private Paint fillPaint, borderPaint, dividerPaint;

    /**
     * Reused on every draw by resetting its corners, so dispatchDraw does not allocate per frame.
     */
    private RectF bounds;

    private TextView percentText;

    private Button cancelButton;

    public static float widthRatio = 0.453125f, heightRatio = 0.2421875f;
    /**
     * Fraction of the width the divider lines span; the rest is split evenly as left and right
     * margins.
     */
    public static float insetRatio = 0.75f;

    ProgressBar spinner;
    /**
     * Kept as fields so dispatchDraw can read the row edges and release can detach them.
     */
    LinearLayout titleContainer, percentContainer, spinnerContainer, buttonContainer;
    private LinearLayout contentLayout;

    public DownloadProgressView(Context context) {
        super(context);
        // Removing any LayoutTransition keeps child additions and removals from being animated.
        this.setLayoutTransition(null);
        initViews(context);
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setLayoutTransition(null);
        initViews(context);
    }

    private void initViews(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        // compute the best width and height
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        int w = width;
        int h = height;

        // Both orientations resolve to the same 250dp square, so the screen metrics read above do
        // not change the final size.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            w = PublicationManager.getInstance().dpToPx(250);
            h = PublicationManager.getInstance().dpToPx(250);
        } else {
            w = PublicationManager.getInstance().dpToPx(250);
            h = PublicationManager.getInstance().dpToPx(250);
        }

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#7f000000"));
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setStrokeWidth(2.0f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#CCFFFFFF"));
        fillPaint.setAntiAlias(true);

        dividerPaint = new Paint();
        dividerPaint.setColor(Color.parseColor("#FFe5e5e5"));
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(0.0f);

        // These are RelativeLayout params, so the centering rule takes effect only when the parent
        // is a RelativeLayout.
        LayoutParams layoutParam = new LayoutParams(w, h);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(layoutParam);
        this.setGravity(Gravity.CENTER);
        // The tag allows the overlay to be found with findViewWithTag.
        this.setTag("downloadprogressbarview");

        // add the content layout that contains all the request content elements
        contentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The content column fills the card, so its children's coordinates line up with this
        // view's canvas in dispatchDraw.
        contentLayoutParams.weight = 1;
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // title
        titleContainer = new LinearLayout(context);
        // Each of the four rows gets h / 4 pixels; for example, if dpToPx(250) returns 500 each
        // row is 125 pixels, and any remainder of the division is left unused at the bottom.
        LinearLayout.LayoutParams titleContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h / 4);
        titleContainer.setLayoutParams(titleContainerParams);
        titleContainer.setGravity(Gravity.CENTER);
        titleContainer.setOrientation(LinearLayout.VERTICAL);

        TextView titleText = new TextView(context);
        titleText.setTypeface(PublicationManager.getTypefaceBold(), Typeface.BOLD);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
        titleText.setTextColor(Color.parseColor("#FF626263"));
        titleText.setText("Download in corso");
        titleText.setGravity(Gravity.TOP | Gravity.CENTER);
        titleContainer.addView(titleText);

        contentLayout.addView(titleContainer);

        // percentage label
        percentContainer = new LinearLayout(context);
        LinearLayout.LayoutParams percentContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h / 4);
        percentContainer.setLayoutParams(percentContainerParams);
        percentContainer.setGravity(Gravity.CENTER);
        percentContainer.setOrientation(LinearLayout.VERTICAL);

        percentText = new TextView(context);
        percentText.setGravity(Gravity.CENTER_HORIZONTAL);
        percentText.setTypeface(PublicationManager.getTypefaceRegular(), Typeface.NORMAL);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f);
        percentText.setTextColor(Color.parseColor("#FF626263"));
        // Stays blank until the first setNewPercentage call.
        percentText.setText(""); //initial value
        percentContainer.addView(percentText);

        contentLayout.addView(percentContainer);

        // spinner
        spinnerContainer = new LinearLayout(context);
        LinearLayout.LayoutParams spinnerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h / 4);
        spinnerContainer.setLayoutParams(spinnerContainerParams);
        spinnerContainer.setGravity(Gravity.CENTER);
        spinnerContainer.setOrientation(LinearLayout.VERTICAL);

        // The legacy flag selects the platform progressBarStyle attribute; otherwise the default
        // ProgressBar style applies.
        if (PublicationManager.useLegacyStyle) {
            spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        } else {
            spinner = new ProgressBar(context);
        }
        // Indeterminate because the numeric progress is shown by percentText, not by the bar.
        spinner.setIndeterminate(true);
        spinnerContainer.addView(spinner);

        contentLayout.addView(spinnerContainer);


        // button
        buttonContainer = new LinearLayout(context);
        LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h / 4);
        buttonContainer.setLayoutParams(buttonContainerParams);
        buttonContainer.setGravity(Gravity.CENTER);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        cancelButton = new Button(context);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setTypeface(PublicationManager.getTypefaceRegular(), Typeface.NORMAL);
        cancelButton.setTextColor(Color.parseColor("#FF000000"));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setText("ANNULLA");
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Checked on each click because the listener may be set after construction or
                // cleared by release.
                if (listener != null)
                    listener.onCancel(arg0);
            }
        });
        buttonContainer.addView(cancelButton);

        contentLayout.addView(buttonContainer);

        this.addView(contentLayout);

        bounds = new RectF();
    }

    /**
     * Set the listener for this view.
     * */
    public void setListner(CancelListener listener) {
        // Replaces any earlier listener; passing null makes the cancel button do nothing.
        this.listener = listener;
    }

    public interface CancelListener {
        /**
         * Receives the clicked cancel button as the view argument.
         */
        public void onCancel(View v);
    }

    /**
     * @param text The new string to show in the textview
     */
    public void setNewPercentage(String text) {

        // The field is null after release, so late updates are dropped instead of failing.
        if (percentText != null) {
            // The caller supplies only the number, for example "42" is shown as "42%"; the text is
            // not checked.
            percentText.setText(text + "%");
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Uses the measured size, so the card matches the last layout pass.
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // Horizontal margin for the dividers; for width 500, 0.75 * 500 = 375, so (500 - 375) / 2
        // = 62 and the lines run from x 62 to x 438.
        int hiline = (width - (int) (insetRatio * (float) (width))) / 2;

        // Draw the background with rounded borders
        bounds.set(0, 0, width, height);
        // The fill is drawn first and the 2-pixel border over its edge, both with 5-pixel corner
        // radii.
        canvas.drawRoundRect(bounds, 5, 5, fillPaint);
        canvas.drawRoundRect(bounds, 5, 5, borderPaint);

        // top line
        canvas.drawLine(hiline, titleContainer.getBottom(), width - hiline, titleContainer.getBottom(), dividerPaint);

        // bottom line
        canvas.drawLine(hiline, buttonContainer.getTop(), width - hiline, buttonContainer.getTop(), dividerPaint);

        // Called last so the children draw on top of the card and dividers.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tears down the hierarchy before the framework finishes detaching this view.
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Releases the child views, the listener and the drawing objects of this view.
     */
    private void release() {

        // Each block hides a view, detaches it from its parent and clears the field, so parts
        // already released are skipped.
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
            // Dropping the click listener releases the anonymous class that refers back to this
            // view.
            cancelButton.setOnClickListener(null);
            if (cancelButton.getParent() != null)
                ((ViewGroup) cancelButton.getParent()).removeView(cancelButton);
            cancelButton = null;
        }

        if (spinner != null) {
            spinner.setVisibility(View.GONE);
            if (spinner.getParent() != null) {
                ((ViewGroup) spinner.getParent()).removeView(spinner);
            }
            spinner = null;
        }

        if (titleContainer != null) {
            titleContainer.setVisibility(View.GONE);
            titleContainer.removeAllViews();
            if (titleContainer.getParent() != null)
                ((ViewGroup) titleContainer.getParent()).removeView(titleContainer);
            titleContainer = null;
        }

        if (percentContainer != null) {
            // The label lives inside percentContainer, so it is handled before that container is
            // emptied.
            if (percentText != null) {
                percentText.setVisibility(View.GONE);
                if (percentText.getParent() != null) {
                    ((ViewGroup) percentText.getParent()).removeView(percentText);
                    percentText = null;
                }
            }
            percentContainer.setVisibility(View.GONE);
            percentContainer.removeAllViews();
            if (percentContainer.getParent() != null)
                ((ViewGroup) percentContainer.getParent()).removeView(percentContainer);
            percentContainer = null;
        }

        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(GONE);
            spinnerContainer.removeAllViews();
            if (spinnerContainer.getParent() != null)
                ((ViewGroup) spinnerContainer.getParent()).removeView(spinnerContainer);
            spinnerContainer = null;
        }

        if (buttonContainer != null) {
            buttonContainer.setVisibility(GONE);
            buttonContainer.removeAllViews();
            if (buttonContainer.getParent() != null)
                ((ViewGroup) buttonContainer.getParent()).removeView(buttonContainer);
            buttonContainer = null;
        }

        if (contentLayout != null) {
            contentLayout.setVisibility(GONE);
            contentLayout.removeAllViews();
            if (contentLayout.getParent() != null)
                ((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
            contentLayout = null;
        }

        // After the children are gone, the view itself is hidden and its listener and drawing
        // objects are released.
        this.setVisibility(View.GONE);
        listener = null;
        fillPaint = null;
        borderPaint = null;
        dividerPaint = null;
        bounds = null;
        this.removeAllViews();
    }

}
