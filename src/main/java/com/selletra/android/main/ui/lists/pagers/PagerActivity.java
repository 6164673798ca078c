/*
 * Declares the single callback an activity implements to load the next page.
 */
package com.selletra.android.main.ui.lists.pagers;

public interface PagerActivity {
    void nextPage();
}
