/*
 * Callback for a host that is told which category, given as a string, was picked.
 */
package com.tormemex.sensatepebble.view.activity;

public interface SelectedCategoryInterface {
	void selectedCategory(String category);
}
