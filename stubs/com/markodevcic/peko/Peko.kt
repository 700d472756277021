// Stand-in for peko 2.x (com.markodevcic:peko, not served): a suspend permission request that asks
// Android through the activity's result registry and resumes with the answer.
package com.markodevcic.peko

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

sealed class PermissionResult {
    class Granted(val grantedPermissions: Collection<String>) : PermissionResult()
    class Denied(val deniedPermissions: Collection<String>) : PermissionResult()
}

private val requestCount = AtomicInteger()

suspend fun ComponentActivity.requestPermissionsAsync(vararg permissions: String): PermissionResult {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) return PermissionResult.Granted(permissions.toList())
    return withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = activityResultRegistry.register(
                "peko#" + requestCount.incrementAndGet(),
                ActivityResultContracts.RequestMultiplePermissions()
            ) { result ->
                launcher?.unregister()
                // An empty result is a cancelled request: nothing was granted.
                val denied = missing.filter { result[it] != true }
                continuation.resume(
                    if (denied.isEmpty()) PermissionResult.Granted(permissions.toList())
                    else PermissionResult.Denied(denied)
                )
            }
            launcher.launch(missing.toTypedArray())
        }
    }
}
