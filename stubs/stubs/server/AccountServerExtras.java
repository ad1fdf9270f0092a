// Stand-in for the game's account server, continued: succession codes, account codes, visitor
// release, friend chain and age gate endpoints, registered into AccountServer's route table.
package stubs.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static stubs.server.AccountServer.error;
import static stubs.server.AccountServer.ok;
import static stubs.server.AccountServer.userJson;

public class AccountServerExtras {
    public static final int MIN_AGE = 13;
    public static final int ERROR_NO_SUCCESSION_CODE = 1301;
    public static final int ERROR_SUCCESSION_CODE_EXISTS = 1302;
    public static final int ERROR_WRONG_SUCCESSION_CODE = 1303;
    public static final int ERROR_NO_ACCOUNT_CODE = 1310;
    public static final int ERROR_ACCOUNT_CODE_EXISTS = 1311;
    public static final int ERROR_WRONG_ACCOUNT_PASSWORD = 1312;
    public static final int ERROR_NOT_VISITOR = 1320;
    public static final int ERROR_NO_CHAIN_PERMISSION = 1330;
    public static final int ERROR_BAD_BIRTHDAY = 1340;

    /** A code and the encoded password that goes with it. */
    private static final class Secret {
        final String code;
        String password;

        Secret(String code, String password) {
            this.code = code;
            this.password = password;
        }
    }

    private final AccountServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Secret> successionByUser = new HashMap<>();
    private final Map<String, Long> successionByCode = new HashMap<>();
    private final Map<Long, Secret> accountCodeByUser = new HashMap<>();
    private final Map<String, Long> accountCodeByCode = new HashMap<>();
    /** platform id -> users that opened their friend chain on it */
    private final Map<String, Set<Long>> chainOpened = new HashMap<>();
    private final Map<Long, LocalDate> birthdays = new HashMap<>();
    private boolean ageGateOpen;

    public AccountServerExtras(AccountServer server) {
        this.server = server;
        server.route("gsdk/account/succession/create", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            if (successionByUser.containsKey(user.userId)) {
                return error(ERROR_SUCCESSION_CODE_EXISTS, "a succession code already exists");
            }
            return ok(codeJson("succession_code", newSuccession(user, p.get("password"))));
        });
        server.route("gsdk/account/succession/change", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            Secret old = successionByUser.get(user.userId);
            if (old == null) return error(ERROR_NO_SUCCESSION_CODE, "no succession code");
            successionByCode.remove(old.code);
            return ok(codeJson("succession_code", newSuccession(user, p.get("password"))));
        });
        server.route("gsdk/account/succession/query", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            Secret secret = successionByUser.get(user.userId);
            if (secret == null) return error(ERROR_NO_SUCCESSION_CODE, "no succession code");
            return ok(codeJson("succession_code", secret.code));
        });
        server.route("gsdk/account/succession/login", p -> {
            Long userId = successionByCode.get(p.get("succession_code"));
            AccountServer.User user = userId == null ? null : server.user(userId);
            if (user == null || !Objects.equals(successionByUser.get(userId).password, p.get("password"))) {
                return error(ERROR_WRONG_SUCCESSION_CODE, "wrong succession code or password");
            }
            user.userType = Integer.parseInt(p.get("user_type"));
            return ok(userJson(server.issueToken(user)));
        });
        server.route("gsdk/account/account_code/create", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            if (accountCodeByUser.containsKey(user.userId)) {
                return error(ERROR_ACCOUNT_CODE_EXISTS, "an account code already exists");
            }
            String code = newCode(accountCodeByCode);
            accountCodeByUser.put(user.userId, new Secret(code, p.get("password")));
            accountCodeByCode.put(code, user.userId);
            return ok(codeJson("account_code", code));
        });
        server.route("gsdk/account/account_code/query", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            Secret secret = accountCodeByUser.get(user.userId);
            return secret == null ? error(ERROR_NO_ACCOUNT_CODE, "no account code")
                    : ok(codeJson("account_code", secret.code));
        });
        server.route("gsdk/account/account_code/modify", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            Secret secret = accountCodeByUser.get(user.userId);
            if (secret == null) return error(ERROR_NO_ACCOUNT_CODE, "no account code");
            if (!Objects.equals(secret.password, p.get("old_password"))) {
                return error(ERROR_WRONG_ACCOUNT_PASSWORD, "wrong account password");
            }
            secret.password = p.get("new_password");
            return ok(codeJson("account_code", secret.code));
        });
        server.route("gsdk/account/account_code/login", p -> {
            Long userId = accountCodeByCode.get(p.get("account_code"));
            AccountServer.User user = userId == null ? null : server.user(userId);
            if (user == null || !Objects.equals(accountCodeByUser.get(userId).password, p.get("password"))) {
                return error(ERROR_WRONG_ACCOUNT_PASSWORD, "wrong account code or password");
            }
            user.userType = Integer.parseInt(p.get("user_type"));
            return ok(userJson(server.issueToken(user)));
        });
        server.route("gsdk/account/visitor/release", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            if (user.userType != AccountServer.VISITOR || !user.bindings.isEmpty()) {
                return error(ERROR_NOT_VISITOR, "the user is not a visitor");
            }
            server.removeUser(user);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("user_id", user.userId);
            return ok(data);
        });
        server.route("gsdk/account/friend_chain/permission", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("has_permission", opened(p.get("platform_id")).contains(user.userId));
            return ok(data);
        });
        server.route("gsdk/account/friend_chain/info", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            Set<Long> opened = opened(p.get("platform_id"));
            if (!opened.contains(user.userId)) {
                if (!"true".equals(p.get("need_open"))) {
                    return error(ERROR_NO_CHAIN_PERMISSION, "friend chain permission not opened");
                }
                opened.add(user.userId);
            }
            // Everyone who opened the chain on this platform counts as a friend.
            List<Map<String, Object>> friends = new ArrayList<>();
            for (Long id : opened) {
                AccountServer.User friend = server.user(id);
                if (friend == null || friend == user) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("user_id", friend.userId);
                item.put("nickname", friend.nickname);
                friends.add(item);
            }
            return ok(friends);
        });
        server.route("gsdk/account/age_gate/modify", p -> {
            ageGateOpen = "true".equals(p.get("is_open"));
            return ok(ageGateJson(null));
        });
        server.route("gsdk/account/age_gate/judge", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            return user == null ? expired() : ok(ageGateJson(user));
        });
        server.route("gsdk/account/age_gate/birthday", p -> {
            AccountServer.User user = server.userByToken(p.get("token"));
            if (user == null) return expired();
            LocalDate birthday;
            try {
                birthday = LocalDate.parse(p.get("birthday"));
            } catch (RuntimeException e) {
                return error(ERROR_BAD_BIRTHDAY, "invalid birth date");
            }
            if (birthday.isAfter(LocalDate.now())) return error(ERROR_BAD_BIRTHDAY, "invalid birth date");
            birthdays.put(user.userId, birthday);
            return ok(ageGateJson(user));
        });
    }

    private String newSuccession(AccountServer.User user, String password) {
        String code = newCode(successionByCode);
        successionByUser.put(user.userId, new Secret(code, password));
        successionByCode.put(code, user.userId);
        return code;
    }

    private String newCode(Map<String, Long> taken) {
        String code;
        do {
            code = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
        } while (taken.containsKey(code));
        return code;
    }

    private Set<Long> opened(String platformId) {
        return chainOpened.computeIfAbsent(String.valueOf(platformId), k -> new HashSet<>());
    }

    /** is_open, and for a user: age (-1 when no birth date is on record), passed and need_age_gate. */
    private Map<String, Object> ageGateJson(AccountServer.User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("is_open", ageGateOpen);
        if (user != null) {
            LocalDate birthday = birthdays.get(user.userId);
            int age = birthday == null ? -1 : Period.between(birthday, LocalDate.now()).getYears();
            data.put("age", age);
            data.put("passed", age >= MIN_AGE);
            data.put("need_age_gate", ageGateOpen && birthday == null);
        }
        return data;
    }

    private static Map<String, Object> codeJson(String key, String code) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(key, code);
        return data;
    }

    private static String expired() {
        return error(AccountServer.ERROR_TOKEN_EXPIRED, "token expired");
    }
}
