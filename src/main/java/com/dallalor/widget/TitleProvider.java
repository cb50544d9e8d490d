/*
 * Supplies a display title string for each item position.
 */
package com.dallalor.widget;

public interface TitleProvider {

    public String getTitle(int position);
}
