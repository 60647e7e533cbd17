/*
 * Tests PgUserLogin and PgUserForgetPwd: input rules and their toasts, registering with an SMS
 * code read from the server through smsCode, logging in, which fills UserInfo and the token,
 * agreement pages opening PgWebview, and resetting a password. openLogin opens the Me tab, clicks
 * login and builds the page from the captured intent, keeping its controller. closePages uses that
 * controller, and resetPage, to take the pages down after each test.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMainUserTest.smsCode;
import static net.fenvofen.clothing.PgMainUserTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserForgetPwd;
import net.fenvofen.clothing.User.PgUserLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** PgUserLogin (L1–L6) and PgUserForgetPwd. */
public class PgUserLoginTest extends AppTest {

    PgUserLogin login;
    ActivityController<PgUserLogin> loginPage;
    /**
     * Set only by the reset tests; null otherwise, which closePages skips.
     */
    ActivityController<PgUserForgetPwd> resetPage;

    PgUserLogin openLogin() {
        openApp();
        main.findViewById(R.id.btnUser).performClick();
        // Waits after switching to the Me tab before its login button is clicked.
        PgMainUserTest.later(1000);
        main.findViewById(R.id.btnLogin).performClick();
        loginPage = Robolectric.buildActivity(PgUserLogin.class, next(main, PgUserLogin.class)).setup();
        return login = loginPage.get();
    }

    //the screens leave the foreground, so they stop listening to the SMS service
    @After
    public void closePages() {
        for (ActivityController<?> c : new ActivityController<?>[]{loginPage, resetPage})
            if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
    }

    static String newPhone() {
        // "137" plus an 8-digit number from 10000000 to 99999998 gives an 11-digit phone, random
        // so that each run registers a fresh number.
        return "137" + (10000000 + (int) (Math.random() * 89999999));
    }

    //asks for an SMS code on the register page, as the user does
    void sendCode(String phone) {
        login.findViewById(R.id.btnViewRegister).performClick();
        type(login, R.id.txtRegisterPhone, phone);
        login.findViewById(R.id.btnRegisterCode).performClick();
    }

    void register(String phone, String code, String pwd) {
        type(login, R.id.txtRegisterPhone, phone);
        type(login, R.id.txtRegisterCode, code);
        type(login, R.id.txtRegisterPwd, pwd);
        ((CheckBox) login.findViewById(R.id.rdoRegisterAgree)).setChecked(true);
        login.findViewById(R.id.btnRegister).performClick();
    }

    void logIn(String phone, String pwd) {
        type(login, R.id.txtPhone, phone);
        type(login, R.id.txtPwd, pwd);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void switchLogInAndRegister() {
        openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.viewLogin).getVisibility());
        assertTrue(PgMainUserTest.bitmap(login.findViewById(R.id.imgBg)) != null);
        login.findViewById(R.id.btnViewRegister).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.viewLogin).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.viewRegister).getVisibility());
        login.findViewById(R.id.btnViewLogin).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.viewLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.viewRegister).getVisibility());
    }

    @Test
    public void logInAndItsRules() throws Exception {
        openLogin();
        // With the agree box unticked, login is refused before the phone or password is checked.
        logIn("13900000100", "123456");
        assertEquals("您必须同意用户协议和隐私政策才可以登录！", toast());
        ((CheckBox) login.findViewById(R.id.rdoLoginAgree)).setChecked(true);
        // Ten digits fail the phone rule, and five characters fail the password rule.
        logIn("1390000010", "123456");
        assertEquals("请输入11位手机号！", toast());
        logIn("13900000100", "12345");
        assertEquals("请输入6-20位密码！", toast());
        logIn("13900000100", "654321");
        waitToast("登录失败：手机号或密码错误");
        assertFalse(login.isFinishing());

        // The server holds this phone as UserID 100; success finishes the page and fills UserInfo.
        logIn("13900000100", "123456");
        waitToast("登录成功！");
        assertTrue(login.isFinishing());
        assertEquals(100, UserInfo.UserID);
        assertEquals("小明", UserInfo.PetName);
        // The token kept in Singleton must equal the one the server stored for the user.
        assertEquals(Singleton.Token, server.users.get(100).getString("Token"));
    }

    @Test
    public void registerWithAnSmsCodeThenLogIn() {
        openLogin();
        String phone = newPhone();
        sendCode(phone);
        assertEquals("发送中", text(login, R.id.btnRegisterCode));
        waitToast("验证码已发送到您的手机！");
        assertFalse(login.findViewById(R.id.btnRegisterCode).isEnabled());
        waitFor(() -> text(login, R.id.btnRegisterCode).endsWith("秒后可重发"));

        // Chooses a code that differs from the real one: "4321" if the real code is "1234",
        // otherwise "1234".
        register(phone, "1234".equals(smsCode(phone)) ? "4321" : "1234", "secret9");
        waitToast("验证码不正确");
        register(phone, smsCode(phone), "secret9");
        waitToast("注册成功，请登录！");
        assertEquals(View.VISIBLE, login.findViewById(R.id.viewLogin).getVisibility());
        // After registering, the login view returns and the register phone field is emptied.
        assertEquals("", text(login, R.id.txtRegisterPhone));

        ((CheckBox) login.findViewById(R.id.rdoLoginAgree)).setChecked(true);
        logIn(phone, "secret9");
        waitToast("登录成功！");
        assertEquals(phone, UserInfo.Phone);
    }

    @Test
    public void registerRules() {
        openLogin();
        // A number starting with 2 is refused by the server; the button becomes enabled again with
        // retry text.
        sendCode("23456789012");
        waitToast("获取验证码失败，请检查手机号！");
        assertEquals("重新获取", text(login, R.id.btnRegisterCode));
        assertTrue(login.findViewById(R.id.btnRegisterCode).isEnabled());
        type(login, R.id.txtRegisterPhone, "1371234");
        login.findViewById(R.id.btnRegisterCode).performClick();
        assertEquals("请输入11位手机号", toast());

        login.findViewById(R.id.btnRegister).performClick();
        assertEquals("您必须同意用户协议和隐私政策才可以注册！", toast());
        register("1371234", "998998", "secret9");
        assertEquals("请输入11位手机号！", toast());
        // Each call sets one bad field: "123" is too short to count as a code, and "12345" too
        // short for a password.
        register(newPhone(), "123", "secret9");
        assertEquals("请输入验证码！", toast());
        register(newPhone(), "998998", "12345");
        assertEquals("请输入6-20位密码！", toast());

        //no built-in code registers a phone without the SMS code sent to it
        String phone = newPhone();
        // A code that was never sent does not register, and no user with this phone reaches the
        // server.
        register(phone, "998998", "secret9");
        waitToast("验证码不正确");
        assertFalse(server.users.toString().contains("\"Phone\":\"" + phone + "\""));
        sendCode("13900000100");
        waitToast("验证码已发送到您的手机！");
        // A correct code for a phone that already has an account still fails.
        register("13900000100", smsCode("13900000100"), "secret9");
        waitToast("注册失败：该手机号已注册");
    }

    @Test
    public void agreementPagesAndForgottenPassword() {
        openLogin();
        // Parallel arrays: the first two buttons open the user agreement, the last two the privacy
        // page.
        int[] ids = {R.id.btnLoginAgree, R.id.btnRegisterAgree, R.id.btnLoginAgree2, R.id.btnRegisterAgree2};
        String[] pages = {"UserAgree.aspx", "UserAgree.aspx", "Privacy.aspx", "Privacy.aspx"};
        for (int i = 0; i < ids.length; i++) {
            login.findViewById(ids[i]).performClick();
            Intent page = next(login, PgWebview.class);
            assertEquals(i < 2 ? "注册协议" : "隐私政策", page.getStringExtra("title"));
            assertEquals(Singleton.BaseUrl + "OtherInfo/" + pages[i], page.getStringExtra("url"));
        }
        login.findViewById(R.id.btnForget).performClick();
        next(login, PgUserForgetPwd.class);
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        openLogin();
        JSONObject user = newUser();
        // Drops the session newUser made, so the reset page opens with an empty phone field.
        UserInfo.ClearInstonce();
        String phone = user.getString("Phone");
        login.findViewById(R.id.btnForget).performClick();
        // The login page is paused while the reset page is in front and resumed after, matching a
        // real switch of screens.
        loginPage.pause();
        resetPage = Robolectric.buildActivity(PgUserForgetPwd.class, next(login, PgUserForgetPwd.class)).setup();
        PgUserForgetPwd reset = resetPage.get();
        assertEquals("", text(reset, R.id.txtPhone));
        type(reset, R.id.txtPhone, phone);
        reset.findViewById(R.id.btnCode).performClick();
        waitToast("验证码已发送到您的手机！");
        type(reset, R.id.txtCode, smsCode(phone));
        type(reset, R.id.txtPwd, "newpass1");
        reset.findViewById(R.id.btnSubmit).performClick();
        waitToast("密码已重置，请用新密码登录！");
        assertTrue(reset.isFinishing());
        // The server now stores the new password for this user.
        assertEquals("newpass1", server.users.get(user.getInt("UserID")).getString("Password"));
        resetPage.pause();
        loginPage.resume();

        ((CheckBox) login.findViewById(R.id.rdoLoginAgree)).setChecked(true);
        logIn(phone, "newpass1");
        waitToast("登录成功！");
    }

    @Test
    public void resetRules() throws Exception {
        openApp();
        JSONObject user = newUser();
        PgMainUserTest.meTab(main).findViewById(R.id.btnPwd).performClick();
        resetPage = Robolectric.buildActivity(PgUserForgetPwd.class, next(main, PgUserForgetPwd.class)).setup();
        PgUserForgetPwd reset = resetPage.get();
        // Opened from the Me tab while logged in, the page starts with the user's phone filled in.
        assertEquals(user.getString("Phone"), text(reset, R.id.txtPhone));
        reset.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入验证码！", toast());
        type(reset, R.id.txtCode, "998998");
        reset.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入6-20位密码！", toast());
        type(reset, R.id.txtPwd, "newpass1");
        reset.findViewById(R.id.btnSubmit).performClick();
        waitToast("验证码不正确");

        // A phone with no account can still get a code, but the reset is refused and the page
        // stays open.
        String stranger = newPhone();
        type(reset, R.id.txtPhone, stranger);
        reset.findViewById(R.id.btnCode).performClick();
        waitToast("验证码已发送到您的手机！");
        type(reset, R.id.txtCode, smsCode(stranger));
        reset.findViewById(R.id.btnSubmit).performClick();
        waitToast("重置失败：该手机号未注册");
        assertFalse(reset.isFinishing());
        // Three digits fail the phone rule before any code is asked for.
        type(reset, R.id.txtPhone, "139");
        reset.findViewById(R.id.btnCode).performClick();
        assertEquals("请输入11位手机号！", toast());
    }
}
