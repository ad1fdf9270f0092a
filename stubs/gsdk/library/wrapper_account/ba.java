// Stand-in for the passport SDK's account API (class name as its maker obfuscated it): email accounts,
// mailed codes and reset tickets live in memory. Every answer comes on the main thread; a failure
// comes through onError with one of the passport error codes below.
package gsdk.library.wrapper_account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import gsdk.library.wrapper_utility.z;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ba {
    public static final int ERROR_EMAIL_REGISTERED = 1001;
    public static final int ERROR_WRONG_PASSWORD = 1009;
    public static final int ERROR_NO_ACCOUNT = 1011;
    public static final int ERROR_WRONG_CODE = 1202;
    public static final int ERROR_BAD_TICKET = 1205;

    private static final class Account {
        final long userId;
        String password;

        Account(long userId, String password) {
            this.userId = userId;
            this.password = password;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    // email + "/" + use type -> code; a code is used up when it matches
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> mailbox = new HashMap<>();
    private static final Map<String, String> tickets = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long nextUserId = 70000001L;

    private final Context context;

    ba(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized String lastCode(String email) {
        return mailbox.get(email);
    }

    /** Use type 1 mails a register code, 4 a reset code; other types mail a code unchecked. */
    public void emailSendCode(String email, String captcha, String password, int type, int emailLogicType,
            Map<String, String> extraParams, String nextUrl, lw callback) {
        int error;
        synchronized (ba.class) {
            boolean known = accounts.containsKey(email);
            error = type == 1 && known ? ERROR_EMAIL_REGISTERED : type == 4 && !known ? ERROR_NO_ACCOUNT : 0;
            if (error == 0) {
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                codes.put(email + "/" + type, code);
                mailbox.put(email, code);
            }
        }
        answer(result(new bm<jm>(), new jm(), error), callback::onSuccess, callback::onError);
    }

    /** Registers email with the password that extraParams carries, already encoded by z.j. */
    public void emailRegisterVerify(String email, String code, int type, Map<String, String> extraParams,
            String captcha, lv callback) {
        int error;
        synchronized (ba.class) {
            error = !takeCode(email, code, type) ? ERROR_WRONG_CODE
                    : accounts.containsKey(email) ? ERROR_EMAIL_REGISTERED : 0;
            if (error == 0) {
                accounts.put(email, new Account(nextUserId++, extraParams == null ? null : extraParams.get("password")));
            }
        }
        answer(result(new bm<jl>(), new jl(), error), callback::onSuccess, callback::onError);
    }

    public void emailCheckCode(String email, String code, int type, Map<String, String> extraParams, String captcha,
            cf callback) {
        ec response;
        synchronized (ba.class) {
            response = result(new ec(), null, takeCode(email, code, type) ? 0 : ERROR_WRONG_CODE);
            if (response.success) {
                response.ticket = UUID.randomUUID().toString();
                tickets.put(response.ticket, email);
            }
        }
        answer(response, callback::onSuccess, callback::onError);
    }

    public void emailTicketResetPassword(String password, String ticket, String captcha,
            Map<String, String> extraParams, db callback) {
        Account account;
        synchronized (ba.class) {
            String email = tickets.remove(ticket);
            account = email == null ? null : accounts.get(email);
            if (account != null) {
                account.password = z.j(password);
            }
        }
        answer(result(new fc(), null, account == null ? ERROR_BAD_TICKET : 0), callback::onSuccess, callback::onError);
    }

    /** A successful login becomes the current passport login (PassportAccountStore). */
    public void loginWithEmail(String email, String password, String captcha, lt callback) {
        Account account;
        synchronized (ba.class) {
            account = accounts.get(email);
        }
        int error = account == null ? ERROR_NO_ACCOUNT
                : !Objects.equals(account.password, z.j(password)) ? ERROR_WRONG_PASSWORD : 0;
        jj body = null;
        if (error == 0) {
            body = new jj();
            body.userInfo = new PassportUserInfo(account.userId, UUID.randomUUID().toString(), email);
            PassportAccount current = PassportAccountStore.instance(context);
            current.setUser(body.userInfo);
            current.saveData();
        }
        answer(result(new bm<jj>(), body, error), callback::onSuccess, callback::onError);
    }

    private static boolean takeCode(String email, String code, int type) {
        return code != null && codes.remove(email + "/" + type, code);
    }

    private static <B, R extends bm<B>> R result(R response, B body, int error) {
        response.success = error == 0;
        response.error = error;
        response.mDetailErrorCode = error;
        response.errorMsg = response.mDetailErrorMsg = message(error);
        response.mobileObj = body;
        return response;
    }

    private static String message(int error) {
        switch (error) {
            case ERROR_EMAIL_REGISTERED: return "This email is already registered";
            case ERROR_WRONG_PASSWORD: return "Wrong password";
            case ERROR_NO_ACCOUNT: return "The account does not exist";
            case ERROR_WRONG_CODE: return "Wrong verification code";
            case ERROR_BAD_TICKET: return "Invalid or used ticket";
            default: return null;
        }
    }

    private static <R extends bm<?>> void answer(R response, Consumer<R> onSuccess, BiConsumer<R, Integer> onError) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (response.success) {
                onSuccess.accept(response);
            } else {
                onError.accept(response, response.error);
            }
        });
    }
}
