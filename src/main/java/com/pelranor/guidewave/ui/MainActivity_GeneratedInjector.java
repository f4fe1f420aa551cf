/*
 * Declares the single method a component calls to fill a MainActivity's injected fields.
 */
package com.pelranor.guidewave.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
