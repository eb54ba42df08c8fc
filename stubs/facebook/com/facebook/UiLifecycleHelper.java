// Stand-in for the Facebook SDK's UiLifecycleHelper (sign-in service, not rebuilt): the stand-in
// session needs no lifecycle work.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onDestroy() {
  }

  public void onSaveInstanceState(Bundle outState) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }
}
