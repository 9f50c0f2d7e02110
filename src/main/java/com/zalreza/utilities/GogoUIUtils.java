/*
 * Maps the app's integer place-type codes, category strings, expertise levels and weather codes to
 * resource ids for styles, colors, drawables and selectors. It also builds a few runtime objects
 * from those ids: a done/discard action bar, tiled star rating-bar drawables and parsed color
 * state lists. Most mappers are plain switches where 5001, 5002 and 5003 (and in some, 5005 or
 * 5006) get their own resource and every other code falls to a default, so an unknown code never
 * fails but quietly gets default styling. String overloads turn a category string into a code
 * through GogoUtils.getCategoryIdForString and then reuse the int version. ThemeColors caches one
 * ThemeColor per code; it resolves all int ids at construction and loads the color list and
 * bitmaps lazily through the application context.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;

/**
 * A class that provides useful UI functions
 * 
 */
public final class GogoUIUtils
{
    /**
     * Log tag used only by getColorListFromResourceId when parsing a color list fails.
     */
    private static final String TAG = "GogoUIUtils";

    /**
     * Private constructor; the class holds only static helpers and is never instantiated.
     */
    private GogoUIUtils()
    {
    }

    /**
     * Receives clicks from the two buttons that doneDiscardActionBar places in the action bar.
     * Each button is disabled before its method is called, so the callback gets an already
     * disabled view and must re-enable it if the screen stays open.
     */
    public interface DoneDiscardAbCallback
    {

        void onDone(View done);

        void onDiscard(View discard);
    }

    /**
     * Replaces the activity's action bar content with the done/discard layout. The context must be
     * an AppCompatActivity with a support action bar, since it is cast and its action bar is used
     * directly; any other context throws ClassCastException at the cast.
     */
    public static void doneDiscardActionBar(final Context context, final DoneDiscardAbCallback callback)
    {
        // Inflate the custom view
        AppCompatActivity activity = (AppCompatActivity) context;
        // Inflating with the action bar's themed context makes the custom view pick up the action
        // bar theme rather than the activity's.
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSupportActionBar()
                .getThemedContext()
                .getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the root's own layout params are dropped; setCustomView below
        // supplies MATCH_PARENT params in their place.
        final View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_discard, null);

        // The layout must contain actionbar_done and actionbar_discard, since both lookups are
        // used without a null check.
        View done = customActionBarView.findViewById(R.id.actionbar_done);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Disabling the view first stops a quick second tap from calling onDone twice
                // before the screen reacts.
                v.setEnabled(false);
                callback.onDone(v);

            }
        });
        // cancel button
        View discard = customActionBarView.findViewById(R.id.actionbar_discard);
        discard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Same guard as the done button, so onDiscard runs once per enable.
                v.setEnabled(false);
                callback.onDiscard(v);
            }
        });

        // Show the custom action bar view and hide the normal Home icon and title
        final ActionBar actionBar = activity.getSupportActionBar();
        // The mask names custom, home and title, and only custom is set in the options, so custom
        // is turned on while home and title are turned off; flags outside the mask keep their
        // current values.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        // MATCH_PARENT in both directions lets the two buttons span the whole bar.
        actionBar.setCustomView(customActionBarView,
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Turns off the up arrow as well, leaving the two buttons as the only controls in the bar.
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The background comes from the theme attribute done_discard_bg, resolved to a drawable id
        // by getAttrId, so each theme can supply its own.
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, getAttrId(R.attr.done_discard_bg, context)));
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     * 
     * @param dp
     *            A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over the 160 dpi baseline gives the scale; at 480 dpi the factor is 3, so 16
        // dp becomes 48 px. The result is not rounded, so callers that need whole pixels must
        // round or cast it themselves.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Resolves a theme attribute to the resource id it points to. Returns 0 when the context has
     * no theme or the attribute does not resolve to a resource, so callers that pass the result to
     * ContextCompat.getDrawable depend on the attribute being defined in the active theme.
     */
    public static int getAttrId(int attr, Context c)
    {
        Resources.Theme theme = c.getTheme();
        int resourceId = 0;
        if (theme != null)
        {
            TypedValue typedValue = new TypedValue();
            // resolveRefs set to true follows chains of attribute references down to the final
            // resource before resourceId is read.
            theme.resolveAttribute(attr, typedValue, true);
            resourceId = typedValue.resourceId;
        }

        return resourceId;
    }

    /**
     * Reads a dimension attribute from the context's theme; the returned int is a pixel size, not
     * a resource id.
     */
    public static int getDimenFromAttr(Context context, int attr)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // getDimension converts the value to pixels for the current density and the int cast
        // truncates, so 56.75 px becomes 56; an attribute missing from the theme yields the
        // default 0.
        int attributeResourceId = (int) a.getDimension(0, 0);
        // The TypedArray must be recycled after reading; the value is already held in a local
        // before this call.
        a.recycle();
        return attributeResourceId;
    }

    /**
     * Picks the activity theme style for a place-type code: 5001, 5002, 5003 and 5005 have their
     * own styles, and every other code, 5006 included, gets Region. The initial assignment is
     * always replaced by the switch.
     */
    public static int getSearchCategoryTheme(int placeType){
        int themeResId = R.style.Region;
        switch(placeType){
            case 5001:
                themeResId = R.style.Restaurants;
                break;
            case 5002:
                themeResId = R.style.Hotels;
                break;
            case 5003:
                themeResId = R.style.Attractions;
                break;
            case 5005:
                themeResId = R.style.Trips;
                break;
            default:
                themeResId = R.style.Region;
                break;
        }
        return themeResId;
    }
    /**
     * Same mapping as getSearchCategoryTheme but to the NoActionBar variant of each style; the two
     * switches must list the same codes to stay in step.
     */
    public static int getSearchCategoryThemeNoActionBar(int placeType){
        int themeResId = R.style.Region_NoActionBar;
        switch(placeType){
            case 5001:
                themeResId = R.style.Restaurants_NoActionBar;
                break;
            case 5002:
                themeResId = R.style.Hotels_NoActionBar;
                break;
            case 5003:
                themeResId = R.style.Attractions_NoActionBar;
                break;
            case 5005:
                themeResId = R.style.Trips_NoActionBar;
                break;
            default:
                themeResId = R.style.Region_NoActionBar;
                break;
        }
        return themeResId;
    }

    /**
     * Matches the category name case-insensitively, so "hotel" and "HOTEL" both give the Hotels
     * style; null or any other string leaves the Region default.
     */
    public static int getCategoryTheme(String category){
        int themeResId = R.style.Region;
        if (category != null) {
            if (category.equalsIgnoreCase("Restaurant")) {
                themeResId = R.style.Restaurants;
            }
            else if (category.equalsIgnoreCase("Hotel")) {
                themeResId = R.style.Hotels;
            }
            else if (category.equalsIgnoreCase("Attraction")) {
                themeResId = R.style.Attractions;
            }
            else if (category.equalsIgnoreCase("Trip")) {
                themeResId = R.style.Trips;
            }
        }
        return themeResId;
    }

    /**
     * Returns a color resource id, not a color value; getColorForPlaceType resolves it. Unlike
     * most mappers here, 5005 and 5006 also have their own entries, and everything else gets
     * no_category_color.
     */
    public static int getColorIdForPlaceType(int placeType){
        int colorId;
        switch(placeType){
            case 5001:
                colorId = R.color.restaurants_color;
                break;
            case 5002:
                colorId = R.color.hotels_color;
                break;
            case 5003:
                colorId = R.color.attractions_color;
                break;
            case 5005:
                colorId = R.color.trips_color;
                break;
            case 5006:
                colorId = R.color.default_white;
                break;
            default:
                colorId = R.color.no_category_color;
                break;
        }
        return colorId;
    }

    /**
     * Status variant of getColorIdForPlaceType with the same five explicit codes; codes outside
     * them get the pink status color.
     */
    public static int getStatusColorIdForPlaceType(int placeType){
        int colorId;
        switch(placeType){
            case 5001:
                colorId = R.color.primary_red_status;
                break;
            case 5002:
                colorId = R.color.primary_teal_status;
                break;
            case 5003:
                colorId = R.color.primary_blue_status;
                break;
            case 5005:
                colorId = R.color.primary_purple_status;
                break;
            case 5006:
                colorId = R.color.default_white_status;
                break;
            default:
                colorId = R.color.primary_pink_status;
                break;
        }
        return colorId;
    }

    /**
     * Resolves the id to a packed ARGB color int through Resources.getColor, which uses no theme.
     */
    public static int getColorForPlaceType(Context context,int placeType){
        Resources r = context.getResources();
        return r.getColor(getColorIdForPlaceType(placeType));
    }

    public static int getColorForPlaceType(Context context,String strType){
        // Any string whose code is not in the int switch ends up with no_category_color.
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getColorForPlaceType(context,catType);
    }


    /**
     * Only 5001, 5002 and 5003 are matched, so 5005 and 5006 share the pink semi-transparent
     * default with unknown codes.
     */
    public static int getColorIdForPhotoCount(int placeType){
        int colorId;
        switch(placeType){
            case 5001:
                colorId = R.color.primary_red_semi;
                break;
            case 5002:
                colorId = R.color.primary_teal_semi;
                break;
            case 5003:
                colorId = R.color.primary_blue_semi;
                break;
            default:
                colorId = R.color.primary_pink_semi;
                break;
        }
        return colorId;
    }

    /**
     * Three-way mapping with a neutral default selector for every other code; ThemeColor stores
     * the result as semiTransparentSelector.
     */
    public static int getSemiTransparentSelector(int placeType){
        int resId;
        switch (placeType){
            case 5001:
                resId = R.drawable.selector_transparent_semi_red;
                break;
            case 5002:
                resId = R.drawable.selector_transparent_semi_teal;
                break;
            case 5003:
                resId = R.drawable.selector_transparent_semi_blue;
                break;
            default:
                resId = R.drawable.selector_transparent_semi;
                break;
        }
        return resId;
    }

    /**
     * Same three explicit codes as the other icon mappers, with the pink icon for every other
     * code.
     */
    public static int getEmptyReviewResourceForPlaceType(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.red_empty_reviews_ic;
                break;
            case 5002:
                resourceId = R.drawable.teal_empty_reviews_ic;
                break;
            case 5003:
                resourceId = R.drawable.blue_empty_reviews_ic;
                break;
            default:
                resourceId = R.drawable.pink_empty_reviews_ic;
                break;
        }
        return resourceId;
    }

    /**
     * Map marker per type; codes other than 5001–5003 get the uncolored topic_map_ic.
     */
    public static int getMapIcon(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.topic_map_ic_red;
                break;
            case 5002:
                resourceId = R.drawable.topic_map_ic_teal;
                break;
            case 5003:
                resourceId = R.drawable.topic_map_ic_blue;
                break;
            default:
                resourceId = R.drawable.topic_map_ic;
                break;
        }
        return resourceId;
    }

    public static int getSortSelector(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.selector_sort_ic_red;
                break;
            case 5002:
                resourceId = R.drawable.selector_sort_ic_teal;
                break;
            case 5003:
                resourceId = R.drawable.selector_sort_ic_blue;
                break;
            default:
                resourceId = R.drawable.selector_sort_ic;
                break;
        }
        return resourceId;
    }

    public static int getFilterSelector(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.selector_filter_ic_red;
                break;
            case 5002:
                resourceId = R.drawable.selector_filter_ic_teal;
                break;
            case 5003:
                resourceId = R.drawable.selector_filter_ic_blue;
                break;
            default:
                resourceId = R.drawable.selector_filter_ic;
                break;
        }
        return resourceId;
    }

    public static int getHelpfulIcon(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.red_helpful_icon_selected;
                break;
            case 5002:
                resourceId = R.drawable.teal_helpful_icon_selected;
                break;
            case 5003:
                resourceId = R.drawable.blue_helpful_icon_selected;
                break;
            default:
                resourceId = R.drawable.pink_helpful_icon_selected;
                break;
        }
        return resourceId;
    }

    public static int getFabButtonForPlaceType(int placeType){
        int resourceid;
        switch (placeType){
            case 5001:
                resourceid = R.drawable.selector_list_fab_button_red;
                break;
            case 5002:
                resourceid = R.drawable.selector_list_fab_button_teal;
                break;
            case 5003:
                resourceid = R.drawable.selector_list_fab_button_blue;
                break;
            default:
                resourceid = R.drawable.selector_list_fab_button_pink;
                break;
        }
        return resourceid;
    }

    /**
     * Returns the _00 bookmark drawable for the type, while getCheckmark returns the _13 drawable
     * of the same color set; both are stored on ThemeColor next to the two animation ids.
     */
    public static int getBookmark(int placeType){
        int resourceid;
        switch (placeType){
            case 5001:
                resourceid = R.drawable.red_bookmark_00;
                break;
            case 5002:
                resourceid = R.drawable.teal_bookmark_00;
                break;
            case 5003:
                resourceid = R.drawable.blue_bookmark_00;
                break;
            default:
                resourceid = R.drawable.pink_bookmark_00;
                break;
        }
        return resourceid;
    }
    public static int getCheckmark(int placeType){
        int resourceid;
        switch (placeType){
            case 5001:
                resourceid = R.drawable.red_bookmark_13;
                break;
            case 5002:
                resourceid = R.drawable.teal_bookmark_13;
                break;
            case 5003:
                resourceid = R.drawable.blue_bookmark_13;
                break;
            default:
                resourceid = R.drawable.pink_bookmark_13;
                break;
        }
        return resourceid;
    }

    /**
     * Forward and reverse animation ids for a code come from two matching switches, so both must
     * change together when a code is added.
     */
    public static int getBookmarkAnimation(int placeType){
        int resourceid;
        switch (placeType){
            case 5001:
                resourceid = R.drawable.bookmark_animation_red;
                break;
            case 5002:
                resourceid = R.drawable.bookmark_animation_teal;
                break;
            case 5003:
                resourceid = R.drawable.bookmark_animation_blue;
                break;
            default:
                resourceid = R.drawable.bookmark_animation_pink;
                break;
        }
        return resourceid;
    }

    public static int getBookmarkReverseAnimation(int placeType){
        int resourceid;
        switch (placeType){
            case 5001:
                resourceid = R.drawable.bookmark_animation_red_reverse;
                break;
            case 5002:
                resourceid = R.drawable.bookmark_animation_teal_reverse;
                break;
            case 5003:
                resourceid = R.drawable.bookmark_animation_blue_reverse;
                break;
            default:
                resourceid = R.drawable.bookmark_animation_pink_reverse;
                break;
        }
        return resourceid;
    }

    /**
     * Tab counter background and tab selector below share the same three codes and an uncolored
     * default.
     */
    public static int getTabCounter(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.topic_tab_counter_bg_red;
                break;
            case 5002:
                resourceId = R.drawable.topic_tab_counter_bg_teal;
                break;
            case 5003:
                resourceId = R.drawable.topic_tab_counter_bg_blue;
                break;
            default:
                resourceId = R.drawable.topic_tab_counter_bg;
                break;
        }
        return resourceId;
    }

    public static int getTabSelector(int placeType){
        int resourceId;
        switch(placeType){
            case 5001:
                resourceId = R.drawable.topic_tab_bg_selector_red;
                break;
            case 5002:
                resourceId = R.drawable.topic_tab_bg_selector_teal;
                break;
            case 5003:
                resourceId = R.drawable.topic_tab_bg_selector_blue;
                break;
            default:
                resourceId = R.drawable.topic_tab_bg_selector;
                break;
        }
        return resourceId;
    }
    /**
     * Transparent button selector; the String overload below routes through
     * GogoUtils.getCategoryIdForString to this switch.
     */
    public static int getTransparentSelectorForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.selector_transparent_button_red;
                break;
            case 5002:
                resId = R.drawable.selector_transparent_button_teal;
                break;
            case 5003:
                resId = R.drawable.selector_transparent_button_blue;
                break;
            default:
                resId = R.drawable.selector_transparent_button;
                break;
        }
        return resId;
    }
    /**
     * The category string is mapped to a code by GogoUtils.getCategoryIdForString and then handled
     * by the int version.
     */
    public static int getTransparentSelectorForPlaceType(String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getTransparentSelectorForPlaceType(catType);
    }
    public static int getBorderedSelectorForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.selector_bordered_button_red;
                break;
            case 5002:
                resId = R.drawable.selector_bordered_button_teal;
                break;
            case 5003:
                resId = R.drawable.selector_bordered_button_blue;
                break;
            default:
                resId = R.drawable.selector_bordered_button;
                break;
        }
        return resId;
    }
    public static int getBorderedSelectorForPlaceType(String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getBorderedSelectorForPlaceType(catType);
    }

    /**
     * Selector counterpart of getBorderedButtonOnWhiteForPlaceType, with the same pink default.
     */
    public static int getBorderedButtonOnWhiteSelectorForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.selector_bordered_button_red_on_white;
                break;
            case 5002:
                resId = R.drawable.selector_bordered_button_teal_on_white;
                break;
            case 5003:
                resId = R.drawable.selector_bordered_button_blue_on_white;
                break;
            default:
                resId = R.drawable.selector_bordered_button_pink_on_white;
                break;
        }
        return resId;
    }

    /**
     * The default here is the pink selector, while getSolidButtonForPlaceType defaults to the
     * plain solid_button drawable.
     */
    public static int getSolidSelectorForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.selector_solid_button_red;
                break;
            case 5002:
                resId = R.drawable.selector_solid_button_teal;
                break;
            case 5003:
                resId = R.drawable.selector_solid_button_blue;
                break;
            default:
                resId = R.drawable.selector_solid_button_pink;
                break;
        }
        return resId;
    }
    public static int getSolidSelectorForPlaceType(String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getSolidSelectorForPlaceType(catType);
    }

    public static int getSolidBorderedSelectorForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.selector_solid_bordered_button_red;
                break;
            case 5002:
                resId = R.drawable.selector_solid_bordered_button_teal;
                break;
            case 5003:
                resId = R.drawable.selector_solid_bordered_button_blue;
                break;
            default:
                resId = R.drawable.selector_solid_bordered_button_pink;
                break;
        }
        return resId;
    }

    public static int getSolidBorderedSelectorForPlaceType(String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getSolidBorderedSelectorForPlaceType(catType);
    }

    /**
     * Picks a color state list resource for bordered button text and parses it; the result is null
     * if parsing fails.
     */
    public static ColorStateList getTextSelectorForPlaceType(Context context,int placeType){
        int iSelectorId;
        switch(placeType){
            case 5001:
                iSelectorId = R.color.selector_bordered_button_text_red;
                break;
            case 5002:
                iSelectorId = R.color.selector_bordered_button_text_teal;
                break;
            case 5003:
                iSelectorId = R.color.selector_bordered_button_text_blue;
                break;
            default:
                iSelectorId = R.color.selector_bordered_button_text;
                break;
        }
        return getColorListFromResourceId(context, iSelectorId);
    }

    public static ColorStateList getTextSelectorForPlaceType(Context context,String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getTextSelectorForPlaceType(context,catType);
    }

    /**
     * Parses a color state list XML resource into a ColorStateList. Any exception, such as a
     * missing resource or a malformed file, is logged at debug level and swallowed, so callers get
     * null instead of an exception and must be ready for it.
     */
    public static ColorStateList getColorListFromResourceId(Context context, int iResourceId) {
        ColorStateList colors = null;
        try {
            XmlResourceParser parser = context.getResources().getXml(iResourceId);
            colors = ColorStateList.createFromXml(context.getResources(), parser);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return colors;
    }


    /**
     * Plain drawable ids for bordered buttons; getBorderedSelectorForPlaceType gives the
     * state-selector version for the same codes.
     */
    public static int getBorderedButtonForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.bordered_button_red;
                break;
            case 5002:
                resId = R.drawable.bordered_button_teal;
                break;
            case 5003:
                resId = R.drawable.bordered_button_blue;
                break;
            default:
                resId = R.drawable.bordered_button;
                break;
        }
        return resId;
    }

    public static int getBorderedButtonOnWhiteForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.bordered_button_red_on_white;
                break;
            case 5002:
                resId = R.drawable.bordered_button_teal_on_white;
                break;
            case 5003:
                resId = R.drawable.bordered_button_blue_on_white;
                break;
            default:
                resId = R.drawable.bordered_button_pink_on_white;
                break;
        }
        return resId;
    }

    public static int getBorderedButtonOnWhiteForPlaceType(String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getBorderedButtonOnWhiteForPlaceType(catType);
    }

    public static int getSolidButtonForPlaceType(int placeType){
        int resId;
        switch(placeType){
            case 5001:
                resId = R.drawable.button_red;
                break;
            case 5002:
                resId = R.drawable.button_teal;
                break;
            case 5003:
                resId = R.drawable.button_blue;
                break;
            default:
                resId = R.drawable.solid_button;
                break;
        }
        return resId;
    }

    public static int getSolidButtonForPlaceType(String strType){
        int catType = GogoUtils.getCategoryIdForString(strType);
        return getSolidButtonForPlaceType(catType);
    }

    /**
     * Builds a three-layer rating bar drawable: two grey star layers for background and secondary
     * progress, and the type's colored star for progress. Each call decodes the bitmaps again and
     * returns a new drawable, so no two views share clip levels.
     */
    public static Drawable getRatingBarDrawable(Context context,int placeType){
        int iResourceId;
        switch(placeType){
            case 5001:
                iResourceId = R.drawable.red_star;
                break;
            case 5002:
                iResourceId = R.drawable.teal_star;
                break;
            case 5003:
                iResourceId = R.drawable.blue_star;
                break;
            default:
                iResourceId = R.drawable.pink_star;
                break;
        }
        Bitmap[] bmLayers = new Bitmap[3];
        Resources res = context.getResources();
        // Order matters: buildRatingBarDrawables assigns the background, secondaryProgress and
        // progress ids to indexes 0, 1 and 2.
        bmLayers[0] = BitmapFactory.decodeResource(res, R.drawable.grey_star);
        bmLayers[1] = BitmapFactory.decodeResource(res, R.drawable.grey_star);
        bmLayers[2] = BitmapFactory.decodeResource(res, iResourceId);
        return buildRatingBarDrawables(bmLayers);
    }
    /**
     * Same layering as getRatingBarDrawable, using the large star bitmaps.
     */
    public static Drawable getLargeRatingBarDrawable(Context context,int placeType){
        int iResourceId;
        switch(placeType){
            case 5001:
                iResourceId = R.drawable.large_red_star;
                break;
            case 5002:
                iResourceId = R.drawable.large_teal_star;
                break;
            case 5003:
                iResourceId = R.drawable.large_blue_star;
                break;
            default:
                iResourceId = R.drawable.large_pink_star;
                break;
        }
        Bitmap[] bmLayers = new Bitmap[3];
        Resources res = context.getResources();
        bmLayers[0] = BitmapFactory.decodeResource(res, R.drawable.large_grey_star);
        bmLayers[1] = BitmapFactory.decodeResource(res, R.drawable.large_grey_star);
        bmLayers[2] = BitmapFactory.decodeResource(res, iResourceId);
        return buildRatingBarDrawables(bmLayers);
    }
    /**
     * Here the empty star also varies by type, so both ids are chosen in one switch and the grey
     * star is not used.
     */
    public static Drawable getTopicUserRateRatingBarDrawable(Context context,int placeType){
        int iResourceId;
        int iEmptyResourceId;
        switch(placeType){
            case 5001:
                iResourceId = R.drawable.topic_red_rate_star;
                iEmptyResourceId = R.drawable.topic_red_empty_rate_star;
                break;
            case 5002:
                iResourceId = R.drawable.topic_teal_rate_star;
                iEmptyResourceId = R.drawable.topic_teal_empty_rate_star;
                break;
            case 5003:
                iResourceId = R.drawable.topic_blue_rate_star;
                iEmptyResourceId = R.drawable.topic_blue_empty_rate_star;
                break;
            default:
                iResourceId = R.drawable.topic_pink_rate_star;
                iEmptyResourceId = R.drawable.topic_pink_empty_rate_star;
                break;
        }
        Bitmap[] bmLayers = new Bitmap[3];
        Resources res = context.getResources();
        bmLayers[0] = BitmapFactory.decodeResource(res, iEmptyResourceId);
        bmLayers[1] = BitmapFactory.decodeResource(res, iEmptyResourceId);
        bmLayers[2] = BitmapFactory.decodeResource(res, iResourceId);
        return buildRatingBarDrawables(bmLayers);
    }
    /**
     * Same three layers with the shared empty review star under the type's colored one.
     */
    public static Drawable getTopicUserReviewRatingBarDrawable(Context context,int placeType){
        int iResourceId;
        switch(placeType){
            case 5001:
                iResourceId = R.drawable.topic_red_review_star;
                break;
            case 5002:
                iResourceId = R.drawable.topic_teal_review_star;
                break;
            case 5003:
                iResourceId = R.drawable.topic_blue_review_star;
                break;
            default:
                iResourceId = R.drawable.topic_pink_review_star;
                break;
        }
        Bitmap[] bmLayers = new Bitmap[3];
        Resources res = context.getResources();
        bmLayers[0] = BitmapFactory.decodeResource(res, R.drawable.topic_review_star_empty);
        bmLayers[1] = BitmapFactory.decodeResource(res, R.drawable.topic_review_star_empty);
        bmLayers[2] = BitmapFactory.decodeResource(res, iResourceId);
        return buildRatingBarDrawables(bmLayers);
    }
    /**
     * Takes no type: white full star over the white empty star, in the same layer order.
     */
    public static Drawable getTopicRatingBarDrawable(Context context){
        Bitmap[] bmLayers = new Bitmap[3];
        Resources res = context.getResources();
        bmLayers[0] = BitmapFactory.decodeResource(res, R.drawable.topic_wt_star_empty);
        bmLayers[1] = BitmapFactory.decodeResource(res, R.drawable.topic_wt_star_empty);
        bmLayers[2] = BitmapFactory.decodeResource(res, R.drawable.topic_wt_star_full);
        return buildRatingBarDrawables(bmLayers);
    }
    /**
     * Summary bar drawable per type; the result is kept on ThemeColor as topicSummaryBar.
     */
    public static int getTopicSummaryBar(int placeType){
        int iResourceId;
        switch(placeType){
            case 5001:
                iResourceId = R.drawable.red_bar;
                break;
            case 5002:
                iResourceId = R.drawable.teal_bar;
                break;
            case 5003:
                iResourceId = R.drawable.blue_bar;
                break;
            default:
                iResourceId = R.drawable.pink_bar;
                break;
        }
        return iResourceId;
    }

    /**
     * Review heart per type, kept on ThemeColor as topicHeart.
     */
    public static int getTopicHeartResourceId(int placeType){
        int iResourceId;
        switch(placeType){
            case 5001:
                iResourceId = R.drawable.topic_red_review_heart;
                break;
            case 5002:
                iResourceId = R.drawable.topic_teal_review_heart;
                break;
            case 5003:
                iResourceId = R.drawable.topic_blue_review_heart;
                break;
            default:
                iResourceId = R.drawable.topic_pink_review_heart;
                break;
        }
        return iResourceId;
    }
    /**
     * Levels 1 through 9 each have a color; 0, negatives and anything from 10 up all get
     * exp_enlightened.
     */
    public static int getExpertiseColor(int iLevel){
        int iColor;
        switch (iLevel){
            case 1: iColor = R.color.exp_tourist;break;
            case 2: iColor = R.color.exp_scout;break;
            case 3: iColor = R.color.exp_explorer;break;
            case 4: iColor = R.color.exp_connoisseur;break;
            case 5: iColor = R.color.exp_expert;break;
            case 6: iColor = R.color.exp_guru;break;
            case 7: iColor = R.color.exp_maven;break;
            case 8: iColor = R.color.exp_master;break;
            case 9: iColor = R.color.exp_authority;break;
            default: iColor = R.color.exp_enlightened;break;
        }
        return iColor;
    }
    /**
     * Same level range as getExpertiseColor; every level outside 1–9 gets expertises_10.
     */
    public static int getExpertiseShieldResourceId(int iLevel){
        int iResourceId;
        switch (iLevel){
            case 1: iResourceId = R.drawable.expertises_1;break;
            case 2: iResourceId = R.drawable.expertises_2;break;
            case 3: iResourceId = R.drawable.expertises_3;break;
            case 4: iResourceId = R.drawable.expertises_4;break;
            case 5: iResourceId = R.drawable.expertises_5;break;
            case 6: iResourceId = R.drawable.expertises_6;break;
            case 7: iResourceId = R.drawable.expertises_7;break;
            case 8: iResourceId = R.drawable.expertises_8;break;
            case 9: iResourceId = R.drawable.expertises_9;break;
            default: iResourceId = R.drawable.expertises_10;break;
        }
        return iResourceId;
    }

    /**
     * Level n picks the gradient named for level n and the one after it; level 9 and every other
     * value share the authority_enlightened gradient.
     */
    public static int getExpertiseSplashGradient(int iLevel){
        int iResourceId;
        switch (iLevel){
            case 1: iResourceId = R.drawable.exp_splash_gradient_tourist_scout;break;
            case 2: iResourceId = R.drawable.exp_splash_gradient_scout_explorer;break;
            case 3: iResourceId = R.drawable.exp_splash_gradient_explorer_connoisseur;break;
            case 4: iResourceId = R.drawable.exp_splash_gradient_connoisseur_expert;break;
            case 5: iResourceId = R.drawable.exp_splash_gradient_expert_guru;break;
            case 6: iResourceId = R.drawable.exp_splash_gradient_guru_maven;break;
            case 7: iResourceId = R.drawable.exp_splash_gradient_maven_master;break;
            case 8: iResourceId = R.drawable.exp_splash_gradient_master_authority;break;
            case 9: iResourceId = R.drawable.exp_splash_gradient_authority_enlightened;break;
            default: iResourceId = R.drawable.exp_splash_gradient_authority_enlightened;break;
        }
        return iResourceId;
    }

    /**
     * Maps a weather code to a theme attribute and resolves it through getAttrId, so the icon
     * follows the context's theme. Codes 2, 11 and any unknown code all give
     * weather_partly_cloudy; the attribute must be defined in that theme for a drawable to be
     * found.
     */
    public static Drawable getWeatherIcon(Context context, int code) {
        int resourceId;
        switch(code) {
            case 1: resourceId =  R.attr.weather_sunny; break;
            case 2: resourceId =  R.attr.weather_partly_cloudy; break;
            case 3: resourceId =  R.attr.weather_cloudy; break;
            case 4: resourceId =  R.attr.weather_rain; break;
            case 5: resourceId =  R.attr.weather_snow; break;
            case 6: resourceId =  R.attr.weather_sleet; break;
            case 7: resourceId =  R.attr.weather_thunderstorm; break;
            case 8: resourceId =  R.attr.weather_hail; break;
            case 9: resourceId =  R.attr.weather_torrential_rain; break;
            case 10: resourceId =  R.attr.weather_clear; break;
            case 11: resourceId =  R.attr.weather_partly_cloudy; break;
            default: resourceId =  R.attr.weather_partly_cloudy; break;
        }
        return ContextCompat.getDrawable(context, getAttrId(resourceId, context));
    }

    /**
     * Starts from weather_cloudy, which code 3 keeps by breaking at once and which every unlisted
     * code also gets; so an unknown code is colored cloudy while getWeatherIcon shows it as partly
     * cloudy. Codes 10 and 11 share the clear color.
     */
    public static int getWeatherColor(int code) {
        int weatherColor = R.color.weather_cloudy;
        switch(code) {
            case 1: weatherColor =  R.color.weather_sunny; break;
            case 2: weatherColor =  R.color.weather_partly_cloudy; break;
            case 3: break;
            case 4: weatherColor =  R.color.weather_rain; break;
            case 5: weatherColor =  R.color.weather_snow; break;
            case 6: weatherColor =  R.color.weather_sleet; break;
            case 7: weatherColor =  R.color.weather_thunderstorm; break;
            case 8: weatherColor =  R.color.weather_hail; break;
            case 9: weatherColor =  R.color.weather_torrential_rain; break;
            case 10: weatherColor =  R.color.weather_clear; break;
            case 11: weatherColor =  R.color.weather_clear; break;
        }
        return weatherColor;
    }

    /**
     * Status-bar counterpart of getWeatherColor, with the same cloudy default and codes 10 and 11
     * sharing one color.
     */
    public static int getWeatherStatusColor(int code) {
        int weatherColor = R.color.weather_cloudy_status;
        switch(code) {
            case 1: weatherColor =  R.color.weather_sunny_status; break;
            case 2: weatherColor =  R.color.weather_partly_cloudy_status; break;
            case 3: break;
            case 4: weatherColor =  R.color.weather_rain_status; break;
            case 5: weatherColor =  R.color.weather_snow_status; break;
            case 6: weatherColor =  R.color.weather_sleet_status; break;
            case 7: weatherColor =  R.color.weather_thunderstorm_status; break;
            case 8: weatherColor =  R.color.weather_hail_status; break;
            case 9: weatherColor =  R.color.weather_torrential_rain_status; break;
            case 10: weatherColor =  R.color.weather_clear_status; break;
            case 11: weatherColor =  R.color.weather_clear_status; break;
        }
        return weatherColor;
    }

    /**
     * Process-wide cache of ThemeColor objects keyed by place-type code, so the many lookups for
     * one code run once.
     */
    public static class ThemeColors {

        /**
         * Entries are added and never removed; every distinct code asked for, known or not, gets
         * its own entry.
         */
        private static final SparseArray<ThemeColor> cache = new SparseArray<ThemeColor>();


        /**
         * Converts the string with GogoUtils.getCategoryIdForString and uses the int key, so
         * strings that map to the same code share one instance.
         */
        public static ThemeColor get(String categoryString) {
            return get(GogoUtils.getCategoryIdForString(categoryString));

        }

        public static ThemeColor get(int categoryType) {
            // Locking the whole check-then-put keeps two threads from building separate ThemeColor
            // objects for the same code; every read and write of the cache goes through this
            // block.
            synchronized (cache) {
                ThemeColor theme = cache.get(categoryType);
                if (theme == null) {
                    theme = new ThemeColor(categoryType);
                    cache.put(categoryType, theme);
                }
                return theme;
            }
        }

        /**
         * Bundle of resource ids for one place-type code. Instances are shared through the cache
         * and the fields are public and mutable, so assigning one changes it for every caller
         * using that code. Values are resource ids, not resolved colors or drawables, apart from
         * the lazily loaded text selector and bitmaps.
         */
        public static class ThemeColor {

            /**
             * Color resource id from getColorIdForPlaceType; it must still be resolved through
             * Resources before drawing.
             */
            public int placeColor;
            public int emptyReview;

            public int borderedButton;
            public int borderedButtonSelector;
            public int borderedButtonOnWhite;
            public int borderedButtonOnWhiteSelector;
            public int solidButton;
            public int solidButtonSelector;
            public int solidBorderedButtonSelector;
            public int fabButton;
            /**
             * Filled from getColorIdForPhotoCount, so only codes 5001–5003 get their own overlay
             * color.
             */
            public int photoOverlayColor;

            public int tabCounter;
            public int tabSelector;

            public int mapIcon;
            public int helpfulIcon;
            public int filterSelector;
            public int sortSelector;

            public int bookmarkAnimation;
            public int bookmarkReverseAnimation;
            public int bookmark;
            public int checkmark;

            public int transparentButton;

            public int semiTransparentSelector;

            public int topicSummaryBar;
            public int topicHeart;

            /**
             * Filled on first use by getTextColorSelector and null until then.
             */
            private ColorStateList textColorSelector;

            /**
             * Decoded on first use and kept for as long as this shared instance lives.
             */
            private Bitmap phoneBitmap;
            private Bitmap directionBitmap;

            /**
             * Code this instance was built for; the lazy getters use it to pick their resources.
             */
            private int mCategoryType;

            /**
             * Fills every int field from the matching static mapper for the same code, so the ids
             * here always agree with what the mappers return directly.
             */
            public ThemeColor(int categoryType) {
                mCategoryType = categoryType;
                placeColor = getColorIdForPlaceType(mCategoryType);
                borderedButton = getBorderedButtonForPlaceType(mCategoryType);
                borderedButtonSelector = getBorderedSelectorForPlaceType(mCategoryType);
                borderedButtonOnWhite = getBorderedButtonOnWhiteForPlaceType(mCategoryType);
                borderedButtonOnWhiteSelector = getBorderedButtonOnWhiteSelectorForPlaceType(mCategoryType);
                solidButton = getSolidButtonForPlaceType(mCategoryType);
                solidButtonSelector = getSolidSelectorForPlaceType(mCategoryType);
                solidBorderedButtonSelector = getSolidBorderedSelectorForPlaceType(mCategoryType);
                fabButton = getFabButtonForPlaceType(mCategoryType);
                emptyReview = getEmptyReviewResourceForPlaceType(mCategoryType);
                photoOverlayColor = getColorIdForPhotoCount(mCategoryType);
                tabCounter = getTabCounter(mCategoryType);
                tabSelector = getTabSelector(mCategoryType);
                mapIcon = getMapIcon(mCategoryType);
                helpfulIcon = getHelpfulIcon(mCategoryType);
                filterSelector = getFilterSelector(mCategoryType);
                sortSelector = getSortSelector(mCategoryType);
                bookmarkAnimation = getBookmarkAnimation(mCategoryType);
                bookmarkReverseAnimation = getBookmarkReverseAnimation(mCategoryType);
                bookmark = getBookmark(mCategoryType);
                checkmark = getCheckmark(mCategoryType);
                transparentButton = getTransparentSelectorForPlaceType(mCategoryType);
                semiTransparentSelector = getSemiTransparentSelector(mCategoryType);
                topicSummaryBar = getTopicSummaryBar(mCategoryType);
                topicHeart = getTopicHeartResourceId(mCategoryType);
            }

            /**
             * Parses once through the application context and keeps the result. If parsing failed
             * the field is still null and the next call tries again. There is no locking, so two
             * threads may both parse the same resource.
             */
            public ColorStateList getTextColorSelector() {
                if (textColorSelector == null) {
                    textColorSelector = getTextSelectorForPlaceType(GogoDroidApplication.getApp(), mCategoryType);
                }
                return textColorSelector;
            }

            /**
             * Not cached: each call builds a new drawable, since each RatingBar sets its own clip
             * levels on it.
             */
            public Drawable getRatingBar() {
                return getRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            public Drawable getTopicUserRateRatingBar() {
                return getTopicUserRateRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            public Drawable getTopicUserReviewRatingBar() {
                return getTopicUserReviewRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            /**
             * Ignores the category code; every instance gets the same white-star drawable.
             */
            public Drawable getTopicRatingBar() {
                return getTopicRatingBarDrawable(GogoDroidApplication.getApp());
            }

            /**
             * Only codes 5001, 5002 and 5003 have phone icons; for any other code the field stays
             * null, null is returned, and the switch runs again on every call.
             */
            public Bitmap getPhoneBitmap() {
                if (phoneBitmap == null) {
                    switch (mCategoryType) {
                        case 5001:
                            phoneBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(),
                                    R.drawable.red_m_topic_phone_ic);
                            break;
                        case 5002:
                            phoneBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(),
                                    R.drawable.teal_m_topic_phone_ic);
                            break;
                        case 5003:
                            phoneBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(),
                                    R.drawable.blue_m_topic_phone_ic);
                            break;
                    }
                }
                return phoneBitmap;
            }


            /**
             * Same rules as getPhoneBitmap: three codes get a bitmap, all others get null.
             */
            public Bitmap getDirectionBitmap() {
                if (directionBitmap == null) {
                    switch (mCategoryType) {
                        case 5001:
                            directionBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(),
                                    R.drawable.red_m_topic_direction_ic);
                            break;
                        case 5002:
                            directionBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(),
                                    R.drawable.teal_m_topic_direction_ic);
                            break;
                        case 5003:
                            directionBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(),
                                    R.drawable.blue_m_topic_direction_ic);
                            break;
                    }
                }
                return directionBitmap;
            }

        }
    }

    /**
     * Wraps each bitmap in a tiled rounded-rectangle layer and stacks the layers in a
     * LayerDrawable whose layer ids are the ones a RatingBar looks up. The array must hold exactly
     * three bitmaps in the order background, secondary progress, progress; with fewer, setId
     * indexes past the last layer and throws, and any extra bitmaps get layers with no id.
     */
    private static Drawable buildRatingBarDrawables(Bitmap[] images) {
        // Set the desired background, progress and secondary progress ids
        final int[] ids = new int[] {android.R.id.background,
                android.R.id.secondaryProgress, android.R.id.progress };

        // Eight radii, an x and y pair for each of the four corners, all 5 px.
        float[] corners = new float[] { 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f };

        // This is what the array of drawables are going to look like. Each
        // drawable will have a different BitmapShader.
        final Drawable[] drawables = new Drawable[images.length];

        // Iterate over the drawables and set a new BitmapShader for each
        for (int i = 0; i < images.length; i++) {
            // Draw the bitmap through a ShapeDrawable with a BitmapShader so
            // the RatingBar tiles it instead of showing the entire image.
            final ShapeDrawable drawable = new ShapeDrawable(
                    new RoundRectShape(corners, null, null));

            // REPEAT on x copies the star across the width, so a bar five stars wide shows five
            // copies; CLAMP on y repeats the edge pixels if the shape is taller than the bitmap.
            final Shader shader = new BitmapShader(images[i], Shader.TileMode.REPEAT,
                    Shader.TileMode.CLAMP);

            // The shader takes the place of the paint's color, so the shape fills with the bitmap.
            drawable.getPaint().setShader(shader);

            // Draw only the progress and 2nd progress
            final Drawable d;
            if (i == 0) {
                // The background image doesn't change width dynamically so
                // just set it without any clipping
                d = drawable;
            } else {
                // A left-gravity horizontal ClipDrawable shows a share of its width set by its
                // level, 0 to 10000; at level 7000 the left 70 percent shows, which is 3.5 of 5
                // stars.
                d = new ClipDrawable(drawable, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
            }

            drawables[i] = d;
        }

        // Layer index i here is the same i used by the setId loop below, which ties bitmap order
        // to the three ids.
        final LayerDrawable layerDrawable = new LayerDrawable(drawables);

        // Set the drawable id for each shader, they must be done in the
        // correct order which is the same one used when creating the
        // LayerDrawable
        for (int i = 0; i < ids.length; i++)
            layerDrawable.setId(i, ids[i]);

        return layerDrawable;
    }

}
