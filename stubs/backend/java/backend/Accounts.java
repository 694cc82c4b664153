// Stand-in for the app's backend server (accounts: account.asp for createAccount, updateAccount and
// updateCar, check.php for the account state of a device, billing.php for paid time).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.codes;
import static backend.BackendServer.obj;
import static backend.BackendServer.param;

/**
 * Accounts live in memory. A device is bound to one account by createAccount or updateAccount, and
 * an account to its last device only; a new account has no paid time, and only billing.php adds some.
 */
final class Accounts {

	/** One bought month, as the client counts it (30 days). */
	static final long MONTH = 30L * 24 * 3600;

	// account.asp codes, as LoginActivity groups them
	static final int OK = 0;
	static final int EMAIL_TAKEN = 1;
	static final int PSEUDO_TAKEN = 2;
	static final int EMAIL_INVALID = 3;
	static final int PSEUDO_EMPTY = 4;
	static final int PASSWORD_EMPTY = 5;
	static final int EMAIL_EMPTY = 7;
	static final int CAR_EMPTY = 9;
	static final int SERVER_ERROR = 13;
	static final int PSEUDO_INVALID = 14;
	static final int UNKNOWN_LOGIN = 20;
	static final int WRONG_PASSWORD = 21;

	// Errors.java codes used by check.php and billing.php
	static final int ACCOUNT_ID_MISSING = 1;
	static final int ACCOUNT_ID_INCORRECT = 2;
	static final int DEVICE_ID_MISSING = 3;
	static final int PROCESSING_ERROR = 99;

	static final class Account {
		final String id;
		String email;
		String pseudo;
		String password;
		String carModel = "";
		String color = "";
		/** Unix seconds; paid while in the future. */
		long expiration;
		/** The device that last created or logged into the account: the one that may use it. */
		String device;
		final Set<String> receipts = new HashSet<String>();

		Account(String id) {
			this.id = id;
		}
	}

	private final BackendServer mServer;
	private final Map<String, Account> mById = new LinkedHashMap<String, Account>();
	private final Map<String, Account> mByDevice = new HashMap<String, Account>();
	private int mNextId = 1001;

	Accounts(BackendServer server) {
		mServer = server;
	}

	Account forDevice(String deviceId) {
		return mByDevice.get(deviceId);
	}

	Account forId(String accountId) {
		return mById.get(accountId);
	}

	/** The account named by accountId when one is sent, else the device's. */
	private Account find(Map<String, String> p) {
		String accountId = param(p, "accountId");
		return accountId.isEmpty() ? mByDevice.get(param(p, "deviceId")) : mById.get(accountId);
	}

	private Account byLogin(String login) {
		for (Account a : mById.values()) {
			if (a.email.equalsIgnoreCase(login) || a.pseudo.equalsIgnoreCase(login)) {
				return a;
			}
		}
		return null;
	}

	// ---- account.asp ----

	Map<String, Object> account(Map<String, String> p) {
		String action = param(p, "action");
		String deviceId = param(p, "deviceId");
		Account account = null;
		int code;
		if (action.equals("createAccount")) {
			String email = param(p, "email"), pseudo = param(p, "pseudo"), password = param(p, "password");
			code = deviceId.isEmpty() ? SERVER_ERROR
					: pseudo.isEmpty() ? PSEUDO_EMPTY
					: password.isEmpty() ? PASSWORD_EMPTY
					: email.isEmpty() ? EMAIL_EMPTY
					: !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? EMAIL_INVALID
					: !pseudo.matches("[\\p{L}\\p{N}_.-]{3,20}") ? PSEUDO_INVALID
					: OK;
			for (Account other : mById.values()) {
				if (code == OK && other.email.equalsIgnoreCase(email)) {
					code = EMAIL_TAKEN;
				} else if (code == OK && other.pseudo.equalsIgnoreCase(pseudo)) {
					code = PSEUDO_TAKEN;
				}
			}
			if (code == OK) {
				account = new Account(String.valueOf(mNextId++));
				account.email = email;
				account.pseudo = pseudo;
				account.password = password;
				// Paid until now: the client counts the months bought from the expiry it was told.
				account.expiration = mServer.now();
				account.device = deviceId;
				mById.put(account.id, account);
				mByDevice.put(deviceId, account);
			}
		} else if (action.equals("updateAccount")) {
			String login = param(p, "login"), password = param(p, "password");
			Account found = login.isEmpty() ? null : byLogin(login);
			code = login.isEmpty() ? PSEUDO_EMPTY
					: password.isEmpty() ? PASSWORD_EMPTY
					: found == null ? UNKNOWN_LOGIN
					: !found.password.equals(password) ? WRONG_PASSWORD
					: OK;
			if (code == OK) {
				account = found;
				if (!deviceId.isEmpty()) {
					// The earlier device no longer holds the account: check.php answers it without one.
					mByDevice.remove(account.device, account);
					mByDevice.put(deviceId, account);
					account.device = deviceId;
				}
			}
		} else if (action.equals("updateCar")) {
			Account found = find(p);
			String carModel = param(p, "carModel");
			code = found == null ? UNKNOWN_LOGIN : carModel.isEmpty() ? CAR_EMPTY : OK;
			if (code == OK) {
				account = found;
				account.carModel = carModel;
				if (p.containsKey("color")) {
					account.color = param(p, "color");
				}
			}
		} else {
			code = SERVER_ERROR;
		}
		return obj("accountId", account != null ? account.id : "", "messageId", codes(code));
	}

	// ---- check.php ----

	/**
	 * messageId "0" without an account, "1" while paid, "6" once the paid time is over (which is
	 * where a new account starts). messageId and zone go out as strings, as the client parses
	 * them with Integer.parseInt.
	 */
	Map<String, Object> check(Map<String, String> p) {
		String deviceId = param(p, "deviceId");
		if (deviceId.isEmpty()) {
			return obj("error", DEVICE_ID_MISSING);
		}
		String country = BackendServer.country(p);
		Account a = mByDevice.get(deviceId);
		String state = a == null ? "0" : a.expiration > mServer.now() ? "1" : "6";
		return obj("error", 0,
				"messageId", state,
				"accountId", a != null ? a.id : "",
				"country", country,
				"expirationDate", a != null ? (int) a.expiration : 0,
				"pseudo", a != null ? a.pseudo : "",
				"myCarModel", a != null ? a.carModel : "",
				"zone", String.valueOf(mServer.mData.country(country).zone));
	}

	// ---- billing.php ----

	/**
	 * The receipt is Base64 of {"purshaseState":0,"productId":"...","purchaseTime":"..."}. A known
	 * product in state PURCHASED (0) adds its months to the account, counted from now or from the
	 * current expiry if later. The same receipt sent again (a restore) is accepted without adding
	 * time twice.
	 */
	Map<String, Object> billing(Map<String, String> p) {
		Account a = find(p);
		if (a == null) {
			boolean anonymous = param(p, "accountId").isEmpty() && param(p, "deviceId").isEmpty();
			return obj("error", codes(anonymous ? ACCOUNT_ID_MISSING : ACCOUNT_ID_INCORRECT));
		}
		String receipt = param(p, "androidReceipt");
		BackendData.Product product;
		try {
			JsonObject json = JsonParser.parseString(
					new String(Base64.getMimeDecoder().decode(receipt), StandardCharsets.UTF_8)).getAsJsonObject();
			boolean purchased = json.has("purshaseState") && json.get("purshaseState").getAsInt() == 0;
			product = purchased && json.has("productId") ? mServer.mData.product(json.get("productId").getAsString()) : null;
		} catch (RuntimeException badReceipt) {
			product = null;
		}
		if (product == null) {
			return obj("error", codes(PROCESSING_ERROR));
		}
		if (a.receipts.add(receipt)) {
			a.expiration = Math.max(mServer.now(), a.expiration) + product.duration * MONTH;
		}
		return obj("error", codes(0), "accountId", a.id, "expirationDate", (int) a.expiration);
	}
}
