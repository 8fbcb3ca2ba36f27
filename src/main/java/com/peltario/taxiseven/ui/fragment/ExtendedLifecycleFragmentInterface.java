/*
 * Two page-level resume and pause callbacks, separate from the fragment's own lifecycle methods.
 */
package com.peltario.taxiseven.ui.fragment;

public interface ExtendedLifecycleFragmentInterface
{
	void onResumeFragment();

	void onPauseFragment();
}
