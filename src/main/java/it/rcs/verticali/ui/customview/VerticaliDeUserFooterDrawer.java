/*
 * Builds one styled row of the navigation drawer menu from a fixed item layout: a contact entry
 * for variant 1, a logout entry for variant 0 and any other value. Construction inflates the
 * layout, binds its label, container, separator and right icon, then applies colours, font,
 * background selector and icon looked up from the StyleManager singleton, keyed per variant.
 * Callers only pick the variant and attach a click listener to the whole inflated row.
 */
package it.rcs.verticali.ui.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnodex.platform.conf.FontRegistry;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.ui.style2.ViewStyles;
import com.belnodex.platform.util.DeviceUtils;

import it.rcs.oggi.R;

public class VerticaliDeUserFooterDrawer extends RelativeLayout {

    // ╔══════════════════════════════════════════════╗
    // ║                    FIELDS                    ║
    // ╚══════════════════════════════════════════════╝
    private View contentView;
    private CustomTextView labelView;
    private ViewGroup parentGroup;
    private View separatorView;
    private ImageView rightIconView;
    private String rightIconKey;
    /**
     * Chooses the style branch in applyMenuStyle; the XML constructor leaves it at 0, which gives
     * the logout row.
     */
    private int variant = 0;


    // ╔══════════════════════════════════════════════╗
    // ║                CONSTRUCTORS/INIT             ║
    // ╚══════════════════════════════════════════════╝
    public VerticaliDeUserFooterDrawer(Context context, int variant) {
        super(context);
        // The variant has to be set before init, since applyMenuStyle reads it straight away.
        this.variant = variant;

        init();
    }

    public VerticaliDeUserFooterDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // Order matters: the layout must be added before bindViews looks inside it, and styling
        // needs the bound views.
        setContentView(R.layout.item_list_drawer_menu_item);

        bindViews();

        applyMenuStyle();
    }

    private void bindViews() {
        labelView = (CustomTextView) contentView.findViewById(R.id.tv_label);
        parentGroup = (ViewGroup) contentView.findViewById(R.id.vg_parent);
        separatorView = (View) contentView.findViewById(R.id.v_separator);
        rightIconView = (ImageView)contentView.findViewById(R.id.iv_right_icon);
    }

    private void applyMenuStyle() {
        String rightIconName;
        int resId;
        final String SMARTPHONE_RIGHT_ICON = "ui.menu.section.righticon.smartphone";
        final String TABLET_RIGHT_ICON = "ui.menu.section.righticon.tablet";

        // Both branches style the row the same way and differ in the label text, the label gravity
        // and the navigation id passed to StyleManager: "" for the background colours and
        // "contactID" for the icon and separator in variant 1, "logoutID" throughout otherwise.
        switch (this.variant) {
            case 1:
                // The key for the resource-based right icon depends on the device class and is
                // read further down, after the gradient icon.
                this.rightIconKey = DeviceUtils.isTablet(getContext()) ? TABLET_RIGHT_ICON : SMARTPHONE_RIGHT_ICON;
                labelView.setText("Contattaci");
                labelView.setGravity(Gravity.LEFT);
                // colore del testo in funzione dello stato normale e selezionato.
                int normalTextColor = StyleManager.getInstance().getColor("ui.menu.section.text.color");
                int selectedTextColor = StyleManager.getInstance().getColor("ui.menu.section.text.selected.color");
                // The label colour switches between the normal and selected style colours
                // according to the view state.
                labelView.setTextColor(ViewStyles.createTextColorList(normalTextColor, selectedTextColor));

                int normalBackgroundColor = StyleManager.getInstance().getNavigationColor(
                        "",
                        "ui.menu.section.background.color"
                );
                int selectedBackgroundColor = StyleManager.getInstance().getNavigationColor(
                        "",
                        "ui.menu.section.selected.background.color"
                );

                ColorDrawable checkedDrawable = new ColorDrawable(selectedBackgroundColor);
                ColorDrawable uncheckedDrawable = new ColorDrawable(normalBackgroundColor);
                // A selector is built from the unchecked and checked drawables, so the container
                // shows the selected colour in its checked state and the normal colour otherwise.
                StateListDrawable listDrawable = ViewStyles.createCheckableSelector(uncheckedDrawable, checkedDrawable);

                // View.setBackground exists from API 16; older releases only have
                // setBackgroundDrawable.
                if(android.os.Build.VERSION.SDK_INT >= 16) {
                    parentGroup.setBackground(listDrawable);
                }else{
                    parentGroup.setBackgroundDrawable(listDrawable);
                }
                // A registered item font wins; without one the label falls back to the default
                // typeface with the style parsed from ui.menu.section.text.style.
                if(FontRegistry.getInstance().getFont(FontRegistry.itemFont)!=null)
                    labelView.setFont(FontRegistry.getInstance().getFont(FontRegistry.itemFont));
                else
                    labelView.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().getValue("ui.menu.section.text.style")));

                rightIconName= "ui.menu.section.icon.url";
                String selRightIconName = "ui.menu.section.selected.icon.url";

                // The icon gradient is loaded first, and its visibility is set from whether a
                // drawable ended up in the view.
                StyleManager.getInstance().loadGradientIntoView("contactID",
                        rightIconName, selRightIconName ,rightIconView);

                if(rightIconView.getDrawable()!=null)
                    rightIconView.setVisibility(View.VISIBLE);
                else
                    rightIconView.setVisibility(View.GONE);


                // This second lookup decides the final visibility: the style value is taken as a
                // drawable name in this package, so a null value gives -1 and an unknown name
                // gives 0 from getIdentifier, both hiding the icon; only a found resource replaces
                // the image and shows it.
                rightIconName = StyleManager.getInstance().getValue(this.rightIconKey);
                resId = rightIconName != null ? getContext().getResources().getIdentifier(rightIconName, "drawable", getContext().getPackageName()) : -1;
                if (resId != 0 && resId != -1) {
                    rightIconView.setVisibility(View.VISIBLE);
                    rightIconView.setImageResource(resId);
                } else {
                    rightIconView.setVisibility(View.GONE);
                }
                //riga separatrice
                separatorView.setBackgroundColor(
                        StyleManager.getInstance().getNavigationColor("contactID", "ui.menu.section.separator.color"));
                break;

            case 0:
            default:
                // Same device-dependent key as the contact branch.
                this.rightIconKey = DeviceUtils.isTablet(getContext()) ? TABLET_RIGHT_ICON : SMARTPHONE_RIGHT_ICON;


                this.labelView.setText("Logout");
                // Unlike the contact row, the logout label takes its alignment from
                // ui.menu.section.text.alignment.
                this.labelView.setGravity(ViewStyles.parseAlignment(StyleManager.getInstance().getValue("ui.menu.section.text.alignment")));
                // colore del testo in funzione dello stato normale e selezionato.
                int normalTextColor2 = StyleManager.getInstance().getColor("ui.menu.section.text.color");
                int selectedTextColor2 = StyleManager.getInstance().getColor("ui.menu.section.text.selected.color");
                this.labelView.setTextColor(ViewStyles.createTextColorList(normalTextColor2, selectedTextColor2));


                int normalBackgroundColor2 = StyleManager.getInstance().getNavigationColor(
                        "logoutID",
                        "ui.menu.section.background.color"
                );
                int selectedBackgroundColor2 = StyleManager.getInstance().getNavigationColor(
                        "logoutID",
                        "ui.menu.section.selected.background.color"
                );

                ColorDrawable checkedDrawable2 = new ColorDrawable(selectedBackgroundColor2);
                ColorDrawable uncheckedDrawable2 = new ColorDrawable(normalBackgroundColor2);
                StateListDrawable listDrawable2 = ViewStyles.createCheckableSelector(uncheckedDrawable2, checkedDrawable2);

                if(android.os.Build.VERSION.SDK_INT >= 16) {
                    parentGroup.setBackground(listDrawable2);
                }else{
                    parentGroup.setBackgroundDrawable(listDrawable2);
                }
                if(FontRegistry.getInstance().getFont(FontRegistry.itemFont)!=null)
                    this.labelView.setFont(FontRegistry.getInstance().getFont(FontRegistry.itemFont));
                else
                    this.labelView.setTypeface(null, ViewStyles.parseFontStyle(StyleManager.getInstance().getValue("ui.menu.section.text.style")));

                 rightIconName= "ui.menu.section.icon.url";
                String selRightIconName2 = "ui.menu.section.selected.icon.url";


                // Same two-step icon handling as the contact row, with the logoutID navigation id;
                // the resource lookup below again has the last word on visibility.
                StyleManager.getInstance().loadGradientIntoView("logoutID",
                        rightIconName, selRightIconName2 ,rightIconView);
                if(rightIconView.getDrawable()!=null)
                   rightIconView.setVisibility(View.VISIBLE);
                else
                    rightIconView.setVisibility(View.GONE);



                String rightIconName2 = StyleManager.getInstance().getValue(this.rightIconKey);
                int resId2 = rightIconName2 != null ? getContext().getResources().getIdentifier(rightIconName2, "drawable", getContext().getPackageName()) : -1;
                if (resId2 != 0 && resId2 != -1) {
                    rightIconView.setVisibility(View.VISIBLE);
                    rightIconView.setImageResource(resId2);
                } else {
                    rightIconView.setVisibility(View.GONE);
                }
                separatorView.setBackgroundColor(
                        StyleManager.getInstance().getNavigationColor("logoutID", "ui.menu.section.separator.color"));
                break;
        }

    }


    // ╔══════════════════════════════════════════════╗
    // ║               CONFIGURE METHODS              ║
    // ╚══════════════════════════════════════════════╝

    @SuppressLint("InflateParams")
    public void setContentView(int resource) {
        // Inflated without a parent, which is why the layout params are set by hand before adding.
        contentView = LayoutInflater.from(this.getContext()).inflate(resource, null, false);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Making the inflated row clickable lets it consume touches and take press states itself;
        // setClickListener targets this row, not the outer layout.
        contentView.setClickable(true);

        this.addView(contentView);
    }

    public View getContentView() {
        return contentView;
    }

    public void setClickListener(View.OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }
}
