// Stand-in for the Facebook SDK's Request (sign-in service, not rebuilt): the "me" request answers
// with the signed-in user of its session, posted to the main thread, without network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  private final Session session;
  private final GraphUserCallback callback;

  private Request(Session session, GraphUserCallback callback) {
    this.session = session;
    this.callback = callback;
  }

  public static Request newMeRequest(Session session, GraphUserCallback callback) {
    return new Request(session, callback);
  }

  public static void executeBatchAsync(Request... requests) {
    for (final Request r : requests) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          r.callback.onCompleted(r.session.getUser(), new Response());
        }
      });
    }
  }
}
