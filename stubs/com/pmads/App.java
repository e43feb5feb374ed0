/*
 * Stand-in for the ads library's base Application (com.pmads.App), which is not available here.
 * It is a plain Application.
 */
package com.pmads;

import android.app.Application;

public class App extends Application {
}
