/*
 * Shows a top-three leaderboard panel on the splash screen, inflated lazily from a ViewStub found
 * in the root view. The first call to setDataAndPresentView inflates the stub and caches the child
 * views, later calls only make the panel visible again, and hideView sets it to GONE if it was
 * ever inflated. Each bind builds a title from the item's period and type, then fills up to three
 * avatar slots (left, middle, right) from the first three list entries. The slot whose id matches
 * the current user is highlighted. The rank font size lives in a field that binding computes first
 * and each slot then reads.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.models.leaderboard.LeaderboardItem;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.zalreza.gogodroid.models.leaderboard.UserRankScoreItem;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.Typefaces;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SplashboardLeaderboardWithRanksPresenter {

    /**
     * Rank text size in sp when no shrinking applies.
     */
    private static final int DEFAULT_RANK_TEXT_SIZE = 24;
    /**
     * Index NO_ADJUSTMENT - 1 (the third entry) is the one whose rank length decides whether the
     * rank font shrinks.
     */
    private static final int NO_ADJUSTMENT = 3;
    private final View mRootView;
    private final Context mContext;
    private final ViewStub mSplashLeaderboardStub;

    private View mSplashLeaderboardView;

    private ImageView leaderBoardAvatarLeft;
    private ImageView avatarBgLeft;
    private ImageView leaderBoardAvatarMiddle;
    private ImageView avatarBgMiddle;
    private ImageView leaderBoardAvatarRight;
    private ImageView avatarBgRight;
    private TextView leaderBoardTextLeft;
    private TextView leaderBoardTextMiddle;
    private TextView leaderBoardTextRight;
    private TextView leaderBoardTitle;
    private TextView leaderBoardTextLeftTh;
    private TextView leaderBoardTextMiddleTh;
    private TextView leaderBoardTextRightTh;
    /**
     * Written by applyBindingLogic before any slot is filled and read by fillAvatar, so the size
     * must be computed before the slots are drawn.
     */
    private int mRankTextSize = DEFAULT_RANK_TEXT_SIZE;

    public SplashboardLeaderboardWithRanksPresenter(Context context, View rootView) {

        mContext = context;
        mRootView = rootView;
        // Stub
        mSplashLeaderboardStub = (ViewStub) mRootView.findViewById(R.id.SplashLeaderboardStub);

    }

    /**
     * Binding runs on every call, so showing the panel again also refreshes its data. The item's
     * period and type must be non-null, because equalsIgnoreCase is called on them.
     */
    public void setDataAndPresentView(SplashLeaderboardItem splashLeaderboardItem) {

        // A ViewStub can be inflated only once, because it leaves the hierarchy on inflate.
        // Checking the inflated view for null keeps inflation to the first call.
        if (mSplashLeaderboardView == null) {
            inflateAndBind();
        } else {
            mSplashLeaderboardView.setVisibility(View.VISIBLE);
        }

        applyBindingLogic(splashLeaderboardItem);

    }


    /**
     * Does nothing if the panel was never inflated.
     */
    public void hideView() {

        if (mSplashLeaderboardView != null) {
            mSplashLeaderboardView.setVisibility(View.GONE);
        }

    }

    /**
     * Every field that applyBindingLogic and fillAvatar use is set here, so this must run before
     * the first bind.
     */
    private void inflateAndBind() {

        // create the stub view
        mSplashLeaderboardStub.inflate();

        // get the return object
        mSplashLeaderboardView = mRootView.findViewById(R.id.SplashLeaderboardWithRanks);

        // The slots are looked up under the inflated layout, not the root, so ids only need to be
        // unique within that layout.
        leaderBoardAvatarLeft = (ImageView) mSplashLeaderboardView.findViewById(R.id.leaderBoardAvatarLeft);
        avatarBgLeft = (ImageView) mSplashLeaderboardView.findViewById(R.id.avatarBgLeft);
        leaderBoardTextLeft = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTextLeft);
        leaderBoardAvatarMiddle = (ImageView) mSplashLeaderboardView.findViewById(R.id.leaderBoardAvatarMiddle);
        avatarBgMiddle = (ImageView) mSplashLeaderboardView.findViewById(R.id.avatarBgMiddle);
        leaderBoardTextMiddle = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTextMiddle);
        leaderBoardAvatarRight = (ImageView) mSplashLeaderboardView.findViewById(R.id.leaderBoardAvatarRight);
        avatarBgRight = (ImageView) mSplashLeaderboardView.findViewById(R.id.avatarBgRight);
        leaderBoardTextRight = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTextRight);

        leaderBoardTextLeftTh = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTextLeftTh);
        leaderBoardTextMiddleTh = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTextMiddeTh);
        leaderBoardTextRightTh = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTextRightTh);

        leaderBoardTitle = (TextView) mSplashLeaderboardView.findViewById(R.id.leaderBoardTitle);
        // The title typeface is set once here, while rank typefaces are set on each fillAvatar
        // call.
        leaderBoardTitle.setTypeface(Typefaces.get(mContext, mContext.getString(R.string.roboto_regular)));

    }

    /**
     * A period of "monthly", in any case, shows the full name of the current month, and any other
     * period shows the all-time string. A type of "global" shows the global string, and anything
     * else shows local.
     */
    private void applyBindingLogic(SplashLeaderboardItem splashLeaderboardItem) {

        String strPeriod;
        if (splashLeaderboardItem.getLeaderboardPeriod().equalsIgnoreCase("monthly")) {

            Calendar cal = Calendar.getInstance();
            GogoUtils.normalizeDate(cal);
            SimpleDateFormat sdfMonthDate = new SimpleDateFormat("MMMM");
            strPeriod = sdfMonthDate.format(cal.getTime());

        } else {
            strPeriod = mContext.getString(R.string.all_time);
        }

        String strType;
        if (splashLeaderboardItem.getLeaderboardType().equalsIgnoreCase("global")) {
            strType = mContext.getString(R.string.global);
        } else {

            strType = mContext.getString(R.string.local);
        }

        // The type and the period are passed to the title format in that order.
        String strTitle = mContext.getString(R.string.title_sb_leaderboard_duration, strType, strPeriod);
        leaderBoardTitle.setText(strTitle);

        // The avatar slots are filled only when a user rank exists and the list has at least one
        // entry. Otherwise they keep whatever they showed before, while the title is still
        // updated.
        if (splashLeaderboardItem.getUserRankScore() != null
                && splashLeaderboardItem.getLeaderboard() != null

                && splashLeaderboardItem.getLeaderboard().size() > 0) {

            List<LeaderboardItem> leaderBoard = splashLeaderboardItem.getLeaderboard();

            // Get the user score
            UserRankScoreItem userRankItem = splashLeaderboardItem.getUserRankScore();

            // The user ID
            String strMyId = userRankItem.getUserId();
            // Reset on each bind so a shrink computed for earlier data does not carry over.
            mRankTextSize = DEFAULT_RANK_TEXT_SIZE;

            // Shrinking applies only in portrait. With fewer than three entries the digit count
            // stays 1. Example: a third rank of 12345 has 5 digits, giving 24 - 8 = 16sp; 1234
            // gives 22sp; 3 digits or fewer keeps 24sp.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int digits = 1;
                if(splashLeaderboardItem.getLeaderboard().size() > NO_ADJUSTMENT - 1) {
                    String rank = String.valueOf(leaderBoard.get(NO_ADJUSTMENT - 1).getLeaderboardRank());
                    digits = rank.length();
                }
                if (digits > 4) {
                    mRankTextSize = mRankTextSize - 8;
                } else if (digits > 3) {
                    mRankTextSize = mRankTextSize - 2;
                }
            }

            LeaderboardItem lbItem;
            boolean bIsMe;

            // Index 0 always exists here because of the size check above.
            lbItem = leaderBoard.get(0);
            {
                bIsMe = isItemMine(lbItem, strMyId);
                fillAvatar(lbItem, leaderBoardAvatarLeft, avatarBgLeft, leaderBoardTextLeft, leaderBoardTextLeftTh, bIsMe);
            }

            // The middle and right slots are touched only when their entries exist, so with a
            // short list they keep earlier content.
            if (splashLeaderboardItem.getLeaderboard().size() > 1) {
                LeaderboardItem lbItem1 = leaderBoard.get(1);
                {
                    bIsMe = isItemMine(lbItem1, strMyId);
                    fillAvatar(lbItem1, leaderBoardAvatarMiddle, avatarBgMiddle, leaderBoardTextMiddle, leaderBoardTextMiddleTh, bIsMe);
                }
            }

            if (splashLeaderboardItem.getLeaderboard().size() > 2) {
                LeaderboardItem lbItem1 = leaderBoard.get(2);
                {
                    bIsMe = isItemMine(lbItem1, strMyId);
                    fillAvatar(lbItem1, leaderBoardAvatarRight, avatarBgRight, leaderBoardTextRight, leaderBoardTextRightTh, bIsMe);
                }

            }

        }

    }

    /**
     * Compares the current user's id with the item's id. A null item id gives false, while a null
     * strMyId throws NullPointerException.
     */
    private boolean isItemMine(LeaderboardItem lbItem, String strMyId) {

        String strItemUserId = lbItem.getId();
        boolean bReturn = strMyId.equals(strItemUserId);
        return bReturn;

    }

    /**
     * The picture is loaded with a Glide cross-fade. The current user gets primary-blue text and a
     * visible highlight background; others get white text and an INVISIBLE background, which keeps
     * its layout space. Only the rank number uses mRankTextSize; the ordinal suffix keeps its
     * layout size.
     */
    private void fillAvatar(LeaderboardItem leaderboardItem, ImageView avatar, ImageView avatarBg, TextView splashLeaderboardView, TextView splashLeaderboardViewTh, boolean isMe) {
        Glide.with(mContext).load(leaderboardItem.getPictureLarge()).crossFade().into(avatar);

        if (isMe) {
            int primaryBlue = mContext.getResources().getColor(R.color.primary_blue_solid);
            splashLeaderboardView.setTextColor(primaryBlue);
            splashLeaderboardViewTh.setTextColor(primaryBlue);
            avatarBg.setVisibility(View.VISIBLE);
        } else {
            splashLeaderboardView.setTextColor(Color.WHITE);
            splashLeaderboardViewTh.setTextColor(Color.WHITE);
            avatarBg.setVisibility(View.INVISIBLE);
        }

        String rank = String.valueOf(leaderboardItem.getLeaderboardRank());
        splashLeaderboardViewTh.setText(StringUtils.getSuffixForRank(mContext, leaderboardItem.getLeaderboardRank()));

        Typeface typeFaceRoboCond = Typefaces.get(mContext, mContext.getString(R.string.roboto_cond));
        splashLeaderboardView.setTypeface(typeFaceRoboCond);
        splashLeaderboardViewTh.setTypeface(typeFaceRoboCond);

        splashLeaderboardView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mRankTextSize);
        splashLeaderboardView.setText(rank);
    }

}
