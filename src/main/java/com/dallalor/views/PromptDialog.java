/*
 * Declares an empty PromptDialog class with no fields or methods.
 */
package com.dallalor.views;

public class PromptDialog {
}
