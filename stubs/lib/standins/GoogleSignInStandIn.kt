// Stand-in for Google sign-in (a sign-in service, not rebuilt): a Credential Manager provider, found through the
// manifest's androidx.credentials.CREDENTIAL_PROVIDER_KEY entry as a device's Play services provider would be, that
// hands GoogleAuthManager an ID token for one local test account (TEST_EMAIL). The token is an unsigned JWT whose
// claims (iss, aud = the requested server client id, sub, email) the Supabase stand-in reads.
package standins

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    /** Only carries the manifest entry that names the provider. */
    class MetadataHolder : Service() {
        override fun onBind(intent: Intent?) = null
    }

    companion object {
        const val TEST_EMAIL = "tester@easytype.test"

        fun idToken(clientId: String, email: String = TEST_EMAIL): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val now = System.currentTimeMillis() / 1000
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", "local-" + email).put("email", email).put("iat", now).put("exp", now + 3600)
            return enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                enc.encodeToString(claims.toString().toByteArray()) + "."
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Any nonce or authorized-account filter on the Google option is ignored, unlike Google's
        // sign-in, and the same single account comes back for every request that carries a server
        // client id.
        val clientId = request.credentialOptions.firstNotNullOfOrNull {
            (it as? GetGoogleIdOption)?.serverClientId ?: (it as? GetSignInWithGoogleOption)?.serverClientId
        }
        // The cancellationSignal is never consulted, so a cancelled request still gets its
        // callback.
        executor.execute {
            if (clientId == null) callback.onError(NoCredentialException("no Google sign-in option requested"))
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId(TEST_EMAIL).setIdToken(idToken(clientId)).build()))
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
