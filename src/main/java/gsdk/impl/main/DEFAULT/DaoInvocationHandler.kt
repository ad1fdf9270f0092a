/*
 * Serves as the dynamic-proxy handler in front of a dao object. Every call is logged with its
 * arguments under the GsdkDb tag. Methods annotated Encryption or Decryption are then handed to
 * DbCryptoHelper instead of the dao, and all other methods are invoked on the dao by reflection.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.module.database.api.Decryption
import com.bytedance.ttgame.module.database.api.Encryption
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import timber.log.Timber

internal class DaoInvocationHandler(private val dao: Any) : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<Any?>?): Any? {
        var methodInvoke = true
        var result: Any? = null

        Timber.tag("GsdkDb").i(method?.toString() ?: "")
        args?.forEach {
            Timber.tag("GsdkDb").d("$it")
        }
        try {
            method?.annotations?.forEach {
                if (it is Encryption) {
                    methodInvoke = false
                    // The dao method itself is not called on this path and result is left unset
                    // here, so an Encryption-only method returns null through the proxy.
                    DbCryptoHelper.encrypt(method, args, dao)
                } else if (it is Decryption) {
                    methodInvoke = false
                    result = DbCryptoHelper.decrypt(args, method, dao)
                }
            }

            if (methodInvoke) {
                result = if (args != null) {
                    // Exceptions thrown by the DAO arrive wrapped in InvocationTargetException,
                    // which the catch below takes off.
                    method?.invoke(dao, *args)
                } else {
                    method?.invoke(dao)
                }
            }
        } catch (e: InvocationTargetException) {
            // Only InvocationTargetException is caught; any other exception, such as one from
            // DbCryptoHelper, propagates unchanged.
            throw e.targetException
        }
        return result
    }
}
