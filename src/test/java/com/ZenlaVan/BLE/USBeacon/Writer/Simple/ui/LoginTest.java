/*
 * Runs the login screen against the VendorService test class: e-mail login, keep-me-logged-in, the
 * saved-account spinner, account creation, forgotten password and Facebook sign-in. A login counts
 * as done once the screen finishes, the BLE list starts and THLConfig holds the account. The login
 * thread stores that last, so tests poll reloaded settings rather than the screen.
 */
package com.ZenlaVan.BLE.USBeacon.Writer.Simple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.Elsalia.BLE.USBeacon.Writer.Simple.R;
import com.facebook.Session;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.VendorService;

public class LoginTest extends AppTest {
  UILogin login;

  void type(int id, String text) {
    ((EditText) login.findViewById(id)).setText(text);
  }

  String text(int id) {
    return ((EditText) login.findViewById(id)).getText().toString();
  }

  void loginWithButton(String id, String password) {
    type(R.id.et_id, id);
    type(R.id.et_password, password);
    login.findViewById(R.id.btn_login).performClick();
  }

  /** The login screen closes, and the account is stored last of all by the login thread. */
  void waitForLogin(String id) {
    // A fresh THLConfig is loaded on each poll, so values written by the login thread are seen.
    waitFor(() -> {
      THLConfig stored = new THLConfig(login);
      stored.loadSettings();
      return login.isFinishing() && id.equals(stored.lastEMail);
    });
  }

  @Test
  public void emailLoginOpensBleListAndRemembersTheAccount() {
    // The password's & and + must reach the service unchanged.
    VendorService.Account a = service.register("ann@example.com", "se&cret+1");
    login = start(UILogin.class);
    loginWithButton("ann@example.com", "wrong");
    // A wrong password gives login_failed and keeps the screen open.
    waitForToast(str(R.string.login_failed));
    assertFalse(login.isFinishing());
    type(R.id.et_password, "se&cret+1");
    // Enter in the password field logs in like the button.
    login.findViewById(R.id.et_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    waitForLogin("ann@example.com");
    assertTrue(startedActivity(UIBLEList.class));
    assertEquals(a.accUuid, THLApp.getApp().accountUuid);
    assertEquals(a.dataUuid, THLApp.getApp().queryUuid);
    THLConfig stored = new THLConfig(login);
    stored.loadSettings();
    // One login stores one id and one password, with the selection at position 0.
    assertEquals(Arrays.asList("ann@example.com"), stored.UserIdStringSet);
    assertEquals(Arrays.asList("se&cret+1"), stored.PassStringSet);
    assertEquals("ann@example.com", stored.lastEMail);
    assertEquals(0, stored.position);
  }

  @Test
  public void emptyFieldGivesErrorLoginAndNoServiceGivesLoginFailed() {
    login = start(UILogin.class);
    loginWithButton("ann@example.com", "");
    waitForToast(str(R.string.error_login));
    assertFalse(login.isFinishing());
    // With the service stopped, the request fails and login_failed is shown.
    service.stop();
    loginWithButton("ann@example.com", "secret");
    waitForToast(str(R.string.login_failed));
    assertFalse(login.isFinishing());
  }

  @Test
  public void keepMeLoggedInLogsInByItselfOnTheNextStart() {
    service.register("ann@example.com", "secret");
    login = start(UILogin.class);
    // Tapping the remember row sets keepmelogin, which survives the reload below.
    login.findViewById(R.id.ll_remember_password).performClick();
    assertTrue(THLApp.Config.keepmelogin);
    loginWithButton("ann@example.com", "secret");
    waitForLogin("ann@example.com");
    // Takes the BLE list started by the first login, so the check below sees the next one.
    started();
    THLApp.getApp().onCreate(); // the next start loads the stored settings
    assertTrue(THLApp.Config.keepmelogin);
    UILogin again = start(UILogin.class);
    waitFor(again::isFinishing);
    assertTrue(startedActivity(UIBLEList.class));
  }

  @Test
  public void savedAccountSpinnerFillsIdAndPassword() {
    service.register("ann@example.com", "secret");
    service.register("bob@example.com", "hunter2");
    // Two logins store two accounts, and the newest fills the id field on the next start.
    for (String[] acc : new String[][] {{"ann@example.com", "secret"}, {"bob@example.com", "hunter2"}}) {
      login = start(UILogin.class);
      loginWithButton(acc[0], acc[1]);
      waitForLogin(acc[0]);
    }
    login = start(UILogin.class);
    assertEquals("bob@example.com", text(R.id.et_id));
    Spinner spinner = login.findViewById(R.id.sp_account_list);
    // Choosing spinner item 0 fills the first account's id and password.
    spinner.setSelection(0);
    waitFor(() -> text(R.id.et_id).equals("ann@example.com"));
    assertEquals("secret", text(R.id.et_password));
    // Tapping the id field opens the spinner's popup, read through its mPopup field.
    login.findViewById(R.id.et_id).performClick();
    assertTrue(((ListPopupWindow) ReflectionHelpers.getField(spinner, "mPopup")).isShowing());
  }

  /**
   * Returns the dialog, so callers can check whether a new one replaced it.
   */
  AlertDialog createAccount(String id, String password, String confirm) {
    login.findViewById(R.id.btn_create).performClick();
    AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dlg.findViewById(R.id.et_create_id)).setText(id);
    ((EditText) dlg.findViewById(R.id.et_create_password)).setText(password);
    ((EditText) dlg.findViewById(R.id.et_create_confirm_password)).setText(confirm);
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return dlg;
  }

  @Test
  public void createAccountRegistersOnTheService() {
    login = start(UILogin.class);
    createAccount("new@example.com", "p&w", "p&w");
    waitForToast(str(R.string.success));
    assertEquals("p&w", service.accounts.get("new@example.com").password);
    // Registering the same e-mail again gives email_used and keeps the first password.
    createAccount("new@example.com", "other", "other");
    waitForToast(str(R.string.email_used));
    assertEquals("p&w", service.accounts.get("new@example.com").password);
  }

  @Test
  public void createAccountAsksAgainForEmptyFieldsOrDifferentPasswords() {
    login = start(UILogin.class);
    // Empty fields give error_login and differing passwords login_failed; each reopens a fresh
    // dialog, and no account is registered.
    AlertDialog first = createAccount("new@example.com", "", "");
    waitForToast(str(R.string.error_login));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first);
    AlertDialog second = createAccount("new@example.com", "pw", "pw2");
    waitForToast(str(R.string.login_failed));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() != second);
    assertTrue(service.accounts.isEmpty());
  }

  @Test
  public void forgottenPasswordAnswersByEmail() {
    service.register("ann@example.com", "secret");
    login = start(UILogin.class);
    // An empty id gives error_login, a known one password_send, and an unknown one
    // accoint_not_exist.
    login.findViewById(R.id.tv_forget_password).performClick();
    waitForToast(str(R.string.error_login));
    type(R.id.et_id, "ann@example.com");
    login.findViewById(R.id.tv_forget_password).performClick();
    waitForToast(str(R.string.password_send));
    type(R.id.et_id, "nobody@example.com");
    login.findViewById(R.id.tv_forget_password).performClick();
    waitForToast(str(R.string.accoint_not_exist));
  }

  @Test
  public void facebookLoginUsesTheSignedInUser() {
    VendorService.Account a = service.register("ann@example.com", "secret");
    login = start(UILogin.class);
    login.findViewById(R.id.btn_fb_login).performClick();
    waitFor(() -> true);
    // Without a signed-in session the button shows no toast and starts nothing.
    assertNull(toast());
    assertNull(started());
    // After sign-in the same button logs in with the e-mail's service account and stores the
    // session's id as fbId.
    Session.signIn("1001", "Ann", "ann@example.com", Arrays.asList("public_profile", "email"));
    login.findViewById(R.id.btn_fb_login).performClick();
    waitFor(login::isFinishing);
    assertTrue(startedActivity(UIBLEList.class));
    assertEquals("1001", THLApp.getApp().fbId);
    assertEquals(a.accUuid, THLApp.getApp().accountUuid);
  }
}
