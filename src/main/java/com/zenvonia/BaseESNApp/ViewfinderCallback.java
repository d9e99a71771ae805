/*
 * Forwards each candidate result point that the ZXing decoder reports to the viewfinder view,
 * which it keeps for its whole life.
 */
package com.zenvonia.BaseESNApp;

public final class ViewfinderCallback implements com.google.zxing.ResultPointCallback {

  private final ViewfinderView viewfinderView;

  public ViewfinderCallback(ViewfinderView viewfinderView) {
    this.viewfinderView = viewfinderView;
  }

  @Override
  public void foundPossibleResultPoint(com.google.zxing.ResultPoint point) {
    viewfinderView.addPossibleResultPoint(point);
  }
}
