// Stand-in for the Facebook SDK's Session (sign-in service, not rebuilt): holds the one user that a
// test's own call signs in, with no network. No user is signed in otherwise.
package com.facebook;

import android.app.Activity;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {
  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  private static Session activeSession;

  private final GraphUser user;
  private final List<String> permissions;
  private SessionState state = SessionState.OPENED;

  private Session(GraphUser user, List<String> permissions) {
    this.user = user;
    this.permissions = new ArrayList<String>(permissions);
  }

  /** The stand-in's only way in: signs a user in, as a test's own call. */
  public static Session signIn(String id, String name, String email, List<String> permissions) {
    activeSession = new Session(new GraphUser(id, name, email), permissions);
    return activeSession;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
    if (activeSession != null) callback.call(activeSession, activeSession.state, null);
    return activeSession;
  }

  GraphUser getUser() {
    return state.isOpened() ? user : null;
  }

  public SessionState getState() {
    return state;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  public void closeAndClearTokenInformation() {
    state = SessionState.CLOSED;
    if (activeSession == this) activeSession = null;
  }
}
