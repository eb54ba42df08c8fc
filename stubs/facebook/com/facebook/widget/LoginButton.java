// Stand-in for the Facebook SDK's LoginButton (sign-in service, not rebuilt): a button with a word on
// it; a click reports the signed-in user of the active session, or null when nobody is signed in.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {
  public interface UserInfoChangedCallback {
    void onUserInfoFetched(GraphUser user);
  }

  private UserInfoChangedCallback userInfoChangedCallback;

  public LoginButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setText("Facebook");
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Session session = Session.getActiveSession();
        if (session == null) {
          userInfoChangedCallback.onUserInfoFetched(null);
          return;
        }
        Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
          public void onCompleted(GraphUser user, Response response) {
            userInfoChangedCallback.onUserInfoFetched(user);
          }
        }));
      }
    });
  }

  public void setReadPermissions(List<String> permissions) {
  }

  public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
    userInfoChangedCallback = callback;
  }
}
