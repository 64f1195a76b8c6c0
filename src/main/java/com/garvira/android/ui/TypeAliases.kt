/*
 * Each alias names the same class; no new type is made.
 */
package com.garvira.android.ui

// The counter drawable and its factory, under the names their callers use.
typealias CounterDrawableFactory = CounterDrawable
typealias BottomSheetFragment = SingleFragmentContainerFragment
