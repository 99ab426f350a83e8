/*
 * Receives the possible result points reported during ZXing decoding and adds each one straight
 * into the possibleResultPoints collection of the ViewfinderView given at construction.
 */
package app.scan.callback;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import in.co.norvivia.ilock_key.qrcode.view.ViewfinderView;

public final class ViewfinderResultCallback
  implements ResultPointCallback
{
  public final ViewfinderView viewfinderView;
  
  public ViewfinderResultCallback(ViewfinderView viewfinderView)
  {
    this.viewfinderView = viewfinderView;
  }
  
  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinderView.possibleResultPoints.add(point);
  }
}
