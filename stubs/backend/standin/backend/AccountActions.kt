/*
 * Backend stand-in, sign-in and accounts: a plain stand-in for the sign-in service. A new user signs
 * up (e-mail and password, or a number this phone was granted), signs in, and gets a session token
 * (`wc_auth_…`) that later Bearer requests are checked against. It verifies no SIM and no Google ID
 * token, sends no mail and checks no device binding. The licence check (`validate_license`) always
 * refuses. The administrator password (`verify_admin_password`) is the one the setting
 * `whocaller.adminPassword` names; with none set, every password is refused.
 */
package standin.backend

object AccountActions {
    private const val SESSION_MS = 30L * 24 * 60 * 60 * 1000

    val table: Map<String, (Call) -> Reply> = mapOf(
        "supabase_signup" to ::emailSignUp,
        "supabase_login" to ::emailLogin,
        "mint_cloud_session" to ::mintSession,
        "verify_cloud_session" to ::verifySession,
        "device_session_grant" to ::deviceGrant,
        "auth_setup_profile" to ::setupProfile,
        "bind_permanent_email" to ::bindEmail,
        "auth_request_reset_password" to { _ ->
            ok("message" to "If an account exists, recovery instructions have been sent. (Backend stand-in: no mail is sent.)")
        },
        "auth_request_account_deletion" to ::requestDeletion,
        "delink_device" to { _ -> ok("message" to "This stand-in binds no device, so there was nothing to release.") },
        "validate_license" to { _ -> fail("Licence server stand-in: no licence is valid here.") },
        "verify_admin_password" to ::verifyAdminPassword,
    )

    /** The setting that names the administrator password; with none set, every password is refused. */
    const val ADMIN_PASSWORD_PROPERTY = "whocaller.adminPassword"

    /**
     * `verify_admin_password`: {password}. Answers whether the caller's session is authenticated and,
     * for the password the setting names, the ADMIN role.
     */
    private fun verifyAdminPassword(call: Call): Reply {
        val expected = System.getProperty(ADMIN_PASSWORD_PROPERTY).orEmpty()
        val authenticated = call.session != null
        if (expected.isEmpty()) return fail("No administrator password is set on this server.", 200, "authenticated" to authenticated, "role" to "")
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), call.text("password").toByteArray())) {
            return fail("Wrong administrator password.", 200, "authenticated" to authenticated, "role" to "")
        }
        return ok("authenticated" to authenticated, "role" to "ADMIN")
    }

    private fun hash(account: Account, password: String) = sha256(account.uid + ":" + password)

    private fun openSession(store: Store, account: Account, deviceId: String): Session =
        Session(newId("wc_auth_", 32), account.uid, deviceId, System.currentTimeMillis() + SESSION_MS)
            .also { store.sessions[it.token] = it }

    /** Creates an account, or returns null when the e-mail or number is already held. */
    private fun createAccount(store: Store, email: String, phone: String, name: String, password: String, provider: String): Account? {
        if (store.accountByEmail(email) != null || store.accountByPhone(phone) != null) return null
        val account = Account(newId("uid_", 16), email.trim(), phone.trim(), name.trim().ifEmpty { email.substringBefore('@') }, provider = provider)
        if (password.isNotEmpty()) account.passwordHash = hash(account, password)
        store.accounts[account.uid] = account
        return account
    }

    private fun supabaseUser(account: Account) = json(
        "id" to account.uid, "email" to account.email,
        "user_metadata" to json("display_name" to account.name, "phone" to account.phone),
    )

    /** `auth/v1/signup`: {email, password, data:{phone, display_name}}. */
    fun signUp(call: Call): Reply {
        val email = call.text("email")
        val password = call.text("password")
        val data = call.obj("data") ?: json()
        if (!email.contains('@') || password.length < 6) {
            return Reply(422, json("msg" to "An e-mail address and a password of at least 6 characters are needed").toString())
        }
        val account = createAccount(call.store, email, data.optString("phone"), data.optString("display_name"), password, "CLOUD")
            ?: return Reply(422, json("msg" to "User already registered").toString())
        val session = openSession(call.store, account, "")
        return Reply(200, json("access_token" to session.token, "token_type" to "bearer", "user" to supabaseUser(account)).toString())
    }

    /** `auth/v1/token?grant_type=password`: {email, password}. */
    fun passwordGrant(call: Call): Reply {
        val account = call.store.accountByEmail(call.text("email"))
        if (account == null || account.passwordHash.isEmpty() || account.passwordHash != hash(account, call.text("password"))) {
            return Reply(400, json("error" to "invalid_grant", "msg" to "Invalid login credentials").toString())
        }
        val session = openSession(call.store, account, "")
        return Reply(200, json("access_token" to session.token, "token_type" to "bearer", "user" to supabaseUser(account)).toString())
    }

    private fun emailSignUp(call: Call): Reply {
        val email = call.text("email")
        val password = call.text("password")
        if (!email.contains('@') || password.length < 6) return fail("An e-mail address and a password of at least 6 characters are needed.")
        val account = createAccount(call.store, email, call.text("phone", "phoneNumber"), call.text("name"), password, "SUPABASE_EMAIL")
            ?: return fail("An account with this e-mail or number already exists. Please sign in.")
        val session = openSession(call.store, account, call.text("deviceId", "device_id"))
        return ok("token" to session.token, "expiresAt" to session.expiresAt, "user" to account.userJson())
    }

    private fun emailLogin(call: Call): Reply {
        val identifier = call.text("identifier", "email", "phone")
        val account = (if (identifier.contains('@')) call.store.accountByEmail(identifier) else call.store.accountByPhone(identifier))
        if (account == null || account.passwordHash.isEmpty() || account.passwordHash != hash(account, call.text("password"))) {
            return fail("Login failed. Please check your credentials.")
        }
        val session = openSession(call.store, account, call.text("deviceId", "device_id"))
        return ok("token" to session.token, "expiresAt" to session.expiresAt, "user" to account.userJson())
    }

    /**
     * Opens a session for the account the proof belongs to: a session token or a device grant
     * this server issued. With `openAccount` and no proof, a number nobody holds gets a new account.
     */
    private fun mintSession(call: Call): Reply {
        val store = call.store
        val proof = call.text("proof")
        val phone = call.text("phone")
        val isNew = store.accountByPhone(phone) == null && store.accountByEmail(call.text("email")) == null
        val granted = store.grants[proof]
        val account = when {
            store.sessions[proof] != null -> store.accounts[store.sessions[proof]!!.uid]
            granted != null -> store.accountByPhone(granted) ?: (if (phoneKey(phone) == granted) newAccount(call) else null)
            proof.isEmpty() && call.flag("openAccount") && isNew && phoneKey(phone).isNotEmpty() -> newAccount(call)
            // Google's ID token is taken as it comes (no Google server here): its e-mail's account.
            call.text("provider") == "GOOGLE" && proof.isNotEmpty() && call.text("email").contains('@') ->
                store.accountByEmail(call.text("email")) ?: newAccount(call)
            else -> null
        } ?: return fail("The sign-in proof was not accepted. Please sign in again.")
        val session = openSession(store, account, call.text("deviceId", "device_id"))
        return ok("token" to session.token, "expiresAt" to session.expiresAt, "isNewAccount" to isNew, "user" to account.userJson())
    }

    private fun newAccount(call: Call): Account? =
        createAccount(call.store, call.text("email"), call.text("phone"), call.text("name"), "", call.text("provider"))

    private fun verifySession(call: Call): Reply {
        val session = call.store.sessions[call.text("token")]
        val valid = session != null && session.expiresAt > System.currentTimeMillis() && (call.bearer == null || call.bearer == session.token)
        return ok("valid" to valid, "expiresAt" to (session?.expiresAt ?: 0L))
    }

    /** Grants this device a verification token for the number it names (no SIM check here). */
    private fun deviceGrant(call: Call): Reply {
        val phone = phoneKey(call.text("phone"))
        if (phone.length < 7) return fail("The number seems too short. Please try again.")
        val token = newId("wc_grant_", 24)
        call.store.grants[token] = phone
        val known = call.store.accountByPhone(phone)
        return ok(
            "verificationToken" to token, "knownAccount" to (known != null), "accountEmail" to known?.email.orEmpty(),
            "message" to "Backend stand-in: the number was not checked with the network.",
        )
    }

    private fun setupProfile(call: Call): Reply {
        val account = call.account ?: return fail("Session required", 401)
        val email = call.text("email")
        val holder = call.store.accountByEmail(email)
        if (holder != null && holder !== account) return fail("That e-mail belongs to another account.")
        if (email.isNotEmpty()) account.email = email
        call.text("name", "displayName").takeIf { it.isNotEmpty() }?.let { account.name = it }
        if (account.phone.isBlank()) account.phone = call.text("phone")
        return ok("message" to "Profile updated successfully!", "user" to account.userJson())
    }

    private fun bindEmail(call: Call): Reply {
        val account = call.account ?: call.store.accountByPhone(call.text("phone")) ?: return fail("No account holds this number.")
        val holder = call.store.accountByEmail(call.text("email"))
        if (holder != null && holder !== account) return fail("That e-mail belongs to another account.")
        account.email = call.text("email")
        return ok()
    }

    private fun requestDeletion(call: Call): Reply {
        val account = call.account ?: return fail("Session required", 401)
        account.deletionRequestedAt = System.currentTimeMillis()
        return ok("message" to "Account deletion scheduled. (Backend stand-in: no notice is sent.)")
    }
}
