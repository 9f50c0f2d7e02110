package com.zalreza.utilities;

/**
 * Base of the older fragment screens of the first design (welcome, settings, Facebook sign-in):
 * the same as GogoActivity.
 */
public class GogoFragmentFormerActivity extends GogoActivity {
}
