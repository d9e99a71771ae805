package com.zenvonia.BaseESNApp;

/**
 * Forwards each candidate point from the scanner to the viewfinder for drawing.
 */
public final class ViewfinderCallback implements com.google.a.o {

  private final ViewfinderView viewfinderView;

  public ViewfinderCallback(ViewfinderView viewfinderView) {
    this.viewfinderView = viewfinderView;
  }

  @Override
  public void a(com.google.a.n point) {
    viewfinderView.addPossibleResultPoint(point);
  }
}
