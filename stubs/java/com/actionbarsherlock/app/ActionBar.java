// Stand-in for ActionBarSherlock's com.actionbarsherlock.app.ActionBar. It extends AppCompat's
// ActionBar, so Tab, TabListener, LayoutParams and the DISPLAY_ and NAVIGATION_ constants are
// AppCompat's; wrap() gives the object that hands each call to AppCompat's own bar.
package com.actionbarsherlock.app;

public abstract class ActionBar extends android.support.v7.app.ActionBar {

	/** The Sherlock view of an AppCompat bar; null when the window has no action bar. */
	public static ActionBar wrap(android.support.v7.app.ActionBar bar) {
		if (bar == null || bar instanceof ActionBar) {
			return (ActionBar) bar;
		}
		return new Delegate(bar);
	}

	private static class Delegate extends ActionBar {

		private final android.support.v7.app.ActionBar mBar;

		Delegate(android.support.v7.app.ActionBar bar) {
			mBar = bar;
		}

		@Override
		public void setCustomView(android.view.View a) {
			mBar.setCustomView(a);
		}

		@Override
		public void setCustomView(android.view.View a, LayoutParams b) {
			mBar.setCustomView(a, b);
		}

		@Override
		public void setCustomView(int a) {
			mBar.setCustomView(a);
		}

		@Override
		public void setIcon(int a) {
			mBar.setIcon(a);
		}

		@Override
		public void setIcon(android.graphics.drawable.Drawable a) {
			mBar.setIcon(a);
		}

		@Override
		public void setLogo(int a) {
			mBar.setLogo(a);
		}

		@Override
		public void setLogo(android.graphics.drawable.Drawable a) {
			mBar.setLogo(a);
		}

		@Override
		public void setListNavigationCallbacks(android.widget.SpinnerAdapter a, OnNavigationListener b) {
			mBar.setListNavigationCallbacks(a, b);
		}

		@Override
		public void setSelectedNavigationItem(int a) {
			mBar.setSelectedNavigationItem(a);
		}

		@Override
		public int getSelectedNavigationIndex() {
			return mBar.getSelectedNavigationIndex();
		}

		@Override
		public int getNavigationItemCount() {
			return mBar.getNavigationItemCount();
		}

		@Override
		public void setTitle(CharSequence a) {
			mBar.setTitle(a);
		}

		@Override
		public void setTitle(int a) {
			mBar.setTitle(a);
		}

		@Override
		public void setSubtitle(CharSequence a) {
			mBar.setSubtitle(a);
		}

		@Override
		public void setSubtitle(int a) {
			mBar.setSubtitle(a);
		}

		@Override
		public void setDisplayOptions(int a) {
			mBar.setDisplayOptions(a);
		}

		@Override
		public void setDisplayOptions(int a, int b) {
			mBar.setDisplayOptions(a, b);
		}

		@Override
		public void setDisplayUseLogoEnabled(boolean a) {
			mBar.setDisplayUseLogoEnabled(a);
		}

		@Override
		public void setDisplayShowHomeEnabled(boolean a) {
			mBar.setDisplayShowHomeEnabled(a);
		}

		@Override
		public void setDisplayHomeAsUpEnabled(boolean a) {
			mBar.setDisplayHomeAsUpEnabled(a);
		}

		@Override
		public void setDisplayShowTitleEnabled(boolean a) {
			mBar.setDisplayShowTitleEnabled(a);
		}

		@Override
		public void setDisplayShowCustomEnabled(boolean a) {
			mBar.setDisplayShowCustomEnabled(a);
		}

		@Override
		public void setBackgroundDrawable(android.graphics.drawable.Drawable a) {
			mBar.setBackgroundDrawable(a);
		}

		@Override
		public android.view.View getCustomView() {
			return mBar.getCustomView();
		}

		@Override
		public CharSequence getTitle() {
			return mBar.getTitle();
		}

		@Override
		public CharSequence getSubtitle() {
			return mBar.getSubtitle();
		}

		@Override
		public int getNavigationMode() {
			return mBar.getNavigationMode();
		}

		@Override
		public void setNavigationMode(int a) {
			mBar.setNavigationMode(a);
		}

		@Override
		public int getDisplayOptions() {
			return mBar.getDisplayOptions();
		}

		@Override
		public Tab newTab() {
			return mBar.newTab();
		}

		@Override
		public void addTab(Tab a) {
			mBar.addTab(a);
		}

		@Override
		public void addTab(Tab a, boolean b) {
			mBar.addTab(a, b);
		}

		@Override
		public void addTab(Tab a, int b) {
			mBar.addTab(a, b);
		}

		@Override
		public void addTab(Tab a, int b, boolean c) {
			mBar.addTab(a, b, c);
		}

		@Override
		public void removeTab(Tab a) {
			mBar.removeTab(a);
		}

		@Override
		public void removeTabAt(int a) {
			mBar.removeTabAt(a);
		}

		@Override
		public void removeAllTabs() {
			mBar.removeAllTabs();
		}

		@Override
		public void selectTab(Tab a) {
			mBar.selectTab(a);
		}

		@Override
		public Tab getSelectedTab() {
			return mBar.getSelectedTab();
		}

		@Override
		public Tab getTabAt(int a) {
			return mBar.getTabAt(a);
		}

		@Override
		public int getTabCount() {
			return mBar.getTabCount();
		}

		@Override
		public int getHeight() {
			return mBar.getHeight();
		}

		@Override
		public void show() {
			mBar.show();
		}

		@Override
		public void hide() {
			mBar.hide();
		}

		@Override
		public boolean isShowing() {
			return mBar.isShowing();
		}

		@Override
		public void addOnMenuVisibilityListener(OnMenuVisibilityListener a) {
			mBar.addOnMenuVisibilityListener(a);
		}

		@Override
		public void removeOnMenuVisibilityListener(OnMenuVisibilityListener a) {
			mBar.removeOnMenuVisibilityListener(a);
		}

		@Override
		public void setHomeButtonEnabled(boolean a) {
			mBar.setHomeButtonEnabled(a);
		}

		@Override
		public android.content.Context getThemedContext() {
			return mBar.getThemedContext();
		}

		@Override
		public void setHomeAsUpIndicator(android.graphics.drawable.Drawable a) {
			mBar.setHomeAsUpIndicator(a);
		}

		@Override
		public void setHomeAsUpIndicator(int a) {
			mBar.setHomeAsUpIndicator(a);
		}

		@Override
		public void setElevation(float a) {
			mBar.setElevation(a);
		}

		@Override
		public float getElevation() {
			return mBar.getElevation();
		}

		@Override
		public boolean openOptionsMenu() {
			return mBar.openOptionsMenu();
		}

		@Override
		public boolean closeOptionsMenu() {
			return mBar.closeOptionsMenu();
		}

		@Override
		public boolean invalidateOptionsMenu() {
			return mBar.invalidateOptionsMenu();
		}

		@Override
		public boolean onMenuKeyEvent(android.view.KeyEvent a) {
			return mBar.onMenuKeyEvent(a);
		}

		@Override
		public boolean onKeyShortcut(int a, android.view.KeyEvent b) {
			return mBar.onKeyShortcut(a, b);
		}

		@Override
		public boolean collapseActionView() {
			return mBar.collapseActionView();
		}

		@Override
		public void setWindowTitle(CharSequence a) {
			mBar.setWindowTitle(a);
		}

		@Override
		public void setShowHideAnimationEnabled(boolean a) {
			mBar.setShowHideAnimationEnabled(a);
		}

		@Override
		public void setDefaultDisplayHomeAsUpEnabled(boolean a) {
			mBar.setDefaultDisplayHomeAsUpEnabled(a);
		}

		@Override
		public void onConfigurationChanged(android.content.res.Configuration a) {
			mBar.onConfigurationChanged(a);
		}

		@Override
		public void dispatchMenuVisibilityChanged(boolean a) {
			mBar.dispatchMenuVisibilityChanged(a);
		}
	}
}
